/*
 * Decodes binary answer frames into typed values and delivers them to a Callbacks listener through
 * an Android Handler. handleAnswerData checks the frame header, copies the payload and routes it
 * by order type and order number to one parser per answer family: query, collection, setting,
 * push, system or auto report. Each parser builds a String, number, Alarm, RtcTime or Pedometer
 * and passes it to a private poster method. The poster removes any pending message with the same
 * what and queues a new one. AnswerHandler later unpacks what, arg1, arg2 and obj and calls the
 * matching listener method on its own thread. A setting answer takes two paths: its status byte
 * becomes a set result at the order's own what, and its payload is parsed as a query answer at
 * what plus ORDER_OBJECT_OFFSET, with arg1 telling the handler which of the two it is.
 */
package com.draletra.smart.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;

import java.io.UnsupportedEncodingException;

/**
 * Holds one listener and one handler for its whole lifetime. The handler field is built with the
 * no-argument Handler constructor, which binds to the Looper of the thread that constructs this
 * object and throws if that thread has none. handleAnswerData may run on another thread: parsing
 * happens on the caller's thread, while every callback runs later on the Looper thread.
 */
public class SmartDeviceAnswer {
    private static final String TAG = "SmartDeviceAnswer";
    /**
     * Because this is a constant true, every frame given to handleAnswerData is logged in full, as
     * text or as hex, before any validation runs.
     */
    private static final boolean DEBUG = true;

    /**
     * Mask that turns a signed Java byte into its unsigned value, so 0xC8, which reads as -56,
     * becomes 200. It is used for the frame header fields and for any payload value that must stay
     * in 0..255 or forms part of a multi-byte number.
     */
    private static final int UNSIGNED_CONVERSION = 0xFF;

    // Callbacks
    private Callbacks mCallbacks;

    // Answer Handler
    private Handler mHandler = new AnswerHandler();

    /**
     * Listener contract for decoded answers. Every method is called on the handler's Looper
     * thread, never from inside handleAnswerData itself. Query methods receive parsed values. Set,
     * push and factory reset methods receive true only when the frame's status byte equals
     * ANSWER_FLAG_SUCCESSFUL. For a setting, the set result and the echoed query value both
     * arrive, as two separate calls.
     */
    public interface Callbacks {
        void answerQueryManufacturer(String manufacturer);

        /**
         * Receives the first payload byte as a signed decimal string, so the range is -128..127
         * rather than a number type.
         */
        void answerQueryCategory(String category);

        void answerQueryModel(String model);

        void answerQuerySerialNumber(String serialNumber);

        void answerQueryCustomerSerialNumber(String customerSN);

        void answerQueryBtAddress(String btAddress);

        /**
         * Like the category, this is the signed first payload byte rendered in decimal, not an
         * unsigned level.
         */
        void answerQueryBatteryLevel(String batteryLevel);

        void answerQueryFirmwareVersion(String firmwareVersion);

        void answerQueryTotalCapability(String totalCapability);

        void answerQueryProtocolVersion(String protocolVersion);

        void answerQueryCustomBand(String customBand);

        void answerQueryCustomModel(String customModel);

        /**
         * True only when the first payload byte is exactly 1. Any other value, including 2 or
         * 0xFF, gives false.
         */
        void answerQuerySalesStatistics(boolean sales);

        void answerQueryPermissions(boolean permissions);

        void answerQueryPermissionsCode(String code);

        void answerQuerySedentaryAlarm(Alarm alarm);

        void answerQuerySmartAlarm(Alarm alarm);

        /**
         * id is the order number minus ORDER_OBJECT_WORK_ALARM. When the reported state byte is 0,
         * the Alarm arrives with none of its setters called.
         */
        void answerQueryWorkAlarm(int id, Alarm alarm);

        void answerQueryDisconnectAlarm(boolean enable);

        /**
         * step is a big-endian 16-bit unsigned payload value, so it lies in 0..65535.
         */
        void answerQuerySportPlan(int step);

        void answerQuerySleepPlan(int time);

        /**
         * Every field comes from bcd2Number. The year is built as the high part times 100 plus the
         * low part.
         */
        void answerQueryDateTime(RtcTime rtcTime);

        void answerQueryLanguage(String languageCode);

        /**
         * name is null only when the UTF-16 charset name is rejected. A payload that begins with
         * an illegal code unit gives an empty string.
         */
        void answerQueryPersonalName(String name);

        /**
         * Weight, height and brightness are masked to 0..255 before they arrive here.
         */
        void answerQueryPersonalWeight(int weight);

        void answerQueryPersonalHeight(int height);

        void answerQueryFlipWristTurnOnScreen(boolean enable);

        void answerQueryBrightnessLevel(int level);

        void answerQueryDateTimeFormat(String timeFormat);

        void answerSetPermissions(boolean result);

        void answerSetPermissionsCode(boolean result);

        void answerSetSedentaryAlarm(boolean result);

        void answerSetSmartAlarm(boolean result);

        void answerSetWorkAlarm(int id, boolean result);

        void answerSetDisconnectAlarm(boolean result);

        void answerSetSportPlan(boolean result);

        void answerSetSleepPlan(boolean result);

        void answerSetDateTime(boolean result);

        void answerSetLanguage(boolean result);

        void answerSetPersonalName(boolean result);

        void answerSetPersonalHeight(boolean result);

        void answerSetPersonalWeight(boolean result);

        void answerSetFlipWristTurnOnScreen(boolean result);

        void answerSetBrightnessLevel(boolean result);

        void answerSetWeather(boolean result);

        void answerSetNewMessage(boolean result);

        void answerSetDateTimeFormat(boolean result);

        /**
         * Delivered only when the payload passes the length, step-count and index checks in
         * collectionAnswerToSaveData.
         */
        void answerCollectionSport(Pedometer pedometer);

        /**
         * The raw payload decoded with the default charset. No bytes are cleared, so any 0x00 or
         * 0xFF bytes in the payload stay in the string.
         */
        void answerCollectionSleep(String sleep);

        void answerAutoReportDischarge(boolean result);

        /**
         * level is the signed first payload byte. isCharging is true only when the second byte is
         * 1.
         */
        void answerAutoReportBatteryCharging(int level, boolean isCharging);

        void answerAutoReportSportPlanFinish(boolean result);

        void answerAutoReportHeadsetLeave(boolean result);

        /**
         * Called whenever this report arrives. Separately, the same byte decides whether
         * handleAnswerData returns true for the frame.
         */
        void answerAutoReportQueryPhone(boolean result);

        void answerAutoReportCapture(boolean result);

        void answerPushCallState(boolean result);

        void answerPushNewMessage(boolean result);

        void answerFactoryReset(boolean result);
    }

    /**
     * callbacks must be non-null. It is not checked here, but it is dereferenced on the handler
     * thread for every message delivered.
     */
    public SmartDeviceAnswer(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    // Send Answer Method
    private void answerQueryManufacturer(String manufacturer) {
        // info get following callback,so first remove msg if exist, then send msg again
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_MANUFACTURER);
        // The string rides in obj while arg1 and arg2 stay 0. For this what, the handler reads
        // only obj.
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_MANUFACTURER, manufacturer).sendToTarget();
    }

    private void answerQueryCategory(String category) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_CATEGORY);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_CATEGORY, category).sendToTarget();
    }

    private void answerQueryModel(String model) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_MODEL);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_MODEL, model).sendToTarget();
    }

    private void answerQuerySerialNumber(String sn) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER, sn).sendToTarget();
    }

    private void answerQueryCustomerSerialNumber(String sn) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER, sn)
                .sendToTarget();
    }

    private void answerQueryBtAddress(String addr) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS, addr).sendToTarget();
    }

    private void answerQueryBatteryLevel(String batteryLevel) {
        // The battery level is posted as the already formatted string, so the handler casts obj
        // back to String.
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL, batteryLevel)
                .sendToTarget();
    }

    private void answerQueryFirmwareVersion(String version) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION, version)
                .sendToTarget();
    }

    private void answerQueryTotalCapability(String totalCapability) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY, totalCapability)
                .sendToTarget();
    }

    private void answerQueryProtocolVersion(String version) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION, version)
                .sendToTarget();
    }

    private void answerQueryCustomBand(String customBand) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND, customBand).sendToTarget();
    }

    private void answerQueryCustomModel(String customModel) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL, customModel)
                .sendToTarget();
    }

    private void answerQuerySalesStatistics(boolean sales) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS);
        // arg1 is 0 and arg2 holds 1 or 0. The handler reads only arg2 for this what.
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS, 0, sales ? 1 : 0)
                .sendToTarget();
    }

    private void answerQueryPermissions(boolean permissions, int flag) {
        // flag is 0 for a GET answer and ORDER_OBJECT_OFFSET for the payload echoed by a SET
        // answer. The what therefore either matches the plain order number or sits above it.
        int what = SmartDeviceParam.ORDER_OBJECT_PERMISSIONS + flag;
        mHandler.removeMessages(what);
        // arg1 2 marks a query answer. Set results share the plain what but carry arg1 3, which is
        // how AnswerHandler tells the two apart.
        mHandler.obtainMessage(what, 2, permissions ? 1 : 0)
                .sendToTarget();
    }

    private void answerQueryPermissionsCode(String code, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE + flag;
        mHandler.removeMessages(what);
        // The code string travels in obj. arg2 is left at 0 and is not read for query answers of
        // this order.
        mHandler.obtainMessage(what, 2, 0, code).sendToTarget();
    }

    private void answerQuerySedentaryAlarm(Alarm alarm, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM + flag;
        mHandler.removeMessages(what);
        // The Alarm travels in obj, and arg1 2 routes it to answerQuerySedentaryAlarm in the
        // handler.
        mHandler.obtainMessage(what, 2, 0, alarm).sendToTarget();
    }

    private void answerQuerySmartAlarm(Alarm alarm, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_SMART_ALARM + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, alarm).sendToTarget();
    }

    private void answerQueryWorkAlarm(int id, Alarm alarm, int flag) {
        // id is 0..4 (order - 261), so what is 261..265, or 4357..4361 with the 4096 offset. The
        // handler must list every one of these values.
        int what = SmartDeviceParam.ORDER_OBJECT_WORK_ALARM + id + flag;
        // Removal matches this exact what, so pending answers for other work alarm slots, or for
        // the other flag, stay queued.
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, alarm).sendToTarget();
    }

    private void answerQueryDisconnectAlarm(boolean enable, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, enable ? 1 : 0)
                .sendToTarget();
    }

    private void answerQuerySportPlan(int step, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN + flag;
        mHandler.removeMessages(what);
        // The step count goes in arg2 as a plain int, so the full 0..65535 range reaches the
        // handler unchanged.
        mHandler.obtainMessage(what, 2, step).sendToTarget();
    }

    private void answerQuerySleepPlan(int time, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, time).sendToTarget();
    }

    private void answerQueryDateTime(RtcTime rtcTime, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_DATE_TIME + flag;
        mHandler.removeMessages(what);
        // The RtcTime object is posted as is and reaches the listener as the same instance.
        mHandler.obtainMessage(what, 2, 0, rtcTime)
                .sendToTarget();
    }

    private void answerQueryLanguage(String languageCode, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_LANGUAGE + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, languageCode).sendToTarget();
    }

    private void answerQueryPersonalName(String name, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, name)
                .sendToTarget();
    }

    private void answerQueryPersonalWeight(int weight, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT + flag;
        mHandler.removeMessages(what);
        // Weight is carried in arg2, already masked to 0..255 by the parser.
        mHandler.obtainMessage(what, 2, weight).sendToTarget();
    }

    private void answerQueryPersonalHeight(int height, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, height).sendToTarget();
    }

    private void answerQueryFlipWristTurnOnScreen(boolean enable, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, enable ? 1 : 0)
                .sendToTarget();
    }

    private void answerQueryBrightnessLevel(int level, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, level).sendToTarget();
    }

    private void answerQueryDateTimeFormat(String format, int flag) {
        int what = SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, format)
                .sendToTarget();
    }

    /**
     * Set results post at the plain what with arg1 3, and arg2 is 1 on success. removeMessages
     * matches on what alone, so this also drops a not-yet-delivered GET answer for the same order.
     */
    private void answerSetPermissions(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_PERMISSIONS);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_PERMISSIONS, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetPermissionsCode(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetSedentaryAlarm(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetSmartAlarm(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SMART_ALARM);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SMART_ALARM, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetWorkAlarm(int id, boolean result) {
        // ORDER_OBJECT_WORK_ALARM + id rebuilds the frame's order number, because
        // settingsAnswerToSaveData derived id by subtracting this same base.
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_WORK_ALARM + id);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_WORK_ALARM + id, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetDisconnectAlarm(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM,
                3, result ? 1 : 0).sendToTarget();
    }

    private void answerSetSportPlan(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetSleepPlan(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetDateTime(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_DATE_TIME);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_DATE_TIME, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetLanguage(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_LANGUAGE);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_LANGUAGE, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetPersonalName(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetPersonalWeight(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetPersonalHeight(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetFlipWristTurnOnScreen(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN,
                3, result ? 1 : 0).sendToTarget();
    }

    private void answerSetBrightnessLevel(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL,
                3, result ? 1 : 0).sendToTarget();
    }

    /**
     * Weather only ever posts a set result. The handler ignores arg1 2 for this what.
     */
    private void answerSetWeather(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_WEATHER);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_WEATHER, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetNewMessage(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetDateTimeFormat(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT,
                3, result ? 1 : 0).sendToTarget();
    }

    private void answerCollectionSport(Pedometer pedometer) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SPORT_INFO);
        // As with every poster, a pending sport message is replaced, so only the record parsed
        // last before the handler runs is delivered.
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SPORT_INFO, pedometer).sendToTarget();
    }

    private void answerCollectionSleep(String sleep) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO);
        // Sleep data travels in obj only, and no arg1 flag is needed because this what has a
        // single callback.
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO, sleep).sendToTarget();
    }

    private void answerAutoReportDischarge(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_DISCHARGE);
        // Auto reports use arg1 0 and put the boolean in arg2, matching what the handler reads for
        // these cases.
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_DISCHARGE, 0,
                result ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportBatteryCharging(int level, boolean isCharging) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING);
        // This poster puts the level in arg1, unlike the other auto reports where arg1 is 0. The
        // handler reads it back from arg1.
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING, level,
                isCharging ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportSportPlanFinish(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN_FINISH);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN_FINISH,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportHeadsetLeave(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_HEADSET_LEAVE);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_HEADSET_LEAVE,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportQueryPhone(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportCapture(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_CAPTURE);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_CAPTURE,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerPushCallState(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH);
        // Push results carry the status outcome in arg2. arg1 stays 0 because push orders have no
        // query form.
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerPushNewMessage(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH);
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerFactoryReset(boolean result) {
        mHandler.removeMessages(SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET);
        // The factory reset outcome comes from the status byte alone, since no payload is parsed
        // for system answers.
        mHandler.obtainMessage(SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET,
                0, result ? 1 : 0).sendToTarget();
    }

    /**
     * Decodes one frame of length bytes held at the start of data. It returns true for every frame
     * outside the auto-report branch. For an auto report it returns false, unless the order is
     * ORDER_OBJECT_QUERY_PHONE and the first payload byte is not 1. Layout from offset 0: byte 0
     * is the order type, byte 1 the status flag, bytes 2-3 the length low byte first, bytes 4-5
     * the order number low byte first, and bytes 6 onward the payload.
     */
    public boolean handleAnswerData(byte[] data, int length) {
        boolean isContinue = true;
        byte flag = 0;
        short length_lb = 0;
        int dataLen = 0;
        // Frames longer than two bytes that start with one of three fixed two-byte prefixes are
        // logged as text, cut at the first 0x00 or 0xFF byte. All others are logged as hex. Both
        // logs cover the whole data array, not just the first length bytes.
        if (length > 2
                && ((data[0] == 0x41 && data[1] == 0x54) || (data[0] == 0x2B
                        && data[1] == 0x4D) || (data[0] == 0x2B && data[1] == 0x53))) {
            if (DEBUG) Log.d(TAG, "handleAnswerData: " + new String(clearAsciiIllegalCharacter(data)));
        } else {
            if (DEBUG) Log.d(TAG, "handleAnswerData: " + getStringFromBytes(data));
        }

        // 1: auto report, 2: query/collection, 3: setting/push/system
        if (data[0] != SmartDeviceParam.ORDER_AUTO_REPORT && data[0] != SmartDeviceParam.ORDER_GET_DATA
                && data[0] != SmartDeviceParam.ORDER_SET_DATA) {
            // An unknown order type is dropped before any header checks, and still returns true.
            Log.e(TAG, "Illegal order!!!!!!!!");
            return isContinue;
        }

        boolean isIgnore = false;
        short orderNumber_lb = 0;
        byte[] buffer = null;
        // flag is the status byte. For SET answers the same byte is passed on below as data[1] and
        // compared with ANSWER_FLAG_SUCCESSFUL.
        flag = data[1];

        // Seven bytes is the smallest frame that holds the six header bytes plus one payload byte.
        // That guarantees every parser can read object[0] without its own check. A length above
        // data.length would make the arraycopy below run past the array.
        if (length < 7 || length > data.length) {
            Log.e(TAG, "Illegal data, do not handler!!!!!!!!");
            return isContinue;
        }

        length_lb = data[2];
        length_lb = (short) (length_lb & UNSIGNED_CONVERSION);
        short length_hb = data[3];
        length_hb = (short) (length_hb & UNSIGNED_CONVERSION);
        // Example: bytes 2-3 of 0x0B 0x00 give dataLen 11 + 0 * 256 = 11, which passes the next
        // check only when length is 13.
        dataLen = length_lb + (length_hb << 8);

        // The declared length counts everything after the first two bytes: the length field
        // itself, the order number and the payload.
        if (dataLen != length - 2) {
            Log.e(TAG, "Transmission of data is error!!!!!!!!");
            return isContinue;
        }
        // Payload size is length minus the six header bytes, which after the check above equals
        // dataLen - 4. A 13-byte frame gives 7 payload bytes.
        buffer = new byte[length - 2 - 2 - 2];

        orderNumber_lb = data[4];
        orderNumber_lb = (short) (orderNumber_lb & UNSIGNED_CONVERSION);
        short orderNumber_hb = data[5];
        orderNumber_hb = (short) (orderNumber_hb & UNSIGNED_CONVERSION);
        // The order number is little-endian like the length: bytes 0x23 0x01 give 35 + 1 * 256 =
        // 291.
        int orderNumber = orderNumber_lb + (orderNumber_hb << 8);

        System.arraycopy(data, 6, buffer, 0, buffer.length);
        // An order-number error status is logged with the order in hex. Nothing is posted, and the
        // frame still returns true.
        if (flag == SmartDeviceParam.ANSWER_FLAG_NUMBER_ERROR) {
            Log.e(TAG, "receive order number error: " + Integer.toHexString(orderNumber));
        } else {
            if (data[0] == SmartDeviceParam.ORDER_GET_DATA) {
                // Query is tested before collection, so an order listed in both predicates would
                // be parsed as a query.
                if (isQueryAnswer(orderNumber)) {
                    queryAnswerToSaveData(orderNumber, buffer);
                } else if (isCollectionAnswer(orderNumber)) {
                    collectionAnswerToSaveData(orderNumber, buffer);
                } else {
                    isIgnore = true;
                }
            } else if (data[0] == SmartDeviceParam.ORDER_SET_DATA) {
                if (isSetAnswer(orderNumber)) {
                    settingsAnswerToSaveData(orderNumber, data[1]);
                    // A SET answer is handled twice, in this order: first the status byte becomes
                    // a set result at the plain what, then the payload is parsed as a query echo
                    // at what plus ORDER_OBJECT_OFFSET. Both posters remove pending messages by
                    // what, so if they shared one what the echo would delete the set result just
                    // queued.
                    queryAnswerToSaveData(orderNumber, buffer, SmartDeviceParam.ORDER_OBJECT_OFFSET);
                } else if (isPushAnswer(orderNumber)) {
                    pushAnswerToSaveData(orderNumber, data[1]);
                } else if (isSystemAnswer(orderNumber)) {
                    systemAnswerToSaveData(orderNumber, data[1]);
                } else {
                    isIgnore = true;
                }
            } else if (data[0] == SmartDeviceParam.ORDER_AUTO_REPORT) {
                // Auto reports return from inside this branch. They skip the ignored-order log
                // below and stay false even for orders that isAutoReportAnswer rejects.
                isContinue = false;
                if (isAutoReportAnswer(orderNumber)) {
                    isContinue = reportAnswerToSaveData(orderNumber, buffer);
                }
                return isContinue;
            }

            if (isIgnore) {
                // Reached only for GET or SET frames whose order number no predicate accepts.
                // Nothing is posted and true is still returned.
                Log.e(TAG, "handler order number error: " + Integer.toHexString(orderNumber));
            }
        }
        return isContinue;
    }

    /**
     * Orders that a GET answer may carry as single values. Many also appear in isSetAnswer because
     * those settings can be both read and written.
     */
    private boolean isQueryAnswer(int order) {
        boolean isQuery = false;
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_MANUFACTURER:
            case SmartDeviceParam.ORDER_OBJECT_CATEGORY:
            case SmartDeviceParam.ORDER_OBJECT_MODEL:
            case SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER:
            case SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS:
            case SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL:
            case SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION:
            case SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY:
            case SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION:
            case SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND:
            case SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL:
            case SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS:
            case SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER:
            case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS:
            case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE:
            case SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_SMART_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_2:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_3:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_4:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_5:
            case SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN:
            case SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN:
            case SmartDeviceParam.ORDER_OBJECT_DATE_TIME:
            case SmartDeviceParam.ORDER_OBJECT_LANGUAGE:
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME:
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT:
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT:
            case SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN:
            case SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL:
            case SmartDeviceParam.ORDER_OBJECT_WEATHER:
            case SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT:
                isQuery = true;
                break;
            default:
                break;
        }
        return isQuery;
    }

    /**
     * Orders whose SET answer carries a status byte plus an echoed payload. A new entry also needs
     * a case in settingsAnswerToSaveData and an offset case in AnswerHandler; otherwise its result
     * produces no callback.
     */
    private boolean isSetAnswer(int order) {
        boolean isSet = false;
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS:
            case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE:
            case SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_SMART_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_2:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_3:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_4:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_5:
            case SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN:
            case SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN:
            case SmartDeviceParam.ORDER_OBJECT_DATE_TIME:
            case SmartDeviceParam.ORDER_OBJECT_LANGUAGE:
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME:
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT:
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT:
            case SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN:
            case SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL:
            case SmartDeviceParam.ORDER_OBJECT_WEATHER:
            case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE:
            case SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT:
                isSet = true;
                break;
            default:
                break;
        }
        return isSet;
    }

    /**
     * The only GET orders whose payload is a record rather than a single value. They are parsed by
     * collectionAnswerToSaveData.
     */
    private boolean isCollectionAnswer(int order) {
        boolean isCollection = false;
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_SPORT_INFO:
            case SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO:
                isCollection = true;
                break;
            default:
                break;
        }
        return isCollection;
    }

    /**
     * Auto-report orders accepted under the auto-report order type. Any other order there is
     * dropped silently and handleAnswerData returns false.
     */
    private boolean isAutoReportAnswer(int order) {
        boolean isAutoReport = false;
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_DISCHARGE:
            case SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING:
            case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN_FINISH:
            case SmartDeviceParam.ORDER_OBJECT_HEADSET_LEAVE:
            case SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE:
            case SmartDeviceParam.ORDER_OBJECT_CAPTURE:
                isAutoReport = true;
                break;
            default:
                break;
        }
        return isAutoReport;
    }

    /**
     * Push orders are checked only after isSetAnswer has failed, so an order listed in both would
     * be treated as a setting.
     */
    private boolean isPushAnswer(int order) {
        boolean isPush = false;
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH:
            case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH:
                isPush = true;
                break;
            default:
                break;
        }
        return isPush;
    }

    /**
     * System answers are the last SET category tested; an order matching none of the three is
     * logged as ignored.
     */
    private boolean isSystemAnswer(int order) {
        boolean isSystem = false;
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET:
            case SmartDeviceParam.ORDER_OBJECT_SYSTEM_UPGRADE:
                isSystem = true;
                break;
            default:
                break;
        }
        return isSystem;
    }

    /**
     * GET path: flag 0 keeps the plain what, so the handler sees arg1 2 on the same what that set
     * results use with arg1 3.
     */
    private void queryAnswerToSaveData(int order, byte[] object) {
        queryAnswerToSaveData(order, object, 0);
    }

    /**
     * Parses the payload object according to order and posts one message. flag is added to the
     * what only by the posters for orders that can also be set; the info-only orders are reached
     * from GET answers alone. Orders without a case post nothing.
     */
    private void queryAnswerToSaveData(int order, byte[] object, int flag) {
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_MANUFACTURER:
                // buffer is declared in this first case and only reassigned in later cases,
                // because a switch block is one scope. The same holds for enable, interval,
                // repeatDay, alarm, hour and min further down, so reordering or deleting cases
                // means moving those declarations.
                byte[] buffer = clearAsciiIllegalCharacter(object);
                String manufacturer = new String(buffer);
                answerQueryManufacturer(manufacturer);
                break;
            case SmartDeviceParam.ORDER_OBJECT_CATEGORY:
                // The first payload byte is read as signed, so the category string spans
                // -128..127.
                String category = Integer.toString(object[0]);
                answerQueryCategory(category);
                break;
            case SmartDeviceParam.ORDER_OBJECT_MODEL:
                buffer = clearAsciiIllegalCharacter(object);
                String model = new String(buffer);
                answerQueryModel(model);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER:
                buffer = clearAsciiIllegalCharacter(object);
                String sn = new String(buffer);
                answerQuerySerialNumber(sn);
                break;
            case SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS:
                buffer = clearAsciiIllegalCharacter(object);
                String addr = new String(buffer);
                answerQueryBtAddress(addr);
                break;
            case SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL:
                String batteryLevel = Integer.toString(object[0]);
                answerQueryBatteryLevel(batteryLevel);
                break;
            case SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION:
                buffer = clearAsciiIllegalCharacter(object);
                String firmwareVersion = new String(buffer);
                answerQueryFirmwareVersion(firmwareVersion);
                break;
            case SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY:
                buffer = clearAsciiIllegalCharacter(object);
                String capability = new String(buffer);
                answerQueryTotalCapability(capability);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION:
                buffer = clearAsciiIllegalCharacter(object);
                String protocolVersion = new String(buffer);
                answerQueryProtocolVersion(protocolVersion);
                break;
            case SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND:
                buffer = clearAsciiIllegalCharacter(object);
                String band = new String(buffer);
                answerQueryCustomBand(band);
                break;
            case SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL:
                buffer = clearAsciiIllegalCharacter(object);
                String customModel = new String(buffer);
                answerQueryCustomModel(customModel);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS:
                // Only a byte of exactly 1 counts as true.
                answerQuerySalesStatistics(object[0] == 1);
                break;
            case SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER:
                buffer = clearAsciiIllegalCharacter(object);
                String customerSN = new String(buffer);
                answerQueryCustomerSerialNumber(customerSN);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS:
                answerQueryPermissions(object[0] == 1, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE:
                buffer = clearAsciiIllegalCharacter(object);
                String code = new String(buffer);
                answerQueryPermissionsCode(code, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM:
                // A payload shorter than ORDER_OBJECT_SEDENTARY_ALARM_LENGTH is logged and breaks
                // out before the post, so the listener gets no callback for this frame.
                if (!hasMinLength(object, SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM_LENGTH, order)) {
                    break;
                }
                boolean enable = object[0] == 1;
                // interval and repeatDay are taken as signed bytes, while the four time bytes go
                // through bcd2Number.
                int interval = object[1];
                int startHour = SmartDeviceParam.bcd2Number(object[2]);
                int startMin = SmartDeviceParam.bcd2Number(object[3]);
                int endHour = SmartDeviceParam.bcd2Number(object[4]);
                int endMin = SmartDeviceParam.bcd2Number(object[5]);
                int repeatDay = object[6];
                Alarm alarm = new Alarm();
                alarm.setEnable(enable);
                alarm.setInterval(interval);
                alarm.setStartHour(startHour);
                alarm.setStartMin(startMin);
                alarm.setEndHour(endHour);
                alarm.setEndMin(endMin);
                alarm.setRepeatDay(repeatDay);
                answerQuerySedentaryAlarm(alarm, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SMART_ALARM:
                if (!hasMinLength(object, SmartDeviceParam.ORDER_OBJECT_SMART_ALARM_LENGTH, order)) {
                    break;
                }
                enable = object[0] == 1;
                // The smart alarm layout differs from the sedentary one: enable, BCD hour, BCD
                // minute, interval, repeat days.
                int hour = SmartDeviceParam.bcd2Number(object[1]);
                int min = SmartDeviceParam.bcd2Number(object[2]);
                interval = object[3];
                repeatDay = object[4];
                alarm = new Alarm();
                alarm.setEnable(enable);
                alarm.setHour(hour);
                alarm.setMin(min);
                alarm.setInterval(interval);
                alarm.setRepeatDay(repeatDay);
                answerQuerySmartAlarm(alarm, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_2:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_3:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_4:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_5:
                // A fresh Alarm is posted even when state is 0, with none of its setters called,
                // so an empty slot still produces a callback.
                alarm = new Alarm();
                // id is this order's distance from ORDER_OBJECT_WORK_ALARM. The posters add it
                // back to rebuild the same what.
                int id = order - SmartDeviceParam.ORDER_OBJECT_WORK_ALARM;
                int state = object[0];
                if (state != 0) {
                    // The first four bytes are state, BCD hour, BCD minute and repeat days;
                    // anything after them is the title. A short payload breaks out before the
                    // post, so unlike state 0 no callback follows.
                    if (!hasMinLength(object, 4, order)) {
                        break;
                    }
                    hour = SmartDeviceParam.bcd2Number(object[1]);
                    min = SmartDeviceParam.bcd2Number(object[2]);
                    repeatDay = object[3];
                    String title = null;
                    // The title bytes start at offset 4. With exactly 4 payload bytes the array is
                    // empty, and the title becomes an empty string.
                    byte[] receiveByte = new byte[object.length - 4];
                    System.arraycopy(object, 4, receiveByte, 0, object.length - 4);
                    try {
                        buffer = clearUnicodeIllegalCharacter(receiveByte);
                        // UnicodeBigUnmarked decodes big-endian UTF-16 without a byte-order mark.
                        // If the charset name were rejected, the title would stay null but the
                        // alarm would still be posted.
                        title = new String(buffer, "UnicodeBigUnmarked");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    alarm.setState(state);
                    alarm.setHour(hour);
                    alarm.setMin(min);
                    alarm.setRepeatDay(repeatDay);
                    alarm.setTitle(title);
                }
                answerQueryWorkAlarm(id, alarm, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM:
                answerQueryDisconnectAlarm(object[0] == 1, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN:
                if (!hasMinLength(object, SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN_LENGTH, order)) {
                    break;
                }
                // Two-byte plan values are big-endian, unlike the little-endian frame header: 0x27
                // 0x10 gives 39 * 256 + 16 = 10000.
                int step = ((object[0] & UNSIGNED_CONVERSION) << 8)
                        + (object[1] & UNSIGNED_CONVERSION);
                answerQuerySportPlan(step, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN:
                if (!hasMinLength(object, SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN_LENGTH, order)) {
                    break;
                }
                // Same big-endian two-byte layout as the sport plan, giving 0..65535.
                int time = ((object[0] & UNSIGNED_CONVERSION) << 8)
                        + (object[1] & UNSIGNED_CONVERSION);
                answerQuerySleepPlan(time, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_DATE_TIME:
                if (!hasMinLength(object, SmartDeviceParam.ORDER_OBJECT_DATE_TIME_LENGTH, order)) {
                    break;
                }
                // Eight bytes each go through bcd2Number: year high, year low, month, day, hour,
                // minute, second, weekday. The year is high * 100 + low, so 12 and 34 give 1234.
                int yearHigh = SmartDeviceParam.bcd2Number(object[0]);
                int yearLow = SmartDeviceParam.bcd2Number(object[1]);
                int month = SmartDeviceParam.bcd2Number(object[2]);
                int day = SmartDeviceParam.bcd2Number(object[3]);
                int rtcHour = SmartDeviceParam.bcd2Number(object[4]);
                int rtcMin = SmartDeviceParam.bcd2Number(object[5]);
                int sec = SmartDeviceParam.bcd2Number(object[6]);
                int weekDay = SmartDeviceParam.bcd2Number(object[7]);
                RtcTime rtcTime = new RtcTime();
                rtcTime.setYear(yearHigh * 100 + yearLow);
                rtcTime.setMonth(month);
                rtcTime.setDay(day);
                rtcTime.setHour(rtcHour);
                rtcTime.setMin(rtcMin);
                rtcTime.setSec(sec);
                rtcTime.setWeekDay(weekDay);
                answerQueryDateTime(rtcTime, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_LANGUAGE:
                buffer = clearAsciiIllegalCharacter(object);
                String languageCode = new String(buffer);
                answerQueryLanguage(languageCode, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME:
                // The name payload is treated as UTF-16 big-endian and cut at the first 0x0000 or
                // 0xFFFF unit.
                String name = null;
                try {
                    buffer = clearUnicodeIllegalCharacter(object);
                    name = new String(buffer, "UnicodeBigUnmarked");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                answerQueryPersonalName(name, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT:
                // Masked, so weight, height and brightness each span 0..255 instead of going
                // negative above 0x7F.
                int weight = object[0] & UNSIGNED_CONVERSION;
                answerQueryPersonalWeight(weight, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT:
                int height = object[0] & UNSIGNED_CONVERSION;
                answerQueryPersonalHeight(height, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN:
                answerQueryFlipWristTurnOnScreen(object[0] == 1, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL:
                int level = object[0] & UNSIGNED_CONVERSION;
                answerQueryBrightnessLevel(level, flag);
                break;
            case SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT:
                buffer = clearAsciiIllegalCharacter(object);
                String timeFormat = new String(buffer);
                answerQueryDateTimeFormat(timeFormat, flag);
                break;
            default:
                break;
        }
    }

    /**
     * status is the frame's status byte, not payload. It is never 3 here because handleAnswerData
     * drops such frames first.
     */
    private void settingsAnswerToSaveData(int order, byte status) {
        // Every branch maps the status byte to a boolean that is true only for
        // ANSWER_FLAG_SUCCESSFUL. The payload is not read here; it is parsed separately by
        // queryAnswerToSaveData.
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS:
                answerSetPermissions(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE:
                answerSetPermissionsCode(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM:
                answerSetSedentaryAlarm(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SMART_ALARM:
                answerSetSmartAlarm(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_2:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_3:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_4:
            case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_5:
                // id is recovered by subtracting the base, and answerSetWorkAlarm adds it back, so
                // the posted what equals the order number.
                int id = order - SmartDeviceParam.ORDER_OBJECT_WORK_ALARM;
                answerSetWorkAlarm(id, status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM:
                answerSetDisconnectAlarm(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN:
                answerSetSportPlan(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN:
                answerSetSleepPlan(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_DATE_TIME:
                answerSetDateTime(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_LANGUAGE:
                answerSetLanguage(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME:
                answerSetPersonalName(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT:
                answerSetPersonalWeight(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT:
                answerSetPersonalHeight(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN:
                answerSetFlipWristTurnOnScreen(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL:
                answerSetBrightnessLevel(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_WEATHER:
                answerSetWeather(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE:
                answerSetNewMessage(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT:
                answerSetDateTimeFormat(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            default:
                break;
        }

    }

    /**
     * Parses record-style GET answers. A sport record becomes a Pedometer after several checks,
     * while sleep data is passed on as a raw string.
     */
    private void collectionAnswerToSaveData(int order, byte[] object) {
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_SPORT_INFO:
                // The first six bytes hold index, type and four BCD date bytes. Steps follow as
                // two-byte big-endian pairs.
                if (!hasMinLength(object, 6, order)) {
                    break;
                }
                Pedometer pedometer = new Pedometer();
                // index and type are read as signed bytes. An index byte of 0x80 or more is
                // negative and fails the range check below.
                int index = object[0];
                int type = object[1];

                int yearHigh = SmartDeviceParam.bcd2Number(object[2]);
                int yearLow = SmartDeviceParam.bcd2Number(object[3]);
                int month = SmartDeviceParam.bcd2Number(object[4]);
                int day = SmartDeviceParam.bcd2Number(object[5]);

                // An odd trailing byte is ignored: an 11-byte payload gives (11 - 6) / 2 = 2
                // steps, read from bytes 6-7 and 8-9. A 6-byte payload gives stepLen 0 and an
                // empty step array.
                int stepLen = (object.length - 6) / 2;
                int[] step = new int[stepLen];
                int j = 0;
                // Both range checks run before the Pedometer is filled. Failing either one logs
                // and posts nothing.
                if (stepLen > SmartDeviceParam.ONE_DAY_STEP_COUNTER) {
                    Log.e(TAG, "[collectionAnswerToSaveData] out of range, stepLen: " + stepLen);
                    break;
                }

                if (index < 0 || index >= SmartDeviceParam.PEDOMETER_TOTAL_COUNTER) {
                    Log.e(TAG, "[collectionAnswerToSaveData] out of range, index: " + index);
                    break;
                }

                pedometer.setIndex(index);
                pedometer.setType(type);
                pedometer.setYear(yearHigh * 100 + yearLow);
                pedometer.setMonth(month);
                pedometer.setDay(day);
                for (int i = 0; i < stepLen; i++) {
                    // j walks the payload two bytes at a time while i indexes the steps, so step i
                    // comes from bytes 6 + 2i and 7 + 2i.
                    step[i] = ((int) (object[j + 6] & UNSIGNED_CONVERSION) << 8)
                            + (object[j + 7] & UNSIGNED_CONVERSION);
                    j = j + 2;
                }
                pedometer.setSteps(step);
                answerCollectionSport(pedometer);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO:
                // The whole payload is decoded with the platform default charset, with no clearing
                // of 0x00 or 0xFF bytes.
                String sleep = new String(object);
                answerCollectionSleep(sleep);
                break;
            default:
                break;
        }

    }

    /**
     * Produces handleAnswerData's result for auto reports: false for every order except
     * ORDER_OBJECT_QUERY_PHONE, where it is the negation of its flag byte being 1. Reading
     * object[0] needs no guard because the frame checks leave at least one payload byte. Only
     * battery charging reads a second byte, so only it checks the length.
     */
    private boolean reportAnswerToSaveData(int order, byte[] object) {
        boolean isContinue = false;
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_DISCHARGE:
                answerAutoReportDischarge(object[0] == 1);
                break;
            case SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING:
                if (!hasMinLength(object, SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING_LENGTH, order)) {
                    break;
                }
                // The level is the signed first byte and travels in arg1. A second byte equal to 1
                // sets isCharging.
                int level = object[0];
                answerAutoReportBatteryCharging(level, object[1] == 1);
                break;
            case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN_FINISH:
                answerAutoReportSportPlanFinish(object[0] == 1);
                break;
            case SmartDeviceParam.ORDER_OBJECT_HEADSET_LEAVE:
                answerAutoReportHeadsetLeave(object[0] == 1);
                break;
            case SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE:
                boolean result = object[0] == 1;
                answerAutoReportQueryPhone(result);
                // keep handling the data only when the phone query flag is not set
                isContinue = !result;
                break;
            case SmartDeviceParam.ORDER_OBJECT_CAPTURE:
                answerAutoReportCapture(object[0] == 1);
                break;
            default:
                break;
        }
        return isContinue;
    }

    /**
     * Push answers are judged by the status byte alone; their payload is not read.
     */
    private void pushAnswerToSaveData(int order, byte status) {
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH:
                answerPushCallState(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH:
                answerPushNewMessage(status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL);
                break;
            default:
                break;
        }
    }

    /**
     * Posts only for factory reset, with the result taken from the status byte compared with
     * ANSWER_FLAG_SUCCESSFUL.
     */
    private void systemAnswerToSaveData(int order, byte status) {
        switch (order) {
            case SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET:
                answerFactoryReset((status == SmartDeviceParam.ANSWER_FLAG_SUCCESSFUL));
                break;
            default:
                break;
        }
    }

    /**
     * Logs the order number in hex and returns false when data is null or shorter than minLength.
     * Callers break out of their case on false, so no message is posted.
     */
    private boolean hasMinLength(byte[] data, int minLength, int order) {
        if (data == null || data.length < minLength) {
            Log.e(TAG, "Payload too short for order " + Integer.toHexString(order));
            return false;
        }
        return true;
    }

    /**
     * Returns the leading UTF-16 code units up to the first unit that is 0x0000 or 0xFFFF, after
     * dropping an odd trailing byte. Example: the seven bytes 00 31 00 32 00 00 12 start with
     * index 6. The unit at bytes 4-5 is 00 00, so index becomes 4 and the four bytes 00 31 00 32
     * are returned.
     */
    private byte[] clearUnicodeIllegalCharacter(byte[] data) {
        // When point to illegal character, the index points to
        // illegal character start
        int index = data.length;
        // If data length is odd, take it as even number, decrease 1
        if (index % 2 != 0) {
            index--;
        }

        // Only aligned pairs are checked: i steps over odd offsets and compares each byte with the
        // one before it. A zero-byte pair that straddles two units does not end the text.
        for (int i = 1; i < index; i = i + 2) {
            // 16 bits are illegal character
            if ((data[i] == 0x00 && data[i - 1] == 0x00)
                    || (data[i] == (byte) 0xFF && data[i - 1] == (byte) 0xFF)) {
                index = i - 1;
                break;
            }
        }

        // The result is always a new array. It is empty when the first unit is illegal or the
        // input is shorter than two bytes.
        byte[] dataByte = new byte[index];
        System.arraycopy(data, 0, dataByte, 0, index);
        return dataByte;
    }

    /**
     * Returns the bytes before the first 0x00 or 0xFF, or a full-length copy when neither occurs.
     * For example, 31 32 00 33 gives 31 32, and an empty input gives an empty array.
     */
    private byte[] clearAsciiIllegalCharacter(byte[] data) {
        // When point to illegal character, the index points to
        // illegal character start
        int index = data.length;

        for (int i = 0; i < index; i = i + 1) {
            // 0x00 or 0xFF bytes are illegal characters
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                index = i;
                break;
            }
        }

        byte[] dataByte = new byte[index];
        System.arraycopy(data, 0, dataByte, 0, index);
        return dataByte;
    }

    // Print byte[] for debug
    private String getStringFromBytes(byte[] value) {
        // Formats each byte as two lowercase hex digits plus a space, so 0x0A and 0xFF give "0a ff
        // ". Bytes show as unsigned because %x on a negative byte adds 256.
        String hex = "";
        if (value == null) {
            return "null";
        }
        for (byte b : value) {
            hex += String.format("%02x ", b);
        }
        return hex;
    }

    /**
     * Runs on the Looper of the thread that constructed SmartDeviceAnswer and turns each queued
     * message back into exactly one listener call, or none. For orders that can be both read and
     * written, arg1 picks the call: 2 calls the query method with obj or arg2, 3 calls the set
     * method with arg2 == 1, and any other value calls nothing.
     */
    private final class AnswerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SmartDeviceParam.ORDER_OBJECT_MANUFACTURER:
                    String manufacturer = (String) msg.obj;
                    mCallbacks.answerQueryManufacturer(manufacturer);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_CATEGORY:
                    String category = (String) msg.obj;
                    mCallbacks.answerQueryCategory(category);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_MODEL:
                    String model = (String) msg.obj;
                    mCallbacks.answerQueryModel(model);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER:
                    String sn = (String) msg.obj;
                    mCallbacks.answerQuerySerialNumber(sn);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS:
                    String addr = (String) msg.obj;
                    mCallbacks.answerQueryBtAddress(addr);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL:
                    String batteryLevel = (String) msg.obj;
                    mCallbacks.answerQueryBatteryLevel(batteryLevel);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION:
                    String firmwareVersion = (String) msg.obj;
                    mCallbacks.answerQueryFirmwareVersion(firmwareVersion);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY:
                    String capability = (String) msg.obj;
                    mCallbacks.answerQueryTotalCapability(capability);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION:
                    String protocolVersion = (String) msg.obj;
                    mCallbacks.answerQueryProtocolVersion(protocolVersion);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND:
                    String band = (String) msg.obj;
                    mCallbacks.answerQueryCustomBand(band);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL:
                    String customModel = (String) msg.obj;
                    mCallbacks.answerQueryCustomModel(customModel);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS:
                    boolean sales = msg.arg2 == 1;
                    mCallbacks.answerQuerySalesStatistics(sales);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER:
                    String customerSN = (String) msg.obj;
                    mCallbacks.answerQueryCustomerSerialNumber(customerSN);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS:
                // The plain what comes from GET answers with arg1 2 and from set results with arg1
                // 3. The offset what comes only from a payload echoed by a SET answer, always with
                // arg1 2.
                case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    // flag is declared here and only reassigned in later cases, because the switch
                    // block is one scope. It is a byte, so the arg1 values 2 and 3 compare
                    // directly.
                    byte flag = (byte) msg.arg1;
                    if (flag == 2) {
                        boolean enable = msg.arg2 == 1;
                        mCallbacks.answerQueryPermissions(enable);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPermissions(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE:
                case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        String code = (String) msg.obj;
                        mCallbacks.answerQueryPermissionsCode(code);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPermissionsCode(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM:
                case SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        Alarm alarm = (Alarm) msg.obj;
                        mCallbacks.answerQuerySedentaryAlarm(alarm);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetSedentaryAlarm(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SMART_ALARM:
                case SmartDeviceParam.ORDER_OBJECT_SMART_ALARM + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        Alarm alarm = (Alarm) msg.obj;
                        mCallbacks.answerQuerySmartAlarm(alarm);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetSmartAlarm(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_2:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_3:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_4:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_5:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_2 + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_3 + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_4 + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_5 + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    int id;
                    // The copy posted from a set answer arrives 4096 higher. What 4359 gives 4359
                    // - 261 = 4098, which is at least 4096, so id = 2; a plain what of 263 also
                    // gives id = 2.
                    if ((msg.what - SmartDeviceParam.ORDER_OBJECT_WORK_ALARM) >= SmartDeviceParam.ORDER_OBJECT_OFFSET) {
                        id = msg.what - SmartDeviceParam.ORDER_OBJECT_WORK_ALARM
                                - SmartDeviceParam.ORDER_OBJECT_OFFSET;
                    } else {
                        id = msg.what - SmartDeviceParam.ORDER_OBJECT_WORK_ALARM;
                    }
                    flag = (byte) msg.arg1;
                    // The same id reaches both callbacks, so the listener can match a set result
                    // to its slot whichever what delivered it.
                    if (flag == 2) {
                        Alarm alarm = (Alarm) msg.obj;
                        mCallbacks.answerQueryWorkAlarm(id, alarm);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetWorkAlarm(id, result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM:
                case SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        boolean enable = msg.arg2 == 1;
                        mCallbacks.answerQueryDisconnectAlarm(enable);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetDisconnectAlarm(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN:
                case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        // arg2 holds the big-endian step value parsed earlier, passed through
                        // unchanged.
                        int step = msg.arg2;
                        mCallbacks.answerQuerySportPlan(step);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetSportPlan(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN:
                case SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int time = msg.arg2;
                        mCallbacks.answerQuerySleepPlan(time);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetSleepPlan(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_DATE_TIME:
                case SmartDeviceParam.ORDER_OBJECT_DATE_TIME + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        RtcTime rtcTime = (RtcTime) msg.obj;
                        mCallbacks.answerQueryDateTime(rtcTime);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetDateTime(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_LANGUAGE:
                case SmartDeviceParam.ORDER_OBJECT_LANGUAGE + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        String languageCode = (String) msg.obj;
                        mCallbacks.answerQueryLanguage(languageCode);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetLanguage(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME:
                case SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        String name = (String) msg.obj;
                        mCallbacks.answerQueryPersonalName(name);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPersonalName(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT:
                case SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int weight = msg.arg2;
                        mCallbacks.answerQueryPersonalWeight(weight);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPersonalWeight(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT:
                case SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int height = msg.arg2;
                        mCallbacks.answerQueryPersonalHeight(height);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPersonalHeight(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN:
                case SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN
                        + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        boolean enable = msg.arg2 == 1;
                        mCallbacks.answerQueryFlipWristTurnOnScreen(enable);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetFlipWristTurnOnScreen(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL:
                case SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int level = msg.arg2;
                        mCallbacks.answerQueryBrightnessLevel(level);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetBrightnessLevel(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_WEATHER:
                case SmartDeviceParam.ORDER_OBJECT_WEATHER + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    // weather has no query answer
                    if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetWeather(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE:
                case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    // new message has no query answer
                    if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetNewMessage(result);
                    }
                    break;
                case SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT:
                case SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT + SmartDeviceParam.ORDER_OBJECT_OFFSET:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        String timeFormat = (String) msg.obj;
                        mCallbacks.answerQueryDateTimeFormat(timeFormat);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetDateTimeFormat(result);
                    }
                    break;
                // Collection messages carry only their object; arg1 and arg2 are 0 and unread.
                case SmartDeviceParam.ORDER_OBJECT_SPORT_INFO:
                    Pedometer pedometer = (Pedometer) msg.obj;
                    mCallbacks.answerCollectionSport(pedometer);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO:
                    String sleep = (String) msg.obj;
                    mCallbacks.answerCollectionSleep(sleep);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_DISCHARGE:
                    // result is declared in this case and only assigned in the cases below, which
                    // relies on the switch block sharing one scope. Moving or deleting this case
                    // means moving the declaration too.
                    boolean result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportDischarge(result);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING:
                    // Battery charging is the only auto-report what that reads arg1, here holding
                    // the battery level.
                    int level = msg.arg1;
                    boolean isCharging = msg.arg2 == 1;
                    mCallbacks.answerAutoReportBatteryCharging(level, isCharging);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN_FINISH:
                    result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportSportPlanFinish(result);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_HEADSET_LEAVE:
                    result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportHeadsetLeave(result);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE:
                    result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportQueryPhone(result);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_CAPTURE:
                    result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportCapture(result);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH:
                    // Push and system messages reuse the shared result variable and read only
                    // arg2, since their arg1 is always 0.
                    result = msg.arg2 == 1;
                    mCallbacks.answerPushCallState(result);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH:
                    result = msg.arg2 == 1;
                    mCallbacks.answerPushNewMessage(result);
                    break;
                case SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET:
                    result = msg.arg2 == 1;
                    mCallbacks.answerFactoryReset(result);
                    break;
                default:
                    break;
            }
        }
    }
}
