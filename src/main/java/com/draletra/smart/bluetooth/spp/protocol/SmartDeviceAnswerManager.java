/*
 * Caches the device's answers to queries, set commands, data collection and auto-reports in
 * protected fields, so the latest known values can be read from one place. Raw answer bytes enter
 * through answerDeviceRequest and go to an owned SmartDeviceAnswer, which calls back into the
 * answer* overrides here as its Callbacks. Most callbacks only store and log a value.
 * Battery/charging reports and positive query-phone reports also post an SPP_AUTO_REPORT message
 * to a Handler, whose handleMessage forwards the order to the listener passed to the constructor.
 * The Handler is built with no Looper argument, so the instance must be created on a thread with a
 * Looper, and the listener runs on that thread.
 */
package com.draletra.smart.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;

public class SmartDeviceAnswerManager implements SmartDeviceAnswer.Callbacks {
    private static final String TAG = "SmartDeviceAnswerManager";
    /**
     * A compile-time switch for the Log.d calls only. The Log.w range warnings below print
     * whatever its value.
     */
    private static final boolean DEBUG = true;

    /**
     * Called on the Handler's thread with the order taken from arg1 and the data from obj. Both
     * senders in this class leave obj unset, so data arrives as null and the listener must read
     * the values from this object's fields.
     */
    public interface Callbacks {
        void sppAutoReport(int order, Object data);
    }

    /**
     * Not null-checked. handleMessage dereferences it whenever a report is delivered, so a null
     * listener fails only at the first auto-report, not at construction.
     */
    private Callbacks mCallbacks;
    private SmartDeviceAnswer mSmartDeviceAnswer;

    /**
     * Each identity string stays null until its answerQuery method runs, then holds the last value
     * received, which may itself be null.
     */
    protected String mDeviceManufacturer = null;
    protected String mDeviceCategory = null;
    protected String mDeviceModel = null;
    protected String mDeviceSerialNumber = null;
    protected String mDeviceCustomerSerialNumber = null;
    protected String mDeviceBtAddress = null;
    /**
     * Kept together with mBatteryLevel. answerQueryBatteryLevel parses this string into the int,
     * and answerAutoReportBatteryCharging formats the int back into it. Before either runs, they
     * disagree: null here and 100 there.
     */
    protected String mDeviceBatteryLevel = null;
    protected String mDeviceFirmwareVersion = null;
    protected String mDeviceTotalCapability = null;
    protected String mDeviceProtocolVersion = null;
    protected String mDeviceCustomBand = null;
    protected String mDeviceCustomModel = null;
    protected boolean mDeviceSales = false;

    protected boolean mPermissionsEnabled = false;
    protected String mPermissionsCode = null;
    protected Alarm mSedentaryAlarm;
    protected Alarm mSmartAlarm;
    /**
     * Slots start null and are filled per id by answerQueryWorkAlarm. An out-of-range id is
     * dropped, so a slot may stay null after a query round.
     */
    protected Alarm[] mWorkAlarm;
    protected boolean[] mSetWorkAlarmSuccessful;
    protected boolean mDisconnectAlarmEnabled = false;
    protected String mLanguage = null;
    protected RtcTime mRtcTime;
    protected boolean mFlipWristTurnOnScreenEnabled = false;
    /**
     * These defaults (100, 24-hour, no date format) stand until the device answers the matching
     * query.
     */
    protected int mBrightnessLevel = 100;
    protected boolean mTimeFormat24 = true;
    protected String mDateFormat = null;

    /**
     * Each flag is false until its set answer arrives, and each later answer overwrites it. It
     * therefore reflects only the most recent command of that kind, not whether any ever
     * succeeded.
     */
    protected boolean mSetPermissionsSuccessful = false;
    protected boolean mSetPermissionsCodeSuccessful = false;
    protected boolean mSetSedentaryAlarmSuccessful = false;
    protected boolean mSetSmartAlarmSuccessful = false;
    protected boolean mSetDisconnectAlarmSuccessful = false;
    protected boolean mSetSportPlanSuccessful = false;
    protected boolean mSetSleepPlanSuccessful = false;
    protected boolean mSetDateTimeSuccessful = false;
    protected boolean mSetLanguageSuccessful = false;
    protected boolean mSetPersonalNameSuccessful = false;
    protected boolean mSetPersonalWeightSuccessful = false;
    protected boolean mSetPersonalHeightSuccessful = false;
    protected boolean mSetFlipWristTurnOnScreenSuccessful = false;
    protected boolean mSetBrightnessLevelSuccessful = false;
    protected boolean mSetWeatherSuccessful = false;
    protected boolean mSetNewMessageSuccessful = false;
    protected boolean mSetDateTimeFormatSuccessful = false;

    /**
     * Indexed by the Pedometer's own index. A slot holds the last record received for that index
     * and stays null until one arrives.
     */
    protected Pedometer[] mRunInfo;
    protected Pedometer[] mWalkInfo;
    protected String mSleepInfo = null;

    protected PersonInfo mPersonInfo;

    /**
     * Auto-report states pushed by the device without a request. Only the battery and query-phone
     * reports also reach the listener.
     */
    protected boolean mIsDischarged = false;
    protected int mBatteryLevel = 100;
    protected boolean mBatteryInCharging = false;
    protected boolean mIsSportPlanFinish = false;
    protected boolean mIsHeadsetLeft = false;
    protected boolean mIsQueryPhone = false;
    protected boolean mIsCapture = false;
    protected boolean mIsPushCallStateSuccessful = false;
    protected boolean mIsPushNewMessageSuccessful = false;
    protected boolean mIsFactoryResetSuccessful = false;
    protected int mUpgradeState = 0;

    /**
     * A non-static inner class, so it reads the outer instance's current mCallbacks at delivery
     * time rather than a copy taken when posting.
     */
    private final class AnswerManagerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only SPP_AUTO_REPORT is handled; any other what is ignored.
            switch (msg.what) {
                // auto report event: arg1 carries the reported order
                case SmartDeviceParam.SPP_AUTO_REPORT:
                    mCallbacks.sppAutoReport(msg.arg1, msg.obj);
                    break;
            }
        }
    }

    /**
     * Initialized before the constructor body runs, on the constructing thread, which binds every
     * later auto-report delivery to that thread's Looper.
     */
    private Handler mHandler = new AnswerManagerHandler();

    public SmartDeviceAnswerManager(Callbacks callbacks) {
        mCallbacks = callbacks;
        // Hands this instance to SmartDeviceAnswer as its Callbacks, closing the loop: bytes
        // passed to answerDeviceRequest come back as calls to the answer* overrides below.
        mSmartDeviceAnswer = new SmartDeviceAnswer(this);

        // Default objects so these fields are non-null before any answer. Query answers replace
        // them by reference, not by copying into them.
        mSedentaryAlarm = new Alarm();
        mSmartAlarm = new Alarm();
        // Both arrays share WORK_ALARM_TOTAL_COUNTER as their length. The range checks in
        // answerQueryWorkAlarm and answerSetWorkAlarm depend on that.
        mWorkAlarm = new Alarm[SmartDeviceParam.WORK_ALARM_TOTAL_COUNTER];
        mSetWorkAlarmSuccessful = new boolean[SmartDeviceParam.WORK_ALARM_TOTAL_COUNTER];
        mRtcTime = new RtcTime();

        mRunInfo = new Pedometer[SmartDeviceParam.PEDOMETER_TOTAL_COUNTER];
        mWalkInfo = new Pedometer[SmartDeviceParam.PEDOMETER_TOTAL_COUNTER];
        // Unlike the alarms and RtcTime, this object is never replaced. Sport plan, sleep plan,
        // name, weight and height answers all update it through setters, so they accumulate in one
        // instance.
        mPersonInfo = new PersonInfo();
    }

    private void sppAutoReportBatteryLevelAndCharging() {
        // Battery and query-phone reports share what SPP_AUTO_REPORT, so this also drops a
        // not-yet-handled report of the other kind. If several queue before the handler runs, only
        // the latest one reaches the listener.
        mHandler.removeMessages(SmartDeviceParam.SPP_AUTO_REPORT);
        // obtainMessage(what, arg1, arg2) sets no obj, so sppAutoReport gets
        // ORDER_OBJECT_BATTERY_CHARGING as the order and null as data. The level and charging flag
        // are only in the fields.
        mHandler.obtainMessage(SmartDeviceParam.SPP_AUTO_REPORT,
                SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING, 0).sendToTarget();
    }

    /**
     * Removing pending SPP_AUTO_REPORT messages also discards a battery report not yet delivered,
     * because both kinds use the same what. The listener gets ORDER_OBJECT_QUERY_PHONE with null
     * data.
     */
    private void sppAutoReportQueryPhone() {
        mHandler.removeMessages(SmartDeviceParam.SPP_AUTO_REPORT);
        mHandler.obtainMessage(SmartDeviceParam.SPP_AUTO_REPORT,
                SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE, 0).sendToTarget();
    }

    @Override
    public void answerQueryManufacturer(String manufacturer) {
        mDeviceManufacturer = manufacturer;
        if (DEBUG) Log.d(TAG, "[answerQueryManufacturer] mDeviceManufacturer=" + mDeviceManufacturer);
    }

    @Override
    public void answerQueryCategory(String category) {
        mDeviceCategory = category;
        if (DEBUG) Log.d(TAG, "[answerQueryCategory] mDeviceCategory=" + mDeviceCategory);
    }

    @Override
    public void answerQueryModel(String model) {
        mDeviceModel = model;
        if (DEBUG) Log.d(TAG, "[answerQueryModel] mDeviceModel=" + mDeviceModel);
    }

    @Override
    public void answerQuerySerialNumber(String sn) {
        mDeviceSerialNumber = sn;
        if (DEBUG) Log.d(TAG, "[answerQuerySerialNumber] mDeviceSerialNumber=" + mDeviceSerialNumber);
    }

    @Override
    public void answerQueryCustomerSerialNumber(String sn) {
        mDeviceCustomerSerialNumber = sn;
        if (DEBUG) Log.d(TAG, "[answerQueryCustomerSerialNumber] mDeviceCustomerSerialNumber=" + mDeviceCustomerSerialNumber);
    }

    @Override
    public void answerQueryBtAddress(String addr) {
        mDeviceBtAddress = addr;
        if (DEBUG) Log.d(TAG, "[answerQueryBtAddress] mDeviceBtAddress=" + mDeviceBtAddress);
    }

    @Override
    public void answerQueryBatteryLevel(String level) {
        mDeviceBatteryLevel = level;
        // Integer.parseInt throws NumberFormatException for null, an empty string or text such as
        // "85%". The string field is already assigned by then, so it keeps the new text while
        // mBatteryLevel keeps its old value.
        mBatteryLevel = Integer.parseInt(mDeviceBatteryLevel);
        if (DEBUG) Log.d(TAG, "[answerQueryBatteryLevel] mDeviceBatteryLevel=" + mDeviceBatteryLevel
                + ", mBatteryLevel=" + mBatteryLevel);
    }

    @Override
    public void answerQueryFirmwareVersion(String version) {
        mDeviceFirmwareVersion = version;
        if (DEBUG) Log.d(TAG, "[answerQueryFirmwareVersion] mDeviceFirmwareVersion=" + mDeviceFirmwareVersion);
    }

    @Override
    public void answerQueryTotalCapability(String total) {
        mDeviceTotalCapability = total;
    }

    @Override
    public void answerQueryProtocolVersion(String version) {
        mDeviceProtocolVersion = version;
        if (DEBUG) Log.d(TAG, "[answerQueryProtocolVersion] mDeviceProtocolVersion=" + mDeviceProtocolVersion);

    }

    @Override
    public void answerQueryCustomBand(String band) {
        mDeviceCustomBand = band;
        if (DEBUG) Log.d(TAG, "[answerQueryCustomBand] mDeviceCustomBand=" + mDeviceCustomBand);
    }

    @Override
    public void answerQueryCustomModel(String model) {
        mDeviceCustomModel = model;
        if (DEBUG) Log.d(TAG, "[answerQueryCustomModel] mDeviceCustomModel=" + mDeviceCustomModel);
    }

    @Override
    public void answerQuerySalesStatistics(boolean sales) {
        mDeviceSales = sales;
        if (DEBUG) Log.d(TAG, "[answerQuerySalesStatistics] mDeviceSales=" + mDeviceSales);
    }

    @Override
    public void answerQueryPermissions(boolean enabled) {
        mPermissionsEnabled = enabled;
        if (DEBUG) Log.d(TAG, "[answerQueryPermissions] mPermissionsEnabled=" + mPermissionsEnabled);
    }

    @Override
    public void answerQueryPermissionsCode(String code) {
        mPermissionsCode = code;
        if (DEBUG) Log.d(TAG, "[answerQueryPermissionsCode] mPermissionsCode=" + mPermissionsCode);
    }

    @Override
    public void answerQuerySedentaryAlarm(Alarm alarm) {
        // Stores the caller's object itself. Any later change to that Alarm object shows through
        // this field.
        mSedentaryAlarm = alarm;
        if (DEBUG) Log.d(TAG, "[answerQuerySedentaryAlarm]");
    }

    @Override
    public void answerQuerySmartAlarm(Alarm alarm) {
        mSmartAlarm = alarm;
        if (DEBUG) Log.d(TAG, "[answerQuerySmartAlarm]");
    }

    @Override
    public void answerQueryWorkAlarm(int id, Alarm alarm) {
        // Rejects negative ids as well as ids at or past the array length. With a length of 4, for
        // example, only ids 0 to 3 are stored.
        if (id < 0 || id >= mWorkAlarm.length) {
            Log.w(TAG, "[answerQueryWorkAlarm] out of range: " + id);
            return;
        }
        mWorkAlarm[id] = alarm;
        if (DEBUG) Log.d(TAG, "[answerQueryWorkAlarm] id=" + id);
    }

    @Override
    public void answerQueryDisconnectAlarm(boolean enabled) {
        mDisconnectAlarmEnabled = enabled;
        if (DEBUG) Log.d(TAG, "[answerQueryDisconnectAlarm] mDisconnectAlarmEnabled=" + mDisconnectAlarmEnabled);
    }

    @Override
    public void answerQuerySportPlan(int plan) {
        // Writes into the shared mPersonInfo, so other fields of that object set by earlier
        // answers are kept.
        mPersonInfo.setSportPlan(plan);
        if (DEBUG) Log.d(TAG, "[answerQuerySportPlan] plan=" + plan);
    }

    @Override
    public void answerQuerySleepPlan(int plan) {
        mPersonInfo.setSleepPlan(plan);
        if (DEBUG) Log.d(TAG, "[answerQuerySleepPlan] plan=" + plan);
    }

    @Override
    public void answerQueryDateTime(RtcTime time) {
        // Replaces the default RtcTime from the constructor with the answered object.
        mRtcTime = time;
        if (DEBUG) Log.d(TAG, "[answerQueryDateTime]");
    }

    @Override
    public void answerQueryLanguage(String language) {
        mLanguage = language;
        if (DEBUG) Log.d(TAG, "[answerQueryLanguage] mLanguage=" + mLanguage);
    }

    @Override
    public void answerQueryPersonalName(String name) {
        mPersonInfo.setName(name);
        if (DEBUG) Log.d(TAG, "[answerQueryPersonalName] name=" + name);
    }

    @Override
    public void answerQueryPersonalWeight(int weight) {
        mPersonInfo.setWeight(weight);
        if (DEBUG) Log.d(TAG, "[answerQueryPersonalWeight] weight=" + weight);
    }

    @Override
    public void answerQueryPersonalHeight(int height) {
        mPersonInfo.setHeight(height);
        if (DEBUG) Log.d(TAG, "[answerQueryPersonalHeight] height=" + height);
    }

    @Override
    public void answerQueryFlipWristTurnOnScreen(boolean isFlipped) {
        mFlipWristTurnOnScreenEnabled = isFlipped;
        if (DEBUG) Log.d(TAG, "[answerQueryFlipWristTurnOnScreen] mFlipWristTurnOnScreenEnabled=" + mFlipWristTurnOnScreenEnabled);
    }

    @Override
    public void answerQueryBrightnessLevel(int level) {
        mBrightnessLevel = level;
        if (DEBUG) Log.d(TAG, "[answerQueryBrightnessLevel] mBrightnessLevel=" + mBrightnessLevel);
    }

    @Override
    public void answerQueryDateTimeFormat(String dateTimeFormat) {
        // TextUtils.isEmpty is true for both null and "", so either leaves mTimeFormat24 and
        // mDateFormat unchanged.
        if (!TextUtils.isEmpty(dateTimeFormat)) {
            // first 10 chars are the date format, from index 11 the 24-hour flag
            String timeFormatString = dateTimeFormat.substring(11);
            // The character at index 10 is skipped. matches is a whole-string test, so only a
            // suffix of exactly "1" gives true. A 12-character answer ending in "1" sets 24-hour,
            // while a suffix of "10" or an 11-character answer (empty suffix) gives false. A
            // string shorter than 11 characters makes substring(11) throw before either field
            // changes.
            mTimeFormat24 = timeFormatString.matches("1");
            mDateFormat = dateTimeFormat.substring(0, 10);
            if (DEBUG) Log.d(TAG, "[answerQueryDateTimeFormat] dateTimeFormat=" + dateTimeFormat);
        }
    }

    @Override
    public void answerSetPermissions(boolean isSuccessful) {
        mSetPermissionsSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetPermissions] mSetPermissionsSuccessful=" + mSetPermissionsSuccessful);
    }

    @Override
    public void answerSetPermissionsCode(boolean isSuccessful) {
        mSetPermissionsCodeSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetPermissionsCode] mSetPermissionsCodeSuccessful=" + mSetPermissionsCodeSuccessful);
    }

    @Override
    public void answerSetSedentaryAlarm(boolean isSuccessful) {
        mSetSedentaryAlarmSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetSedentaryAlarm] mSetSedentaryAlarmSuccessful=" + mSetSedentaryAlarmSuccessful);
    }

    @Override
    public void answerSetSmartAlarm(boolean isSuccessful) {
        mSetSmartAlarmSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetSmartAlarm] mSetSmartAlarmSuccessful=" + mSetSmartAlarmSuccessful);
    }

    @Override
    public void answerSetWorkAlarm(int id, boolean isSuccessful) {
        // Checks against this array's own length, which equals mWorkAlarm's length.
        if (id < 0 || id >= mSetWorkAlarmSuccessful.length) {
            Log.w(TAG, "[answerSetWorkAlarm] out of range: " + id);
            return;
        }
        mSetWorkAlarmSuccessful[id] = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetWorkAlarm] id=" + id + ", mSetWorkAlarmSuccessful=" + mSetWorkAlarmSuccessful[id]);
    }

    @Override
    public void answerSetDisconnectAlarm(boolean isSuccessful) {
        mSetDisconnectAlarmSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetDisconnectAlarm] mSetDisconnectAlarmSuccessful=" + mSetDisconnectAlarmSuccessful);
    }

    @Override
    public void answerSetSportPlan(boolean isSuccessful) {
        mSetSportPlanSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetSportPlan] mSetSportPlanSuccessful=" + mSetSportPlanSuccessful);
    }

    @Override
    public void answerSetSleepPlan(boolean isSuccessful) {
        mSetSleepPlanSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetSleepPlan] mSetSleepPlanSuccessful=" + mSetSleepPlanSuccessful);
    }

    @Override
    public void answerSetDateTime(boolean isSuccessful) {
        mSetDateTimeSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetDateTime] mSetDateTimeSuccessful=" + mSetDateTimeSuccessful);
    }

    @Override
    public void answerSetLanguage(boolean isSuccessful) {
        mSetLanguageSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetLanguage] mSetLanguageSuccessful=" + mSetLanguageSuccessful);
    }

    @Override
    public void answerSetPersonalName(boolean isSuccessful) {
        mSetPersonalNameSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetPersonalName] mSetPersonalNameSuccessful=" + mSetPersonalNameSuccessful);
    }

    @Override
    public void answerSetPersonalWeight(boolean isSuccessful) {
        mSetPersonalWeightSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetPersonalWeight] mSetPersonalWeightSuccessful=" + mSetPersonalWeightSuccessful);
    }

    @Override
    public void answerSetPersonalHeight(boolean isSuccessful) {
        mSetPersonalHeightSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetPersonalHeight] mSetPersonalHeightSuccessful=" + mSetPersonalHeightSuccessful);
    }

    @Override
    public void answerSetFlipWristTurnOnScreen(boolean isSuccessful) {
        mSetFlipWristTurnOnScreenSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetFlipWristTurnOnScreen] mSetFlipWristTurnOnScreenSuccessful=" + mSetFlipWristTurnOnScreenSuccessful);
    }

    @Override
    public void answerSetBrightnessLevel(boolean isSuccessful) {
        mSetBrightnessLevelSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetBrightnessLevel] mSetBrightnessLevelSuccessful=" + mSetBrightnessLevelSuccessful);
    }

    @Override
    public void answerSetWeather(boolean isSuccessful) {
        mSetWeatherSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetWeather] mSetWeatherSuccessful=" + mSetWeatherSuccessful);
    }

    @Override
    public void answerSetNewMessage(boolean isSuccessful) {
        mSetNewMessageSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetNewMessage] mSetNewMessageSuccessful=" + mSetNewMessageSuccessful);
    }

    @Override
    public void answerSetDateTimeFormat(boolean isSuccessful) {
        mSetDateTimeFormatSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerSetDateTimeFormat] mSetDateTimeFormatSuccessful=" + mSetDateTimeFormatSuccessful);
    }

    @Override
    public void answerCollectionSport(Pedometer info) {
        // The index selects the slot, and the type selects which array receives it.
        int index = info.getIndex();
        int type = info.getType();
        // PEDOMETER_TOTAL_COUNTER is also the mRunInfo and mWalkInfo length set in the constructor.
        boolean validValue = (index >= 0) && (index < SmartDeviceParam.PEDOMETER_TOTAL_COUNTER);

        if (validValue) {
            // type 1 is run, type 2 is walk
            if (type == SmartDeviceParam.PEDOMETER_TYPE_RUN) {
                mRunInfo[index] = info;
            } else if (type == SmartDeviceParam.PEDOMETER_TYPE_WALK) {
                mWalkInfo[index] = info;
            }
            // Reached for any in-range index. This includes a type matching neither constant,
            // which is logged and then stored nowhere.
            if (DEBUG) Log.d(TAG, "[answerCollectionSport] type: " + type);
        } else {
            Log.w(TAG, "[answerCollectionSport] out of range: " + index);
        }
    }

    @Override
    public void answerCollectionSleep(String info) {
        // Replaces, not appends: each sleep answer overwrites the previous string.
        mSleepInfo = info;
        if (DEBUG) Log.d(TAG, "[answerCollectionSleep]");
    }

    @Override
    public void answerAutoReportDischarge(boolean isDischarged) {
        mIsDischarged = isDischarged;
        if (DEBUG) Log.d(TAG, "[answerAutoReportDischarge] mIsDischarged=" + mIsDischarged);
    }

    @Override
    public void answerAutoReportBatteryCharging(int level, boolean charging) {
        // The fields are written before the report is posted, so the listener finds these values
        // when it runs, or newer ones if another report arrived meanwhile.
        mBatteryLevel = level;
        // Keeps the string form in step with the int. A level of 85 stores "85".
        mDeviceBatteryLevel = String.valueOf(level);
        mBatteryInCharging = charging;
        sppAutoReportBatteryLevelAndCharging();
        if (DEBUG) Log.d(TAG, "[answerAutoReportBatteryCharging] mBatteryLevel=" + mBatteryLevel
                + ", mBatteryInCharging=" + mBatteryInCharging);
    }

    @Override
    public void answerAutoReportSportPlanFinish(boolean isFinished) {
        mIsSportPlanFinish = isFinished;
        if (DEBUG) Log.d(TAG, "[answerAutoReportSportPlanFinish] mIsSportPlanFinish=" + mIsSportPlanFinish);
    }

    @Override
    public void answerAutoReportHeadsetLeave(boolean isLeft) {
        mIsHeadsetLeft = isLeft;
        if (DEBUG) Log.d(TAG, "[answerAutoReportHeadsetLeave] mIsHeadsetLeft=" + mIsHeadsetLeft);
    }

    @Override
    public void answerAutoReportQueryPhone(boolean isQuery) {
        mIsQueryPhone = isQuery;
        // Only a true report notifies the listener. A false one just clears the flag and does not
        // cancel a report already queued.
        if (mIsQueryPhone) {
            sppAutoReportQueryPhone();
        }
        if (DEBUG) Log.d(TAG, "[answerAutoReportQueryPhone] mIsQueryPhone=" + mIsQueryPhone);
    }

    @Override
    public void answerAutoReportCapture(boolean isCapture) {
        mIsCapture = isCapture;
        if (DEBUG) Log.d(TAG, "[answerAutoReportCapture] mIsCapture=" + mIsCapture);
    }

    @Override
    public void answerPushCallState(boolean isSuccessful) {
        // Stored without logging, unlike most answers.
        mIsPushCallStateSuccessful = isSuccessful;
    }

    @Override
    public void answerPushNewMessage(boolean isSuccessful) {
        mIsPushNewMessageSuccessful = isSuccessful;
    }

    @Override
    public void answerFactoryReset(boolean isSuccessful) {
        // Only the outcome is recorded. No cached device fields are cleared here.
        mIsFactoryResetSuccessful = isSuccessful;
        if (DEBUG) Log.d(TAG, "[answerFactoryReset] mIsFactoryResetSuccessful=" + mIsFactoryResetSuccessful);
    }

    /**
     * Passes the buffer and the count of valid bytes to the owned SmartDeviceAnswer and returns
     * its boolean unchanged. The fields written by the resulting callbacks are plain, non-volatile
     * fields, while the listener reads them from the Handler's thread.
     */
    public boolean answerDeviceRequest(byte[] answer , int dataLength) {
        return mSmartDeviceAnswer.handleAnswerData(answer, dataLength);
    }
}
