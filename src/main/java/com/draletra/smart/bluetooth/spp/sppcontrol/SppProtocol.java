/*
 * Connects app code to a SmartDeviceManager over an SPP link. App calls to the request methods go
 * straight to the manager, which hands finished packets back through the Callbacks overrides.
 * Those overrides write each payload to the SppLink and post a ProtocolMessage code to the receive
 * Handler. Bytes from the link enter through handleProtocolData, which lets the manager answer
 * them and then continue sending if it asks to. The getters read device values from the same
 * manager. One lazily created instance holds the link and the handler, so setSppLink and
 * setReceiveHandler must run before any request or incoming data, or the callbacks dereference a
 * null field.
 */
package com.draletra.smart.bluetooth.spp.sppcontrol;

import android.os.Handler;

import com.draletra.smart.bluetooth.spp.library.SppLink;
import com.draletra.smart.bluetooth.spp.library.SppPacket;
import com.draletra.smart.bluetooth.spp.protocol.SmartDeviceManager;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.NewMessage;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;
import com.draletra.smart.bluetooth.spp.protocol.policy.Weather;

public class SppProtocol implements SmartDeviceManager.Callbacks {
    private static final boolean DEBUG = true;
    private static final String TAG = "SppProtocol";
    /**
     * Created on the first getInstance call without locking; every later call returns the same
     * object, so a link and handler set once are seen by all callers.
     */
    private static SppProtocol mInstance = null;
    private SppLink mSppLink;
    private Handler mReceiveHandler;
    /**
     * Built with this object as its Callbacks, so every packet the manager produces comes back
     * through sppSendPacket and the other overrides below.
     */
    private SmartDeviceManager mSmartDeviceManager = new SmartDeviceManager(this);

    public static SppProtocol getInstance() {
        if (mInstance == null) {
            mInstance = new SppProtocol();
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private SppProtocol() {
    }

    public void setSppLink(SppLink sppLink) {
        mSppLink = sppLink;
    }

    public void setReceiveHandler(Handler handler) {
        mReceiveHandler = handler;
    }

    @Override
    public void sppSendPacket(SppPacket packet) {
        sendProtocolData(packet.getPayload());

        mReceiveHandler.obtainMessage(ProtocolMessage.PACKET.ordinal()).sendToTarget();
    }

    @Override
    public void sppSendPacketCompleted() {
        mReceiveHandler.obtainMessage(ProtocolMessage.PACKET_COMPLETE.ordinal()).sendToTarget();
    }

    @Override
    public void sppSendPacketFail() {
        mReceiveHandler.obtainMessage(ProtocolMessage.PACKET_FAIL.ordinal()).sendToTarget();
    }

    @Override
    public void sppAutoReport(int funcID, Object object) {
        // AUTO_REPORT carries the function id in arg1, 0 in arg2 and the reported object in obj; a
        // handler maps msg.what back with ProtocolMessage.valueOf.
        mReceiveHandler.obtainMessage(ProtocolMessage.AUTO_REPORT.ordinal(), funcID, 0, object).sendToTarget();
    }

    /**
     * Passes the whole received array and its full length to the manager. continueSend runs only
     * when answerDeviceRequest returns true, and it can lead to more sppSendPacket callbacks. A
     * null array throws NullPointerException at value.length before the manager is reached.
     */
    public void handleProtocolData(byte[] value) {
        boolean isContinue = mSmartDeviceManager.answerDeviceRequest(value, value.length);
        if (isContinue) {
            mSmartDeviceManager.continueSend();
        }
    }

    /**
     * Single place where protocol bytes reach the link; it throws NullPointerException if
     * setSppLink was never called.
     */
    private void sendProtocolData(byte[] value) {
        mSppLink.sendSppData(value);
    }

    /**
     * This and the request methods below only delegate; any bytes they cause to be sent come back
     * through sppSendPacket.
     */
    public void syncDeviceInfo() {
        mSmartDeviceManager.requestSyncDeviceInfo();
    }

    public void requestSetPermissions(boolean enable) {
        mSmartDeviceManager.requestSetPermissions(enable);
    }

    public void requestSetPermissionsCode(String code) {
        mSmartDeviceManager.requestSetPermissionsCode(code);
    }

    public void requestSetSedentaryAlarm(Alarm alarm) {
        mSmartDeviceManager.requestSetSedentaryAlarm(alarm);
    }

    public void requestSetSmartAlarm(Alarm alarm) {
        mSmartDeviceManager.requestSetSmartAlarm(alarm);
    }

    public void requestSetWorkAlarm(Alarm alarm) {
        mSmartDeviceManager.requestSetWorkAlarm(alarm);
    }

    public void requestSetDisconnectAlarm(boolean enable) {
        mSmartDeviceManager.requestSetDisconnectAlarm(enable);
    }

    public void requestSetSportPlan(int steps) {
        mSmartDeviceManager.requestSetSportPlan(steps);
    }

    public void requestSetSleepPlan(int minute) {
        mSmartDeviceManager.requestSetSleepPlan(minute);
    }

    public void requestSetDateTime(RtcTime time) {
        mSmartDeviceManager.requestSetDateTime(time);
    }

    public void requestSetPersonalName(String name) {
        mSmartDeviceManager.requestSetPersonalName(name);
    }

    public void requestSetPersonalWeight(int weight) {
        mSmartDeviceManager.requestSetPersonalWeight(weight);
    }

    public void requestSetPersonalHeight(int height) {
        mSmartDeviceManager.requestSetPersonalHeight(height);
    }

    public void requestPushCallState(int state, String phoneNumber) {
        mSmartDeviceManager.requestPushCallState(state, phoneNumber);
    }

    public void requestPushNewMessage(int count, String number) {
        mSmartDeviceManager.requestPushNewMessage(count, number);
    }

    public void requestDeviceFactoryReset() {
        mSmartDeviceManager.requestDeviceFactoryReset();
    }

    public void requestDeviceUpgrade() {
        mSmartDeviceManager.requestDeviceUpgrade();
    }

    public void requestSetPersonalInfo(PersonInfo personInfo) {
        mSmartDeviceManager.requestSetPersonalInfo(personInfo);
    }

    public void requestAutoReportQueryPhoneResponse() {
        mSmartDeviceManager.requestAutoReportQueryPhoneResponse();
    }

    public void requestSetFlipWristTurnOnScreen(boolean enable) {
        mSmartDeviceManager.requestSetFlipWristTurnOnScreen(enable);
    }

    public void requestBrightnessLevel(int value) {
        mSmartDeviceManager.requestBrightnessLevel(value);
    }

    public void requestWeather(Weather[] weather) {
        mSmartDeviceManager.requestWeather(weather);
    }

    public void requestNewMessage(int count, NewMessage message) {
        mSmartDeviceManager.requestNewMessage(count, message);
    }

    public void requestDateTimeFormat(String dateTimeFormat) {
        mSmartDeviceManager.requestDateTimeFormat(dateTimeFormat);
    }

    /**
     * This and the getters below read from the manager at call time; this class stores none of
     * these values itself.
     */
    public String getDeviceManufacturer() {
        return mSmartDeviceManager.getDeviceManufacturer();
    }

    public String getDeviceCategory() {
        return mSmartDeviceManager.getDeviceCategory();
    }

    public String getDeviceModel() {
        return mSmartDeviceManager.getDeviceModel();
    }

    public String getDeviceSerialNumber() {
        return mSmartDeviceManager.getDeviceSerialNumber();
    }

    public String getDeviceCustomerSerialNumber() {
        return mSmartDeviceManager.getDeviceCustomerSerialNumber();
    }

    public String getDeviceBtAddress() {
        return mSmartDeviceManager.getDeviceBtAddress();
    }

    public String getDeviceBatteryLevel() {
        return mSmartDeviceManager.getDeviceBatteryLevel();
    }

    public String getDeviceFirmwareVersion() {
        return mSmartDeviceManager.getDeviceFirmwareVersion();
    }

    public String getDeviceTotalCapability() {
        return mSmartDeviceManager.getDeviceTotalCapability();
    }

    public String getDeviceProtocolVersion() {
        return mSmartDeviceManager.getDeviceProtocolVersion();
    }

    public String getDeviceCustomBand() {
        return mSmartDeviceManager.getDeviceCustomBand();
    }

    public String getDeviceCustomModel() {
        return mSmartDeviceManager.getDeviceCustomModel();
    }

    public boolean getDeviceSales() {
        return mSmartDeviceManager.getDeviceSales();
    }

    public boolean getPermissionsEnabled() {
        return mSmartDeviceManager.getPermissionsEnabled();
    }

    public String getPermissionsCode() {
        return mSmartDeviceManager.getPermissionsCode();
    }

    public Alarm getSedentaryAlarm() {
        return mSmartDeviceManager.getSedentaryAlarm();
    }

    public Alarm getSmartAlarm() {
        return mSmartDeviceManager.getSmartAlarm();
    }

    public Alarm getWorkAlarm(int id) {
        return mSmartDeviceManager.getWorkAlarm(id);
    }

    public boolean getDisconnectAlarmEnable() {
        return mSmartDeviceManager.getDisconnectAlarmEnable();
    }

    public RtcTime getRtcTime() {
        return mSmartDeviceManager.getRtcTime();
    }

    public PersonInfo getPersonInfo() {
        return mSmartDeviceManager.getPersonInfo();
    }

    public Pedometer getSportCollectionInfo(int index, int type) {
        return mSmartDeviceManager.getSportCollectionInfo(index, type);
    }

    public boolean getFlipWristTurnOnScreenEnabled() {
        return mSmartDeviceManager.getFlipWristTurnOnScreenEnabled();
    }

    public int getBrightnessLevel() {
        return mSmartDeviceManager.getBrightnessLevel();
    }

    public int getBatteryLevel() {
        return mSmartDeviceManager.getBatteryLevel();
    }

    public boolean getBatteryInCharging() {
        return mSmartDeviceManager.getBatteryInCharging();
    }

    public boolean getTimeFormat24() {
        return mSmartDeviceManager.getTimeFormat24();
    }

    public String getDateFormat() {
        return mSmartDeviceManager.getDateFormat();
    }

    /**
     * Handler what codes are these ordinals, so reordering the constants changes the codes every
     * handler receives.
     */
    public enum ProtocolMessage {
        PACKET, PACKET_COMPLETE, PACKET_FAIL, AUTO_REPORT;

        /**
         * Overloads the built-in valueOf(String) to map a what code back to a constant: valueOf(3)
         * gives AUTO_REPORT, while valueOf(4) or valueOf(-1) gives null.
         */
        public static ProtocolMessage valueOf(int what) {
            return (what < 0 || what >= values().length) ? null : values()[what];
        }
    }
}
