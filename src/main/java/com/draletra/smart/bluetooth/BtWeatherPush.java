/*
 * Fetches weather for the device's location, pushes it over the Bluetooth SPP link, and refreshes
 * it daily. A broadcast receiver starts the cycle on the open action, or when connectivity
 * returns. socketWeatherPush then resets the timer and starts location only when push is enabled,
 * SPP is ready and a network is up. A location fix leads to onGpsComplete, which posts messages to
 * mHandler; the handler runs a woeid lookup thread, then a weather thread, and their callbacks
 * post back until the filled mWeatherList goes to BtManager. A Timer task repeats the fetch each
 * day near 08:00, and the expiry time is kept in shared preferences.
 */
package com.draletra.smart.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.draletra.smart.util.Utils;
import com.draletra.smart.weather.BaiduLotion;
import com.draletra.smart.weather.Configration;
import com.draletra.smart.weather.GetWeather;
import com.draletra.smart.weather.LocationService;
import com.draletra.smart.weather.YahooWeather;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BtWeatherPush implements GetWeather.OnResult, BaiduLotion.GPSComplete{
    private static final String TAG = "BtWeatherPush";
    private ConnectivityManager mConnectivityManager;
    private GetWeather mGetWeather;
    private BtManager mBtManager;
    private Context mContext;
    private String mWoeid = "";
    private BDLocation mBaiduLocation;
    private List<YahooWeather> mWeatherList;
    private String mAddress = "";
    private String mStrLocation = "";
    private LocationService mService;
    private LocationClientOption mOption;
    private Timer mTimer;
    private CustomTask mTask;
    /**
     * Holds the last isNeedUpdate result. True means SPP or the network was missing, which lets a
     * later connectivity broadcast retry the push.
     */
    private boolean mIsNeedUpdate = true;
    private static final int GPS_MAX_TRY_TIMES = 5;
    /**
     * Counts location callbacks that returned null. It is static, so all instances share it, and
     * it is reset to 0 on a fix, after GPS_MAX_TRY_TIMES misses, in init and on unregister.
     */
    private static int mGpsTimes = 0;
    /**
     * False until the first run of the task scheduled by onGpsComplete; CustomTask sets it true
     * after rescheduling.
     */
    private boolean mIsTimerRescheduled;

    /**
     * Pairs with unregisterReceiver, which removes both the receiver and the location listener
     * added here.
     */
    public BtWeatherPush(Context context) {
        mContext = context;
        mBtManager = BtManager.getInstance();
        mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        registerReceiver();

        mService = new LocationService(mContext);
        mService.registerListener(mListener);
        mOption = mService.getDefaultLocationClientOption();
        // Location stays off after setup. socketWeatherPush starts it only when a network is
        // available.
        mService.stop();
    }

    /**
     * Creates a fresh GetWeather, Timer and CustomTask, but schedules nothing; onGpsComplete later
     * replaces the task. socketWeatherPush calls this right after release(), which nulls the
     * timer.
     */
    public void init() {
        mGpsTimes = 0;
        mGetWeather = new GetWeather(this);
        mTimer = new Timer();
        mTask = new CustomTask();
    }

    public void socketWeatherPush() {
        Log.d(TAG, "socketWeatherPush.");
        // The setting defaults to 1, so push counts as enabled until the preference is written
        // otherwise.
        boolean isChecked = (Utils.getValueFromSharedpreference(mContext,
                "is_weather_push", 1) == 1);
        Log.d(TAG, "isChecked: " + isChecked);

        if (isChecked) {
            mIsNeedUpdate = isNeedUpdate();
            Log.d(TAG, "mIsNeedUpdate: " + mIsNeedUpdate);
            // Proceeds only when both SPP and a network are ready. Otherwise mIsNeedUpdate stays
            // true, so the connectivity receiver can retry.
            if (!mIsNeedUpdate) {
                release();
                init();

                boolean isLocation = Configration.isNetOpen(mContext, false);
                Log.d(TAG, "isLocation: " + isLocation);
                if (isLocation) {
                    // Starting location leads to mListener, whose fix drives onGpsComplete and the
                    // rest of the chain.
                    mService.start();
                }
            }
        }

    }

    public void release() {
        // Writing -1 marks the expiry as unset, which isWeatherUpdate reads as due.
        writeWeatherExpiresTime(-1L);
        if (mWeatherList != null) {
            mWeatherList.clear();
        }
        // The timer is cancelled and nulled only when a task exists. While mTimer is null,
        // onGpsComplete skips scheduling.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
            if (mTimer != null) {
                // ends the timer's thread too
                mTimer.cancel();
            }
            mTimer = null;
        }

    }

    /**
     * Besides the receiver, this also stops location and resets the retry counter.
     */
    public void unregisterReceiver() {
        mContext.unregisterReceiver(mWeatherPushReceiver);
        mService.unregisterListener(mListener); // 注销掉监听
        mService.stop(); // 停止定位服务
        mGpsTimes = 0;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.action.open.WEATHER_PUSH");
        filter.addAction("com.android.action.closed.WEATHER_PUSH");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mWeatherPushReceiver, filter);
    }

    /**
     * Returns true when the SPP link is not ready or no mobile or Wi-Fi network is connected. It
     * returns false only when both are up.
     */
    private boolean isNeedUpdate() {
        boolean isSppReady = mBtManager.isSppReady();
        boolean isNetConnected = isNetConnected();
        return !(isSppReady && isNetConnected);
    }

    /**
     * Checks only the mobile and Wi-Fi types; either one being connected is enough.
     */
    private boolean isNetConnected() {
        NetworkInfo mobNetInfo = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // a device may lack a network type, in which case its info is null
        boolean isMobileConnected = mobNetInfo != null && mobNetInfo.isConnected();
        boolean isWifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
        Log.d(TAG, "isMobileConnected= " + isMobileConnected
                + " ,isWifiConnected= " + isWifiConnected);
        return isMobileConnected || isWifiConnected;
    }

    /**
     * Stores the address and posts GET_WEATHER, so the weather fetch starts from mHandler.
     * CustomTask also calls this directly with the stored address to refetch weather.
     */
    @Override
    public void onWoeidSuccess(String address) {
        Log.d(TAG, "onWoeidSuccess address: " + address);
        mAddress = address;
        mHandler.obtainMessage(Utils.GET_WEATHER).sendToTarget();
    }

    /**
     * Reads mWeatherList, which GetYahooWeatherThread created before the fetch. The loop only logs
     * each entry before GET_WEATHER_COMPLETE hands the list to BtManager.
     */
    @Override
    public void onSuccess() {
        Log.d(TAG, "onSuccess. ");
        String code;
        String date;
        String text;
        String low;
        String high;
        for (YahooWeather weather : mWeatherList) {
            code = weather.getCode();
            date = weather.getDate();
            text = weather.getText();
            low = weather.getLow();
            high = weather.getHigh();

            Log.d(TAG, "code= " + code + " date= " + date + " text= " + text);
            Log.d(TAG, "low= " + low + " ,high=" + high);
        }

        mHandler.obtainMessage(Utils.GET_WEATHER_COMPLETE).sendToTarget();
    }

    @Override
    public void onFail() {
        Log.d(TAG, "onFail. ");
        mHandler.obtainMessage(-1).sendToTarget();
    }

    // milliseconds from now until 08:00 of the next day
    private long getOffsetExpiresTime() {
        // Example: at 20:00 the target is 08:00 tomorrow, 12 hours ahead, giving 43,200,000 ms. At
        // 07:00 the target is still tomorrow's 08:00, 25 hours or 90,000,000 ms, never today's.
        Calendar ca = Calendar.getInstance();
        long dayMillis = ca.getTimeInMillis();

        ca = Calendar.getInstance();
        ca.add(Calendar.DATE, 1);
        ca.set(Calendar.HOUR_OF_DAY, 8);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        long nextDayMillis = ca.getTimeInMillis();

        long offsetMillis = nextDayMillis - dayMillis;
        Log.d(TAG, "offsetMillis: " + offsetMillis);
        return offsetMillis;
    }

    /**
     * Stores an absolute time, now plus the offset, under the same key that release() resets to
     * -1.
     */
    private void writeWeatherOffsetExpiresTime(long offsetMillis) {
        long expiresMillis = System.currentTimeMillis() + offsetMillis;
        Utils.saveValueToSharedpreference(mContext, "weather_update_time",
                expiresMillis);
    }

    private void writeWeatherExpiresTime(long expiresMillis) {
        Utils.saveValueToSharedpreference(mContext, "weather_update_time",
                expiresMillis);
    }

    private long readWeatherExpiresTime() {
        return Utils.getValueFromSharedpreference(mContext,
                "weather_update_time", -1L);
    }

    /**
     * Returns true when no expiry is stored (-1) or the stored time has passed. The difference is
     * truncated to whole seconds, so an expiry up to 999 ms ahead gives 0 and also counts as due.
     */
    private boolean isWeatherUpdate() {
        boolean result = true;
        long expiresTime = readWeatherExpiresTime();
        Log.d(TAG, "isWeatherUpdate expiresTime: " + expiresTime);

        if (expiresTime != -1) {
            long offsetExpiresL = (expiresTime - System.currentTimeMillis()) / 1000;
            Log.d(TAG, "isWeatherUpdate offsetExpiresL: " + offsetExpiresL);
            result = offsetExpiresL <= 0;
        }

        return result;
    }

    /**
     * Daily refresh job. Each run rechecks SPP and network into mIsNeedUpdate, then refetches
     * weather for the last known address and location without a new GPS fix.
     */
    private class CustomTask extends TimerTask {

        @Override
        public void run() {
            Log.d(TAG, "task run.");
            mIsNeedUpdate = isNeedUpdate();
            onWoeidSuccess(mAddress);
            // The first run after onGpsComplete swaps in a fresh timer with a period recomputed
            // from now. Later runs skip this because mIsTimerRescheduled stays true.
            if (!mIsTimerRescheduled) {
                if (mTask != null) {
                    mTask.cancel();
                }
                mTimer = new Timer();
                mTask = new CustomTask();
                // Recomputed at run time. Example: a run at 08:00 gives 86,400,000 ms, so both the
                // delay and the period become a full day aligned to 08:00.
                long offsetMillis = getOffsetExpiresTime();
                mTimer.schedule(mTask, offsetMillis, offsetMillis);
                mIsTimerRescheduled = true;
            }
        }

    }

    /**
     * The connectivity branch retries only when the last check found SPP or network missing and
     * both are now ready. This way a push that already went through is not restarted on every
     * network change.
     */
    private BroadcastReceiver mWeatherPushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Weather push receiver action: " + action);

            if (action.equals("com.android.action.open.WEATHER_PUSH")) {
                socketWeatherPush();
            } else if (action.equals("com.android.action.closed.WEATHER_PUSH")) {
                // Close clears the expiry, the list and the timer, but leaves location and this
                // receiver registered.
                release();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isNetConnected = isNetConnected();
                Log.d(TAG, "isNetConnected: " + isNetConnected);
                if (isNetConnected && mBtManager.isSppReady() && mIsNeedUpdate) {
                    socketWeatherPush();
                }
            }
        }
    };

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this object. The worker threads post here to chain each step.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "msg.what: " + msg.what);
            switch (msg.what) {
            // Message codes: GPS_COMPLETE looks up the woeid, GET_WEATHER fetches weather,
            // GET_WEATHER_COMPLETE pushes the list. A failure (-1) falls through to default and
            // does nothing.
            case Utils.GPS_COMPLETE:
                CityWoeidThread thread = new CityWoeidThread();
                thread.start();
                break;
            case Utils.GET_WEATHER:
                GetYahooWeatherThread weatherThread = new GetYahooWeatherThread();
                weatherThread.start();
                break;
            case Utils.GET_WEATHER_COMPLETE:
                // Passes the same list object the weather thread filled. The next GET_WEATHER
                // replaces the field with a new list rather than clearing this one.
                mBtManager.socketWeatherPush(mWeatherList);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Runs the woeid lookup on its own thread, using the coordinates of the last fix.
     */
    private class CityWoeidThread extends Thread {

        public void run() {
            super.run();
            String latValue = "";
            String longValue = "";
            // This dereferences mBaiduLocation. getWoeid only sends message 1 once a location is
            // known.
            latValue = String.valueOf(mBaiduLocation.getLatitude());
            longValue = String.valueOf(mBaiduLocation.getLongitude());
            Log.d(TAG, "latValue: " + latValue);
            Log.d(TAG, "longValue: " + longValue);
            mGetWeather.getCityWoeid(latValue, longValue);
        }
    }

    /**
     * Creates a new list on each run and lets GetWeather fill it from mBaiduLocation; onSuccess
     * later reads the field.
     */
    private class GetYahooWeatherThread extends Thread {

        public void run() {
            super.run();
            mWeatherList = new ArrayList<YahooWeather>();
            mGetWeather.getYahooWeather(mWeatherList, mBaiduLocation);
        }
    }

    /**
     * A null callback counts as a failed attempt. After GPS_MAX_TRY_TIMES of them in a row,
     * location is stopped, and a new start comes only from socketWeatherPush.
     */
    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            mGpsTimes++;
            if (null != location) {
                mService.stop();
                mGpsTimes = 0;
                mBaiduLocation = location;
                Log.d(TAG, "location: " + location);
                double latitude = mBaiduLocation.getLatitude();
                double longitude = mBaiduLocation.getLongitude();
                Log.d(TAG, "latitude: " + latitude);
                Log.d(TAG, "longitude: " + longitude);

                String address = location.getAddrStr();
                Log.d(TAG, "address: " + address);
                // The address stored here is what CustomTask passes to onWoeidSuccess on later
                // daily runs.
                mAddress = address;

                onGpsComplete();

            } else {
                if (mGpsTimes >= GPS_MAX_TRY_TIMES) {
                    mService.stop();
                    mGpsTimes = 0;
                }
            }
        }

    };

    /**
     * Runs after every non-null fix. It cancels the pending task, starts the woeid lookup, records
     * tomorrow's 08:00 as the expiry and schedules a new task.
     */
    @Override
    public void onGpsComplete() {
        Log.d(TAG, "onGpsComplete.");
        if (mTask != null) {
            mTask.cancel();
        }

        getWoeid();
        writeWeatherOffsetExpiresTime(getOffsetExpiresTime());

        mTask = new CustomTask();
        long offsetMillis = getOffsetExpiresTime();
        // The delay and period set here are the time left until 08:00, for example 12 hours for a
        // fix at 20:00. Resetting the flag lets the task's first run reschedule with a full-day
        // period.
        mIsTimerRescheduled = false;
        // mTimer is null after release() until init(), and in that window nothing is scheduled.
        if (mTimer != null) {
            mTimer.schedule(mTask, offsetMillis, offsetMillis);
        }
    }

    /**
     * Does nothing without a fix, so CityWoeidThread only runs once mBaiduLocation is set.
     */
    private void getWoeid() {
        if (mBaiduLocation != null) {
            mHandler.obtainMessage(Utils.GPS_COMPLETE).sendToTarget();
        }
    }

}
