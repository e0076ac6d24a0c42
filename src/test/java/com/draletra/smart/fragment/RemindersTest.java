/*
 * Drives ActivityReminderFragment (screen 0) and SmartAlarmFragment (screen 2) through
 * DeviceScreenTest's open, waitFor, waitForPacket and mBtManager. Each setting is picked on a
 * wheel dialog or a day check box, and a packet of the expected type is awaited after each one.
 * The band's recorded alarm is compared as a single string, and a reopened screen must show the
 * same values. With the band out of range, taps only show a toast and nothing is changed or sent.
 */
package com.draletra.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.view.ImageSwitch;
import com.draletra.smart.view.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The activity reminder and the smart alarm: each change goes to the band and to the database,
 * and a reopened screen reads it back.
 */
public class RemindersTest extends DeviceScreenTest {

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Taps the row, turns the dialog's wheel to the item and presses OK. */
    private static void choose(Fragment fragment, int row, int item) {
        // The row tap must show the dialog, which ShadowDialog hands back as the latest one.
        fragment.getView().findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wheel)).setCurrentItem(item);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /**
     * Renders an Alarm as on or off, interval, alarm time, start-end window and repeat bit mask,
     * so one assertion covers every field. For example, the reminder set below reads on 30 0:0
     * 8:0-20:0 95.
     */
    private static String alarm(Alarm a) {
        return (a.getEnable() ? "on " : "off ") + a.getInterval() + " " + a.getHour() + ":" + a.getMin()
                + " " + a.getStartHour() + ":" + a.getStartMin() + "-" + a.getEndHour() + ":"
                + a.getEndMin() + " " + a.getRepeatDay();
    }

    @Test
    public void activityReminderReachesTheBandIsStoredAndReadBack() {
        ActivityReminderFragment fragment = open(0);
        assertEquals("1 h 0 min", text(fragment, R.id.txt_interval));
        fragment.getView().findViewById(R.id.image_switch).performClick();
        // Every change sends a sedentary packet, and each one is awaited before the next change is
        // made.
        waitForPacket("sedentary");
        choose(fragment, R.id.interval, 1);   // 30 min
        waitForPacket("sedentary");
        // The expected times fit half-hour steps from midnight: item 16 is 16 × 30 min, or 8 h,
        // and item 40 is 20 h.
        choose(fragment, R.id.start, 16);     // 08:00
        waitForPacket("sedentary");
        choose(fragment, R.id.end, 40);       // 20:00
        waitForPacket("sedentary");
        ((CheckBox) fragment.getView().findViewById(R.id.sun)).performClick();
        // With Mon-Fri at bits 0-4 (value 31) and Sunday at bit 6 (value 64), the mask is 95. The
        // reminder has no alarm time, so that stays 0:0.
        waitForPacket("sedentary");
        // the band's answer: Mon-Fri are bits 0-4, Sunday bit 6
        assertEquals("on 30 0:0 8:0-20:0 95", alarm(mBtManager.getSedentaryAlarm()));

        ActivityReminderFragment reopened = open(0);
        // The reopened screen loads its values after opening, so the interval text is awaited
        // before the rest is read.
        waitFor(() -> "30 min".equals(text(reopened, R.id.txt_interval)));
        assertEquals("08:00", text(reopened, R.id.txt_start));
        assertEquals("20:00", text(reopened, R.id.txt_end));
        assertTrue(((ImageSwitch) reopened.getView().findViewById(R.id.image_switch)).isChecked());
        assertTrue(((CheckBox) reopened.getView().findViewById(R.id.sun)).isChecked());
    }

    @Test
    public void smartAlarmReachesTheBandIsStoredAndReadBack() {
        SmartAlarmFragment fragment = open(2);
        // Item 13 is 13 × 30 min, or 6:30, in the same half-hour steps. The alarm has no window,
        // so start and end stay 0:0. Its switch is never tapped, so it stays off.
        choose(fragment, R.id.alarm, 13);          // 06:30
        waitForPacket("smart_alarm");
        choose(fragment, R.id.ahead_of_time, 0);   // 10 min
        waitForPacket("smart_alarm");
        ((CheckBox) fragment.getView().findViewById(R.id.mon)).performClick();
        // With the same bit layout, 30 is bits 1-4, Tuesday to Friday, so the Monday tap cleared
        // bit 0.
        waitForPacket("smart_alarm");
        assertEquals("off 10 6:30 0:0-0:0 30", alarm(mBtManager.getSmartAlarm()));

        SmartAlarmFragment reopened = open(2);
        waitFor(() -> "06:30".equals(text(reopened, R.id.txt_alarm)));
        assertEquals("10 min", text(reopened, R.id.txt_ahead_of_time));
        assertFalse(((CheckBox) reopened.getView().findViewById(R.id.mon)).isChecked());
    }

    @Test
    public void withNoBandNothingChanges() {
        // From here the band cannot be reached, and every tap below is refused.
        bandOutOfRange();
        ActivityReminderFragment reminder = open(0);
        reminder.getView().findViewById(R.id.interval).performClick();
        assertEquals(mActivity.getString(R.string.toast_connect_band), ShadowToast.getTextOfLatestToast());
        // No dialog means the wheel never opened, so no value could change.
        assertNull(ShadowDialog.getLatestDialog());
        ImageSwitch on = (ImageSwitch) reminder.getView().findViewById(R.id.image_switch);
        on.performClick();
        assertFalse(on.isChecked());

        View sat = open(2).getView().findViewById(R.id.sat);
        sat.performClick();
        assertFalse(((CheckBox) sat).isChecked());
        // A null packet type shows that none of these taps sent anything to the band.
        assertNull(mBtManager.getPacketType());
    }
}
