/*
 * Drives LeftMenuFragment's weather row under Robolectric, with WeatherServer answering and a
 * StandInBand connected. Setup starts WeatherServer, installs the band and starts
 * BtManagerService. It then waits for an SPP_STATE_CHANGED broadcast reporting true before adding
 * the fragment. Teardown drops the band and waits until BtManager reports SPP not ready. Each test
 * plants a network location fix or removes the network, taps the weather row through tapWeather,
 * and then waits on the returned progress dialog or checks the toast.
 */
package com.draletra.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.util.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInBand;
import standin.WeatherServer;

/** The left menu's weather row: locate the phone, show its address, fetch its forecast. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuFragmentTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInBand mBand;
    private LeftMenuFragment mMenu;
    private ListView mFeatures;

    @Before
    public void openMenuWithBandConnected() throws Exception {
        WeatherServer.start();
        mBand = StandInBand.install();
        Robolectric.buildService(BtManagerService.class,
                new Intent("com.android.action.BLUETOOTH_SERVICE")).create().startCommand(0, 1);
        // anyMatch scans every broadcast recorded so far, so a state-true broadcast sent before
        // the wait begins still ends it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> BtManagerService.SPP_STATE_CHANGED.equals(i.getAction())
                        && i.getBooleanExtra(BtManagerService.SPP_STATE, false)));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mMenu = new LeftMenuFragment();
        // commitNow attaches the fragment synchronously, so getView is already non-null on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mMenu).commitNow();
        mFeatures = (ListView) mMenu.getView().findViewById(R.id.features_lsitview);
    }

    @After
    public void dropBand() {
        // The ble_disconnection_reminder preference goes back to 0 before the drop. The wait
        // afterwards keeps the next test from starting while BtManager still reports a live SPP
        // link.
        Utils.saveValueToSharedpreference(mContext, "ble_disconnection_reminder", 0);
        mBand.drop();
        waitFor(() -> !BtManager.getInstance().isSppReady());
    }

    /**
     * Polls for up to 15 s. Each round runs the main-looper tasks due in the next 100 ms of shadow
     * time, then sleeps 10 ms of real time so background threads can progress. On timeout or
     * interrupt it just returns, leaving the caller's next assertion to fail.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Only the network provider gets the fix; no other provider has a last-known location.
     */
    private void locateAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /**
     * Row 5 is the weather row. idle runs the click's main-thread work, and the latest dialog is
     * null when none was shown, as in the no-network test.
     */
    private ProgressDialog tapWeather() {
        mFeatures.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void weatherRowShowsTheAddressAndFetchesTheForecast() {
        locateAt(31.22, 121.46);
        ProgressDialog dialog = tapWeather();
        // The dialog closing marks the end of the lookup, and its last message then holds the
        // resolved address.
        waitFor(() -> !dialog.isShowing());
        assertEquals(mContext.getString(R.string.weather_msg, "Shanghai, China"),
                shadowOf(dialog).getMessage().toString());
        // mWeatherList is private, so it is read by reflection; 7 entries is the size the test
        // expects from WeatherServer's forecast.
        assertEquals(7, ((List<?>) ReflectionHelpers.getField(mMenu, "mWeatherList")).size());
    }

    @Test
    public void aPlaceWithoutAddressShowsGpsFail() {
        // For this point the expected outcome is no address, so the lookup ends with the gps_fail
        // toast once the dialog closes.
        locateAt(0.0, -150.0);
        ProgressDialog dialog = tapWeather();
        waitFor(() -> !dialog.isShowing());
        assertEquals(mContext.getString(R.string.gps_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkShowsNetNotOpen() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap shows no dialog at all, so tapWeather returns null.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(tapWeather());
        assertEquals(mContext.getString(R.string.net_not_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locatingAgainAfterFailedTriesFindsThePlace() throws Exception {
        tapWeather(); // no fix: BaiduLotion gives up after six tries, and LocationThread ends
        // Running 30 s of shadow time on the main looper lets the retries run out. The real 1.5 s
        // sleep gives LocationThread time to end before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        Thread.sleep(1500);
        locateAt(31.22, 121.46);
        // The second tap, now with a fix, shows that a failed lookup does not block a new one.
        ProgressDialog dialog = tapWeather();
        waitFor(() -> !dialog.isShowing());
        assertEquals(mContext.getString(R.string.weather_msg, "Shanghai, China"),
                shadowOf(dialog).getMessage().toString());
    }
}
