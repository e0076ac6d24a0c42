/*
 * Coordinates one Bluetooth SPP connection by giving a shared link to an upgrade handler and a
 * protocol handler, then relays their events to a single caller-supplied Handler as ControlMessage
 * ordinals. SppLinkHandler routes link messages: connection changes update the connecting and
 * reconnect state, protocol packets go to SppProtocol, and upgrade packets go to SppUpgrade.
 * SppUpgradeHandler and SppProtocolHandler then turn their results into ControlMessage values for
 * mCallbackHandler. When the link drops while reconnection is enabled, a shared ConnectionRunnable
 * is posted ten seconds later and calls back into this class as its listener. The sppRequest and
 * getter methods only delegate to SppProtocol.
 */
package com.draletra.smart.bluetooth.spp.sppcontrol;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.bluetooth.spp.library.SppLink;
import com.draletra.smart.bluetooth.spp.library.SppPacket;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.NewMessage;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;
import com.draletra.smart.bluetooth.spp.protocol.policy.Weather;
import com.draletra.smart.bluetooth.spp.sppcontrol.implementations.ConnectionRunnable;

/**
 * Acts as the listener for ConnectionRunnable, so the retry task can start a new attempt through
 * connect or report a failed one through connectFailed. setCallbackHandler must be called before
 * the link reports anything, because the event paths dereference mCallbackHandler without a null
 * check.
 */
public class SppControl implements ConnectionRunnable.IConnectionListener {
    private static final boolean DEBUG = true;
    private static final String TAG = "SppControl";

    /**
     * Given to mSppUpgrade and mSppProtocol in init, so all three work over the same connection.
     */
    private SppLink mSppLink;
    private SppUpgrade mSppUpgrade;
    private SppProtocol mSppProtocol;
    
    private BluetoothDevice mDevice;

    private Handler mCallbackHandler = null;
    
    /**
     * Static and built when the class is first initialized, so it posts to the looper of that
     * thread and is shared by every SppControl instance; retry delays are scheduled on it.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Static, so constructing another SppControl replaces the runnable that existing instances
     * cancel and restart.
     */
    private static ConnectionRunnable mConnectionRunnable;
    
    /**
     * When true, a link drop queues a retry instead of reporting DISCONNECTED; connect sets it,
     * while disconnectDevice and startRemoteUpgrade clear it.
     */
    private boolean mSppReconnect = true;
    /**
     * Set while an attempt is in progress so repeated connect calls are ignored; cleared on the
     * connected, disconnected and failed outcomes.
     */
    private boolean mSppConnecting = false;
   
    /**
     * Constants travel to the callback handler as Message.what by ordinal, so reordering them
     * changes what receivers decode.
     */
    public enum ControlMessage {
        CONNECTED,
        DISCONNECTED,
        TRANSFER_COMPLETE,
        UPGRADE_COMPLETE,
        UPGRADE_PERCENTAGE,
        PACKET,
        PACKET_COMPLETE,
        PACKET_FAIL,
        AUTO_REPORT;

        /**
         * Reverses ordinal for a received Message.what: with nine constants, 8 maps to
         * AUTO_REPORT, while -1 or 9 yields null.
         */
        public static ControlMessage valueOf(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }
    }
    
    public SppControl() {
        init();
    }
    
    /**
     * The receive handlers are created here, so they bind to the looper of the thread that
     * constructs SppControl.
     */
    private void init() {
        // init spp link
        mSppLink = SppLink.getInstance();
        mSppLink.setReceiveHandler(getSppLinkHandler());
        
        // init spp upgrade
        mSppUpgrade = SppUpgrade.getInstance();
        mSppUpgrade.setReceiveHandler(getSppUpgradeHandler());
        mSppUpgrade.setSppLink(mSppLink);

        // init spp protocol
        mSppProtocol = SppProtocol.getInstance();
        mSppProtocol.setReceiveHandler(getSppProtocolHandler());
        mSppProtocol.setSppLink(mSppLink);
        
        // connection runnable
        mConnectionRunnable = new ConnectionRunnable(this);
    }
    
    @Override
    public void connect() {
        if (DEBUG) Log.d(TAG, "[connect] Connecting: " + mSppConnecting + ", Connected: " + mSppLink.isConnected());
        // An attempt already in flight or an open link makes this a no-op, so a queued retry
        // cannot open a second connection.
        if (mSppConnecting || mSppLink.isConnected()) {
            Log.d(TAG, "has been connected");
            return;
        }
        
        mSppConnecting = true;
        // Re-enabling reconnect means a drop after any explicit or retried connect schedules
        // another attempt, even if disconnectDevice cleared the flag earlier.
        mSppReconnect = true;
        
        // The device is fetched from BtManagerService on every attempt and may be null; it is
        // passed to the link either way, and only the log differs.
        mDevice = BtManagerService.getBluetoothDevice();
        if (mDevice != null) {
            if (DEBUG) Log.d(TAG, "Bt addr is: " + mDevice.getAddress());
        } else {
            if (DEBUG) Log.d(TAG, "Device is null");
        }
        
        mSppLink.connect(mDevice);
    }
    
    public void disconnectDevice() {
        if (DEBUG) Log.d(TAG, "disconnectDevice");
        
        // Cleared before disconnecting so the DISCONNECTED event from the link is reported to the
        // caller instead of queuing a retry.
        mSppReconnect = false;
        mSppLink.disconnect();
        
        // Cancels any retry waiting on the shared handler and resets the runnable through restart.
        mHandler.removeCallbacks(mConnectionRunnable);
        mConnectionRunnable.restart();
    }
    
    public boolean isConnected() {
        return mSppLink.isConnected();
    }
    
    @Override
    public void connectFailed() {
        // Clearing the flag lets the next connect call proceed; the caller sees DISCONNECTED just
        // as it would for a dropped link without reconnection.
        mSppConnecting = false;

        mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
    }
    
    private void onDeviceConnected() {
        if (DEBUG) Log.d(TAG, "onDeviceConnected");
        mSppConnecting = false;
        
        mCallbackHandler.obtainMessage(ControlMessage.CONNECTED.ordinal()).sendToTarget();
        
        // A successful connection cancels any queued retry and restarts the runnable, so retries
        // scheduled before this connection do not run.
        mHandler.removeCallbacks(mConnectionRunnable);
        mConnectionRunnable.restart();
    }
    
    private void onDeviceDisconnected() {
        if (DEBUG) Log.d(TAG, "onDeviceDisconnected");
        mSppConnecting = false;
        
        // With reconnect enabled, the drop is not reported to the caller; a retry is queued
        // instead.
        if (mSppReconnect) {
            if (DEBUG) Log.d(TAG, "Spp reconnecting");
            attemptReconnection();
        } else {
            if (DEBUG) Log.d(TAG, "Spp disconnected");
            mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
        }
    }
    
    private void attemptReconnection() {
        // Removing first keeps at most one pending retry however many disconnect events arrive;
        // the retry runs 10000 ms after the latest one.
        mHandler.removeCallbacks(mConnectionRunnable);
        mHandler.postDelayed(mConnectionRunnable, 10000L);
    }

    public void onUpgradeFailed() {
        mSppUpgrade.onUpdateFailed();
    }

    /**
     * Takes effect at the next link drop; it does not cancel a retry that is already queued.
     */
    public void setSppReconnect(boolean isReconnect) {
        mSppReconnect = isReconnect;
    }

    /**
     * Ignored while an upgrade is running; otherwise reconnection is turned off first, so a link
     * drop during the upgrade is reported as DISCONNECTED rather than retried.
     */
    public void startRemoteUpgrade() {
        if (!mSppUpgrade.isUpdating()) {
            mSppReconnect = false;
            mSppUpgrade.startRemoteUpgrade();
        }
    }
    
    public void endRemoteUpgradeReboot() {
        mSppUpgrade.endRemoteUpgradeReboot();
    }
    
    public void endRemoteUpgradeFail() {
        mSppUpgrade.endRemoteUpgradeFail();
    }
    
    public void endRemoteUpgradeCompleted() {
        mSppUpgrade.endRemoteUpgradeCompleted();
    }
    
    public void setCallbackHandler(Handler callback) {
        mCallbackHandler = callback;
    }
    
    /**
     * Protected factories let a subclass supply its own receive handlers; init calls them while
     * the constructor is running.
     */
    protected Handler getSppLinkHandler() {
        return new SppLinkHandler();
    }
    
    protected Handler getSppUpgradeHandler() {
        return new SppUpgradeHandler();
    }
    
    protected Handler getSppProtocolHandler() {
        return new SppProtocolHandler();
    }
    
    /**
     * Reached from the PACKET case of SppLinkHandler; only the payload bytes are passed on.
     */
    private void handlePacket(SppPacket sppPacket) {
        mSppProtocol.handleProtocolData(sppPacket.getPayload());
    }
    
    /**
     * Reached from the UPGRADE case of SppLinkHandler; only the payload is passed on.
     */
    private void handleUpgrade(SppPacket sppPacket) {
        mSppUpgrade.handleRemoteUpgradeData(sppPacket.getPayload());
    }
    
    /**
     * This and each request below pass their arguments unchanged to the shared SppProtocol
     * instance.
     */
    public void sppSyncDeviceInfo() {
        mSppProtocol.syncDeviceInfo();
    }
    
    public void sppRequestSetPermissions(boolean enabled) {
        mSppProtocol.requestSetPermissions(enabled);
    }
    
    public void sppRequestSetPermissionsCode(String pin) {
        mSppProtocol.requestSetPermissionsCode(pin);
    }

    public void sppRequestSetSedentaryAlarm(Alarm alarm) {
        mSppProtocol.requestSetSedentaryAlarm(alarm);
    }
    
    public void sppRequestSetSmartAlarm(Alarm alarm) {
        mSppProtocol.requestSetSmartAlarm(alarm);
    }
    
    public void sppRequestSetWorkAlarm(Alarm alarm) {
        mSppProtocol.requestSetWorkAlarm(alarm);
    }

    public void sppRequestSetDisconnectAlarm(boolean disconnectAlarmEnable) {
        mSppProtocol.requestSetDisconnectAlarm(disconnectAlarmEnable);
    }
    
    public void sppRequestSetSportPlan(int goal) {
        mSppProtocol.requestSetSportPlan(goal);
    }
    
    public void sppRequestSetSleepPlan(int sleepGoal) {
        mSppProtocol.requestSetSleepPlan(sleepGoal);
    }
    
    public void sppRequestSetDateTime(RtcTime rtc) {
        mSppProtocol.requestSetDateTime(rtc);
    }
    
    public void sppRequestSetPersonalName(String name) {
        mSppProtocol.requestSetPersonalName(name);
    }
    
    public void sppRequestSetPersonalWeight(int weight) {
        mSppProtocol.requestSetPersonalWeight(weight);
    }

    public void sppRequestSetPersonalHeight(int height) {
        mSppProtocol.requestSetPersonalHeight(height);
    }
    
    public void sppRequestPushCallState(int state, String phoneNumber) {
        mSppProtocol.requestPushCallState(state, phoneNumber);
    }
    
    public void sppRequestPushNewMessage(int count, String number) {
        mSppProtocol.requestPushNewMessage(count, number);
    }
    
    public void sppRequestDeviceFactoryReset() {
        mSppProtocol.requestDeviceFactoryReset();
    }
    
    public void sppRequestDeviceUpgrade() {
        mSppProtocol.requestDeviceUpgrade();
    }
    
    public void sppRequestSetPersonalInfo(PersonInfo info) {
        mSppProtocol.requestSetPersonalInfo(info);
    }
    
    public void sppRequestAutoReportQueryPhoneResponse() {
        mSppProtocol.requestAutoReportQueryPhoneResponse();
    }
    
    public void sppRequestSetFlipWristTurnOnScreen(boolean flipWristTurnOnScreen) {
        mSppProtocol.requestSetFlipWristTurnOnScreen(flipWristTurnOnScreen);
    }

    public void sppRequestBrightnessLevel(int level) {
        mSppProtocol.requestBrightnessLevel(level);
    }
    
    public void sppRequestWeather(Weather[] weather) {
        mSppProtocol.requestWeather(weather);
    }
    
    public void sppRequestNewMessage(int count, NewMessage message) {
        mSppProtocol.requestNewMessage(count, message);
    }
    
    public void sppRequestDateTimeFormat(String format) {
        mSppProtocol.requestDateTimeFormat(format);
    }
    
    /**
     * These getters return whatever SppProtocol reports; this class holds no copy of device state.
     */
    public String getDeviceManufacturer() {
        return mSppProtocol.getDeviceManufacturer();
    }
    
    public String getDeviceCategory() {
        return mSppProtocol.getDeviceCategory();
    }
    
    public String getDeviceModel() {
        return mSppProtocol.getDeviceModel();
    }
    
    public String getDeviceSerialNumber() {
        return mSppProtocol.getDeviceSerialNumber();
    }
    
    public String getDeviceCustomerSerialNumber() {
    	return mSppProtocol.getDeviceCustomerSerialNumber();
    }
    
    public String getDeviceBtAddress() {
        return mSppProtocol.getDeviceBtAddress();
    }
    
    public String getDeviceBatteryLevel() {
        return mSppProtocol.getDeviceBatteryLevel();
    }
    
    public String getDeviceFirmwareVersion() {
        return mSppProtocol.getDeviceFirmwareVersion();
    }
    
    public String getDeviceTotalCapability() {
        return mSppProtocol.getDeviceTotalCapability();
    }
    
    public String getDeviceProtocolVersion() {
        return mSppProtocol.getDeviceProtocolVersion();
    }
    
    public String getDeviceCustomBand() {
        return mSppProtocol.getDeviceCustomBand();
    }
    
    public String getDeviceCustomModel() {
        return mSppProtocol.getDeviceCustomModel();
    }
    
    public boolean getDeviceSales() {
        return mSppProtocol.getDeviceSales();
    }
    
    public boolean getPermissionsEnabled() {
        return mSppProtocol.getPermissionsEnabled();
    }
    
    public String getPermissionsCode() {
    	return mSppProtocol.getPermissionsCode();
    }
    
    public Alarm getSedentaryAlarm() {
        return mSppProtocol.getSedentaryAlarm();
    }
    
    public Alarm getSmartAlarm() {
        return mSppProtocol.getSmartAlarm();
    }
    
    public Alarm getWorkAlarm(int which) {
        return mSppProtocol.getWorkAlarm(which);
    }
    
    public boolean getDisconnectAlarmEnable() {
        return mSppProtocol.getDisconnectAlarmEnable();
    }
    
    public RtcTime getRtcTime() {
        return mSppProtocol.getRtcTime();
    }
    
    public PersonInfo getPersonInfo() {
        return mSppProtocol.getPersonInfo();
    }
    
    public Pedometer getSportCollectionInfo(int index, int dataType) {
        return mSppProtocol.getSportCollectionInfo(index, dataType);
    }
    
    public boolean getFlipWristTurnOnScreenEnabled() {
        return mSppProtocol.getFlipWristTurnOnScreenEnabled();
    }
    
    public int getBrightnessLevel() {
        return mSppProtocol.getBrightnessLevel();
    }

    public int getBatteryLevel() {
        return mSppProtocol.getBatteryLevel();
    }
    
    public boolean getBatteryInCharging() {
        return mSppProtocol.getBatteryInCharging();
    }
    
    public boolean getTimeFormat24() {
        return mSppProtocol.getTimeFormat24();
    }
    
    public String getDateFormat() {
        return mSppProtocol.getDateFormat();
    }
    
    /**
     * msg.obj is cast to SppPacket only in the PACKET and UPGRADE cases; connection changes carry
     * no object.
     */
    private class SppLinkHandler extends Handler {
        public SppLinkHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (SppLink.LinkMessage.valueOf(msg.what)) {
                case CONNECTED:
                    if (DEBUG) Log.d(TAG, "SppLink is connected");
                    onDeviceConnected();
                    break;
                case DISCONNECTED:
                    if (DEBUG) Log.d(TAG, "SppLink is disconnected");
                    onDeviceDisconnected();
                    break;
                case PACKET:
                    if (DEBUG) Log.d(TAG, "SppLink handle a packet");
                    handlePacket((SppPacket) msg.obj);
                    break;
                case UPGRADE:
                    if (DEBUG) Log.d(TAG, "SppLink handle remote upgrade");
                    handleUpgrade((SppPacket) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Maps upgrade events one to one onto ControlMessage values; only UPGRADE_PERCENTAGE carries
     * data, passed in arg1 with arg2 set to 0.
     */
    private class SppUpgradeHandler extends Handler {
        public SppUpgradeHandler() {}

        @Override
        public void handleMessage(Message msg) {
            switch (SppUpgrade.UpgradeMessage.valueOf(msg.what)) {
                case TRANSFER_COMPLETE:
                    if (DEBUG) Log.d(TAG, "SppUpgrade transfer completed");
                    mCallbackHandler.obtainMessage(ControlMessage.TRANSFER_COMPLETE.ordinal()).sendToTarget();
                    break;
                case UPGRADE_COMPLETE:
                    if (DEBUG) Log.d(TAG, "SppUpgrade is completed");
                    mCallbackHandler.obtainMessage(ControlMessage.UPGRADE_COMPLETE.ordinal()).sendToTarget();
                    break;
                case UPGRADE_PERCENTAGE:
                    if (DEBUG) Log.d(TAG, "SppUpgrade upgrade percentage");
                    mCallbackHandler.obtainMessage(ControlMessage.UPGRADE_PERCENTAGE.ordinal(),msg.arg1, 0).sendToTarget();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * PACKET, PACKET_COMPLETE and PACKET_FAIL are forwarded with no data, while AUTO_REPORT keeps
     * both arg1 and obj so the receiver can read what was reported.
     */
    private class SppProtocolHandler extends Handler {
        public SppProtocolHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (SppProtocol.ProtocolMessage.valueOf(msg.what)) {
                case PACKET:
                    if (DEBUG) Log.d(TAG, "SppProtocol packet");
                    mCallbackHandler.obtainMessage(ControlMessage.PACKET.ordinal()).sendToTarget();
                    break;
                case PACKET_COMPLETE:
                    if (DEBUG) Log.d(TAG, "SppProtocol packet is completed");
                    mCallbackHandler.obtainMessage(ControlMessage.PACKET_COMPLETE.ordinal()).sendToTarget();
                    break;
                case PACKET_FAIL:
                    if (DEBUG) Log.d(TAG, "SppProtocol packet is failed");
                    mCallbackHandler.obtainMessage(ControlMessage.PACKET_FAIL.ordinal()).sendToTarget();
                    break;
                case AUTO_REPORT:
                    if (DEBUG) Log.d(TAG, "SppProtocol auto report");
                    mCallbackHandler.obtainMessage(ControlMessage.AUTO_REPORT.ordinal(),msg.arg1, 0, msg.obj).sendToTarget();
                    break;
                default:
                    break;
            }
        }
    }
}
