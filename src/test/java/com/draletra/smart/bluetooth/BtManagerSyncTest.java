/*
 * Tests BtManager's sync and settings requests against StandInBand. Each request is sent, then
 * waitForPacket waits for the answer named by the packet, or for an unnamed one when given null.
 * Values are checked either on mBand or through BtManager's getters after a later
 * socketSyncDeviceInfo. Two tests go under the facade: they call SppProtocol directly and, by
 * reflection, its request and answer managers.
 */
package com.draletra.smart.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.format.Time;

import com.draletra.smart.bluetooth.spp.protocol.SmartDeviceRequestManager;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppProtocol;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.StandInBand;

public class BtManagerSyncTest extends BandTest {

    @Test
    public void syncReadsTheBand() {
        // The arguments are day index, kind, slot and steps, as the reads at 105 and 109 show: day
        // 0, slot 16 returns 1234.
        mBand.setSteps(0, StandInBand.WALK, 16, 1234);
        mBand.setSteps(14, StandInBand.RUN, 47, 321);
        mBtManager.socketSyncDeviceInfo();
        waitForPacket("sync");

        assertEquals(mBand.getManufacturer(), mBtManager.getDeviceManufacturer());
        assertEquals(mBand.getModel(), mBtManager.getDeviceModel());
        assertEquals(mBand.getSerialNumber(), mBtManager.getDeviceSerialNumber());
        assertEquals(mBand.getFirmware(), mBtManager.getDeviceFirmwareVersion());
        // The address is compared with the StandInBand.ADDRESS constant, because the band has no
        // getter for it.
        assertEquals(StandInBand.ADDRESS, mBtManager.getDeviceBtAddress());
        // BtManager returns the battery level as a String, so the band's number is converted
        // before comparing.
        assertEquals(String.valueOf(mBand.getBattery()), mBtManager.getDeviceBatteryLevel());
        assertEquals(mBand.getStepGoal(), mBtManager.getPersonInfo().getSportPlan());
        // No work alarm has been set, so slot 4 reads back with state 0.
        assertEquals(0, mBtManager.getWorkAlarm(4).getState());
        Pedometer today = mBtManager.getSportCollectionInfo(0, StandInBand.WALK);
        assertEquals(1234, today.getSteps()[16]);
        // Day index 0 is today, so the synced pedometer's day must equal the phone's current day
        // of the month.
        Time phoneClock = new Time();
        phoneClock.setToNow();
        assertEquals(phoneClock.monthDay, today.getDay());
        assertEquals(321, mBtManager.getSportCollectionInfo(14, StandInBand.RUN).getSteps()[47]);
    }

    @Test
    public void syncFailsAfterTenSecondsWithoutAnswer() {
        mBand.setAnswering(false);
        mBtManager.socketSyncDeviceInfo();
        // After 9 s of main-looper time with the band silent, no failure has been broadcast yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(broadcast(BtManagerService.SPP_PACKET_FAILED, "packet", "sync"));
        // One more second brings the total to 10 s, and SPP_PACKET_FAILED for "sync" must now have
        // gone out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(broadcast(BtManagerService.SPP_PACKET_FAILED, "packet", "sync"));
    }

    @Test
    public void settingsReachTheBandAndTheNextSyncReadsThem() {
        PersonInfo person = new PersonInfo();
        person.setName("Ann");
        person.setWeight(55);
        person.setHeight(162);
        person.setSportPlan(8000);
        mBtManager.socketRequestSetPersonInfo(person);
        waitForPacket("person");
        assertEquals("Ann", mBand.getName());
        // The sports plan travels in the "person" packet and replaces the 8000 set above, which is
        // why 9000 is read back at 150.
        mBtManager.socketRequestSetSportsPlan(9000);
        waitForPacket("person");
        mBtManager.socketRequestSetFlipWristTurnOnScreen(false);
        waitForPacket("flip");
        mBtManager.socketRequestBrightnessLevel(5);
        waitForPacket("brightness");
        mBtManager.setSocketTimeFormat24(false);
        // The time and date format changes are waited for without a packet name.
        waitForPacket(null);
        // a new date format keeps the 12 h clock
        mBtManager.setSocketDateFormat("dd/mm/yyyy");
        waitForPacket(null);

        mBtManager.socketSyncDeviceInfo();
        waitForPacket("sync");
        PersonInfo read = mBtManager.getPersonInfo();
        assertEquals("Ann", read.getName());
        assertEquals(55, read.getWeight());
        assertEquals(162, read.getHeight());
        assertEquals(9000, read.getSportPlan());
        assertFalse(mBtManager.getFlipWristTurnOnScreenEnabled());
        assertEquals(5, mBtManager.getBrightnessLevel());
        assertEquals("dd/mm/yyyy", mBtManager.getSocketDateFormat());
        assertFalse(mBtManager.getSocketTimeFormat24());
    }

    @Test
    public void workAlarmsAreAddedEditedAndDeleted() {
        // State 1 adds an alarm, here at 7:30, and the next call adds one at 9:05.
        mBtManager.socketRequestSetWorkAlarm(alarm(1, 7, 30, "Gym"));
        waitForPacket("alarm");
        mBtManager.socketRequestSetWorkAlarm(alarm(1, 9, 5, "Work"));
        waitForPacket("alarm");
        // State 2, with the last hour and minute set to 7:30, edits the alarm at that time into
        // 6:45.
        Alarm edit = alarm(2, 6, 45, "Gym");
        edit.setLastHour(7);
        edit.setLastMin(30);
        mBtManager.socketRequestSetWorkAlarm(edit);
        waitForPacket("alarm");
        // State 0 with the time 9:05 deletes that alarm, so after the sync slot 1 reads state 0
        // and slot 0 holds the edited 6:45 alarm.
        mBtManager.socketRequestSetWorkAlarm(alarm(0, 9, 5, "Work"));
        waitForPacket("alarm");

        mBtManager.socketSyncDeviceInfo();
        waitForPacket("sync");
        Alarm first = mBtManager.getWorkAlarm(0);
        assertEquals(6, first.getHour());
        assertEquals(45, first.getMin());
        assertEquals(0x41, first.getRepeatDay());
        assertEquals("Gym", first.getTitle());
        assertEquals(0, mBtManager.getWorkAlarm(1).getState());
    }

    @Test
    public void factoryResetClearsTheBand() {
        // The plan is set to 12000 first, so reading 10000 after the reset shows that the reset
        // replaced it and did not keep the set value.
        mBtManager.socketRequestSetSportsPlan(12000);
        waitForPacket("person");
        mBtManager.socketRequestFactoryReset();
        waitForPacket("factory");
        assertEquals(1, mBand.getFactoryResets());

        mBtManager.socketSyncDeviceInfo();
        waitForPacket("sync");
        assertEquals(10000, mBtManager.getPersonInfo().getSportPlan());
    }

    @Test
    public void sedentaryAlarmPinAndClockSetsReadBack() {
        Alarm sedentary = new Alarm();
        sedentary.setEnable(true);
        sedentary.setInterval(120);
        sedentary.setStartHour(9);
        sedentary.setEndHour(17);
        sedentary.setRepeatDay(0x7F);
        // These sets go straight through the SppProtocol singleton. Their results are still read
        // through BtManager at 216 to 220, because the band answers each set with its new value.
        SppProtocol.getInstance().requestSetSedentaryAlarm(sedentary);
        waitForPacket(null);
        SppProtocol.getInstance().requestSetPermissionsCode("1234");
        waitForPacket(null);
        RtcTime time = new RtcTime();
        time.setYear(2016);
        time.setMonth(3);
        time.setDay(9);
        time.setHour(8);
        time.setWeekDay(3);
        SppProtocol.getInstance().requestSetDateTime(time);
        waitForPacket(null);

        // each set is answered with the band's new value
        assertEquals(120, mBtManager.getSedentaryAlarm().getInterval());
        assertEquals(0x7F, mBtManager.getSedentaryAlarm().getRepeatDay());
        assertEquals("1234", mBtManager.getPermissionsCode());
        assertEquals(2016, mBtManager.getRtcTime().getYear());
        assertEquals(9, mBtManager.getRtcTime().getDay());
    }

    @Test
    public void pushesAndRequestsWithoutAFacadeReachTheBand() {
        SppProtocol.getInstance().requestPushCallState(1, "5550100");
        waitForPacket(null);
        SppProtocol.getInstance().requestPushNewMessage(3, "5550100");
        waitForPacket(null);
        // ReflectionHelpers reads the private fields mSmartDeviceManager and
        // mSmartDeviceRequestManager, which is the only route this code takes to
        // requestQueryBtAddress and requestSetLanguage.
        Object device = ReflectionHelpers.getField(SppProtocol.getInstance(), "mSmartDeviceManager");
        SmartDeviceRequestManager requests = ReflectionHelpers.getField(device, "mSmartDeviceRequestManager");
        requests.requestQueryBtAddress();
        waitForPacket(null);
        assertEquals(StandInBand.ADDRESS, mBtManager.getDeviceBtAddress());
        // the band answers a set with its new value
        requests.requestSetLanguage("de_DE");
        waitForPacket(null);
        // The language answer is read from the private mLanguage field of the answer manager.
        assertEquals("de_DE", ReflectionHelpers.getField(
                ReflectionHelpers.getField(device, "mSmartDeviceAnswerManager"), "mLanguage"));
    }

    /**
     * Every alarm built here has repeat day 0x41, which the sync test reads back at 176.
     */
    private static Alarm alarm(int state, int hour, int min, String title) {
        Alarm alarm = new Alarm();
        alarm.setState(state);
        alarm.setHour(hour);
        alarm.setMin(min);
        alarm.setRepeatDay(0x41);
        alarm.setTitle(title);
        return alarm;
    }
}
