/*
 * Forwards calls between the app and two protocol helpers. Outgoing requests go to a
 * SmartDeviceRequestManager, and incoming device bytes go to a SmartDeviceAnswerManager, whose
 * stored device state is read back through plain getters. Both helpers report back through this
 * object's own Callbacks implementations. Those repost each event as a Message on an Android
 * Handler, so the app's Callbacks run on that handler's thread rather than the caller's. The
 * getters read the answer manager's fields directly, so they show only what answerDeviceRequest
 * has stored so far.
 */
package com.draletra.smart.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;

import com.draletra.smart.bluetooth.spp.library.SppPacket;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.NewMessage;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;
import com.draletra.smart.bluetooth.spp.protocol.policy.Weather;

public class SmartDeviceManager implements SmartDeviceRequestManager.Callbacks,
		SmartDeviceAnswerManager.Callbacks {

	private static final String TAG = "SmartDeviceManager";

	/**
	 * Ids 1 to 5 for the work alarms, matching the five counted by WORK_ALARM_TOTAL_COUNTER in
	 * SmartDeviceParam. getWorkAlarm and setWorkAlarm use pId as an array index unchanged, so id 5
	 * reads element 5, not element 4.
	 */
	public static final int WORK_ALARM_ID_1 = 1;
	public static final int WORK_ALARM_ID_2 = 2;
	public static final int WORK_ALARM_ID_3 = 3;
	public static final int WORK_ALARM_ID_4 = 4;
	public static final int WORK_ALARM_ID_5 = 5;

	/**
	 * Implemented by the app. Each method is called only from ManagerHandler, so it runs on the
	 * thread whose Looper that handler is bound to, not directly from the request or answer
	 * manager.
	 */
	public interface Callbacks {
		void sppSendPacket(SppPacket pPacket);
		void sppSendPacketCompleted();
		void sppSendPacketFail();
		void sppAutoReport(int pOrder, Object pObject);
	}

	/**
	 * Turns each queued message back into one Callbacks call, chosen by its what code. The packet
	 * or the auto-report object travels in msg.obj and the auto-report order in msg.arg1; unknown
	 * codes are ignored.
	 */
	private final class ManagerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SmartDeviceParam.SPP_SEND_PACKET:
					mCallbacks.sppSendPacket((SppPacket) msg.obj);
					break;
				case SmartDeviceParam.SPP_SEND_PACKET_COMPLETED:
					mCallbacks.sppSendPacketCompleted();
					break;
				case SmartDeviceParam.SPP_SEND_PACKET_FAIL:
					mCallbacks.sppSendPacketFail();
					break;
				case SmartDeviceParam.SPP_AUTO_REPORT:
					mCallbacks.sppAutoReport(msg.arg1, msg.obj);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs this manager. That thread needs a Looper, and every Callbacks call then runs on
	 * it.
	 */
	private Handler mHandler = new ManagerHandler();
	private Callbacks mCallbacks;

	private SmartDeviceAnswerManager mSmartDeviceAnswerManager;
	private SmartDeviceRequestManager mSmartDeviceRequestManager;

	/**
	 * mCallbacks is assigned before the two helpers that report back through this object are
	 * created. The request manager receives this object twice: once as its Callbacks and once
	 * through setDeviceManager.
	 */
	public SmartDeviceManager(Callbacks pCallbacks) {
		mCallbacks = pCallbacks;
		mSmartDeviceAnswerManager = new SmartDeviceAnswerManager(this);
		mSmartDeviceRequestManager = new SmartDeviceRequestManager(this);
		mSmartDeviceRequestManager.setDeviceManager(this);
	}

	@Override
	public void sppSendPacket(SppPacket pPacket) {
		// Dropping any still-queued send before posting means only the latest packet reaches the
		// app. If two calls happen before the handler runs, just the second packet is delivered.
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET, pPacket).sendToTarget();
	}

	@Override
	public void sppSendPacketCompleted() {
		// As with sends, a completion still waiting in the queue is replaced, so several
		// completions posted before the handler runs collapse into one callback.
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED).sendToTarget();
	}

	@Override
	public void sppSendPacketFail() {
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_FAIL);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_FAIL).sendToTarget();
	}

	@Override
	public void sppAutoReport(int pOrder, Object pObject) {
		// Removal goes by what code alone, so a pending report of one order is discarded when a
		// report of any other order is posted before it runs. Only the newest auto-report
		// survives.
		mHandler.removeMessages(SmartDeviceParam.SPP_AUTO_REPORT);
		mHandler.obtainMessage(SmartDeviceParam.SPP_AUTO_REPORT, pOrder, 0, pObject)
			.sendToTarget();
	}

	//
	// device request packets relate
	//
	public void continueSend() {
		// The request methods below each delegate one to one to the request manager and return
		// nothing themselves; this class keeps no record of what was requested.
		mSmartDeviceRequestManager.continueSend();
	}

	public void requestSetPermissions(boolean pEnabled) {
		mSmartDeviceRequestManager.requestSetPermissions(pEnabled);
	}

	public void requestSetPermissionsCode(String pCode) {
		mSmartDeviceRequestManager.requestSetPermissionsCode(pCode);
	}

	public void requestSetSedentaryAlarm(Alarm pAlarm) {
		mSmartDeviceRequestManager.requestSetSedentaryAlarm(pAlarm);
	}

	public void requestSetSmartAlarm(Alarm pAlarm) {
		mSmartDeviceRequestManager.requestSetSmartAlarm(pAlarm);
	}

	public void requestSetWorkAlarm(Alarm pAlarm) {
		mSmartDeviceRequestManager.requestSetWorkAlarm(pAlarm);
	}

	public void requestSetDisconnectAlarm(boolean pEnabled) {
		mSmartDeviceRequestManager.requestSetDisconnectAlarm(pEnabled);
	}

	public void requestSetSportPlan(int pPlan) {
		mSmartDeviceRequestManager.requestSetSportPlan(pPlan);
	}

	public void requestSetSleepPlan(int pPlan) {
		mSmartDeviceRequestManager.requestSetSleepPlan(pPlan);
	}

	public void requestSetDateTime(RtcTime pRtc) {
		mSmartDeviceRequestManager.requestSetDateTime(pRtc);
	}

	public void requestSetPersonalName(String pName) {
		mSmartDeviceRequestManager.requestSetPersonalName(pName);
	}

	public void requestSetPersonalWeight(int pWeight) {
		mSmartDeviceRequestManager.requestSetPersonalWeight(pWeight);
	}

	public void requestSetPersonalHeight(int pHeight) {
		mSmartDeviceRequestManager.requestSetPersonalHeight(pHeight);
	}

	public void requestCollectionSport(Pedometer pSport) {
		mSmartDeviceRequestManager.requestCollectionSport(pSport);
	}

	public void requestCollectionSleep() {
		mSmartDeviceRequestManager.requestCollectionSleep();
	}

	public void requestPushCallState(int pState, String pTel) {
		mSmartDeviceRequestManager.requestPushCallState(pState, pTel);
	}

	public void requestPushNewMessage(int pCount, String pNumber) {
		mSmartDeviceRequestManager.requestPushNewMessage(pCount, pNumber);
	}

	public void requestDeviceFactoryReset() {
		mSmartDeviceRequestManager.requestDeviceFactoryReset();
	}

	public void requestDeviceUpgrade() {
		mSmartDeviceRequestManager.requestDeviceUpgrade();
	}

	public void requestSyncDeviceInfo() {
		mSmartDeviceRequestManager.requestSyncDeviceInfo();
	}

	public void requestSetPersonalInfo(PersonInfo pInfo) {
		mSmartDeviceRequestManager.requestSetPersonalInfo(pInfo);
	}

	public void requestAutoReportQueryPhoneResponse() {
		mSmartDeviceRequestManager.requestAutoReportQueryPhoneResponse();
	}

	public void requestSetFlipWristTurnOnScreen(boolean pEnabled) {
		mSmartDeviceRequestManager.requestSetFlipWristTurnOnScreen(pEnabled);
	}

	public void requestBrightnessLevel(int pBrightnessLevel) {
		mSmartDeviceRequestManager.requestBrightnessLevel(pBrightnessLevel);
	}

	// for new feature
	public void requestWeather(Weather[] pData) {
		// The public name drops the Set carried by the request manager's method name; the array
		// reference is handed on without copying.
		mSmartDeviceRequestManager.requestSetWeather(pData);
	}

	public void requestNewMessage(int pMessageNumber, NewMessage pMessage) {
		mSmartDeviceRequestManager.requestSetNewMessage(pMessageNumber, pMessage);
	}

	public void requestDateTimeFormat(String pFormat) {
		mSmartDeviceRequestManager.requestSetDateTimeFormat(pFormat);
	}

	//
	// device info setup
	//
	public String getDeviceManufacturer() {
		// Each info getter returns the answer manager's field as it stands, with no copy and no
		// check.
		return mSmartDeviceAnswerManager.mDeviceManufacturer;
	}

	public String getDeviceCategory() {
		return mSmartDeviceAnswerManager.mDeviceCategory;
	}

	public String getDeviceModel() {
		return mSmartDeviceAnswerManager.mDeviceModel;
	}

	public String getDeviceSerialNumber() {
		return mSmartDeviceAnswerManager.mDeviceSerialNumber;
	}

	public String getDeviceCustomerSerialNumber() {
		return mSmartDeviceAnswerManager.mDeviceCustomerSerialNumber;
	}

	public String getDeviceBtAddress() {
		return mSmartDeviceAnswerManager.mDeviceBtAddress;
	}

	public String getDeviceBatteryLevel() {
		return mSmartDeviceAnswerManager.mDeviceBatteryLevel;
	}

	public String getDeviceFirmwareVersion() {
		return mSmartDeviceAnswerManager.mDeviceFirmwareVersion;
	}

	public String getDeviceTotalCapability() {
		return mSmartDeviceAnswerManager.mDeviceTotalCapability;
	}

	public String getDeviceProtocolVersion() {
		return mSmartDeviceAnswerManager.mDeviceProtocolVersion;
	}

	public String getDeviceCustomBand() {
		return mSmartDeviceAnswerManager.mDeviceCustomBand;
	}

	public String getDeviceCustomModel() {
		return mSmartDeviceAnswerManager.mDeviceCustomModel;
	}

	public boolean getDeviceSales() {
		return mSmartDeviceAnswerManager.mDeviceSales;
	}

	public boolean getPermissionsEnabled() {
		return mSmartDeviceAnswerManager.mPermissionsEnabled;
	}

	public String getPermissionsCode() {
		return mSmartDeviceAnswerManager.mPermissionsCode;
	}

	public Alarm getSedentaryAlarm() {
		return mSmartDeviceAnswerManager.mSedentaryAlarm;
	}

	public Alarm getSmartAlarm() {
		return mSmartDeviceAnswerManager.mSmartAlarm;
	}

	/**
	 * pId indexes mWorkAlarm with no bounds check, so an id outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Alarm getWorkAlarm(int pId) {
		return mSmartDeviceAnswerManager.mWorkAlarm[pId];
	}

	/**
	 * Writes straight into the answer manager's cached array; nothing here sends a packet to the
	 * device.
	 */
	public void setWorkAlarm(int pId, Alarm pAlarm) {
		mSmartDeviceAnswerManager.mWorkAlarm[pId] = pAlarm;
	}

	public boolean getDisconnectAlarmEnable() {
		return mSmartDeviceAnswerManager.mDisconnectAlarmEnabled;
	}

	public RtcTime getRtcTime() {
		return mSmartDeviceAnswerManager.mRtcTime;
	}

	public PersonInfo getPersonInfo() {
		return mSmartDeviceAnswerManager.mPersonInfo;
	}

	/**
	 * Only run and walk are served; any other type, such as PEDOMETER_TYPE_STAIRS or
	 * PEDOMETER_TYPE_BICYCLE, returns null. pIndex indexes the chosen array without a check.
	 */
	public Pedometer getSportCollectionInfo(int pIndex, int pType) {
		Pedometer sport = null;
		if (pType == SmartDeviceParam.PEDOMETER_TYPE_RUN) {
			sport = mSmartDeviceAnswerManager.mRunInfo[pIndex];
		} else if (pType == SmartDeviceParam.PEDOMETER_TYPE_WALK) {
			sport = mSmartDeviceAnswerManager.mWalkInfo[pIndex];
		}
		return sport;
	}

	public String getSleepCollectionInfo() {
		return mSmartDeviceAnswerManager.mSleepInfo;
	}

	public boolean getFlipWristTurnOnScreenEnabled() {
		return mSmartDeviceAnswerManager.mFlipWristTurnOnScreenEnabled;
	}

	public int getBrightnessLevel() {
		return mSmartDeviceAnswerManager.mBrightnessLevel;
	}

	public int getBatteryLevel() {
		return mSmartDeviceAnswerManager.mBatteryLevel;
	}

	public boolean getBatteryInCharging() {
		return mSmartDeviceAnswerManager.mBatteryInCharging;
	}
	// for new feature
	public boolean getTimeFormat24() {
		return mSmartDeviceAnswerManager.mTimeFormat24;
	}

	public String getDateFormat() {
		return mSmartDeviceAnswerManager.mDateFormat;
	}
	//
	// device answer packets relate
	//
	public boolean answerDeviceRequest(byte[] pAnswer, int pCounter) {
		// Entry point for bytes read from the device. pCounter is passed in and the boolean result
		// passed out unchanged.
		return mSmartDeviceAnswerManager.answerDeviceRequest(pAnswer, pCounter);
	}

	// end of device_manager
}
