/*
 * Single shared entry point the app uses to send requests to the connected device over the SPP
 * link and to read the device state that SppControl holds. Requests reach SppControl only while
 * the link is ready and, for most of them, only when no packet is in flight; each such request
 * first records a short type label in mPacketType. Device getters forward straight to SppControl,
 * while upgrade, battery and lock queries go to BtManagerService and answer false when no service
 * is attached. Both collaborators are attached through setters after getInstance, so they must be
 * set before use. Notifications are queued while the link is down, and weather and date-time
 * settings are packed into byte and string forms for the device.
 */
package com.draletra.smart.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.NewMessage;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;
import com.draletra.smart.bluetooth.spp.protocol.policy.Weather;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppControl;
import com.draletra.smart.util.Utils;
import com.draletra.smart.weather.YahooWeather;

import java.util.List;

public class BtManager {
	private static final String TAG = "BtManager";
	/**
	 * Gates most log lines; the weather and message pushes log regardless of this flag.
	 */
	private static final boolean DEBUG = true;

	private static BtManager mInstance;
	private BtManagerService mBtManagerService;
	private SppControl mSppControl;

	/**
	 * Written only through setSppReady; while it is false, requests are dropped, except that
	 * socketNewMessagePush keeps queuing messages.
	 */
	private boolean mIsSppReady = false;

	/**
	 * Label of the last request started, such as "alarm" or "brightness"; the sports plan request
	 * reuses "person", and the upgrade, weather, message, phone-response and date-time requests
	 * leave it unchanged.
	 */
	private String mPacketType;

	private Handler mHandler;

	/**
	 * Static queue of pushed notifications waiting for the link, holding at most 100;
	 * newMessageNumber counts the filled slots from index 0.
	 */
	private static int newMessageNumber = 0;
	private static NewMessage[] newMessageArray = new NewMessage[100];

	/**
	 * Created on the first call and reused afterwards; the service and SppControl are attached
	 * later through the setters.
	 */
	public static BtManager getInstance() {
		if (mInstance == null)
			mInstance = new BtManager();

		return mInstance;
	}

	private BtManager() {
	}

	public void setBtManagerService(BtManagerService service) {
		this.mBtManagerService = service;
	}

	public void setSppControl(SppControl sppControl) {
		this.mSppControl = sppControl;
	}

	/**
	 * Protected, so only this package or a subclass can mark the link ready.
	 */
	protected void setSppReady(boolean isReady) {
		this.mIsSppReady = isReady;
	}

	public boolean isSppReady() {
		return mIsSppReady;
	}

	/**
	 * Free means ready and not in the middle of a packet; with no service attached, isPacketGoing
	 * is false, so readiness alone decides.
	 */
	private boolean isSppFree() {
		return mIsSppReady && !isPacketGoing();
	}

	public boolean isRemoteUpgrading() {
		return mBtManagerService != null && mBtManagerService
				.isRemoteUpgrading();
	}

	public boolean isPacketGoing() {
		return mBtManagerService != null && mBtManagerService.isPacketGoing();
	}

	public boolean isBatteryStateCanRemoteUpgrade() {
		return mBtManagerService != null && mBtManagerService
				.isBatteryStateCanRemoteUpgrade();
	}

	public boolean isPhoneBatteryStateCanRemoteUpgrade() {
		return mBtManagerService != null && mBtManagerService
				.isPhoneBatteryStateCanRemoteUpgrade();
	}

	public String getPacketType() {
		return mPacketType;
	}

	/**
	 * Lets other classes overwrite the label that the socket methods set.
	 */
	public void setPacketType(String packetType) {
		this.mPacketType = packetType;
	}

	public boolean hasLocalUpgrade() {
		return mBtManagerService != null && mBtManagerService.hasLocalUpgrade();
	}

	public void socketSyncDeviceInfo() {
		if (DEBUG)
			Log.d(TAG, "[socketSyncDeviceInfo] is spp free: " + isSppFree());

		// When the link is busy or not ready, the request does nothing, and the caller gets no
		// result to retry on.
		if (isSppFree()) {
			mPacketType = "sync";
			mSppControl.sppSyncDeviceInfo();
		}
	}

	public void socketRemoteUpgrade() {
		if (DEBUG)
			Log.d(TAG, "[socketRemoteUpgrade] is spp free: " + isSppFree());

		// The upgrade itself runs in the service; true selects the remote path, whereas
		// socketLocalUpgrade passes false.
		if (isSppFree() && mBtManagerService != null) {
			mBtManagerService.startRemoteUpgrade(true);
		}
	}

	public void socketRequestSetWorkAlarm(Alarm alarm) {
		if (DEBUG)
			Log.d(TAG, "[socketRequestSetWorkAlarm] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "alarm";
			mSppControl.sppRequestSetWorkAlarm(alarm);
		}
	}

	public void socketRequestFactoryReset() {
		if (DEBUG)
			Log.d(TAG, "[socketRequestFactoryReset] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "factory";
			mSppControl.sppRequestDeviceFactoryReset();
		}
	}

	public void socketRequestSetPersonInfo(PersonInfo personInfo) {
		if (DEBUG)
			Log.d(TAG, "[socketRequestSetPersonInfo] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "person";
			mSppControl.sppRequestSetPersonalInfo(personInfo);
		}
	}

	public void socketRequestSetSportsPlan(int planNumber) {
		if (DEBUG)
			Log.d(TAG, "[socketRequestSetSportsPlan] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "person";
			mSppControl.sppRequestSetSportPlan(planNumber);
		}
	}

	public void socketRequestAutoReportQueryPhoneResponse() {
		if (DEBUG)
			Log.d(TAG,
					"[socketRequestAutoReportQueryPhoneResponse] is spp ready: "
							+ isSppReady());

		// Checks only readiness, not whether a packet is in flight, so this reply can go out
		// during another exchange.
		if (isSppReady()) {
			mSppControl.sppRequestAutoReportQueryPhoneResponse();
		}
	}

	public void socketLocalUpgrade() {
		if (DEBUG)
			Log.d(TAG, "[socketLocalUpgrade] is spp free: " + isSppFree());

		if (isSppFree() && mBtManagerService != null) {
			mBtManagerService.startRemoteUpgrade(false);
		}
	}

	public void socketRequestSetFlipWristTurnOnScreen(boolean enabled) {
		if (DEBUG)
			Log.d(TAG, "[socketRequestSetFlipWristTurnOnScreen] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "flip";
			mSppControl.sppRequestSetFlipWristTurnOnScreen(enabled);
		}
	}

	public void socketRequestBrightnessLevel(int value) {
		if (DEBUG)
			Log.d(TAG, "[socketRequestBrightnessLevel] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "brightness";
			mSppControl.sppRequestBrightnessLevel(value);
		}
	}

	public void socketRequestSetDisconnectAlarm(boolean enabled) {
		if (DEBUG)
			Log.d(TAG, "[socketRequestSetDisconnectAlarm] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "disconnect";
			mSppControl.sppRequestSetDisconnectAlarm(enabled);
		}
	}

	public void socketRequestSetSedentaryAlarm(Alarm alarm) {
		if (DEBUG)
			Log.d(TAG, "[socketRequestSetSedentaryAlarm] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "sedentary";
			mSppControl.sppRequestSetSedentaryAlarm(alarm);
		}
	}

	public void socketRequestSetSmartAlarm(Alarm alarm) {
		if (DEBUG)
			Log.d(TAG, "[socketRequestSetSmartAlarm] is spp free: "
					+ isSppFree());

		if (isSppFree()) {
			mPacketType = "smart_alarm";
			mSppControl.sppRequestSetSmartAlarm(alarm);
		}
	}

	/**
	 * These getters have no null check, so setSppControl must have run before any of them, or they
	 * throw NullPointerException.
	 */
	public String getDeviceManufacturer() {
		return mSppControl.getDeviceManufacturer();
	}

	public String getDeviceCategory() {
		return mSppControl.getDeviceCategory();
	}

	public String getDeviceModel() {
		return mSppControl.getDeviceModel();
	}

	public String getDeviceSerialNumber() {
		return mSppControl.getDeviceSerialNumber();
	}

	public String getDeviceBtAddress() {
		return mSppControl.getDeviceBtAddress();
	}

	public String getDeviceBatteryLevel() {
		return mSppControl.getDeviceBatteryLevel();
	}

	public String getDeviceFirmwareVersion() {
		return mSppControl.getDeviceFirmwareVersion();
	}

	public String getDeviceTotalCapability() {
		return mSppControl.getDeviceTotalCapability();
	}

	public String getDeviceProtocolVersion() {
		return mSppControl.getDeviceProtocolVersion();
	}

	public String getDeviceCustomBand() {
		return mSppControl.getDeviceCustomBand();
	}

	public String getDeviceCustomModel() {
		return mSppControl.getDeviceCustomModel();
	}

	public boolean getDeviceSales() {
		return mSppControl.getDeviceSales();
	}

	public boolean getPermissionsEnabled() {
		return mSppControl.getPermissionsEnabled();
	}

	public String getPermissionsCode() {
		return mSppControl.getPermissionsCode();
	}

	public Alarm getSedentaryAlarm() {
		return mSppControl.getSedentaryAlarm();
	}

	public Alarm getSmartAlarm() {
		return mSppControl.getSmartAlarm();
	}

	public Alarm getWorkAlarm(int index) {
		return mSppControl.getWorkAlarm(index);
	}

	public boolean getDisconnectAlarmEnable() {
		return mSppControl.getDisconnectAlarmEnable();
	}

	public RtcTime getRtcTime() {
		return mSppControl.getRtcTime();
	}

	public PersonInfo getPersonInfo() {
		return mSppControl.getPersonInfo();
	}

	public Pedometer getSportCollectionInfo(int index, int type) {
		return mSppControl.getSportCollectionInfo(index, type);
	}

	public boolean getFlipWristTurnOnScreenEnabled() {
		return mSppControl.getFlipWristTurnOnScreenEnabled();
	}

	public int getBrightnessLevel() {
		return mSppControl.getBrightnessLevel();
	}

	public int getBatteryLevel() {
		return mSppControl.getBatteryLevel();
	}

	public boolean getBatteryInCharging() {
		return mSppControl.getBatteryInCharging();
	}

	public boolean supportSmartLock() {
		return mBtManagerService != null && mBtManagerService.supportSmartLock();
	}

	public boolean hasSecurityLock() {
		return mBtManagerService != null && mBtManagerService.hasSecurityLock();
	}

	public boolean hasGoogleAccount() {
		return mBtManagerService != null && mBtManagerService
				.hasGoogleAccount();
	}

	public boolean hasTrustAgent() {
		return mBtManagerService != null && mBtManagerService.hasTrustAgent();
	}

	public void entryKeyguardSecureSettings() {
		if (mBtManagerService != null)
			mBtManagerService.entryKeyguardSecureSettings();
	}

	public void entryGoogleLoginSettings() {
		if (mBtManagerService != null)
			mBtManagerService.entryGoogleLoginSettings();
	}

	public void entryTrustAgentSettings() {
		if (mBtManagerService != null)
			mBtManagerService.entryTrustAgentSettings();
	}

	public void entrySmartLockSettings() {
		if (mBtManagerService != null)
			mBtManagerService.entrySmartLockSettings();
	}

	public void setUpgradeHandler(Handler handler) {
		this.mHandler = handler;
	}

	public void updateRemoteUpgradePercentage(int value) {
		// Posts what=UPGRADE_PROGRESS with the value under "progress" in the data bundle to the
		// handler from setUpgradeHandler, if one was set.
		if (mHandler == null) return;
		Message msg = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("progress", value);
		msg.what = Utils.UPGRADE_PROGRESS;
		msg.setData(bundle);
		msg.sendToTarget();
	}

	public void socketWeatherPush(List<YahooWeather> yahooWeatherList) {
        Log.d(TAG, "[socketRequestWeather] is spp ready: " + isSppReady());

		if (isSppReady()) {
			// Always sends exactly five entries: slots beyond the list size stay as freshly
			// constructed Weather objects, and list items after the fifth are ignored.
			Weather weatherArray[] = new Weather[5];
			for (int i = 0; i < 5; i++) {
				weatherArray[i] = new Weather();
			}

			int number = yahooWeatherList.size();
			for (int i = 0; i < 5 && i < number; i++) {
				YahooWeather yahooWeather = yahooWeatherList.get(i);

				// The year is split into two bytes by hundreds, e.g. 2024 becomes 20 and 24.
				weatherArray[i].setYearH((byte) (yahooWeather.getYear() / 100));
				weatherArray[i]
						.setYearL((byte) (yahooWeather.getYear() % 100));
				weatherArray[i].setMonth((byte) (yahooWeather.getMonth()));
				weatherArray[i].setDay((byte) (yahooWeather.getDay()));
				// Code, low and high arrive as strings; parseInt throws NumberFormatException on
				// non-numeric text, which ends the push, and the byte cast keeps only the low 8
				// bits, so -5 stays -5 but 200 becomes -56.
				weatherArray[i]
						.setCode((byte) (Integer.parseInt(yahooWeather.getCode())));
				weatherArray[i].setLow((byte) (Integer.parseInt(yahooWeather
						.getLow())));
				weatherArray[i].setHigh((byte) (Integer.parseInt(yahooWeather
						.getHigh())));
			}

			mSppControl.sppRequestWeather(weatherArray);
		}
	}
	
	public void weatherPush() {
		// Delegates to the service with no null check, so a service must be set first.
		mBtManagerService.socketWeatherPush();
	}

	/*
	 * Queues the message and, when spp is ready, sends all queued messages.
	 */
	public void socketNewMessagePush(String packageName, String title,
			String message) {

		// On a full queue, the oldest entry is dropped by shifting the rest left one slot; e.g. at
		// 100 entries the count becomes 99 and the new message lands in slot 99.
		if (newMessageNumber >= newMessageArray.length) {
			System.arraycopy(newMessageArray, 1, newMessageArray, 0,
					newMessageArray.length - 1);
			newMessageNumber = newMessageArray.length - 1;
		}

		newMessageArray[newMessageNumber] = new NewMessage();
		newMessageArray[newMessageNumber].setPackage(packageName);
		newMessageArray[newMessageNumber].setTitle(title);
		newMessageArray[newMessageNumber].setMessage(message);

		newMessageNumber++;
        Log.d(TAG, "[socketNewMessagePush] is spp ready: " + isSppReady());

		// While the link is down, messages stay queued across calls and go out with the next push
		// that finds the link ready.
		if (isSppReady()) {
			// Sends from the newest slot down to slot 0, passing each slot index along; the
			// pre-decrement ends the loop at -1, so the count is reset to 0 afterwards.
			while (--newMessageNumber >= 0) {
				mSppControl.sppRequestNewMessage(newMessageNumber,
						newMessageArray[newMessageNumber]);
			}

			newMessageNumber = 0;

		}
	}

	public boolean getSocketTimeFormat24() {
		return mSppControl.getTimeFormat24();
	}

	public void setSocketTimeFormat24(boolean is24Format) {
		// A null date format makes setSocketDateTimeFormat send only the slash placeholder with
		// the time flag.
		setSocketDateTimeFormat(null, is24Format);
	}

	public String getSocketDateFormat() {
		return mSppControl.getDateFormat();
	}

	public void setSocketDateFormat(String dateFormat) {
		// Keeps the device's current 12/24-hour flag, read through SppControl, while changing the
		// date format.
		setSocketDateTimeFormat(dateFormat, getSocketTimeFormat24());
	}

	public void setSocketDateTimeFormat(String dateFormat, boolean is24Format) {
		if (DEBUG)
			Log.d(TAG, "[setSocketDateTimeFormat] is spp free: " + isSppFree());

		// The change is dropped when the link is busy or not ready.
		if (isSppFree()) {
			// The string sent ends with "/1" for 24-hour or "/0" for 12-hour; without a date
			// format a run of slashes comes before that flag, otherwise the given format does,
			// e.g. "yyyy-MM-dd" gives "yyyy-MM-dd/1".
			String dateTimeFormat = "";
			if (null == dateFormat) {
				dateTimeFormat = (is24Format) ? "///////////" + "1"
						: "///////////" + "0";
			} else {
				// With a date format given, the time flag follows is24Format as well.
				dateTimeFormat = dateFormat + "/" + (is24Format ? "1" : "0");
			}

			mSppControl.sppRequestDateTimeFormat(dateTimeFormat);
		}
	}

	public String getCustomerDeviceSerialNumber() {
		return mSppControl.getDeviceCustomerSerialNumber();
	}
}
