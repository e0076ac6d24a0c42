/*
 * Tests firmware upgrades on the band from BandTest. BandServer serves the offered update for the
 * whole class. setUp builds a fresh RequestManager, records the offer callback's arguments and
 * reports a band battery of 80. The flows go through the main screen's left-menu update row, built
 * by deviceRows, which also wraps BtManager's upgrade handler to record each progress value and
 * can drop the band at a chosen step. Files written to the upgrade directory and to external
 * storage are deleted after each test.
 */
package com.draletra.smart.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.draletra.smart.R;
import com.draletra.smart.SmartWearMainActivity;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.UpdateDialog;
import com.draletra.smart.view.UpgradePromptDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.BandServer;

/**
 * Firmware updates: the offered firmware is downloaded, checked and unzipped, and the upgrade runs
 * over SPP (MCU) and GAIA (Bluetooth) against the stand-in band, which keeps what it received.
 */
public class FirmwareUpgradeTest extends BandTest {
    private Context mContext;
    private Activity mActivity;
    /**
     * One entry per upgrade message: the dialog's progress, or -1 when the dialog is not showing.
     */
    private final List<Integer> mProgress = new ArrayList<Integer>();
    /**
     * The offer's arguments, stored in the order UpdateDialog's constructor takes them in
     * confirm().
     */
    private Object[] mOffer;
    private ProgressDialog mUpgradeDialog;
    /**
     * The number of progress entries at which the band drops. Its default 0 never matches, because
     * the list holds at least one entry after each add.
     */
    private int mLeaveAt;

    @BeforeClass
    public static void startServer() throws Exception {
        BandServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BandServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.saveValueToSharedpreference(mContext, "ble_disconnection_reminder", 0);
        // Clearing the static mInstance makes getInstance build a new RequestManager, so no
        // earlier test's callback stays in place.
        Field instance = RequestManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        RequestManager.getInstance().setDownloadApkCallback((must, size, verno, comments, request, name,
                path, md5) -> mOffer = new Object[] {size, comments, request, name, path, md5, verno});
        // the band's battery as the band reports it
        mBand.reportBattery(80, false);
        waitFor(() -> broadcast(BtManagerService.SPP_AUTO_REPORT_BATTERY, null, null));
    }

    @After
    public void removeFiles() {
        deleteTree(new File(Utils.UPGRADE_BAND_DIR));
        deleteTree(new File(Environment.getExternalStorageDirectory(), "mband"));
    }

    @Test
    public void offeredFirmwareIsDownloadedAndUpgradesTheBand() throws Exception {
        // 119 * 12 + 50 = 1478 bytes: twelve whole 119-byte frames plus 50 bytes, so the last
        // frame needs padding. Seeds 1 and 2 give different contents to the two images.
        byte[] mcu = bytes(119 * 12 + 50, 1);
        byte[] bt = bytes(2600, 2);
        // The arguments after the check name are version, forced flag 1, comments, file name and
        // zip, and the forced flag makes the row download at once.
        BandServer.putUpdate("b_check_newestband", "V1.1.0", 1, "faster sync", "Update.zip", zip(mcu, bt));
        mBtManager.socketSyncDeviceInfo();
        waitForPacket("sync");
        // the left menu's "update device" row: a forced version downloads at once
        ListView deviceRows = deviceRows();
        deviceRows.performItemClick(null, 0, 0);
        waitFor(() -> broadcast(Utils.BAND_DOWNLOAD_DONE, "file_name", "Update.zip"));
        assertEquals("V1.1.0", Utils.getValueFromSharedpreference(mContext, "update_firm_version", ""));
        // The MCU entry of the zip is unpacked to MCU_UPGRADE_FILE byte for byte.
        assertArrayEquals(mcu, Files.readAllBytes(new File(BtManagerService.MCU_UPGRADE_FILE).toPath()));

        // checked again, the downloaded version is offered for the band: its OK starts the upgrade
        deviceRows.performItemClick(null, 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradePromptDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // MCU over SPP, GAIA, the band's reboot (GAIA comes back after 10 s), SPP after 3 s
        waitTicking(() -> broadcast(BtManagerService.BT_REMOTE_UPGRADE_COMPLETED, null, null));
        shadowOf(Looper.getMainLooper()).idle();

        // whole 119-byte frames, the last one padded with zeros
        assertArrayEquals(Arrays.copyOf(mcu, 13 * 119), mBand.getMcuImage());
        assertArrayEquals(bt, mBand.getBtImage());
        // the main screen's dialog showed one bar for both files, from 0 to 100, then the success
        assertEquals(Integer.valueOf(0), mProgress.get(0));
        assertEquals(Integer.valueOf(100), mProgress.get(mProgress.size() - 1));
        // Progress may repeat but never goes back.
        for (int i = 1; i < mProgress.size(); i++) {
            assertTrue(mProgress.get(i) >= mProgress.get(i - 1));
        }
        assertFalse(mUpgradeDialog.isShowing());
        assertEquals(mContext.getString(R.string.upgrade_success), ShadowToast.getTextOfLatestToast());
        assertFalse(broadcast(BtManagerService.BT_REMOTE_UPGRADE_FAILED, null, null));
        // the MCU reboots on 5; when it is back the phone confirms with 7
        waitFor(() -> !mBtManager.isSppReady());
        assertEquals(5, mBand.getMcuUpgradeState());
        mBand.connect();
        waitFor(() -> mBand.getMcuUpgradeState() == 7);
    }

    @Test
    public void firmwareWithAWrongMd5IsDeleted() throws Exception {
        // With forced flag 0 the check only hands the offer to the callback, and confirm() then
        // starts the download.
        BandServer.putUpdate("b_check_newestband", "V1.2.0", 0, "", "Update.zip", zip(bytes(300, 3), bytes(300, 4)));
        RequestManager.getInstance().requestCheckNewBand(false);
        waitFor(() -> mOffer != null);
        // the file on the server changes after the check
        BandServer.putUpdate("b_check_newestband", "V1.2.0", 0, "", "Update.zip", zip(bytes(300, 5), bytes(300, 4)));
        confirm();
        // The wait needs both the preference keyed "1102" to read "no" and the downloaded zip to
        // be gone.
        waitFor(() -> "no".equals(Utils.getValueFromSharedpreference(mContext, "1102", ""))
                && !new File(Utils.UPGRADE_BAND_DIR, "Update.zip").exists());
        assertFalse(new File(BtManagerService.MCU_UPGRADE_FILE).exists());
        assertFalse(broadcast(Utils.BAND_DOWNLOAD_DONE, null, null));
    }

    @Test
    public void upgradeWaitsForEnoughBattery() throws Exception {
        writeLocalFiles(bytes(500, 6));
        // At a band battery of 40 the upgrade does not start, and the band's low-battery warning
        // is toasted.
        mBand.reportBattery(40, false);
        waitFor(() -> mBtManager.getBatteryLevel() == 40);
        upgradeFromTheLeftMenu();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mContext.getString(R.string.low_battery_waring), ShadowToast.getTextOfLatestToast());

        mBand.reportBattery(50, true);
        waitFor(() -> mBtManager.getBatteryLevel() == 50);
        // The band now reports 50, but the phone's battery broadcast says 19. The local upgrade
        // broadcast then draws the phone low-battery toast, and nothing reaches the band.
        mContext.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 19));
        mContext.sendBroadcast(new Intent(Utils.BAND_LOCAL_UPGRADE));
        waitFor(() -> mContext.getString(R.string.phone_battery_low_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mBtManager.isRemoteUpgrading());
        assertEquals(0, mBand.getMcuUpgradeState());
    }

    @Test
    public void bandLeavingDuringTheTransferFailsTheUpgrade() throws Exception {
        // 119 * 40 = 4760 bytes, exactly 40 frames, enough for the band to report several
        // percentages before it leaves.
        writeLocalFiles(bytes(119 * 40, 7));
        // the band leaves at the third percentage it reports
        mLeaveAt = 3;
        upgradeFromTheLeftMenu();
        waitFor(() -> broadcast(BtManagerService.BT_REMOTE_UPGRADE_FAILED, null, null));
        // Runs the pending main-looper work, so the dialog is dismissed and the failure toast is
        // shown before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mUpgradeDialog.isShowing());
        assertEquals(mContext.getString(R.string.upgrade_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(mBtManager.isRemoteUpgrading());
        // The band keeps no MCU image from an interrupted transfer.
        assertNull(mBand.getMcuImage());
        assertFalse(broadcast(BtManagerService.BT_REMOTE_UPGRADE_COMPLETED, null, null));
    }

    @Test
    public void unreadableUpgradeFileFailsTheUpgrade() throws Exception {
        // the file's name is there but it cannot be read (a folder has it)
        new File(Environment.getExternalStorageDirectory(), "mband/mband_mcu.bin").mkdirs();
        upgradeFromTheLeftMenu();
        waitFor(() -> broadcast(BtManagerService.BT_REMOTE_UPGRADE_FAILED, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mContext.getString(R.string.upgrade_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mBand.getMcuUpgradeState());
    }

    /**
     * The left menu's device settings rows (update, factory reset). The main screen's handler of
     * the band's upgrade percentages is watched: each percentage, as its dialog then shows it.
     */
    private ListView deviceRows() {
        // Each call builds a new main activity and replaces the upgrade handler. Every message
        // still goes first to BtManager's own mHandler, so the main screen's dialog is updated
        // before it is read.
        SmartWearMainActivity main = Robolectric.buildActivity(SmartWearMainActivity.class).setup().get();
        final Handler home = ReflectionHelpers.getField(mBtManager, "mHandler");
        mBtManager.setUpgradeHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                home.handleMessage(msg);
                // The latest dialog is taken to be the upgrade ProgressDialog that the home
                // handler has just updated.
                mUpgradeDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
                mProgress.add(mUpgradeDialog.isShowing() ? mUpgradeDialog.getProgress() : -1);
                if (mProgress.size() == mLeaveAt) {
                    mBand.drop();
                }
            }
        });
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.left_menu).getView()
                .findViewById(R.id.device_settings_lsitview);
    }

    /** With files on the phone's storage, the update row asks whether to use them: OK. */
    private void upgradeFromTheLeftMenu() {
        // Row 0 is the update row. With local files present it asks whether to use them, and OK is
        // pressed on that dialog.
        deviceRows().performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    /** UpdateDialog's Update, with what the check offered. */
    private void confirm() {
        // The casts rely on the order stored by the callback in setUp: size, comments, request,
        // name, path, MD5, version.
        UpdateDialog dialog = new UpdateDialog(mActivity, (Long) mOffer[0], (String) mOffer[1],
                (String) mOffer[2], (String) mOffer[3], (String) mOffer[4], (String) mOffer[5], (String) mOffer[6]);
        dialog.show();
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** Like waitFor, with the clock running (0.1 s a turn), for the app's delayed reconnections. */
    private static void waitTicking(BooleanSupplier condition) {
        // A 30 s wall-clock limit, so a condition that never holds fails the test instead of
        // hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each turn moves main-looper time on by 100 ms, so the band's 10 s GAIA return runs
            // after about 100 turns and the 3 s SPP reconnection after about 30 more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep lets the band's and the link's background threads run
                // between turns.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    private static void writeLocalFiles(byte[] mcu) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "mband");
        dir.mkdirs();
        Files.write(new File(dir, "mband_mcu.bin").toPath(), mcu);
    }

    private static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        // A seeded Random gives the same bytes on every run, and different seeds give different
        // images.
        new Random(seed).nextBytes(data);
        return data;
    }

    private static byte[] zip(byte[] mcu, byte[] bt) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        // The MCU entry's path matches the one writeLocalFiles and the unreadable-file test use
        // under external storage.
        zip.putNextEntry(new ZipEntry("mband/mband_mcu.bin"));
        zip.write(mcu);
        zip.putNextEntry(new ZipEntry("mband/mband_bt.bin"));
        zip.write(bt);
        zip.close();
        return out.toByteArray();
    }

    /**
     * Deletes children before their parent. listFiles returns null for a plain file or a missing
     * path, which ends the recursion, and the result of delete is not checked.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
