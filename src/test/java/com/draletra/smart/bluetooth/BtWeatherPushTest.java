/*
 * Tests that the daily weather push reaches the band when it connects, when the push is switched
 * on by broadcast, and when the network comes back. Before each test WeatherServer starts and the
 * LocationManager shadow is given a network fix. connectBand installs StandInBand, starts
 * BtManagerService and waits for SPP to be up. After each test the band is dropped and the link is
 * waited on until it is down. shanghai() builds the 35 bytes the band should receive.
 */
package com.draletra.smart.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draletra.smart.util.Utils;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInBand;
import standin.WeatherServer;

/**
 * The daily weather push: the phone's location (Robolectric's LocationManager, through the Baidu
 * stand-in and LocationService), GetWeather against the stand-in weather server, and 0x0160 on the
 * stand-in band.
 */
@RunWith(RobolectricTestRunner.class)
public class BtWeatherPushTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * mBand is set only in connectBand. Every test here calls connectBand, and dropBand relies on
     * that.
     */
    private StandInBand mBand;

    @Before
    public void locateInShanghai() throws Exception {
        WeatherServer.start();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.22);
        fix.setLongitude(121.46);
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @After
    public void dropBand() {
        Utils.saveValueToSharedpreference(mContext, "ble_disconnection_reminder", 0);
        mBand.drop();
        // Waits until BtManager reports SPP down, so the next test starts with no link.
        BandTest.waitFor(() -> !BtManager.getInstance().isSppReady());
    }

    private void connectBand() {
        mBand = StandInBand.install();
        // The service is created, then given one start command with flags 0 and start id 1.
        Robolectric.buildService(BtManagerService.class,
                new Intent("com.android.action.BLUETOOTH_SERVICE")).create().startCommand(0, 1);
        BandTest.waitFor(() -> BandTest.broadcast(BtManagerService.SPP_STATE_CHANGED, BtManagerService.SPP_STATE, true));
    }

    /** Shanghai's first five days of stubs/weather-places.txt, dated from today. */
    private static byte[] shanghai() {
        // Each row holds the three values placed after the four date bytes of one day.
        int[][] days = { {30, 6, 13}, {32, 5, 14}, {11, 8, 12}, {26, 7, 11}, {4, 9, 15} };
        byte[] expected = new byte[35];
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 5; i++) {
            // One day takes 7 bytes: the year's century and its last two digits, month + 1
            // (Calendar months start at 0), the day of the month, then the row's three values. Day
            // i fills bytes i*7 to i*7+6, so i = 2 fills bytes 14 to 20.
            byte[] d = { (byte) (day.get(Calendar.YEAR) / 100), (byte) (day.get(Calendar.YEAR) % 100),
                    (byte) (day.get(Calendar.MONTH) + 1), (byte) day.get(Calendar.DATE),
                    (byte) days[i][0], (byte) days[i][1], (byte) days[i][2] };
            System.arraycopy(d, 0, expected, i * 7, 7);
            // Calendar.add carries over the end of a month or year, so the five dates stay
            // consecutive.
            day.add(Calendar.DATE, 1);
        }
        return expected;
    }

    @Test
    public void bandConnectPushesTheFiveDaysOfThePhonesPlace() {
        connectBand();
        BandTest.waitFor(() -> mBand.getWeather() != null);
        assertArrayEquals(shanghai(), mBand.getWeather());
        // the forecast expires at 08:00 tomorrow, at most 32 hours ahead
        long expires = Utils.getValueFromSharedpreference(mContext, "weather_update_time", -1L);
        // Worked bound: at 00:00 the next 08:00 is tomorrow, 24 + 8 = 32 hours ahead, and any
        // later time today gives less.
        assertTrue(expires > System.currentTimeMillis() && expires <= System.currentTimeMillis() + 32 * 3600 * 1000L);
    }

    @Test
    public void switchedOffPushWaitsForTheOpenBroadcast() {
        // With is_weather_push at 0, connecting pushes nothing, as the assertNull after
        // connectBand checks.
        Utils.saveValueToSharedpreference(mContext, "is_weather_push", 0);
        connectBand();
        assertNull(mBand.getWeather());

        Utils.saveValueToSharedpreference(mContext, "is_weather_push", 1);
        mContext.sendBroadcast(new Intent(Utils.WEATHER_PUSH_OPENED));
        BandTest.waitFor(() -> mBand.getWeather() != null);
        assertArrayEquals(shanghai(), mBand.getWeather());
    }

    @Test
    public void pushPendingWithoutNetworkGoesWhenTheNetworkComesUp() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real mobile NetworkInfo is kept so it can be put back at 364.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Mobile is marked disconnected and Wi-Fi is removed, so at connect time the phone has no
        // network and the push stays pending.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectBand();
        assertNull(mBand.getWeather());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // The connectivity broadcast, sent with mobile restored, is what sends the pending push.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BandTest.waitFor(() -> mBand.getWeather() != null);
        assertArrayEquals(shanghai(), mBand.getWeather());
    }
}
