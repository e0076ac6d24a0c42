/*
 * Drives an app update from the band server's offer to the installer intent. The server starts
 * once for the class. The test registers an APK and asks RequestManager for the newest version. It
 * then pumps the main looper in a loop, opening UpdateDialog and pressing its OK button when the
 * offer arrives, until an activity start is recorded or 20 seconds pass.
 */
package com.draletra.smart.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draletra.smart.R;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.UpdateDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BandServer;

/**
 * The app update: the version the band server offers is confirmed in UpdateDialog, downloaded
 * with its progress in NotificationUtils, checked, and handed to the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Holds the offer's arguments in the order UpdateDialog's constructor takes them; the callback
     * sets it and the loop clears it once a dialog is built.
     */
    private Object[] mOffer;

    @BeforeClass
    public static void startServer() throws Exception {
        BandServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BandServer.stop();
    }

    @Test
    public void offeredAppIsDownloadedAndOpensTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static mInstance of RequestManager is cleared through reflection before getInstance
        // is used.
        Field instance = RequestManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        byte[] apk = new byte[7006]; // its MD5 starts with 0
        Arrays.fill(apk, (byte) 'a');
        BandServer.putUpdate("b_check_newestapk", "2.0", 0, "new screens", "X-Band.apk", apk);
        // The callback drops its first argument and reorders the rest, putting verno last.
        RequestManager.getInstance().setDownloadApkCallback((must, size, verno, comments, request, name,
                path, md5) -> mOffer = new Object[] {size, comments, request, name, path, md5, verno});
        RequestManager.getInstance().requestCheckNewApk(false);
        Intent installer = null;
        long end = System.currentTimeMillis() + 20000;
        while (installer == null) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (mOffer != null) {
                UpdateDialog dialog = new UpdateDialog(activity,
                        (Long) mOffer[0], (String) mOffer[1], (String) mOffer[2], (String) mOffer[3],
                        (String) mOffer[4], (String) mOffer[5], (String) mOffer[6]);
                // Cleared at once so that the loop opens only one dialog for each offer.
                mOffer = null;
                dialog.show();
                dialog.findViewById(R.id.btn_ok).performClick();
            }
            // Null while no activity has been started; the first started intent ends the loop.
            installer = shadowOf(app).getNextStartedActivity();
        }
        File file = new File(Utils.UPGRADE_APP_DIR, "X-Band.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(file.getPath(), installer.getData().getPath());
        // The downloaded file must hold all 7006 bytes that were served.
        assertEquals(apk.length, file.length());
    }
}
