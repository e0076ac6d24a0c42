package com.draletra.smart.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;

import java.io.UnsupportedEncodingException;

public class SmartDeviceAnswer {
    private static final String TAG = "SmartDeviceAnswer";
    /**
     * When true, every received frame is logged before it is validated.
     */
    private static final boolean DEBUG = true;

    /**
     * Masks a sign-extended byte back to 0..255: (byte) 0xFF & 0xFF = 255.
     */
    private static final int UNSIGNED_CONVERSION = 0xFF;

    // Callbacks
    private Callbacks mCallbacks;

    // Answer Handler
    private Handler mHandler = new AnswerHandler();

    /**
     * All methods are called on the handler's thread. Set, push and factory-reset results are true
     * on success. Query and auto-report booleans are true when the device sent 1.
     */
    public interface Callbacks {
        void answerQueryManufacturer(String manufacturer);

        void answerQueryCategory(String category);

        void answerQueryModel(String model);

        void answerQuerySerialNumber(String serialNumber);

        void answerQueryCustomerSerialNumber(String customerSN);

        void answerQueryBtAddress(String btAddress);

        void answerQueryBatteryLevel(String batteryLevel);

        void answerQueryFirmwareVersion(String firmwareVersion);

        void answerQueryTotalCapability(String totalCapability);

        void answerQueryProtocolVersion(String protocolVersion);

        void answerQueryCustomBand(String customBand);

        void answerQueryCustomModel(String customModel);

        void answerQuerySalesStatistics(boolean sales);

        void answerQueryPermissions(boolean permissions);

        void answerQueryPermissionsCode(String code);

        void answerQuerySedentaryAlarm(Alarm alarm);

        void answerQuerySmartAlarm(Alarm alarm);

        void answerQueryWorkAlarm(int id, Alarm alarm);

        void answerQueryDisconnectAlarm(boolean enable);

        void answerQuerySportPlan(int step);

        void answerQuerySleepPlan(int time);

        void answerQueryDateTime(RtcTime rtcTime);

        void answerQueryLanguage(String languageCode);

        void answerQueryPersonalName(String name);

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

        void answerCollectionSport(Pedometer pedometer);

        void answerCollectionSleep(String sleep);

        void answerAutoReportDischarge(boolean result);

        void answerAutoReportBatteryCharging(int level, boolean isCharging);

        void answerAutoReportSportPlanFinish(boolean result);

        void answerAutoReportHeadsetLeave(boolean result);

        void answerAutoReportQueryPhone(boolean result);

        void answerAutoReportCapture(boolean result);

        void answerPushCallState(boolean result);

        void answerPushNewMessage(boolean result);

        void answerFactoryReset(boolean result);
    }

    /**
     * The handler is created by the field initialiser on the thread running this constructor. That
     * thread needs a Looper, and every callback runs on it. callbacks is used on each delivered
     * message and must not be null.
     */
    public SmartDeviceAnswer(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    // Send Answer Method
    private void answerQueryManufacturer(String manufacturer) {
        // info get following callback,so first remove msg if exist, then send msg again
        mHandler.removeMessages(2);
        mHandler.obtainMessage(2, manufacturer).sendToTarget();
    }

    private void answerQueryCategory(String category) {
        mHandler.removeMessages(3);
        mHandler.obtainMessage(3, category).sendToTarget();
    }

    private void answerQueryModel(String model) {
        mHandler.removeMessages(4);
        mHandler.obtainMessage(4, model).sendToTarget();
    }

    private void answerQuerySerialNumber(String sn) {
        mHandler.removeMessages(5);
        mHandler.obtainMessage(5, sn).sendToTarget();
    }

    private void answerQueryCustomerSerialNumber(String sn) {
        mHandler.removeMessages(14);
        mHandler.obtainMessage(14, sn)
                .sendToTarget();
    }

    private void answerQueryBtAddress(String addr) {
        mHandler.removeMessages(6);
        mHandler.obtainMessage(6, addr).sendToTarget();
    }

    private void answerQueryBatteryLevel(String batteryLevel) {
        mHandler.removeMessages(7);
        mHandler.obtainMessage(7, batteryLevel)
                .sendToTarget();
    }

    private void answerQueryFirmwareVersion(String version) {
        mHandler.removeMessages(8);
        mHandler.obtainMessage(8, version)
                .sendToTarget();
    }

    private void answerQueryTotalCapability(String totalCapability) {
        mHandler.removeMessages(9);
        mHandler.obtainMessage(9, totalCapability)
                .sendToTarget();
    }

    private void answerQueryProtocolVersion(String version) {
        mHandler.removeMessages(10);
        mHandler.obtainMessage(10, version)
                .sendToTarget();
    }

    private void answerQueryCustomBand(String customBand) {
        mHandler.removeMessages(11);
        mHandler.obtainMessage(11, customBand).sendToTarget();
    }

    private void answerQueryCustomModel(String customModel) {
        mHandler.removeMessages(12);
        mHandler.obtainMessage(12, customModel)
                .sendToTarget();
    }

    /**
     * The handler reads the value from arg2, so arg1 stays 0.
     */
    private void answerQuerySalesStatistics(boolean sales) {
        mHandler.removeMessages(13);
        mHandler.obtainMessage(13, 0, sales ? 1 : 0)
                .sendToTarget();
    }

    private void answerQueryPermissions(boolean permissions, int flag) {
        // flag is 0 for a plain query answer or 4096 when it rides on a set answer, e.g. 257 +
        // 4096 = 4353, which the handler lists as its own case.
        int what = 257 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, permissions ? 1 : 0)
                .sendToTarget();
    }

    private void answerQueryPermissionsCode(String code, int flag) {
        int what = 258 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, code).sendToTarget();
    }

    private void answerQuerySedentaryAlarm(Alarm alarm, int flag) {
        int what = 259 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, alarm).sendToTarget();
    }

    private void answerQuerySmartAlarm(Alarm alarm, int flag) {
        int what = 260 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, alarm).sendToTarget();
    }

    private void answerQueryWorkAlarm(int id, Alarm alarm, int flag) {
        // id is 0..4 (order - 261), so what is 261..265, or 4357..4361 with the 4096 offset. The
        // handler must list every one of these values.
        int what = 261 + id + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, alarm).sendToTarget();
    }

    private void answerQueryDisconnectAlarm(boolean enable, int flag) {
        int what = 272 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, enable ? 1 : 0)
                .sendToTarget();
    }

    private void answerQuerySportPlan(int step, int flag) {
        int what = 288 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, step).sendToTarget();
    }

    private void answerQuerySleepPlan(int time, int flag) {
        int what = 289 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, time).sendToTarget();
    }

    private void answerQueryDateTime(RtcTime rtcTime, int flag) {
        int what = 304 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, rtcTime)
                .sendToTarget();
    }

    private void answerQueryLanguage(String languageCode, int flag) {
        int what = 305 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, languageCode).sendToTarget();
    }

    private void answerQueryPersonalName(String name, int flag) {
        int what = 320 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, name)
                .sendToTarget();
    }

    private void answerQueryPersonalWeight(int weight, int flag) {
        int what = 321 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, weight).sendToTarget();
    }

    private void answerQueryPersonalHeight(int height, int flag) {
        int what = 322 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, height).sendToTarget();
    }

    private void answerQueryFlipWristTurnOnScreen(boolean enable, int flag) {
        int what = 336 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, enable ? 1 : 0)
                .sendToTarget();
    }

    private void answerQueryBrightnessLevel(int level, int flag) {
        int what = 337 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, level).sendToTarget();
    }

    private void answerQueryDateTimeFormat(String format, int flag) {
        int what = 354 + flag;
        mHandler.removeMessages(what);
        mHandler.obtainMessage(what, 2, 0, format)
                .sendToTarget();
    }

    /**
     * Set results post arg1 = 3, which the handler uses to choose the set callback. arg2 is 1 on
     * success.
     */
    private void answerSetPermissions(boolean result) {
        mHandler.removeMessages(257);
        mHandler.obtainMessage(257, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetPermissionsCode(boolean result) {
        mHandler.removeMessages(258);
        mHandler.obtainMessage(258, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetSedentaryAlarm(boolean result) {
        mHandler.removeMessages(259);
        mHandler.obtainMessage(259, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetSmartAlarm(boolean result) {
        mHandler.removeMessages(260);
        mHandler.obtainMessage(260, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetWorkAlarm(int id, boolean result) {
        mHandler.removeMessages(261 + id);
        mHandler.obtainMessage(261 + id, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetDisconnectAlarm(boolean result) {
        mHandler.removeMessages(272);
        mHandler.obtainMessage(272,
                3, result ? 1 : 0).sendToTarget();
    }

    private void answerSetSportPlan(boolean result) {
        mHandler.removeMessages(288);
        mHandler.obtainMessage(288, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetSleepPlan(boolean result) {
        mHandler.removeMessages(289);
        mHandler.obtainMessage(289, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetDateTime(boolean result) {
        mHandler.removeMessages(304);
        mHandler.obtainMessage(304, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetLanguage(boolean result) {
        mHandler.removeMessages(305);
        mHandler.obtainMessage(305, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetPersonalName(boolean result) {
        mHandler.removeMessages(320);
        mHandler.obtainMessage(320, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetPersonalWeight(boolean result) {
        mHandler.removeMessages(321);
        mHandler.obtainMessage(321, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetPersonalHeight(boolean result) {
        mHandler.removeMessages(322);
        mHandler.obtainMessage(322, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetFlipWristTurnOnScreen(boolean result) {
        mHandler.removeMessages(336);
        mHandler.obtainMessage(336,
                3, result ? 1 : 0).sendToTarget();
    }

    private void answerSetBrightnessLevel(boolean result) {
        mHandler.removeMessages(337);
        mHandler.obtainMessage(337,
                3, result ? 1 : 0).sendToTarget();
    }

    private void answerSetWeather(boolean result) {
        mHandler.removeMessages(352);
        mHandler.obtainMessage(352, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetNewMessage(boolean result) {
        mHandler.removeMessages(353);
        mHandler.obtainMessage(353, 3,
                result ? 1 : 0).sendToTarget();
    }

    private void answerSetDateTimeFormat(boolean result) {
        mHandler.removeMessages(354);
        mHandler.obtainMessage(354,
                3, result ? 1 : 0).sendToTarget();
    }

    private void answerCollectionSport(Pedometer pedometer) {
        mHandler.removeMessages(513);
        mHandler.obtainMessage(513, pedometer).sendToTarget();
    }

    private void answerCollectionSleep(String sleep) {
        mHandler.removeMessages(514);
        mHandler.obtainMessage(514, sleep).sendToTarget();
    }

    /**
     * Auto-report, push and system messages put 0 in arg1 and the flag in arg2.
     */
    private void answerAutoReportDischarge(boolean result) {
        mHandler.removeMessages(769);
        mHandler.obtainMessage(769, 0,
                result ? 1 : 0).sendToTarget();
    }

    /**
     * The only auto report that carries a value in arg1; the handler reads the level from there.
     */
    private void answerAutoReportBatteryCharging(int level, boolean isCharging) {
        mHandler.removeMessages(770);
        mHandler.obtainMessage(770, level,
                isCharging ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportSportPlanFinish(boolean result) {
        mHandler.removeMessages(784);
        mHandler.obtainMessage(784,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportHeadsetLeave(boolean result) {
        mHandler.removeMessages(800);
        mHandler.obtainMessage(800,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportQueryPhone(boolean result) {
        mHandler.removeMessages(816);
        mHandler.obtainMessage(816,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerAutoReportCapture(boolean result) {
        mHandler.removeMessages(817);
        mHandler.obtainMessage(817,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerPushCallState(boolean result) {
        mHandler.removeMessages(1025);
        mHandler.obtainMessage(1025,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerPushNewMessage(boolean result) {
        mHandler.removeMessages(1026);
        mHandler.obtainMessage(1026,
                0, result ? 1 : 0).sendToTarget();
    }

    private void answerFactoryReset(boolean result) {
        mHandler.removeMessages(1281);
        mHandler.obtainMessage(1281,
                0, result ? 1 : 0).sendToTarget();
    }

    /**
     * Parses one frame from the first length bytes of data. Byte 0 is the type, byte 1 a status
     * flag, bytes 2-3 a little-endian length and bytes 4-5 a little-endian order number; the rest
     * is payload. Answers are posted to the handler, never delivered on the calling thread.
     * Returns false only for some type-1 frames (see reportAnswerToSaveData); every rejected or
     * ignored frame returns true.
     */
    public boolean handleAnswerData(byte[] data, int length) {
        boolean isContinue = true;
        byte flag = 0;
        short length_lb = 0;
        int dataLen = 0;
        // Frames opening with one of these byte pairs are logged as text cut at the first 0x00 or
        // 0xFF byte, all others as hex. Both read the whole array, not just the first length
        // bytes.
        if (length > 2
                && ((data[0] == 0x41 && data[1] == 0x54) || (data[0] == 0x2B
                        && data[1] == 0x4D) || (data[0] == 0x2B && data[1] == 0x53))) {
            if (DEBUG) Log.d(TAG, "handleAnswerData: " + new String(clearAsciiIllegalCharacter(data)));
        } else {
            if (DEBUG) Log.d(TAG, "handleAnswerData: " + getStringFromBytes(data));
        }

        // 1: auto report, 2: query/collection, 3: setting/push/system
        if (data[0] != 1 && data[0] != 2 && data[0] != 3) {
            Log.e(TAG, "Illegal order!!!!!!!!");
            return isContinue;
        }

        boolean isIgnore = false;
        short orderNumber_lb = 0;
        byte[] buffer = null;
        flag = data[1];

        // Both bounds are needed. At least 7 bytes leaves one payload byte after the 6 header
        // bytes, so cases that only read object[0] need no own length check. data may hold more
        // bytes than the frame; only the first length bytes are parsed.
        if (length < 7 || length > data.length) {
            Log.e(TAG, "Illegal data, do not handler!!!!!!!!");
            return isContinue;
        }

        length_lb = data[2];
        length_lb = (short) (length_lb & UNSIGNED_CONVERSION);
        short length_hb = data[3];
        length_hb = (short) (length_hb & UNSIGNED_CONVERSION);
        // Little-endian: data[2] = 0x08 and data[3] = 0x00 give 8. Masking first keeps bytes above
        // 0x7F from turning negative.
        dataLen = length_lb + (length_hb << 8);

        // The length field counts itself and everything after it, i.e. all but the first two
        // bytes: a 10-byte frame must carry 8.
        if (dataLen != length - 2) {
            Log.e(TAG, "Transmission of data is error!!!!!!!!");
            return isContinue;
        }
        // Payload size is length minus the type, flag, length and order bytes, e.g. 10 - 6 = 4.
        buffer = new byte[length - 2 - 2 - 2];

        orderNumber_lb = data[4];
        orderNumber_lb = (short) (orderNumber_lb & UNSIGNED_CONVERSION);
        short orderNumber_hb = data[5];
        orderNumber_hb = (short) (orderNumber_hb & UNSIGNED_CONVERSION);
        // Also little-endian: 0x01, 0x01 gives 257.
        int orderNumber = orderNumber_lb + (orderNumber_hb << 8);

        System.arraycopy(data, 6, buffer, 0, buffer.length);
        // A status byte of 3 rejects the frame for every type, so no callback fires. The set, push
        // and system handlers therefore never see status 3.
        if (flag == 3) {
            Log.e(TAG, "receive order number error: " + Integer.toHexString(orderNumber));
        } else {
            // Type 2 carries query and collection answers. An order in neither list is logged
            // below, not delivered.
            if (data[0] == 2) {
                if (isQueryAnswer(orderNumber)) {
                    queryAnswerToSaveData(orderNumber, buffer);
                } else if (isCollectionAnswer(orderNumber)) {
                    collectionAnswerToSaveData(orderNumber, buffer);
                } else {
                    isIgnore = true;
                }
            } else if (data[0] == 3) {
                // Type 3 orders are tried as set, then push, then system answers.
                if (isSetAnswer(orderNumber)) {
                    settingsAnswerToSaveData(orderNumber, data[1]);
                    // A set answer is also parsed as query data. The 4096 offset gives that query
                    // message its own what value, so removing or posting it never touches the
                    // set-result message posted just above under the bare order number. The
                    // handler receives both and tells them apart by arg1.
                    queryAnswerToSaveData(orderNumber, buffer, 4096);
                } else if (isPushAnswer(orderNumber)) {
                    pushAnswerToSaveData(orderNumber, data[1]);
                } else if (isSystemAnswer(orderNumber)) {
                    systemAnswerToSaveData(orderNumber, data[1]);
                } else {
                    isIgnore = true;
                }
            } else if (data[0] == 1) {
                // Type-1 frames return here and skip the unknown-order log below. An unrecognised
                // auto-report order yields false.
                isContinue = false;
                if (isAutoReportAnswer(orderNumber)) {
                    isContinue = reportAnswerToSaveData(orderNumber, buffer);
                }
                return isContinue;
            }

            if (isIgnore) {
                Log.e(TAG, "handler order number error: " + Integer.toHexString(orderNumber));
            }
        }
        return isContinue;
    }

    /**
     * Orders accepted in type-2 frames. The 257..354 group overlaps isSetAnswer; type byte 2 or 3
     * decides which path runs.
     */
    private boolean isQueryAnswer(int order) {
        boolean isQuery = false;
        switch (order) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 272:
            case 288:
            case 289:
            case 304:
            case 305:
            case 320:
            case 321:
            case 322:
            case 336:
            case 337:
            case 352:
            case 354:
                isQuery = true;
                break;
            default:
                break;
        }
        return isQuery;
    }

    private boolean isSetAnswer(int order) {
        boolean isSet = false;
        switch (order) {
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 272:
            case 288:
            case 289:
            case 304:
            case 305:
            case 320:
            case 321:
            case 322:
            case 336:
            case 337:
            case 352:
            case 353:
            case 354:
                isSet = true;
                break;
            default:
                break;
        }
        return isSet;
    }

    private boolean isCollectionAnswer(int order) {
        boolean isCollection = false;
        switch (order) {
            case 513:
            case 514:
                isCollection = true;
                break;
            default:
                break;
        }
        return isCollection;
    }

    private boolean isAutoReportAnswer(int order) {
        boolean isAutoReport = false;
        switch (order) {
            case 769:
            case 770:
            case 784:
            case 800:
            case 816:
            case 817:
                isAutoReport = true;
                break;
            default:
                break;
        }
        return isAutoReport;
    }

    private boolean isPushAnswer(int order) {
        boolean isPush = false;
        switch (order) {
            case 1025:
            case 1026:
                isPush = true;
                break;
            default:
                break;
        }
        return isPush;
    }

    private boolean isSystemAnswer(int order) {
        boolean isSystem = false;
        switch (order) {
            case 1281:
            case 1282:
                isSystem = true;
                break;
            default:
                break;
        }
        return isSystem;
    }

    /**
     * Plain query answers keep what equal to the order number.
     */
    private void queryAnswerToSaveData(int order, byte[] object) {
        queryAnswerToSaveData(order, object, 0);
    }

    /**
     * flag is 0 for type-2 answers and 4096 for payloads that came with a set answer. Only the
     * per-order methods from 257 up use it, where it shifts their what values.
     */
    private void queryAnswerToSaveData(int order, byte[] object, int flag) {
        switch (order) {
            case 2:
                byte[] buffer = clearAsciiIllegalCharacter(object);
                String manufacturer = new String(buffer);
                answerQueryManufacturer(manufacturer);
                break;
            case 3:
                String category = Integer.toString((int) object[0]);
                answerQueryCategory(category);
                break;
            case 4:
                buffer = clearAsciiIllegalCharacter(object);
                String model = new String(buffer);
                answerQueryModel(model);
                break;
            case 5:
                buffer = clearAsciiIllegalCharacter(object);
                String sn = new String(buffer);
                answerQuerySerialNumber(sn);
                break;
            case 6:
                buffer = clearAsciiIllegalCharacter(object);
                String addr = new String(buffer);
                answerQueryBtAddress(addr);
                break;
            case 7:
                String batteryLevel = Integer.toString((int) object[0]);
                answerQueryBatteryLevel(batteryLevel);
                break;
            case 8:
                buffer = clearAsciiIllegalCharacter(object);
                String firmwareVersion = new String(buffer);
                answerQueryFirmwareVersion(firmwareVersion);
                break;
            case 9:
                buffer = clearAsciiIllegalCharacter(object);
                String capability = new String(buffer);
                answerQueryTotalCapability(capability);
                break;
            case 10:
                buffer = clearAsciiIllegalCharacter(object);
                String protocolVersion = new String(buffer);
                answerQueryProtocolVersion(protocolVersion);
                break;
            case 11:
                buffer = clearAsciiIllegalCharacter(object);
                String band = new String(buffer);
                answerQueryCustomBand(band);
                break;
            case 12:
                buffer = clearAsciiIllegalCharacter(object);
                String customModel = new String(buffer);
                answerQueryCustomModel(customModel);
                break;
            case 13:
                // Query booleans are true only for a payload byte of exactly 1; any other value is
                // false.
                answerQuerySalesStatistics(object[0] == 1);
                break;
            case 14:
                buffer = clearAsciiIllegalCharacter(object);
                String customerSN = new String(buffer);
                answerQueryCustomerSerialNumber(customerSN);
                break;
            case 257:
                answerQueryPermissions(object[0] == 1, flag);
                break;
            case 258:
                buffer = clearAsciiIllegalCharacter(object);
                String code = new String(buffer);
                answerQueryPermissionsCode(code, flag);
                break;
            case 259:
                if (!hasMinLength(object, 7, order)) {
                    break;
                }
                boolean enable = object[0] == 1;
                int interval = (int) object[1];
                int startHour = SmartDeviceParam.bcd2Number(object[2]);
                int startMin = SmartDeviceParam.bcd2Number(object[3]);
                int endHour = SmartDeviceParam.bcd2Number(object[4]);
                int endMin = SmartDeviceParam.bcd2Number(object[5]);
                int repeatDay = (int) object[6];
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
            case 260:
                if (!hasMinLength(object, 5, order)) {
                    break;
                }
                enable = object[0] == 1;
                int hour = SmartDeviceParam.bcd2Number(object[1]);
                int min = SmartDeviceParam.bcd2Number(object[2]);
                interval = (int) object[3];
                repeatDay = (int) object[4];
                alarm = new Alarm();
                alarm.setEnable(enable);
                alarm.setHour(hour);
                alarm.setMin(min);
                alarm.setInterval(interval);
                alarm.setRepeatDay(repeatDay);
                answerQuerySmartAlarm(alarm, flag);
                break;
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
                alarm = new Alarm();
                int id = order - 261;
                // A zero state byte means no alarm fields. An empty Alarm is posted and one
                // payload byte suffices; the 4-byte minimum applies only to nonzero states.
                int state = object[0];
                if (state != 0) {
                    if (!hasMinLength(object, 4, order)) {
                        break;
                    }
                    hour = SmartDeviceParam.bcd2Number(object[1]);
                    min = SmartDeviceParam.bcd2Number(object[2]);
                    repeatDay = (int) object[3];
                    String title = null;
                    // The title is everything after the 4 fixed bytes. Exactly 4 bytes give an
                    // empty title.
                    byte[] receiveByte = new byte[object.length - 4];
                    System.arraycopy(object, 4, receiveByte, 0, object.length - 4);
                    try {
                        buffer = clearUnicodeIllegalCharacter(receiveByte);
                        // UnicodeBigUnmarked is Java's name for big-endian UTF-16 without a byte
                        // order mark. If it were unsupported, title stays null and the alarm is
                        // still sent.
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
            case 272:
                answerQueryDisconnectAlarm(object[0] == 1, flag);
                break;
            case 288:
                if (!hasMinLength(object, 2, order)) {
                    break;
                }
                // Payload numbers are big-endian, unlike the little-endian header fields: 0x27,
                // 0x10 gives 10000.
                int step = ((object[0] & UNSIGNED_CONVERSION) << 8)
                        + (object[1] & UNSIGNED_CONVERSION);
                answerQuerySportPlan(step, flag);
                break;
            case 289:
                if (!hasMinLength(object, 2, order)) {
                    break;
                }
                int time = ((object[0] & UNSIGNED_CONVERSION) << 8)
                        + (object[1] & UNSIGNED_CONVERSION);
                answerQuerySleepPlan(time, flag);
                break;
            case 304:
                if (!hasMinLength(object, 8, order)) {
                    break;
                }
                int yearHigh = SmartDeviceParam.bcd2Number(object[0]);
                int yearLow = SmartDeviceParam.bcd2Number(object[1]);
                int month = SmartDeviceParam.bcd2Number(object[2]);
                int day = SmartDeviceParam.bcd2Number(object[3]);
                int rtcHour = SmartDeviceParam.bcd2Number(object[4]);
                int rtcMin = SmartDeviceParam.bcd2Number(object[5]);
                int sec = SmartDeviceParam.bcd2Number(object[6]);
                int weekDay = SmartDeviceParam.bcd2Number(object[7]);
                RtcTime rtcTime = new RtcTime();
                // The year comes in two bytes, hundreds first: converted values 12 and 34 give
                // 1234. Pedometer dates use the same rule.
                rtcTime.setYear(yearHigh * 100 + yearLow);
                rtcTime.setMonth(month);
                rtcTime.setDay(day);
                rtcTime.setHour(rtcHour);
                rtcTime.setMin(rtcMin);
                rtcTime.setSec(sec);
                rtcTime.setWeekDay(weekDay);
                answerQueryDateTime(rtcTime, flag);
                break;
            case 305:
                buffer = clearAsciiIllegalCharacter(object);
                String languageCode = new String(buffer);
                answerQueryLanguage(languageCode, flag);
                break;
            case 320:
                String name = null;
                try {
                    buffer = clearUnicodeIllegalCharacter(object);
                    // On an encoding failure name stays null and the callback receives null.
                    name = new String(buffer, "UnicodeBigUnmarked");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                answerQueryPersonalName(name, flag);
                break;
            case 321:
                // Masked so the value is 0..255 rather than negative for bytes above 0x7F. Height
                // and brightness are read the same way.
                int weight = object[0] & UNSIGNED_CONVERSION;
                answerQueryPersonalWeight(weight, flag);
                break;
            case 322:
                int height = object[0] & UNSIGNED_CONVERSION;
                answerQueryPersonalHeight(height, flag);
                break;
            case 336:
                answerQueryFlipWristTurnOnScreen(object[0] == 1, flag);
                break;
            case 337:
                int level = object[0] & UNSIGNED_CONVERSION;
                answerQueryBrightnessLevel(level, flag);
                break;
            case 354:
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
        switch (order) {
            case 257:
                // A set result is success only when the status byte is 0; anything else is a
                // failure.
                answerSetPermissions(status == 0);
                break;
            case 258:
                answerSetPermissionsCode(status == 0);
                break;
            case 259:
                answerSetSedentaryAlarm(status == 0);
                break;
            case 260:
                answerSetSmartAlarm(status == 0);
                break;
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
                int id = order - 261;
                answerSetWorkAlarm(id, status == 0);
                break;
            case 272:
                answerSetDisconnectAlarm(status == 0);
                break;
            case 288:
                answerSetSportPlan(status == 0);
                break;
            case 289:
                answerSetSleepPlan(status == 0);
                break;
            case 304:
                answerSetDateTime(status == 0);
                break;
            case 305:
                answerSetLanguage(status == 0);
                break;
            case 320:
                answerSetPersonalName(status == 0);
                break;
            case 321:
                answerSetPersonalWeight(status == 0);
                break;
            case 322:
                answerSetPersonalHeight(status == 0);
                break;
            case 336:
                answerSetFlipWristTurnOnScreen(status == 0);
                break;
            case 337:
                answerSetBrightnessLevel(status == 0);
                break;
            case 352:
                answerSetWeather(status == 0);
                break;
            case 353:
                answerSetNewMessage(status == 0);
                break;
            case 354:
                answerSetDateTimeFormat(status == 0);
                break;
            default:
                break;
        }

    }

    private void collectionAnswerToSaveData(int order, byte[] object) {
        switch (order) {
            case 513:
                if (!hasMinLength(object, 6, order)) {
                    break;
                }
                Pedometer pedometer = new Pedometer();
                int index = (int) object[0];
                int type = (int) object[1];

                int yearHigh = SmartDeviceParam.bcd2Number(object[2]);
                int yearLow = SmartDeviceParam.bcd2Number(object[3]);
                int month = SmartDeviceParam.bcd2Number(object[4]);
                int day = SmartDeviceParam.bcd2Number(object[5]);

                // After 6 header bytes each step value takes 2 bytes, and an odd trailing byte is
                // ignored. A 102-byte payload gives 48 values, the most accepted; 104 bytes give
                // 49 and are rejected.
                int stepLen = (object.length - 6) / 2;
                int[] step = new int[stepLen];
                int j = 0;
                // Checked before index. Either failure logs and posts nothing.
                if (stepLen > SmartDeviceParam.ONE_DAY_STEP_COUNTER) {
                    Log.e(TAG, "[collectionAnswerToSaveData] out of range, stepLen: " + stepLen);
                    break;
                }

                // index is a signed byte, so bytes 0x80..0xFF are negative and rejected along with
                // 15 and above.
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
                    // Big-endian pairs at offsets 6+2i and 7+2i: 0x01, 0x2C gives 300.
                    step[i] = ((int) (object[j + 6] & UNSIGNED_CONVERSION) << 8)
                            + (object[j + 7] & UNSIGNED_CONVERSION);
                    j = j + 2;
                }
                pedometer.setSteps(step);
                answerCollectionSport(pedometer);
                break;
            case 514:
                // Sleep data is decoded with the platform default charset. It is not trimmed at
                // 0x00 or 0xFF like the query strings.
                String sleep = new String(object);
                answerCollectionSleep(sleep);
                break;
            default:
                break;
        }

    }

    /**
     * Returns false for every report except 816 whose payload byte is not 1. The value becomes the
     * return of handleAnswerData.
     */
    private boolean reportAnswerToSaveData(int order, byte[] object) {
        boolean isContinue = false;
        switch (order) {
            case 769:
                // Auto-report flags are true only when the first payload byte is 1.
                answerAutoReportDischarge(object[0] == 1);
                break;
            case 770:
                // The charging report needs two bytes: the level and the charging flag.
                if (!hasMinLength(object, 2, order)) {
                    break;
                }
                int level = (int) object[0];
                answerAutoReportBatteryCharging(level, object[1] == 1);
                break;
            case 784:
                answerAutoReportSportPlanFinish(object[0] == 1);
                break;
            case 800:
                answerAutoReportHeadsetLeave(object[0] == 1);
                break;
            case 816:
                boolean result = object[0] == 1;
                answerAutoReportQueryPhone(result);
                // keep handling the data only when the phone query flag is not set
                isContinue = !result;
                break;
            case 817:
                answerAutoReportCapture(object[0] == 1);
                break;
            default:
                break;
        }
        return isContinue;
    }

    private void pushAnswerToSaveData(int order, byte status) {
        switch (order) {
            case 1025:
                // Push answers also use the status byte, with 0 meaning success.
                answerPushCallState(status == 0);
                break;
            case 1026:
                answerPushNewMessage(status == 0);
                break;
            default:
                break;
        }
    }

    private void systemAnswerToSaveData(int order, byte status) {
        switch (order) {
            case 1281:
                // Success is a status byte of 0, as for set and push answers.
                answerFactoryReset((status == 0));
                break;
            default:
                break;
        }
    }

    /**
     * Logs the order in hex and returns false when data is null or shorter than minLength. Callers
     * then break out without posting anything.
     */
    private boolean hasMinLength(byte[] data, int minLength, int order) {
        if (data == null || data.length < minLength) {
            Log.e(TAG, "Payload too short for order " + Integer.toHexString(order));
            return false;
        }
        return true;
    }

    /**
     * Trims UTF-16 bytes at the first 2-byte unit that is 0x0000 or 0xFFFF, keeping only whole
     * units. For 00 41 00 00 00 42 it stops at the second unit and returns 00 41. An odd trailing
     * byte is always dropped, and empty input gives an empty array.
     */
    private byte[] clearUnicodeIllegalCharacter(byte[] data) {
        // When point to illegal character, the index points to
        // illegal character start
        int index = data.length;
        // If data length is odd, take it as even number, decrease 1
        if (index % 2 != 0) {
            index--;
        }

        // i is the second byte of each unit, so units are (0,1), (2,3) and so on. A unit with only
        // one zero byte is kept.
        for (int i = 1; i < index; i = i + 2) {
            // 16 bits are illegal character
            if ((data[i] == 0x00 && data[i - 1] == 0x00)
                    || (data[i] == (byte) 0xFF && data[i - 1] == (byte) 0xFF)) {
                // Cut before the unit, which keeps index even.
                index = i - 1;
                break;
            }
        }

        byte[] dataByte = new byte[index];
        System.arraycopy(data, 0, dataByte, 0, index);
        return dataByte;
    }

    /**
     * Cuts at the first 0x00 or 0xFF byte: 31 32 00 33 keeps 31 32. A first byte of 0x00 gives an
     * empty array, and a buffer with neither byte is copied whole.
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
        // Each byte becomes two lowercase hex digits and a space; (byte) -1 prints as ff.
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
     * Turns posted messages back into Callbacks calls on the handler's thread. For orders 257..354
     * the what may also be order + 4096. arg1 then says which call to make: 2 for a query answer,
     * 3 for a set result.
     */
    private final class AnswerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    String manufacturer = (String) msg.obj;
                    mCallbacks.answerQueryManufacturer(manufacturer);
                    break;
                case 3:
                    String category = (String) msg.obj;
                    mCallbacks.answerQueryCategory(category);
                    break;
                case 4:
                    String model = (String) msg.obj;
                    mCallbacks.answerQueryModel(model);
                    break;
                case 5:
                    String sn = (String) msg.obj;
                    mCallbacks.answerQuerySerialNumber(sn);
                    break;
                case 6:
                    String addr = (String) msg.obj;
                    mCallbacks.answerQueryBtAddress(addr);
                    break;
                case 7:
                    String batteryLevel = (String) msg.obj;
                    mCallbacks.answerQueryBatteryLevel(batteryLevel);
                    break;
                case 8:
                    String firmwareVersion = (String) msg.obj;
                    mCallbacks.answerQueryFirmwareVersion(firmwareVersion);
                    break;
                case 9:
                    String capability = (String) msg.obj;
                    mCallbacks.answerQueryTotalCapability(capability);
                    break;
                case 10:
                    String protocolVersion = (String) msg.obj;
                    mCallbacks.answerQueryProtocolVersion(protocolVersion);
                    break;
                case 11:
                    String band = (String) msg.obj;
                    mCallbacks.answerQueryCustomBand(band);
                    break;
                case 12:
                    String customModel = (String) msg.obj;
                    mCallbacks.answerQueryCustomModel(customModel);
                    break;
                case 13:
                    boolean sales = msg.arg2 == 1;
                    mCallbacks.answerQuerySalesStatistics(sales);
                    break;
                case 14:
                    String customerSN = (String) msg.obj;
                    mCallbacks.answerQueryCustomerSerialNumber(customerSN);
                    break;
                case 257:
                case 257 + 4096:
                    // arg1 is 2 when posted by a query path and 3 by a set path. Any other value
                    // posts nothing.
                    byte flag = (byte) msg.arg1;
                    if (flag == 2) {
                        boolean enable = msg.arg2 == 1;
                        mCallbacks.answerQueryPermissions(enable);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPermissions(result);
                    }
                    break;
                case 258:
                case 258 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        String code = (String) msg.obj;
                        mCallbacks.answerQueryPermissionsCode(code);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPermissionsCode(result);
                    }
                    break;
                case 259:
                case 259 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        Alarm alarm = (Alarm) msg.obj;
                        mCallbacks.answerQuerySedentaryAlarm(alarm);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetSedentaryAlarm(result);
                    }
                    break;
                case 260:
                case 260 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        Alarm alarm = (Alarm) msg.obj;
                        mCallbacks.answerQuerySmartAlarm(alarm);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetSmartAlarm(result);
                    }
                    break;
                case 261:
                case 262:
                case 263:
                case 264:
                case 265:
                case 261 + 4096:
                case 262 + 4096:
                case 263 + 4096:
                case 264 + 4096:
                case 265 + 4096:
                    int id;
                    // The copy posted from a set answer arrives 4096 higher. What 4359 gives 4359
                    // - 261 = 4098, which is at least 4096, so id = 2; a plain what of 263 also
                    // gives id = 2.
                    if ((msg.what - 261) >= 4096) {
                        id = msg.what - 261
                                - 4096;
                    } else {
                        id = msg.what - 261;
                    }
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        Alarm alarm = (Alarm) msg.obj;
                        mCallbacks.answerQueryWorkAlarm(id, alarm);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetWorkAlarm(id, result);
                    }
                    break;
                case 272:
                case 272 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        boolean enable = msg.arg2 == 1;
                        mCallbacks.answerQueryDisconnectAlarm(enable);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetDisconnectAlarm(result);
                    }
                    break;
                case 288:
                case 288 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int step = msg.arg2;
                        mCallbacks.answerQuerySportPlan(step);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetSportPlan(result);
                    }
                    break;
                case 289:
                case 289 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int time = msg.arg2;
                        mCallbacks.answerQuerySleepPlan(time);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetSleepPlan(result);
                    }
                    break;
                case 304:
                case 304 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        RtcTime rtcTime = (RtcTime) msg.obj;
                        mCallbacks.answerQueryDateTime(rtcTime);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetDateTime(result);
                    }
                    break;
                case 305:
                case 305 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        String languageCode = (String) msg.obj;
                        mCallbacks.answerQueryLanguage(languageCode);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetLanguage(result);
                    }
                    break;
                case 320:
                case 320 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        String name = (String) msg.obj;
                        mCallbacks.answerQueryPersonalName(name);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPersonalName(result);
                    }
                    break;
                case 321:
                case 321 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int weight = msg.arg2;
                        mCallbacks.answerQueryPersonalWeight(weight);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPersonalWeight(result);
                    }
                    break;
                case 322:
                case 322 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int height = msg.arg2;
                        mCallbacks.answerQueryPersonalHeight(height);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetPersonalHeight(result);
                    }
                    break;
                case 336:
                case 336
                        + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        boolean enable = msg.arg2 == 1;
                        mCallbacks.answerQueryFlipWristTurnOnScreen(enable);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetFlipWristTurnOnScreen(result);
                    }
                    break;
                case 337:
                case 337 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        int level = msg.arg2;
                        mCallbacks.answerQueryBrightnessLevel(level);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetBrightnessLevel(result);
                    }
                    break;
                case 352:
                case 352 + 4096:
                    flag = (byte) msg.arg1;
                    // weather has no query answer
                    if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetWeather(result);
                    }
                    break;
                case 353:
                case 353 + 4096:
                    flag = (byte) msg.arg1;
                    // new message has no query answer
                    if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetNewMessage(result);
                    }
                    break;
                case 354:
                case 354 + 4096:
                    flag = (byte) msg.arg1;
                    if (flag == 2) {
                        String timeFormat = (String) msg.obj;
                        mCallbacks.answerQueryDateTimeFormat(timeFormat);
                    } else if (flag == 3) {
                        boolean result = msg.arg2 == 1;
                        mCallbacks.answerSetDateTimeFormat(result);
                    }
                    break;
                case 513:
                    Pedometer pedometer = (Pedometer) msg.obj;
                    mCallbacks.answerCollectionSport(pedometer);
                    break;
                case 514:
                    String sleep = (String) msg.obj;
                    mCallbacks.answerCollectionSleep(sleep);
                    break;
                case 769:
                    boolean result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportDischarge(result);
                    break;
                case 770:
                    // The level comes from arg1, unlike the other auto reports.
                    int level = msg.arg1;
                    boolean isCharging = msg.arg2 == 1;
                    mCallbacks.answerAutoReportBatteryCharging(level, isCharging);
                    break;
                case 784:
                    result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportSportPlanFinish(result);
                    break;
                case 800:
                    result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportHeadsetLeave(result);
                    break;
                case 816:
                    result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportQueryPhone(result);
                    break;
                case 817:
                    result = msg.arg2 == 1;
                    mCallbacks.answerAutoReportCapture(result);
                    break;
                case 1025:
                    result = msg.arg2 == 1;
                    mCallbacks.answerPushCallState(result);
                    break;
                case 1026:
                    result = msg.arg2 == 1;
                    mCallbacks.answerPushNewMessage(result);
                    break;
                case 1281:
                    result = msg.arg2 == 1;
                    mCallbacks.answerFactoryReset(result);
                    break;
                default:
                    break;
            }
        }
    }
}
