/*
 * Runs as a long-lived Android service that keeps a band linked to the phone over two channels,
 * SPP and GAIA, and drives firmware upgrades over them. Headset connection is detected in three
 * ways: a broadcast receiver, the headset profile listener, and a polling runnable. Each of them
 * looks up the connected device and calls connectSppControl. SppControl and GaiaControl report
 * back through the two handlers as ControlMessage values, and those handlers move a shared set of
 * boolean upgrade flags forward. An upgrade sends the MCU image over SPP first, then swaps the
 * link to GAIA for the BT image, then reconnects SPP for the final reboot messages. Progress and
 * results go out as broadcast intents, and static getters expose the device, image files and sizes
 * to other classes.
 */
package com.draletra.smart.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.draletra.smart.bluetooth.csr.gaiacontrol.GaiaControl;
import com.draletra.smart.bluetooth.spp.protocol.SmartDeviceParam;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppControl;
import com.draletra.smart.util.Utils;
import com.draletra.smart.wxapi.BlePhoneStateListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * The handlers, the receiver and the profile listener are all created or registered on the
 * service's main thread, so the plain boolean flags below are read and written from one looper.
 */
public class BtManagerService extends Service {
    public static final boolean DEBUG = true;
    private static final String TAG = "BtManagerService";

    /**
     * Relative paths that getMcuUpgradeFile and getBtUpgradeFile append to the external storage
     * directory when a local (non-remote) upgrade is requested.
     */
    public static final String MCU_LOCAL_UPGRADE_FILE = "/mband/mband_mcu.bin";
    public static final String BT_LOCAL_UPGRADE_FILE = "/mband/mband_bt.bin";
    public static final String MBAND_ZIP_FILE = Utils.UPGRADE_BAND_DIR + "Update.zip";

    /**
     * Absolute paths inside the app's private data directory, used when startRemoteUpgrade is
     * called with remote set to true.
     */
    public static final String MCU_UPGRADE_FILE = "/data/data/com.draletra.smart/upgrade/mband/mband_mcu.bin";
    public static final String BT_UPGRADE_FILE = "/data/data/com.draletra.smart/upgrade/mband/mband_bt.bin";

    private static final boolean REMOTE_UPGRADE_CAN_REBOOT = false;

    private BtManager mBtManager;
    private SppControl mSppControl;
    private GaiaControl mGaiaControl;
    private BtSmartLock mBtSmartLock;
    private BtWeatherPush mBtWeatherPush;
    private BlePhoneStateListener mPhoneStateListener;
    /**
     * Static so the static getters (getBluetoothDevice, getMcuUpgradeFile and others) can return
     * them without a service instance; onDestroy resets them because statics outlive the instance.
     */
    private static BluetoothAdapter mAdapter;
    private static BluetoothDevice mDevice;
    private static BluetoothHeadset mBluetoothHeadset;
    private static File mMcuUpgradeFile;
    private static File mBtUpgradeFile;
    /**
     * Set by startRemoteUpgrade when an MCU or BT image is found, these mean that stage is still
     * pending; both handlers read them to choose the next step.
     */
    private boolean mMcuFileExists = false;
    private boolean mBtFileExists = false;
    /**
     * mXxxUpgrading spans a whole stage, while mXxxUpgradeTransferring (below) covers only the
     * data transfer, so a disconnect is judged as failure or as expected from these two.
     */
    private boolean mSppUpgrading = false;
    private boolean mGaiaUpgrading = false;
    /**
     * mGaiaUpgradeCompleted and mSppUpgradeTransferCompleted together mark the combined
     * MCU-then-BT flow as done when SPP reconnects after GAIA.
     */
    private boolean mSppUpgradeCompleted = false;
    private boolean mGaiaUpgradeCompleted = false;
    private boolean mSppUpgradeTransferCompleted = false;
    private boolean mGaiaUpgradeTransferCompleted = false;
    /**
     * Handover markers: when the named channel's DISCONNECTED message arrives, the other channel
     * is connected instead of treating the drop as a failure.
     */
    private boolean mGaiaUpgradeDisconnectConnectSpp = false;
    private boolean mSppUpgradeDisconnectConnectGaia = false;
    /**
     * Set after the completion broadcast; the next SPP CONNECTED then sends the final completion
     * message to the MCU.
     */
    private boolean mMcuRebooting = false;
    private static boolean mSppUpgradeTransferring = false;
    private static boolean mGaiaUpgradeTransferring = false;
    /**
     * Byte sizes of the images, set by startRemoteUpgrade; total is the MCU size plus the BT size,
     * e.g. 100000 + 300000 = 400000, and stays equal to the MCU size when only an MCU image
     * exists.
     */
    private static int mRemoteUpgradeTotalDataSize = 0;
    private static int mRemoteUpgradeMcuDataSize = 0;
    private boolean mIsSppPacketGoing = false;

    /**
     * Polling spacing and limit: once posted, the runnable runs every 3000 ms, and at most five
     * runs repost, so it gives up on the sixth run, about 18 s after the first post.
     */
    private static final long BT_CHECK_CONNECTION_DURATION = 3000;
    private static final int BT_CHECK_CONNECTION_TIME = 6;
    private Handler mBtCheckConnectionHandler = new Handler();
    private int mBtCheckConnectionCounter = 0;
    /**
     * Starts at 100 and is replaced by the battery intent's level extra once the receiver gets its
     * first ACTION_BATTERY_CHANGED, which is sticky and so arrives right after registration.
     */
    private int mPhoneBatteryLevel = 100;

    public static final String BATTERY_LEVEL = "level";
    public static final String BATTERY_CHARGING = "charging";
    public static final String SPP_AUTO_REPORT_BATTERY = "com.draletra.smart.SPP_AUTO_REPORT_BATTERY";
    // BluetoothDevice address
    private String mConnectedBtAddr = null;
    // set when the connected bluetooth device changes and spp has to reconnect
    private boolean mSwitchBtDeviceReconnect = false;
    // mcu packet
    public static final String SPP_PACKET_COMPLETED = "com.draletra.smart.SPP_PACKET_COMPLETED";
    public static final String SPP_PACKET_FAILED = "com.draletra.smart.SPP_PACKET_FAILED";
    // report mobile phone
    public static final String BT_CTRL_FIND_MOBILE = "com.draletra.smart.BT_CTRL_FIND_MOBILE";
    // take photo
    public static final String BT_CTRL_TAKE_PICTURE = "com.draletra.smart.BT_CTRL_TAKE_PICTURE";

    /**
     * Boolean values put into the SPP_STATE extra of SPP_STATE_CHANGED broadcasts.
     */
    private static final boolean SPP_CONNECTED = true;
    private static final boolean SPP_DISCONNECTED = false;
    public static final String SPP_DISCONNECTED_ACTION = "com.draletra.smart.SPP_SATE_DISCONNECTED";
    public static final String SPP_STATE = "spp_state";
    public static final String SPP_STATE_CHANGED = "com.draletra.smart.SPP_STATE_CHANGED";
    public static final String BT_REMOTE_UPGRADE_COMPLETED = "com.draletra.smart.BT_REMOTE_UPGRADE_COMPLETED";
    public static final String BT_REMOTE_UPGRADE_FAILED = "com.draletra.smart.BT_REMOTE_UPGRADE_FAILED";

    // wait bt connection then connect spp
    private static final long SPP_WAIT_BT_CONNECTION_DURATION = 3000;
    /**
     * mSppWaitConnection marks a delayed SPP connect as pending, so every other path that connects
     * SPP directly can cancel it first and avoid a second connect.
     */
    private Handler mSppWaitConnectionHandler = new Handler();
    private boolean mSppWaitConnection = false;

    /**
     * Check bt connection state
     */
    private Runnable mBtCheckConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) {
                Log.d(TAG, "[mBtCheckConnectionRunnable] is spp ready:"
                        + mBtManager.isSppReady());
            }
            // Acts only while BtManager reports SPP not ready; once onSppConnected sets it ready,
            // the counter is reset and nothing is reposted.
            if (!mBtManager.isSppReady()) {
                mBtCheckConnectionCounter += 1;
                // Counter runs 1..5 inside this branch; on the sixth pass it reaches 6 and the
                // else below stops polling.
                if (mBtCheckConnectionCounter < BT_CHECK_CONNECTION_TIME) {
                    int headset = mAdapter
                            .getProfileConnectionState(BluetoothProfile.HEADSET);
                    if (DEBUG) {
                        Log.d(TAG, "[mBtCheckConnectionRunnable] headset:"
                                + headset);
                    }
                    // The profile can report connected before the proxy arrives in
                    // mProfileListener; then getBtConnectedDevice returns null and the check is
                    // reposted.
                    if (headset == BluetoothHeadset.STATE_CONNECTED) {
                        mDevice = getBtConnectedDevice();
                        if (mDevice != null) {
                            // Finding a device ends polling with no repost, and the counter is
                            // reset so a later post starts a full new count.
                            mBtCheckConnectionCounter = 0;
                            // SPP is not started during a GAIA upgrade, because that stage owns
                            // the link and the upgrade flow reconnects SPP itself.
                            if (!isSppConnected() && !mGaiaUpgrading) {
                                if (DEBUG) {
                                    Log
                                            .d(TAG,
                                                    "[mBtCheckConnectionRunnable] try to connect spp");
                                }
                                // wait bt connection
                                if (mSppWaitConnection) {
                                    mSppWaitConnection = false;
                                    mSppWaitConnectionHandler
                                            .removeCallbacks(mSppWaitBtConnectionRunnable);
                                }
                                connectSppControl();
                            }
                        } else {
                            mBtCheckConnectionHandler
                                    .postDelayed(mBtCheckConnectionRunnable,
                                            BT_CHECK_CONNECTION_DURATION);
                        }
                    } else {
                        mBtCheckConnectionHandler.postDelayed(
                                mBtCheckConnectionRunnable,
                                BT_CHECK_CONNECTION_DURATION);
                    }
                } else {
                    // Limit reached: reset so the next post by the receiver starts counting from
                    // zero.
                    mBtCheckConnectionCounter = 0;
                }
            } else {
                mBtCheckConnectionCounter = 0;
            }
        }
    };

    /**
     * Wait bt connection
     */
    private Runnable mSppWaitBtConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) {
                Log.d(TAG, "[mSppWaitBtConnectionRunnable]");
            }
            // Cleared before connecting so the pending marker matches the handler, which now holds
            // no queued copy.
            mSppWaitConnection = false;
            connectSppControl();
        }
    };

    /**
     * Monitor bluetooth state, bluetooth connection state and phone battery level
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        -1);
                if (DEBUG) {
                    Log.d(TAG, "Bluetooth state: " + state);
                }
                // Only the turning-off state is handled; reconnects, polling and the delayed
                // connect are all stopped before the adapter goes down.
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Auto reconnect is turned off on both controls so they do not retry while the
                    // adapter is off.
                    mSppControl.setSppReconnect(false);
                    mGaiaControl.setGaiaReconnect(false);
                    mBtCheckConnectionCounter = 0;
                    mBtCheckConnectionHandler
                            .removeCallbacks(mBtCheckConnectionRunnable);
                    // wait bt connection
                    mSppWaitConnection = false;
                    mSppWaitConnectionHandler
                            .removeCallbacks(mSppWaitBtConnectionRunnable);
                    
                    // Links are torn down only if a device was known; the address is cleared so
                    // the next connection is not seen as a device switch.
                    if (mDevice != null) {
                        mDevice = null;
                        mConnectedBtAddr = null;
                        disconnectSppControl();
                        disconnectGaiaControl();
                    }
                    // A running upgrade cannot continue without the adapter, so it is failed,
                    // which clears every upgrade flag and broadcasts BT_REMOTE_UPGRADE_FAILED.
                    if (isRemoteUpgrading()) {
                        onRemoteUpgradeFailed();
                    }
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
                    .equals(action)) {
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        -1);
                if (DEBUG) {
                    Log.d(TAG, "Bluetooth connected state: " + state);
                }
                // The adapter reports a link up, but the headset profile may lag behind; if it is
                // not yet connected, polling is scheduled below.
                if (state == BluetoothAdapter.STATE_CONNECTED) {
                    int headset = mAdapter
                            .getProfileConnectionState(BluetoothProfile.HEADSET);
                    if (DEBUG) {
                        Log.d(TAG, "Bluetooth headset connected state: "
                                + headset);
                    }

                    if (headset == BluetoothHeadset.STATE_CONNECTED) {
                        mDevice = getBtConnectedDevice();
                        if (mDevice != null) {
                            if (DEBUG) {
                                Log.d(TAG, "isSppConnected=" + isSppConnected()
                                        + ", mGaiaUpgrading=" + mGaiaUpgrading);
                            }
                            // A device was found, so polling is cancelled and SPP is connected
                            // here directly.
                            mBtCheckConnectionCounter = 0;
                            mBtCheckConnectionHandler
                                    .removeCallbacks(mBtCheckConnectionRunnable);
                            if (!isSppConnected()) {
                                if (!mGaiaUpgrading) {
                                    if (DEBUG) {
                                        Log
                                                .d(TAG,
                                                        "Bluetooth broadcast connected, try to connect spp");
                                    }
                                    // wait bt connection
                                    if (mSppWaitConnection) {
                                        mSppWaitConnection = false;
                                        mSppWaitConnectionHandler
                                                .removeCallbacks(mSppWaitBtConnectionRunnable);
                                    }
                                    connectSppControl();
                                }
                            } else {
                                // SPP is up but to another address, e.g. the stored address is
                                // null or belongs to an older band: the new address is stored and
                                // the switch flag is set, so disconnectSppControl and the SPP
                                // DISCONNECTED handler skip the disconnect broadcast and reconnect
                                // instead.
                                if (!mDevice.getAddress().equals(
                                        mConnectedBtAddr)) {
                                    mConnectedBtAddr = mDevice.getAddress();
                                    mSwitchBtDeviceReconnect = true;
                                    disconnectSppControl();
                                }
                            }
                        } else {
                            // Removing before posting keeps at most one queued copy of the polling
                            // runnable.
                            mBtCheckConnectionHandler
                                    .removeCallbacks(mBtCheckConnectionRunnable);
                            mBtCheckConnectionHandler
                                    .postDelayed(mBtCheckConnectionRunnable,
                                            BT_CHECK_CONNECTION_DURATION);
                        }
                    } else {
                        mBtCheckConnectionHandler
                                .removeCallbacks(mBtCheckConnectionRunnable);
                        mBtCheckConnectionHandler.postDelayed(
                                mBtCheckConnectionRunnable,
                                BT_CHECK_CONNECTION_DURATION);
                    }
                } else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                    // mDevice is kept while a GAIA upgrade runs, so getBluetoothDevice still
                    // returns the band during that stage; both links are torn down either way.
                    if (mDevice != null) {
                        if (!mGaiaUpgrading) {
                            mDevice = null;
                        }
                        mConnectedBtAddr = null;

                        disconnectSppControl();
                        disconnectGaiaControl();
                    }
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Stored as given by the intent's level extra, 0 when absent;
                // isPhoneBatteryStateCanRemoteUpgrade compares it with 20.
                mPhoneBatteryLevel = intent.getIntExtra("level", 0);
            }
        }
    };

    /**
     * Receives the headset proxy asynchronously after onCreate asks for it; until
     * onServiceConnected, getBtConnectedDevice finds no device.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                if (DEBUG)
                    Log.d(TAG, "onServiceConnected: headset");
                // getBtConnectedDevice needs this proxy, so the other connection paths only find a
                // device after this point.
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // check connection
                int headset = mAdapter
                        .getProfileConnectionState(BluetoothProfile.HEADSET);
                if (DEBUG) {
                    Log
                            .d(TAG,
                                    "onServiceConnected headset connected state: "
                                            + headset);
                }

                // Covers a headset that was already connected when the service started, since no
                // connection-changed broadcast would arrive for it.
                if (headset == BluetoothHeadset.STATE_CONNECTED) {
                    mDevice = getBtConnectedDevice();
                    if (mDevice != null) {
                        if (!isSppConnected()) {
                            if (DEBUG) {
                                Log.d(TAG, "[mProfileListener] try to connect spp");
                            }
                            connectSppControl();
                        }

                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                if (DEBUG) {
                    Log.d(TAG, "onServiceDisconnected: headset");
                }
                // The proxy is gone, so the links are torn down; as in the receiver, mDevice
                // survives a GAIA upgrade.
                mBluetoothHeadset = null;
                if (mDevice != null) {
                    if (!mGaiaUpgrading) {
                        mDevice = null;
                    }
                    disconnectSppControl();
                    disconnectGaiaControl();
                }
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) {
            Log.d(TAG, "onCreate");
        }
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asynchronous: the proxy arrives later in mProfileListener.onServiceConnected.
        mAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
        // The handlers are created here on the main thread and attached before any connect call,
        // so every control callback is delivered to this service's handlers.
        mSppControl = new SppControl();
        mGaiaControl = new GaiaControl();
        mSppControl.setCallbackHandler(getSppCallbackHandler());
        mGaiaControl.setCallbackHandler(getGaiaCallbackHandler());
        // The BtManager singleton is given the SPP control and this service so other code reaching
        // BtManager can use them.
        mBtManager = BtManager.getInstance();
        mBtManager.setSppControl(mSppControl);
        mBtManager.setBtManagerService(this);
        mBtSmartLock = new BtSmartLock(this);

        // get bluetooth state
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the current phone battery level is delivered soon
        // after this registration.
        registerReceiver(mBluetoothReceiver, filter);
        
        mBtWeatherPush = new BtWeatherPush(this);
        // Weather push is set up and a first push is sent; onSppConnected pushes again each time
        // SPP comes up.
        mBtWeatherPush.init();
        mBtWeatherPush.socketWeatherPush();
        mPhoneStateListener = new BlePhoneStateListener(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }
    
    /**
     * Restarts this service by its action, limited to this app's package.
     */
    private void startService() {
        Intent intent = new Intent();
        intent.setAction("com.android.action.BLUETOOTH_SERVICE");
        intent.setPackage(getPackageName());
        startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            Log.d(TAG, "onDestroy");
        }
        // Proxy, receiver and queued runnables are released first so no callback reaches the
        // half-torn-down service.
        mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        unregisterReceiver(mBluetoothReceiver);
        mBtCheckConnectionHandler.removeCallbacks(mBtCheckConnectionRunnable);
        mSppWaitConnectionHandler.removeCallbacks(mSppWaitBtConnectionRunnable);

        // Static state outlives the instance, so it is reset here; otherwise a new instance in the
        // same process would see a stale device or stale upgrade files.
        mDevice = null;
        mAdapter = null;
        mBluetoothHeadset = null;
        mMcuUpgradeFile = null;
        mBtUpgradeFile = null;
        mSppUpgradeTransferring = false;
        mGaiaUpgradeTransferring = false;
        mRemoteUpgradeTotalDataSize = 0;
        mRemoteUpgradeMcuDataSize = 0;
        
        mBtWeatherPush.release();
        mBtWeatherPush.unregisterReceiver();
        // re-create it
        startService();
    }
    /**
     * Local binder: clients in the same process cast the IBinder and call getService to reach this
     * instance directly.
     */
    public class BluetoothManagerBinder extends Binder {
        public BtManagerService getService() {
            return BtManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BluetoothManagerBinder();
    }

    /**
     * Turns GaiaControl messages into BT-stage transitions; msg.what is mapped to a ControlMessage
     * by valueOf.
     */
    private class GaiaCallbackHandler extends Handler {
        public GaiaCallbackHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            GaiaControl.ControlMessage message = GaiaControl.ControlMessage.valueOf(msg.what);

            switch (message) {
            case CONNECTED:
                Log.d(TAG, "Gaia is connected!!!!!!");
                onGaiaConnected();
                // A pending BT image starts its upgrade as soon as GAIA connects; the
                // mGaiaUpgrading check prevents a restart on a later reconnect.
                if (mBtFileExists && !mGaiaUpgrading) {
                    Log.d(TAG, "Start bt remote upgrade");
                    mGaiaUpgradeTransferring = true;
                    mGaiaUpgrading = true;
                    startBtRemoteUpgrade();
                }
                break;
            case DISCONNECTED:
                Log.d(TAG, "Gaia is disconnected!!!!!!");
                onGaiaDisconnected();
                // gaia is disconnected, return failed
                if (mGaiaUpgradeTransferring || mGaiaUpgrading) {
                    Log.d(TAG, "Bt remote upgrade failed");
                    mBtFileExists = false;
                    mGaiaUpgradeTransferring = false;
                    mGaiaUpgrading = false;
                    mMcuFileExists = false;
                    mSppUpgrading = false;

                    onRemoteUpgradeFailed();
                    connectSppControl();
                } else {
                    // Expected drop after UPGRADE_COMPLETE: the band is given 3 s to come back
                    // before SPP is connected; a connection broadcast in between cancels this and
                    // connects at once.
                    if (mGaiaUpgradeDisconnectConnectSpp) {
                        Log.d(TAG, "Gaia upgrade completed, post connect spp");
                        mGaiaUpgradeDisconnectConnectSpp = false;
                        // bt will be broadcast state connected, so wait then connect spp
                        mSppWaitConnection = true;
                        mSppWaitConnectionHandler.postDelayed(
                                mSppWaitBtConnectionRunnable,
                                SPP_WAIT_BT_CONNECTION_DURATION);
                    }
                }
                break;
            case UPGRADE_PERCENTAGE:
                int percentage = msg.arg1;
                Log.d(TAG, "Gaia upgrade percentage: percentage=" + percentage);
                mBtManager.updateRemoteUpgradePercentage(percentage);
                break;
            case TRANSFER_COMPLETE:
                Log.d(TAG, "Gaia transfer completed!!!!!!");
                // mGaiaUpgrading stays true, so the stage is still treated as running until
                // UPGRADE_COMPLETE.
                if (mGaiaUpgradeTransferring) {
                    Log.d(TAG, "Just clean the gaia upgrade flag, because gaia will send reboot msg");
                    mGaiaUpgradeTransferring = false;
                    mGaiaUpgradeTransferCompleted = true;
                }
                break;
            case UPGRADE_COMPLETE:
                Log.d(TAG, "Gaia upgrade completed!!!!!!");
                // Flags are set before disconnectGaiaControl, so the DISCONNECTED message that
                // follows finds mGaiaUpgrading false and takes the SPP reconnect branch, not the
                // failure branch.
                if (mGaiaUpgrading) {
                    Log.d(TAG, "Gaia upgrade completed, disconnect gaia");
                    mBtFileExists = false;
                    mGaiaUpgrading = false;
                    // Read by SPP CONNECTED to finish the combined MCU-then-BT flow.
                    mGaiaUpgradeCompleted = true;
                    mGaiaUpgradeTransferCompleted = false;
                    mGaiaUpgradeTransferring = false;
                    mGaiaUpgradeDisconnectConnectSpp = true;
                    disconnectGaiaControl();
                    mBtManager.updateRemoteUpgradePercentage(100);
                    // With an MCU image as well, completion waits for SPP to reconnect (see SPP
                    // CONNECTED); with only a BT image it is reported now.
                    if (!mMcuFileExists) {
                        Log.d(TAG, "Only has bt remote upgrade");
                        onRemoteUpgradeCompleted();
                    }
                }
                break;
            }
        }
    }

    /**
     * Logging hooks only; the GAIA handler and disconnectGaiaControl call them.
     */
    private void onGaiaConnected() {
        if (DEBUG) {
            Log.d(TAG, "[onGaiaConnected]");
        }
    }

    private void onGaiaDisconnected() {
        if (DEBUG) {
            Log.d(TAG, "[onGaiaDisconnected]");
        }
    }

    /**
     * Turns SppControl messages into MCU-stage transitions, packet results and band auto-reports.
     */
    private class SppCallbackHandler extends Handler {
        public SppCallbackHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            SppControl.ControlMessage message = SppControl.ControlMessage.valueOf(msg.what);

            switch (message) {
            case CONNECTED:
                Log.d(TAG, "Spp is connected!!!!!!");
                // The address stored here is what the connection receiver compares to detect a
                // switch to another band.
                if (mDevice != null) {
                    mConnectedBtAddr = mDevice.getAddress();
                }
                onSppConnected();

                // A pending MCU image starts as soon as SPP connects; the mSppUpgrading check
                // prevents a restart on reconnect.
                if (mMcuFileExists && !mSppUpgrading) {
                    Log.d(TAG, "Start mcu remote upgrade");
                    mSppUpgradeTransferring = true;
                    mSppUpgrading = true;
                    startMcuRemoteUpgrade();
                } else {
                    // Combined flow: the MCU data went first, then GAIA finished the BT image, and
                    // now SPP is back, so the MCU reboot is sent and completion is reported.
                    if (mGaiaUpgradeCompleted) {
                        mGaiaUpgradeCompleted = false;
                        if (mSppUpgradeTransferCompleted) {
                            Log.d(TAG, "All upgrade completed");
                            mSppUpgradeTransferCompleted = false;
                            if (mSppUpgrading) {
                                Log.d(TAG, "Send upgrade completed broadcast");
                                mMcuFileExists = false;
                                mSppUpgrading = false;
                                mSppUpgradeCompleted = true;
                                mSppUpgradeTransferring = false;

                                endMcuRemoteUpgradeReboot();
                                // onRemoteUpgradeCompleted clears every flag, so mMcuRebooting
                                // must be set after it or it would be wiped; auto reconnect is
                                // turned off while the MCU reboots.
                                onRemoteUpgradeCompleted();
                                mSppControl.setSppReconnect(false);
                                mMcuRebooting = true;
                            }
                        }

                    } else if (mMcuRebooting) {
                        Log.d(TAG, "All upgrade completed, send msg to mcu");
                        mMcuRebooting = false;
                        mSppUpgradeTransferring = true;
                        endRemoteUpgradeCompleted();
                    }
                }

                break;
            case DISCONNECTED:
                Log.d(TAG, "Spp is disconnected!!!!!!, mSwitchBtDeviceReconnect=" + mSwitchBtDeviceReconnect);
                // During a device switch the disconnected broadcast is skipped, because a
                // reconnect follows at once.
                if (!mSwitchBtDeviceReconnect) {
                    onSppDisconnected();
                }

                // A drop during MCU data transfer fails the upgrade; after TRANSFER_COMPLETE this
                // flag is false, so a later drop follows the other branches.
                if (mSppUpgradeTransferring) {
                    Log.d(TAG, "Mcu remote upgrade failed");
                    mMcuFileExists = false;
                    mSppUpgradeTransferring = false;
                    mSppUpgradeTransferCompleted = false;
                    mSppUpgrading = false;

                    onRemoteUpgradeFailed();
                } else if (mSppUpgradeDisconnectConnectGaia) {
                    Log.d(TAG, "Connect gaia for upgrade");
                    mSppUpgradeDisconnectConnectGaia = false;
                    connectGaiaControl();
                } else if (mSwitchBtDeviceReconnect) {
                    // switch bluetooth device, reconnect
                    mSwitchBtDeviceReconnect = false;
                    // The reconnect goes ahead only if the headset profile is still up; otherwise
                    // the receiver or the profile listener connects later.
                    if ((mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_CONNECTED)) {
                        connectSppControl();
                    }
                }
                break;
            case UPGRADE_PERCENTAGE:
                int percentage = msg.arg1;
                Log.d(TAG, "Spp upgrade percentage: percentage=" + percentage);
                mBtManager.updateRemoteUpgradePercentage(percentage);
                break;
            case TRANSFER_COMPLETE:
                Log.d(TAG, "Spp upgrade transfer completed!!!!!!");
                if (mSppUpgradeTransferring) {
                    mSppUpgradeTransferring = false;
                    mSppUpgradeTransferCompleted = true;
                    
                    // With a BT image pending, SPP is dropped and its DISCONNECTED message
                    // connects GAIA; mMcuFileExists stays true so GAIA completion waits for SPP.
                    if (mBtFileExists) {
                        Log.d(TAG, "Disconnect spp");
                        mSppUpgradeDisconnectConnectGaia = true;
                        disconnectSppControl();
                    } else {
                        // MCU-only upgrade: the reboot is sent at once and completion is reported,
                        // with mMcuRebooting set after the clearing call for the same reason as
                        // above.
                        if (mSppUpgrading) {
                            Log.d(TAG, "Only mcu upgrade, Spp send upgrade completed broadcast");
                            mMcuFileExists = false;
                            mSppUpgrading = false;
                            mSppUpgradeCompleted = true;
                            mSppUpgradeTransferring = false;

                            endMcuRemoteUpgradeReboot();
                            onRemoteUpgradeCompleted();
                            mSppControl.setSppReconnect(false);
                            mMcuRebooting = true;
                        }
                    }
                }
                break;
            case UPGRADE_COMPLETE:
                Log.d(TAG, "Spp upgrade completed!!!!!!");
                // Completion reported by the control itself, without the reboot step of the
                // TRANSFER_COMPLETE path.
                mSppUpgradeTransferring = false;
                if (mSppUpgrading) {
                    Log.d(TAG, "Spp send upgrade completed broadcast");
                    mMcuFileExists = false;
                    mSppUpgrading = false;
                    mSppUpgradeCompleted = true;
                    mSppUpgradeTransferring = false;

                    onRemoteUpgradeCompleted();
                }
                break;
            // PACKET, PACKET_COMPLETE and PACKET_FAIL track a single outstanding SPP exchange
            // through mIsSppPacketGoing.
            case PACKET:
                if (DEBUG) {
                    Log.d(TAG, "Spp packet!!!!!!");
                }
                onSppPacket();
                break;
            case PACKET_COMPLETE:
                if (DEBUG) {
                    Log.d(TAG, "Spp packet completed!!!!!!");
                }
                onSppPacketCompleted();
                break;
            case PACKET_FAIL:
                if (DEBUG) {
                    Log.d(TAG, "Spp packet fail!!!!!!");
                }
                onSppPacketFailed();
                break;
            case AUTO_REPORT:
                if (DEBUG) {
                    Log.d(TAG, "Spp auto report!!!!!!");
                }
                // arg1 carries the SmartDeviceParam order code and obj its payload.
                onSppAutoReport(msg.arg1, msg.obj);
                break;
            }
        }

    }

    private void onSppAutoReport(int order, Object object) {
        if (DEBUG) {
            Log.d(TAG, "[onSppAutoReport] order: " + order);
        }
        // Only the battery and find-phone orders are handled; other order codes are ignored.
        switch (order) {
        // band battery state
        case SmartDeviceParam.ORDER_OBJECT_BATTERY_CHARGING:
            // Level and charging state are read from BtManager, not from the message payload.
            onSppAutoReportBatteryState(mBtManager.getBatteryLevel(),
                    mBtManager.getBatteryInCharging());
            break;
        // find mobile phone
        case SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE:
            onSppAutoReportQueryPhone();
            break;
        }
    }

    private void onSppAutoReportQueryPhone() {
        Intent intent = new Intent(BT_CTRL_FIND_MOBILE);
        sendBroadcast(intent);
    }

    private void onSppAutoReportBatteryState(int percentage, boolean isCharging) {
        // broadcast band battery state
        Intent intent = new Intent(SPP_AUTO_REPORT_BATTERY);
        intent.putExtra(BATTERY_LEVEL, percentage);
        intent.putExtra(BATTERY_CHARGING, isCharging);
        sendBroadcast(intent);
    }

    /**
     * The type is read before it is cleared, then sent in the packet extra, so a listener sees
     * both the finished type and an idle state.
     */
    private void onSppPacketCompleted() {
        if (DEBUG) {
            Log.d(TAG, "[onSppPacketCompleted] is packet completed");
        }
        String type = mBtManager.getPacketType();
        mIsSppPacketGoing = false;
        mBtManager.setPacketType(null);
        Intent intent = new Intent(SPP_PACKET_COMPLETED);
        intent.putExtra("packet", type);
        sendBroadcast(intent);
    }

    private void onSppPacketFailed() {
        if (DEBUG) {
            Log.d(TAG, "[onSppPacketCompleted] is packet failed");
        }
        String type = mBtManager.getPacketType();
        mIsSppPacketGoing = false;
        mBtManager.setPacketType(null);
        Intent intent = new Intent(SPP_PACKET_FAILED);
        intent.putExtra("packet", type);
        sendBroadcast(intent);
    }

    /**
     * Sets the flag that isPacketGoing returns until PACKET_COMPLETE or PACKET_FAIL clears it.
     */
    private void onSppPacket() {
        if (DEBUG) {
            Log.d(TAG, "[onSppPacket] is packet going");
        }
        mIsSppPacketGoing = true;
    }

    private void onSppConnected() {
        if (DEBUG) {
            Log.d(TAG, "[onSppConnected]");
        }
        // Marking SPP ready also stops the polling runnable on its next run.
        mBtManager.setSppReady(true);
        Intent intent = new Intent(SPP_STATE_CHANGED);
        intent.putExtra(SPP_STATE, SPP_CONNECTED);
        sendBroadcast(intent);
        mBtWeatherPush.socketWeatherPush();
    }

    private void onSppDisconnected() {
        if (DEBUG) {
            Log.d(TAG, "[onSppDisconnected] spp is ready: "
                    + mBtManager.isSppReady());
        }
        // Broadcasts only on a ready-to-not-ready change, so the direct call from
        // disconnectSppControl and the later DISCONNECTED message produce one broadcast, not two.
        if (mBtManager.isSppReady()) {
            mBtManager.setSppReady(false);
            Intent intent = new Intent(SPP_STATE_CHANGED);
            intent.putExtra(SPP_STATE, SPP_DISCONNECTED);
            sendBroadcast(intent);
        }
    }

    /**
     * Flags are cleared before the broadcast, so receivers that query the service see no upgrade
     * running.
     */
    private void onRemoteUpgradeCompleted() {
        clearAllUpgradeData();
        Intent intent = new Intent(BT_REMOTE_UPGRADE_COMPLETED);
        sendBroadcast(intent);
    }

    /**
     * Both controls are told, because a failure can happen in either stage or during the handover
     * between them.
     */
    private void onRemoteUpgradeFailed() {
        clearAllUpgradeData();
        mSppControl.onUpgradeFailed();
        mGaiaControl.onUpgradeFailed();
        Intent intent = new Intent(BT_REMOTE_UPGRADE_FAILED);
        sendBroadcast(intent);
    }

    /**
     * Resets every upgrade flag and the static files and sizes; mSwitchBtDeviceReconnect and
     * mIsSppPacketGoing are left alone.
     */
    private void clearAllUpgradeData() {
        mMcuFileExists = false;
        mBtFileExists = false;
        mMcuUpgradeFile = null;
        mBtUpgradeFile = null;
        mSppUpgradeTransferring = false;
        mGaiaUpgradeTransferring = false;
        mSppUpgrading = false;
        mGaiaUpgrading = false;
        mSppUpgradeCompleted = false;
        mGaiaUpgradeCompleted = false;
        mSppUpgradeTransferCompleted = false;
        mGaiaUpgradeTransferCompleted = false;
        mGaiaUpgradeDisconnectConnectSpp = false;
        mSppUpgradeDisconnectConnectGaia = false;
        mMcuRebooting = false;
        mRemoteUpgradeTotalDataSize = 0;
        mRemoteUpgradeMcuDataSize = 0;
    }

    protected Handler getSppCallbackHandler() {
        return new SppCallbackHandler();
    }

    protected Handler getGaiaCallbackHandler() {
        return new GaiaCallbackHandler();
    }

    /**
     * Returns the last bonded device whose name matches, compared case-insensitively; a device
     * with a null name never matches, and null is returned when the adapter is null or nothing
     * matches.
     */
    private BluetoothDevice getBtBondedDevice(String name) {
        BluetoothDevice btDevice = null;
        if (mAdapter != null) {
            Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
            if (devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    if (name.equalsIgnoreCase(device.getName())) {
                        btDevice = device;
                    }
                }
            }
        }
        return btDevice;
    }

    /**
     * Returns the first headset device whose state is connected, or null while the proxy is not
     * bound or none is connected.
     */
    private static BluetoothDevice getBtConnectedDevice() {
        BluetoothDevice btDevice = null;
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> headsetDevs = mBluetoothHeadset
                    .getConnectedDevices();
            for (BluetoothDevice dev : headsetDevs) {
                if (mBluetoothHeadset.getConnectionState(dev) == BluetoothHeadset.STATE_CONNECTED) {
                    Log.d(TAG, "[getBtConnectedDevice] has connected device");
                    btDevice = dev;
                    break;
                }
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "[getBtConnectedDevice] not device");
            }
        }
        return btDevice;
    }

    public static int getRemoteUpgradeTotalDataSize() {
        return mRemoteUpgradeTotalDataSize;
    }

    public static int getRemoteUpgradeMcuDataSize() {
        return mRemoteUpgradeMcuDataSize;
    }

    /**
     * Reads the whole file into an array sized from its length; any exception returns null, which
     * startRemoteUpgrade treats as a failed upgrade.
     */
    private static byte[] getBytesFromFile(File file) {
        try (InputStream is = new FileInputStream(file)) {
            int len = Long.valueOf(file.length()).intValue();

            byte[] data = new byte[len];
            is.read(data);

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set only by startRemoteUpgrade after the file was found and read; null otherwise and after
     * any clear.
     */
    public static File getMcuUpgradeFile() {
        return mMcuUpgradeFile;
    }

    public static File getBtUpgradeFile() {
        return mBtUpgradeFile;
    }

    /**
     * Checks only the external storage paths, e.g. true if just the BT image exists there.
     */
    protected boolean hasLocalUpgrade() {
        boolean hasLocal = false;
        if (getMcuUpgradeFile(false) != null) {
            hasLocal = true;
        }
        if (getBtUpgradeFile(false) != null) {
            hasLocal = true;
        }
        return hasLocal;
    }

    /**
     * remote selects the private data path; otherwise the external storage directory is prefixed,
     * e.g. a storage root of /sdcard gives /sdcard/mband/mband_mcu.bin. Returns null when the file
     * does not exist.
     */
    private File getMcuUpgradeFile(boolean remote) {
        String filePath;
        if (remote) {
            filePath = MCU_UPGRADE_FILE;
        } else {
            filePath = Environment.getExternalStorageDirectory().toString()
                    + MCU_LOCAL_UPGRADE_FILE;
        }
        if (DEBUG) {
            Log.d(TAG, "getMcuUpgradeFile: path=" + filePath);
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    private File getBtUpgradeFile(boolean remote) {
        String filePath;
        if (remote) {
            filePath = BT_UPGRADE_FILE;
        } else {
            filePath = Environment.getExternalStorageDirectory().toString()
                    + BT_LOCAL_UPGRADE_FILE;
        }
        if (DEBUG) {
            Log.d(TAG, "getBtUpgradeFile: path=" + filePath);
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Entry point for an upgrade: finds the images, records their sizes, then either starts the
     * first stage on an open link or arranges the link swap; the handlers carry the rest of the
     * flow.
     */
    protected void startRemoteUpgrade(boolean remote) {
        if (DEBUG) {
            Log.d(TAG, "startRemoteUpgrade: isRemote=" + remote);
        }
        // Refuses a second start while either stage runs, so the flags and sizes of the running
        // upgrade are kept.
        if (mSppUpgrading || mGaiaUpgrading) {
            if (DEBUG) {
                Log.d(TAG, "Remote upgrading, return");
            }
            return;
        }
        File mcuUpgradeFile = getMcuUpgradeFile(remote);
        if (mcuUpgradeFile != null) {
            mMcuFileExists = true;
        } else {
            mMcuFileExists = false;
        }
        File btUpgradeFile = getBtUpgradeFile(remote);
        if (btUpgradeFile != null) {
            mBtFileExists = true;
        } else {
            mBtFileExists = false;
        }

        // Sizes and static files are reset before reading, so a failed read leaves them at zero or
        // null.
        mRemoteUpgradeTotalDataSize = 0;
        mRemoteUpgradeMcuDataSize = 0;
        mMcuUpgradeFile = null;
        mBtUpgradeFile = null;
        if (mMcuFileExists) {
            byte[] data = getBytesFromFile(mcuUpgradeFile);
            if (data == null) {
                onRemoteUpgradeFailed();
                return;
            }
            mRemoteUpgradeMcuDataSize = data.length;
            mRemoteUpgradeTotalDataSize = mRemoteUpgradeMcuDataSize;
            mMcuUpgradeFile = mcuUpgradeFile;
        }
        if (mBtFileExists) {
            byte[] data = getBytesFromFile(btUpgradeFile);
            if (data == null) {
                onRemoteUpgradeFailed();
                return;
            }
            // Example: MCU 100000 bytes and BT 300000 bytes give a total of 400000; with no MCU
            // image the total is the BT size alone.
            mRemoteUpgradeTotalDataSize = data.length
                    + mRemoteUpgradeMcuDataSize;
            mBtUpgradeFile = btUpgradeFile;
        }
        if (DEBUG) {
            Log.d(TAG, "mMcuFileExists=" + mMcuFileExists + ", mBtFileExists="
                    + mBtFileExists);
            Log.d(TAG, "mRemoteUpgradeMcuDataSize=" + mRemoteUpgradeMcuDataSize
                    + ", mRemoteUpgradeTotalDataSize="
                    + mRemoteUpgradeTotalDataSize);
        }
        // mcu upgrade
        if (mMcuFileExists) {
            // mSppUpgrading is false here because of the early return, so this branch depends only
            // on whether SPP is connected.
            if (!isSppConnected() || mSppUpgrading) {
                if (DEBUG) {
                    Log.d(TAG, "Spp is not connected, connect spp");
                }
                // GAIA is released first with the handover marker; its DISCONNECTED message
                // schedules the SPP connect, whose CONNECTED message starts the MCU stage.
                if (isGaiaConnected()) {
                    mGaiaUpgradeDisconnectConnectSpp = true;
                    disconnectGaiaControl();
                } else {
                    connectSppControl();
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Spp is connected, now start mcu remote upgrade");
                }
                mSppUpgradeTransferring = true;
                mSppUpgrading = true;
                startMcuRemoteUpgrade();
            }
        } else {
            if (mBtFileExists) {
                // As above, mGaiaUpgrading is false here, so only the GAIA connection decides.
                if (!isGaiaConnected() || mGaiaUpgrading) {
                    if (DEBUG) {
                        Log.d(TAG, "Gaia is not connected, connect gaia");
                    }
                    // SPP is released with the marker; its DISCONNECTED message connects GAIA,
                    // whose CONNECTED message starts the BT stage.
                    if (isSppConnected()) {
                        mSppUpgradeDisconnectConnectGaia = true;
                        disconnectSppControl();
                    } else {
                        connectGaiaControl();
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "Gaia is connected, now start bt remote upgrade");
                    }
                    mGaiaUpgradeTransferring = true;
                    mGaiaUpgrading = true;
                    startBtRemoteUpgrade();
                }
            }
        }
    }

    /**
     * Thin wrappers that send the upgrade start and end commands to the matching control.
     */
    private void startMcuRemoteUpgrade() {
        mSppControl.startRemoteUpgrade();
    }

    private void startBtRemoteUpgrade() {
        mGaiaControl.startRemoteUpgrade();
    }

    private void endMcuRemoteUpgradeReboot() {
        mSppControl.endRemoteUpgradeReboot();
    }

    private void endMcuRemoteUpgradeFail() {
        mSppControl.endRemoteUpgradeFail();
    }

    private void endRemoteUpgradeCompleted() {
        mSppControl.endRemoteUpgradeCompleted();
    }

    public static BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    /**
     * Guarded by the connection check, so the several paths that may fire together do not start a
     * second connect.
     */
    private void connectSppControl() {
        if (!isSppConnected()) {
            if (DEBUG) {
                Log.d(TAG, "connectSppControl: connect spp");
            }
            mSppControl.connect();
        }
    }

    private void connectGaiaControl() {
        if (!isGaiaConnected()) {
            if (DEBUG) {
                Log.d(TAG, "connectGaiaControl: connect gaia");
            }
            mGaiaControl.connect();
        }
    }

    /**
     * Reports the disconnect at once through onSppDisconnected, unless a device switch is in
     * progress, where the reconnect follows instead.
     */
    private void disconnectSppControl() {
        if (DEBUG) {
            Log.d(TAG, "disconnectSppControl, disconnect spp");
        }
        mSppControl.disconnectDevice();
        if (DEBUG) {
            Log.d(TAG, "mSwitchBtDeviceReconnect: " + mSwitchBtDeviceReconnect);
        }
        if (!mSwitchBtDeviceReconnect) {
            onSppDisconnected();
        }
    }

    /**
     * Asks GaiaControl to drop the link; the GAIA handler's DISCONNECTED message drives any
     * follow-up step.
     */
    private void disconnectGaiaControl() {
        if (DEBUG) {
            Log.d(TAG, "disconnectGaiaControl, disconnect gaia");
        }
        mGaiaControl.disconnectDevice();
        onGaiaDisconnected();
    }

    private boolean isSppConnected() {
        return mSppControl.isConnected();
    }

    private boolean isGaiaConnected() {
        return mGaiaControl.isConnected();
    }

    /**
     * Static views of the transfer flags, readable without a service instance.
     */
    public static boolean isSppRemoteUpgradeTransferring() {
        return mSppUpgradeTransferring;
    }

    public static boolean isGaiaRemoteUpgradeTransferring() {
        return mGaiaUpgradeTransferring;
    }

    /**
     * True from the start of a stage until its completion or failure clears the flags.
     */
    public boolean isRemoteUpgrading() {
        return mSppUpgrading || mGaiaUpgrading;
    }

    public boolean isPacketGoing() {
        return mIsSppPacketGoing;
    }

    /**
     * Band battery must be at least 50, e.g. 49 returns false; the level comes from BtManager.
     */
    public boolean isBatteryStateCanRemoteUpgrade() {
        return mBtManager.getBatteryLevel() >= 50;
    }

    /**
     * Phone battery value must be at least 20, e.g. 19 returns false; it is 100 until the first
     * battery broadcast arrives.
     */
    public boolean isPhoneBatteryStateCanRemoteUpgrade() {
        return mPhoneBatteryLevel >= 20;
    }

    /**
     * Judge if smart lock is supported.
     *
     * @return support or not
     */
    public boolean supportSmartLock() {
        return mBtSmartLock.supportSmartLock();
    }

    /**
     * Judge If security lock is turn on.
     *
     * @return has security lock or not.
     */
    public boolean hasSecurityLock() {
        return mBtSmartLock.hasSecurityLock();
    }

    /**
     * The smart-lock queries and settings entries below all delegate to mBtSmartLock.
     */
    public boolean hasGoogleAccount() {
        return mBtSmartLock.hasLoginGoogleAccount();
    }

    public boolean hasTrustAgent() {
        return mBtSmartLock.hasTrustAgent();
    }

    public void entryKeyguardSecureSettings() {
        mBtSmartLock.entryKeyguardSecureSettings();
    }

    public void entryGoogleLoginSettings() {
        mBtSmartLock.entryGoogleLoginSettings();
    }

    public void entryTrustAgentSettings() {
        mBtSmartLock.entryTrustAgentSettings();
    }

    public void entrySmartLockSettings() {
        mBtSmartLock.entrySmartLockSettings();
    }
    
    /**
     * Lets bound clients trigger another weather push through the same helper used on create and
     * on SPP connect.
     */
    public void socketWeatherPush() {
        mBtWeatherPush.socketWeatherPush();
    }
}
