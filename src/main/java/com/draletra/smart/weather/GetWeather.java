/*
 * Queries Yahoo's public YQL endpoint over HTTPS and reports the outcome through an OnResult
 * callback. getCityWoeid turns a latitude/longitude pair into a place id and passes it to
 * onWoeidSuccess. getYahooWeather fetches the forecast for a BDLocation, appends one YahooWeather
 * per forecast day to the caller's list and then calls onSuccess. Both calls are synchronous: each
 * builds its own DefaultHttpClient with 15 s timeouts and blocks the calling thread. A non-200
 * status, an I/O error or a JSON error ends in onFail, so the callback is used on every path.
 */
package com.draletra.smart.weather;

import android.util.Log;

import com.baidu.location.BDLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWeather {

    private static final String TAG = "GetWeather";

    private OnResult mCallback;

    /**
     * The callback must not be null, since every path of both requests calls it.
     */
    public GetWeather(OnResult callback) {

        mCallback = callback;
    }

    /**
     * The result comes only through the callback, as onWoeidSuccess with the id or as onFail.
     * Example: lat "39.9" and lon "116.4" become %2239.9,116.4%22, which is the text 39.9,116.4
     * wrapped in URL-encoded double quotes.
     */
    public void getCityWoeid(String lat, String lon) {
        // yahoo
        String coord = "%22" + lat + "," + lon + "%22";

        // The query text is already percent-encoded (%20 for spaces), so the URL goes to HttpGet
        // as it is; lat and lon are inserted without escaping.
        String woeidQuery = "select%20*%20from%20geo.placefinder%20where%20text=" + coord
                + "%20and%20gflags%20=%20%22R%22&format=json";
        final String woeidUrl = "https://query.yahooapis.com/v1/public/yql?q=" + woeidQuery;

        try {
            // A fresh client for each call; its connection manager is shut down after the response
            // is handled.
            final DefaultHttpClient client = new DefaultHttpClient();
            // Both timeouts are 15 000 ms: one for opening the connection and one for waiting on
            // data.
            client.getParams().setParameter( HttpConnectionParams.CONNECTION_TIMEOUT, 15 * 1000);
            client.getParams().setParameter( HttpConnectionParams.SO_TIMEOUT, 15 * 1000);

            final HttpGet get = new HttpGet(woeidUrl);

            final HttpResponse httpResponse = client.execute(get);
            final StatusLine statusLine = httpResponse.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {

                final HttpEntity entity = httpResponse.getEntity();
                final String json = EntityUtils.toString(entity, HTTP.UTF_8);

                // On malformed JSON, getWoeid has already called onFail and returns null.
                String woeid = getWoeid(json);

                // A null id means getWoeid has already sent onFail, so nothing more is sent.
                if (woeid != null) mCallback.onWoeidSuccess(woeid);

            } else {
                mCallback.onFail();
            }
            client.getConnectionManager().shutdown();

        } catch (Exception e) {
            // Also reached when a callback throws inside the try, so that caller then gets onFail
            // as well.
            mCallback.onFail();
            e.printStackTrace();
        }

    }

    /**
     * Walks query, then results, then Result, then woeid. Any missing key or wrong type throws
     * JSONException, which sends onFail and returns null.
     */
    private String getWoeid(String json) {
        String woeid = null;
        try {
            JSONObject jsobject = new JSONObject(json);

            JSONObject query = jsobject.getJSONObject("query");

            JSONObject results = query.getJSONObject("results");

            JSONObject result = results.getJSONObject("Result");

            woeid = result.getString("woeid");

        } catch (JSONException e) {
            mCallback.onFail();
            e.printStackTrace();
        }

        return woeid;
    }

    /**
     * Appends to yahooWeatherList without clearing it, so entries from earlier calls stay in front
     * of the new ones.
     */
    public void getYahooWeather(List<YahooWeather> yahooWeatherList, BDLocation location) {
        // The inner geo.places(1) subquery turns "(lat,lon)" into one woeid within the same
        // request, so no separate getCityWoeid call is needed. u="c" picks the unit used for high
        // and low.
        final String url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%20in(select%20woeid%20from%20geo.places(1)%20where%20text=%22("
                + location.getLatitude() + "," + location.getLongitude() + ")%22)and%20u=%22c%22&format=json";
        try {
            final DefaultHttpClient client = new DefaultHttpClient();
            client.getParams().setParameter( HttpConnectionParams.CONNECTION_TIMEOUT, 15 * 1000);
            client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 15 * 1000);

            final HttpGet get = new HttpGet(url);

            final HttpResponse httpResponse = client.execute(get);
            final StatusLine statusLine = httpResponse.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            Log.d(TAG, "code==== " + statusCode);

            if (statusCode == HttpStatus.SC_OK) {

                final HttpEntity entity = httpResponse.getEntity();
                final String json = EntityUtils.toString(entity, HTTP.UTF_8);

                // A JSON error has already sent onFail, so onSuccess does not follow. A bad date
                // ends parsing silently, keeping the entries before it.
                if (parseYahooWeather(yahooWeatherList, json)) {
                    mCallback.onSuccess();
                }

            } else {
                // A non-200 status is logged above with its code and reported only as onFail.
                mCallback.onFail();
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "error==== " + e.getMessage());
            mCallback.onFail();
        }

    }

    /**
     * Returns false only on a JSON error, after calling onFail itself. Otherwise it returns true,
     * even when a date fails to parse.
     */
    private boolean parseYahooWeather(List<YahooWeather> yahooWeatherList, String json) {   
        try {

            JSONObject jsobject = new JSONObject(json);

            JSONObject query = jsobject.getJSONObject("query");

            JSONObject results = query.getJSONObject("results");

            JSONObject channel = results.getJSONObject("channel");

            JSONObject item = channel.getJSONObject("item");

            JSONArray forecast = item.getJSONArray("forecast");

            // Number of forecast entries; zero leaves the list unchanged and still returns true.
            int len = (forecast == null) ? 0 : forecast.length();

            Log.d(TAG, "length: " + len);

            for (int i = 0; i < len; i++) {
                String code = "";
                String date = "";
                String day = "";
                String high = "";
                String low = "";
                String text = "";

                // Built for each entry but added only after its date parses, so an entry with a
                // bad date never reaches the list.
                YahooWeather yahooWeather = new YahooWeather();

                JSONObject object = forecast.getJSONObject(i);
                code = object.getString("code");
                date = object.getString("date");
                day = object.getString("day");

                high = object.getString("high");
                low = object.getString("low");
                text = object.getString("text");

                yahooWeather.setCode(code);
                yahooWeather.setDate(date);
                yahooWeather.setHigh(high);
                yahooWeather.setLow(low);

                yahooWeather.setText(text);

                // Locale.US makes MMM match English month abbreviations whatever the device locale
                // is. The pattern expects a day, an abbreviated month and a four-digit year,
                // separated by spaces.
                SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy", Locale.US);

                Date dt = sf.parse(date);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dt);

                int year = calendar.get(Calendar.YEAR);
                yahooWeather.setYear(year);

                // Calendar.MONTH counts from 0, so January gives 0 + 1 = 1.
                int month = calendar.get(Calendar.MONTH) + 1;
                yahooWeather.setMonth(month);

                int dayCount = calendar.get(Calendar.DATE);
                yahooWeather.setDay(dayCount);

                yahooWeatherList.add(yahooWeather);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            mCallback.onFail();
            return false;
        } catch (ParseException e) {
            // The first bad date ends the loop, and control falls through to return true.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * onWoeidSuccess answers getCityWoeid, onSuccess answers getYahooWeather, and onFail can come
     * from either. All of them run on the thread that made the request.
     */
    public interface OnResult {
        void onWoeidSuccess(String woeid);

        void onSuccess();

        void onFail();
    }

}
