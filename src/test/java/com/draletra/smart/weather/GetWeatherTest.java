/*
 * Runs GetWeather's place lookup and forecast request against a local WeatherServer that is
 * started before each test, and records the callbacks in one string. A known location must yield a
 * woeid and a seven-day forecast starting today. An unknown location must report a single failure
 * from each request.
 */
package com.draletra.smart.weather;

import static org.junit.Assert.assertEquals;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WeatherServer;

/** GetWeather's two YQL requests over HTTPS against the stand-in weather server. */
@RunWith(RobolectricTestRunner.class)
public class GetWeatherTest {

    /**
     * Records the callbacks in the order they arrive, each ending with a semicolon.
     */
    private final StringBuilder mCalls = new StringBuilder();
    private final GetWeather mGetWeather = new GetWeather(new GetWeather.OnResult() {
        public void onWoeidSuccess(String woeid) { mCalls.append("woeid ").append(woeid).append(';'); }
        public void onSuccess() { mCalls.append("success;"); }
        public void onFail() { mCalls.append("fail;"); }
    });

    @Before
    public void startServer() throws Exception {
        WeatherServer.start();
    }

    private static BDLocation at(double latitude, double longitude) {
        BDLocation location = new BDLocation();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void woeidAndForecastOfTheNearestPlaceDatedFromToday() {
        mGetWeather.getCityWoeid("31.2", "121.5");
        List<YahooWeather> list = new ArrayList<YahooWeather>();
        mGetWeather.getYahooWeather(list, at(31.2, 121.5));

        // Checked right after the calls return, so both requests and their callbacks have finished
        // before getCityWoeid and getYahooWeather return.
        assertEquals("woeid 2151849;success;", mCalls.toString());
        assertEquals(7, list.size());
        Calendar today = Calendar.getInstance();
        YahooWeather first = list.get(0);
        // Compares year, month and day as unpadded numbers; Calendar months start at 0, hence the
        // + 1.
        assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
                + today.get(Calendar.DATE), first.getYear() + "-" + first.getMonth() + "-" + first.getDay());
        assertEquals("30 Partly Cloudy 6 13", first.getCode() + " " + first.getText() + " "
                + first.getLow() + " " + first.getHigh());
        assertEquals("4 9 15", list.get(4).getCode() + " " + list.get(4).getLow() + " " + list.get(4).getHigh());
    }

    @Test
    public void unknownPlaceFailsOnlyOnce() {
        mGetWeather.getCityWoeid("0.0", "-150.0");
        mGetWeather.getYahooWeather(new ArrayList<YahooWeather>(), at(0.0, -150.0));

        // One fail for each request, with no success or woeid callback.
        assertEquals("fail;fail;", mCalls.toString());
    }
}
