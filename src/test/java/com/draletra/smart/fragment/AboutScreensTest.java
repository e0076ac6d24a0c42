/*
 * Runs the About screen's app update check against a local band server, then follows its help row
 * into the help screen. Reflection resets the RequestManager singleton and removes the server's
 * update entry, so the first check always starts from a known state. Row 0 is then clicked against
 * four states in turn: no version on the server, the app's own version, a different version, and a
 * running download. The open and waitFor helpers come from AlarmsScreensTest.
 */
package com.draletra.smart.fragment;

import static com.draletra.smart.fragment.AlarmsScreensTest.open;
import static com.draletra.smart.fragment.AlarmsScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.UpdateDialog;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BandServer;

/**
 * About (index 6) against the band server stand-in, and the help (index 20) it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

    /**
     * The server is started once for the whole class, before any screen sends a request, and is
     * stopped after the last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        BandServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BandServer.stop();
    }

    @Test
    public void checkForUpdateThenHelp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Setting the static singleton field to null makes the next RequestManager use build a
        // fresh instance, so nothing carries over from an earlier test in the same JVM.
        Field instance = RequestManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Removing "b_check_newestapk" from the server's static map leaves the first check with no
        // version to offer.
        Field updates = BandServer.class.getDeclaredField("sUpdates");
        updates.setAccessible(true);
        ((Map<?, ?>) updates.get(null)).remove("b_check_newestapk");

        Activity about = open(new Intent().putExtra("index", 6));
        // The version label must show the app's own version name.
        assertEquals(Utils.getVersionName(about), ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
        ListView rows = (ListView) about.findViewById(R.id.about_content);

        // a firmware download running does not hold the app's check; the server has no version
        Utils.saveValueToSharedpreference(context, "1102", "1");
        // Row 0 starts the check. A dialog shows while it runs, and the test only requires that
        // the dialog closes again, because there is no version to answer with.
        rows.performItemClick(null, 0, 0);
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        waitFor(() -> !checking.isShowing());

        // The server now offers exactly the app's version name, so the check ends in the
        // already-newest toast.
        BandServer.putUpdate("b_check_newestapk", Utils.getVersionName(about), 0, "", "X-Band.apk", new byte[] {1});
        rows.performItemClick(null, 0, 0);
        waitFor(() -> about.getString(R.string.is_already_new).equals(ShadowToast.getTextOfLatestToast()));

        // A version other than the app's, with the notes "fixes", is offered, and the check is
        // expected to end in an UpdateDialog.
        BandServer.putUpdate("b_check_newestapk", "9.2", 0, "fixes", "X-Band.apk", new byte[] {1});
        rows.performItemClick(null, 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog offer = ShadowDialog.getLatestDialog();

        // while the app's own download runs, no new check starts
        Utils.saveValueToSharedpreference(context, "1101", "1");
        rows.performItemClick(null, 0, 0);
        assertEquals(about.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        // assertSame shows that the click opened no new dialog: the offer is still the latest one.
        assertSame(offer, ShadowDialog.getLatestDialog());

        // Row 1 starts the help screen, which carries index 20.
        rows.performItemClick(null, 1, 1);
        Intent help = shadowOf(about).getNextStartedActivity();
        assertEquals(20, help.getIntExtra("index", -1));
        // The help intent is opened as its own activity, and the HTML loaded into its WebView is
        // searched for the help text.
        WebView webView = (WebView) open(help).findViewById(R.id.mywebview);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("X-Band help"));
    }
}
