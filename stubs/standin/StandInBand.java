/*
 * Stand-in for the wristband (the device), a plain stand-in that lets the app's Bluetooth code run
 * under Robolectric. install() puts the band in range: Bluetooth on, the band bonded and connected
 * as a HEADSET device through the BluetoothProfile proxy, and its end of the RFCOMM socket that
 * BluetoothDevice.createRfcommSocketToServiceRecord gives the app (Robolectric's socket shadow:
 * the input-stream feeder and the output-stream sink).
 *
 * It speaks the app's SPP protocol. Every frame is [class, status, length LE (bytes after itself),
 * object LE, payload]. Each request gets exactly one answer built from the band's own state:
 * a query answers the object's value, a set is applied and answers the resulting value, and the
 * phone's find-phone reply is acknowledged. Objects the band does not know answer status FE.
 * Auto-reports (battery, find phone) go out only when the caller asks for them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class StandInBand {
    public static final String ADDRESS = "8C:DE:52:10:20:30";
    public static final String NAME = "M-Band";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // frame classes
    static final int REPORT = 1;
    static final int QUERY = 2;
    static final int SET = 3;
    // status byte of band -> phone frames
    static final int OK = 0x00;
    static final int FAILED = 0xFE;

    // objects
    static final int MANUFACTURER = 0x0002;
    static final int CATEGORY = 0x0003;
    static final int MODEL = 0x0004;
    static final int SERIAL_NUMBER = 0x0005;
    static final int BT_ADDRESS = 0x0006;
    static final int BATTERY = 0x0007;
    static final int FIRMWARE = 0x0008;
    static final int PROTOCOL_VERSION = 0x000A;
    static final int CUSTOM_BAND = 0x000B;
    static final int CUSTOM_MODEL = 0x000C;
    static final int SALES = 0x000D;
    static final int CUSTOMER_SERIAL_NUMBER = 0x000E;
    static final int PERMISSIONS = 0x0101;
    static final int PIN = 0x0102;
    static final int SEDENTARY_ALARM = 0x0103;
    static final int SMART_ALARM = 0x0104;
    static final int WORK_ALARM = 0x0105; // 0x0105..0x0109
    static final int DISCONNECT_ALARM = 0x0110;
    static final int STEP_GOAL = 0x0120;
    static final int SLEEP_GOAL = 0x0121;
    static final int TIME = 0x0130;
    static final int LANGUAGE = 0x0131;
    static final int NAME_OBJECT = 0x0140;
    static final int WEIGHT = 0x0141;
    static final int HEIGHT = 0x0142;
    static final int FLIP_WRIST = 0x0150;
    static final int BRIGHTNESS = 0x0151;
    static final int WEATHER = 0x0160;
    static final int MESSAGE = 0x0161;
    static final int DATE_TIME_FORMAT = 0x0162;
    static final int STEPS = 0x0201;
    static final int BATTERY_REPORT = 0x0302;
    static final int FIND_PHONE = 0x0330;
    static final int CALL_STATE = 0x0401;
    static final int MESSAGE_COUNT = 0x0402;
    static final int FACTORY_RESET = 0x0501;
    static final int UPGRADE = 0x0502;

    public static final int WORK_ALARMS = 5;
    public static final int STEP_DAYS = 15;
    public static final int STEP_SLOTS = 48;
    public static final int RUN = 1;
    public static final int WALK = 2;

    /** One notification shown on the band. */
    public static class Message {
        public final String packageName;
        public final String title;
        public final String text;

        Message(String packageName, String title, String text) {
            this.packageName = packageName;
            this.title = title;
            this.text = text;
        }
    }

    /** One work alarm slot. */
    private static class WorkAlarm {
        int hour;
        int min;
        int repeat;
        String title;
    }

    private static StandInBand sBand;

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final BluetoothHeadset mHeadset;
    private OutputStream mToPhone;
    private Thread mListener;
    private volatile BluetoothSocket mNextLink;
    private final StandInGaia mGaia = new StandInGaia(this);

    // what the band is (it survives a factory reset)
    private String mManufacturer = "Draletra";
    private int mCategory = 1;
    private String mModel = "M-Band S1";
    private String mSerialNumber = "MB1508000123";
    private String mFirmware = "V1.0.7";
    private String mProtocolVersion = "1.2";
    private String mCustomBand = "Draletra";
    private String mCustomModel = "S1";
    private String mCustomerSerialNumber = "DS000123";
    private boolean mSales = true;
    private int mBattery = 76;
    private boolean mCharging = false;

    // the wearer's settings (a factory reset clears them)
    private boolean mPermissions;
    private String mPin;
    private int[] mSedentary;  // enabled, interval, start h, start m, end h, end m, repeat
    private int[] mSmartAlarm; // enabled, h, m, interval, repeat
    private WorkAlarm[] mWorkAlarms;
    private boolean mDisconnectAlarm;
    private int mStepGoal;
    private int mSleepGoal;
    private final Calendar mClock = Calendar.getInstance();
    private String mLanguage;
    private String mName;
    private int mWeight;
    private int mHeight;
    private boolean mFlipWrist;
    private int mBrightness;
    private String mDateFormat;  // "mm/dd/yyyy"
    private boolean mTimeFormat24;
    private byte[] mWeather;     // 5 days x [yearH, yearL, month, day, code, low, high]
    private int[][][] mSteps;    // [day back from today][RUN - 1 / WALK - 1][half hour]
    private final List<Message> mMessages = new ArrayList<Message>();
    private int mCallState;
    private String mCallNumber;
    private boolean mFindingPhone;
    private int mFactoryResets;
    // the MCU upgrade over SPP (object 0x0502)
    private ByteArrayOutputStream mMcuReceiving;
    private byte[] mMcuImage;
    private int mMcuUpgradeState;
    private boolean mAnswering = true;

    /**
     * Puts a new band in range and connected, replacing any band installed before.
     */
    public static synchronized StandInBand install() {
        if (sBand != null) {
            sBand.closeLink();
        }
        sBand = new StandInBand();
        sBand.connect();
        return sBand;
    }

    public static synchronized StandInBand get() {
        return sBand;
    }

    private StandInBand() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        mDevice = mAdapter.getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName(NAME);
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(mDevice)));
        mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(mAdapter).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        resetSettings();
    }

    /**
     * The band comes in range: a fresh RFCOMM socket for the app, the HEADSET connection, and the
     * broadcast a phone sends when a device connects.
     */
    public synchronized void connect() {
        openLink();
        shadowOf(mHeadset).addConnectedDevice(mDevice);
        shadowOf(mAdapter).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_CONNECTED);
        broadcastConnectionState(BluetoothAdapter.STATE_CONNECTED);
    }

    /**
     * Makes the band's end of the next RFCOMM socket the app opens (SPP or GAIA: the app's first
     * byte tells). Once the app has connected it, the one after is made ready, so the app finds a
     * fresh socket when it hands over from SPP to GAIA, or reconnects after the band's reboot.
     */
    private synchronized void openLink() {
        ShadowBluetoothDevice.reset();
        final BluetoothSocket socket;
        try {
            socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mNextLink = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(socket);
            }
        }, "StandInBand");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket link = shadowOf(socket);
        try {
            while (!socket.isConnected()) {
                if (mNextLink != socket) {
                    return;
                }
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
            return;
        }
        OutputStream toPhone = link.getInputStreamFeeder();
        synchronized (this) {
            if (mNextLink != socket) {
                return;
            }
            mToPhone = toPhone;
            mListener = Thread.currentThread();
            openLink();
        }
        try {
            PushbackInputStream fromPhone = new PushbackInputStream(link.getOutputStreamSink());
            int first = fromPhone.read();
            if (first < 0) {
                return;
            }
            fromPhone.unread(first);
            if (first == StandInGaia.SOF) {
                mGaia.serve(fromPhone, toPhone);
            } else {
                listen(new DataInputStream(fromPhone), toPhone);
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    /**
     * The band goes out of range: its RFCOMM link ends and the HEADSET connection is lost.
     */
    public synchronized void drop() {
        closeLink();
        shadowOf(mHeadset).addDevice(mDevice, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(mAdapter).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_DISCONNECTED);
        broadcastConnectionState(BluetoothAdapter.STATE_DISCONNECTED);
    }

    private synchronized void closeLink() {
        mNextLink = null;
        if (mListener != null) {
            mListener.interrupt();
            mListener = null;
        }
        try {
            if (mToPhone != null) {
                mToPhone.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void broadcastConnectionState(int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /* ---------------- what the wearer does on the band ---------------- */

    /** Battery auto-report 0x0302. */
    public void reportBattery(int level, boolean charging) {
        synchronized (this) {
            mBattery = level;
            mCharging = charging;
        }
        send(REPORT, OK, BATTERY_REPORT, new byte[] {(byte) level, (byte) (charging ? 1 : 0)});
    }

    /** Find-phone auto-report 0x0330: the band rings the phone until the phone answers. */
    public void findPhone() {
        synchronized (this) {
            mFindingPhone = true;
        }
        send(REPORT, OK, FIND_PHONE, new byte[] {1});
    }

    /** Counts walked (WALK) or run (RUN) in one half hour, day 0 being the band's today. */
    public synchronized void setSteps(int day, int type, int halfHour, int count) {
        mSteps[day][type - 1][halfHour] = count;
    }

    /** A hung band keeps the link but answers nothing. */
    public synchronized void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    public synchronized boolean isFindingPhone() {
        return mFindingPhone;
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<Message>(mMessages);
    }

    /** The last weather push (0x0160): 5 days x [yearH, yearL, month, day, code, low, high], or null. */
    public synchronized byte[] getWeather() {
        return mWeather == null ? null : mWeather.clone();
    }

    public synchronized int getFactoryResets() {
        return mFactoryResets;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModel() {
        return mModel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getFirmware() {
        return mFirmware;
    }

    public synchronized int getBattery() {
        return mBattery;
    }

    public synchronized String getName() {
        return mName;
    }

    public synchronized int getStepGoal() {
        return mStepGoal;
    }

    /* ---------------- the SPP conversation ---------------- */

    private void listen(DataInputStream fromPhone, OutputStream toPhone) throws IOException {
        while (!Thread.currentThread().isInterrupted()) {
            byte[] head = new byte[4];
            fromPhone.readFully(head);
            int length = (head[2] & 0xFF) | ((head[3] & 0xFF) << 8);
            byte[] frame = Arrays.copyOf(head, length + 2);
            fromPhone.readFully(frame, 4, length - 2);
            answer(frame, toPhone);
        }
    }

    private void answer(byte[] frame, OutputStream toPhone) throws IOException {
        int type = frame[0];
        int object = (frame[4] & 0xFF) | ((frame[5] & 0xFF) << 8);
        if (object == UPGRADE) {
            upgrade(frame, toPhone);
            return;
        }
        byte[] payload = Arrays.copyOfRange(frame, 6, frame.length);
        byte[] value;
        synchronized (this) {
            if (!mAnswering) {
                return;
            }
            if (type == SET) {
                apply(object, payload);
            } else if (type == REPORT && object == FIND_PHONE) {
                // the phone was found: stop ringing
                mFindingPhone = false;
            }
            value = type == REPORT ? new byte[1] : read(object, payload);
        }
        if (value == null) {
            send(type, FAILED, object, new byte[1]);
        } else {
            send(type, OK, object, value);
        }
    }

    private synchronized void send(int type, int status, int object, byte[] payload) {
        send(mToPhone, type, status, object, payload);
    }

    private synchronized void send(OutputStream toPhone, int type, int status, int object, byte[] payload) {
        int length = payload.length + 4;
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) type;
        frame[1] = (byte) status;
        frame[2] = (byte) length;
        frame[3] = (byte) (length >> 8);
        frame[4] = (byte) object;
        frame[5] = (byte) (object >> 8);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        try {
            toPhone.write(frame);
            toPhone.flush();
        } catch (IOException e) {
            // out of range: the frame is lost
        }
    }

    /* ---------------- the MCU upgrade (object 0x0502) ---------------- */

    // upgrade states, phone -> band and back
    static final int UPGRADE_BEGIN = 1;
    static final int UPGRADE_DATA = 2;
    static final int UPGRADE_RESEND = 3;
    static final int UPGRADE_END = 4;
    static final int UPGRADE_REBOOT = 5;
    static final int UPGRADE_FAIL = 6;
    static final int UPGRADE_DONE = 7;
    static final int UPGRADE_CHUNK = 119;

    /**
     * A control frame [state] gets the same state back. A data frame [state, crc LE, 119 bytes]
     * is kept when its CRC-16/XMODEM holds (answer: the next one) or asked again (answer 3). The
     * image is the band's after End; on Reboot the band answers and closes its end of the link.
     */
    private void upgrade(byte[] frame, OutputStream toPhone) throws IOException {
        int state = frame[6];
        int answer = state;
        boolean reboot = false;
        synchronized (this) {
            if (!mAnswering) {
                return;
            }
            if (frame.length == 9 + UPGRADE_CHUNK && (state == UPGRADE_DATA || state == UPGRADE_RESEND)) {
                int crc = (frame[7] & 0xFF) | ((frame[8] & 0xFF) << 8);
                if (mMcuReceiving != null && crc == crc16(frame, 9, UPGRADE_CHUNK)) {
                    mMcuReceiving.write(frame, 9, UPGRADE_CHUNK);
                    answer = UPGRADE_DATA;
                } else {
                    answer = UPGRADE_RESEND;
                }
            } else if (state == UPGRADE_BEGIN) {
                mMcuReceiving = new ByteArrayOutputStream();
            } else if (state == UPGRADE_END && mMcuReceiving != null) {
                mMcuImage = mMcuReceiving.toByteArray();
                mMcuReceiving = null;
            } else if (state == UPGRADE_FAIL) {
                mMcuReceiving = null;
            } else if (state == UPGRADE_REBOOT) {
                reboot = true;
            }
            if (frame.length == 7) {
                mMcuUpgradeState = state;
            }
        }
        send(toPhone, SET, OK, UPGRADE, new byte[] {(byte) answer});
        if (reboot) {
            toPhone.close();
            throw new EOFException("rebooting");
        }
    }

    /** CRC-16/XMODEM: polynomial 0x1021, starting from 0. */
    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** The MCU image of the last upgrade: whole 119-byte chunks, the last one padded. */
    public synchronized byte[] getMcuImage() {
        return mMcuImage;
    }

    /** The last control state the phone sent for the MCU upgrade (7: the phone confirmed it). */
    public synchronized int getMcuUpgradeState() {
        return mMcuUpgradeState;
    }

    /** The Bluetooth firmware image the band committed over GAIA. */
    public byte[] getBtImage() {
        return mGaia.getImage();
    }

    /** The band's value of an object as its payload, or null for an object it does not know. */
    private byte[] read(int object, byte[] request) {
        switch (object) {
            case MANUFACTURER: return ascii(mManufacturer, 32);
            case CATEGORY: return new byte[] {(byte) mCategory};
            case MODEL: return ascii(mModel, 32);
            case SERIAL_NUMBER: return ascii(mSerialNumber, 32);
            case BT_ADDRESS: return ascii(ADDRESS, 20);
            case BATTERY: return new byte[] {(byte) mBattery};
            case FIRMWARE: return ascii(mFirmware, 32);
            case PROTOCOL_VERSION: return ascii(mProtocolVersion, 20);
            case CUSTOM_BAND: return ascii(mCustomBand, 32);
            case CUSTOM_MODEL: return ascii(mCustomModel, 32);
            case SALES: return new byte[] {(byte) (mSales ? 1 : 0)};
            case CUSTOMER_SERIAL_NUMBER: return ascii(mCustomerSerialNumber, 32);
            case PERMISSIONS: return new byte[] {(byte) (mPermissions ? 1 : 0)};
            case PIN: return ascii(mPin, 8);
            case SEDENTARY_ALARM:
                return new byte[] {(byte) mSedentary[0], (byte) mSedentary[1], bcd(mSedentary[2]),
                        bcd(mSedentary[3]), bcd(mSedentary[4]), bcd(mSedentary[5]), (byte) mSedentary[6]};
            case SMART_ALARM:
                return new byte[] {(byte) mSmartAlarm[0], bcd(mSmartAlarm[1]), bcd(mSmartAlarm[2]),
                        (byte) mSmartAlarm[3], (byte) mSmartAlarm[4]};
            case WORK_ALARM:
            case WORK_ALARM + 1:
            case WORK_ALARM + 2:
            case WORK_ALARM + 3:
            case WORK_ALARM + 4:
                return workAlarm(mWorkAlarms[object - WORK_ALARM]);
            case DISCONNECT_ALARM: return new byte[] {(byte) (mDisconnectAlarm ? 1 : 0)};
            case STEP_GOAL: return new byte[] {(byte) (mStepGoal >> 8), (byte) mStepGoal};
            case SLEEP_GOAL: return new byte[] {(byte) (mSleepGoal >> 8), (byte) mSleepGoal};
            case TIME:
                int weekDay = mClock.get(Calendar.DAY_OF_WEEK) - 1;
                return new byte[] {bcd(mClock.get(Calendar.YEAR) / 100), bcd(mClock.get(Calendar.YEAR) % 100),
                        bcd(mClock.get(Calendar.MONTH) + 1), bcd(mClock.get(Calendar.DAY_OF_MONTH)),
                        bcd(mClock.get(Calendar.HOUR_OF_DAY)), bcd(mClock.get(Calendar.MINUTE)),
                        bcd(mClock.get(Calendar.SECOND)), bcd(weekDay == 0 ? 7 : weekDay)};
            case LANGUAGE: return ascii(mLanguage, 20);
            case NAME_OBJECT: return utf16be(mName, 32);
            case WEIGHT: return new byte[] {(byte) mWeight};
            case HEIGHT: return new byte[] {(byte) mHeight};
            case FLIP_WRIST: return new byte[] {(byte) (mFlipWrist ? 1 : 0)};
            case BRIGHTNESS: return new byte[] {(byte) mBrightness};
            case DATE_TIME_FORMAT: return ascii(mDateFormat + "/" + (mTimeFormat24 ? "1" : "0"), 12);
            case STEPS: return steps(request[0], request[1]);
            case WEATHER:
            case MESSAGE:
            case CALL_STATE:
            case MESSAGE_COUNT:
            case FACTORY_RESET:
                // pushes and commands have no value to read back
                return new byte[1];
            default:
                return null;
        }
    }

    /** Applies a set, push or command from the phone. */
    private void apply(int object, byte[] value) {
        switch (object) {
            case PERMISSIONS: mPermissions = value[0] == 1; break;
            case PIN: mPin = text(value, StandardCharsets.US_ASCII); break;
            case SEDENTARY_ALARM:
                mSedentary = new int[] {value[0], value[1] & 0xFF, fromBcd(value[2]), fromBcd(value[3]),
                        fromBcd(value[4]), fromBcd(value[5]), value[6] & 0xFF};
                break;
            case SMART_ALARM:
                mSmartAlarm = new int[] {value[0], fromBcd(value[1]), fromBcd(value[2]), value[3] & 0xFF,
                        value[4] & 0xFF};
                break;
            case WORK_ALARM: setWorkAlarm(value); break;
            case DISCONNECT_ALARM: mDisconnectAlarm = value[0] == 1; break;
            case STEP_GOAL: mStepGoal = u16be(value); break;
            case SLEEP_GOAL: mSleepGoal = u16be(value); break;
            case TIME:
                mClock.set(fromBcd(value[0]) * 100 + fromBcd(value[1]), fromBcd(value[2]) - 1,
                        fromBcd(value[3]), fromBcd(value[4]), fromBcd(value[5]), fromBcd(value[6]));
                break;
            case LANGUAGE: mLanguage = text(value, StandardCharsets.US_ASCII); break;
            case NAME_OBJECT: mName = utf16Text(value, 0, value.length, StandardCharsets.UTF_16BE); break;
            case WEIGHT: mWeight = value[0] & 0xFF; break;
            case HEIGHT: mHeight = value[0] & 0xFF; break;
            case FLIP_WRIST: mFlipWrist = value[0] == 1; break;
            case BRIGHTNESS: mBrightness = value[0] & 0xFF; break;
            case WEATHER: mWeather = value.clone(); break;
            case MESSAGE:
                mMessages.add(new Message(text(Arrays.copyOf(value, 32), StandardCharsets.US_ASCII),
                        utf16Text(value, 32, 32, StandardCharsets.UTF_16LE),
                        utf16Text(value, 64, 44, StandardCharsets.UTF_16LE)));
                break;
            case DATE_TIME_FORMAT:
                // "mm/dd/yyyy/1": a date part of slashes only leaves the date format as it is
                String format = text(value, StandardCharsets.US_ASCII);
                if (format.length() >= 12) {
                    String date = format.substring(0, 10);
                    if (!date.replace("/", "").isEmpty()) {
                        mDateFormat = date;
                    }
                    mTimeFormat24 = format.charAt(11) == '1';
                }
                break;
            case CALL_STATE:
            case MESSAGE_COUNT:
                mCallState = value[0];
                mCallNumber = text(Arrays.copyOfRange(value, 1, value.length), StandardCharsets.US_ASCII);
                break;
            case FACTORY_RESET:
                mFactoryResets++;
                resetSettings();
                break;
            default:
                break;
        }
    }

    private void resetSettings() {
        mPermissions = false;
        mPin = "0000";
        mSedentary = new int[] {0, 60, 9, 0, 18, 0, 0x1F};
        mSmartAlarm = new int[] {0, 7, 0, 30, 0x1F};
        mWorkAlarms = new WorkAlarm[WORK_ALARMS];
        mDisconnectAlarm = false;
        mStepGoal = 10000;
        mSleepGoal = 480;
        mLanguage = "en_US";
        mName = "";
        mWeight = 60;
        mHeight = 170;
        mFlipWrist = true;
        mBrightness = 3;
        mDateFormat = "mm/dd/yyyy";
        mTimeFormat24 = true;
        mWeather = null;
        mSteps = new int[STEP_DAYS][2][STEP_SLOTS];
    }

    /** [state, h, m, repeat, title]: state 1 adds (or replaces the alarm at that time), 0 deletes it. */
    private void setWorkAlarm(byte[] value) {
        int hour = fromBcd(value[1]);
        int min = fromBcd(value[2]);
        int slot = -1;
        for (int i = 0; i < WORK_ALARMS && slot < 0; i++) {
            WorkAlarm alarm = mWorkAlarms[i];
            if (alarm != null && alarm.hour == hour && alarm.min == min) {
                slot = i;
            }
        }
        if (value[0] == 0) {
            if (slot >= 0) {
                mWorkAlarms[slot] = null;
            }
            return;
        }
        for (int i = 0; i < WORK_ALARMS && slot < 0; i++) {
            if (mWorkAlarms[i] == null) {
                slot = i;
            }
        }
        if (slot >= 0) {
            WorkAlarm alarm = new WorkAlarm();
            alarm.hour = hour;
            alarm.min = min;
            alarm.repeat = value[3] & 0xFF;
            alarm.title = utf16Text(value, 4, value.length - 4, StandardCharsets.UTF_16BE);
            mWorkAlarms[slot] = alarm;
        }
    }

    private static byte[] workAlarm(WorkAlarm alarm) {
        byte[] value = new byte[36];
        if (alarm != null) {
            value[0] = 1;
            value[1] = bcd(alarm.hour);
            value[2] = bcd(alarm.min);
            value[3] = (byte) alarm.repeat;
            byte[] title = utf16be(alarm.title, 32);
            System.arraycopy(title, 0, value, 4, title.length);
        }
        return value;
    }

    /** [day, type, yearH, yearL, month, day (BCD), 48 x u16 BE]; the date is the band's today - day. */
    private byte[] steps(int day, int type) {
        if (day < 0 || day >= STEP_DAYS || (type != RUN && type != WALK)) {
            return null;
        }
        Calendar date = (Calendar) mClock.clone();
        date.add(Calendar.DAY_OF_MONTH, -day);
        byte[] value = new byte[6 + 2 * STEP_SLOTS];
        value[0] = (byte) day;
        value[1] = (byte) type;
        value[2] = bcd(date.get(Calendar.YEAR) / 100);
        value[3] = bcd(date.get(Calendar.YEAR) % 100);
        value[4] = bcd(date.get(Calendar.MONTH) + 1);
        value[5] = bcd(date.get(Calendar.DAY_OF_MONTH));
        int[] counts = mSteps[day][type - 1];
        for (int i = 0; i < STEP_SLOTS; i++) {
            value[6 + 2 * i] = (byte) (counts[i] >> 8);
            value[7 + 2 * i] = (byte) counts[i];
        }
        return value;
    }

    /* ---------------- field encodings ---------------- */

    private static byte bcd(int number) {
        return (byte) ((number / 10) << 4 | (number % 10));
    }

    private static int fromBcd(byte bcd) {
        return ((bcd & 0xF0) >> 4) * 10 + (bcd & 0x0F);
    }

    private static int u16be(byte[] value) {
        return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
    }

    private static byte[] ascii(String text, int size) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(bytes, size);
    }

    private static byte[] utf16be(String text, int size) {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_16BE);
        return Arrays.copyOf(bytes, size);
    }

    /** ASCII text up to the first 00 or FF byte. */
    private static String text(byte[] value, Charset charset) {
        int end = 0;
        while (end < value.length && value[end] != 0 && value[end] != (byte) 0xFF) {
            end++;
        }
        return new String(value, 0, end, charset);
    }

    /** UTF-16 text of a field, up to the first 0000 unit. */
    private static String utf16Text(byte[] value, int offset, int size, Charset charset) {
        int end = offset;
        while (end + 1 < offset + size && end + 1 < value.length
                && (value[end] != 0 || value[end + 1] != 0)) {
            end += 2;
        }
        return new String(value, offset, end - offset, charset);
    }
}
