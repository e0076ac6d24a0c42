/*
 * Stand-in for Baidu's location SDK (com.baidu.location, pre-v6), which is not served from Maven
 * Central: only the members the app calls. Fixes come from Android's LocationManager.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hands on to Android's LocationManager: each fix is the last known location of the GPS and
 * network providers (GPS only when the option opens it), in the option's priority. start() gives
 * a fix at once and then every scan span; requestLocation() asks for one more. Listeners are called
 * on the main thread.
 */
public class LocationClient {
    private static final String TAG = "LocationClient";
    private static final int MIN_SCAN_SPAN = 1000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;

    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            deliver();
            if (mStarted && mOption.getScanSpan() >= MIN_SCAN_SPAN) {
                mHandler.postDelayed(this, mOption.getScanSpan());
            }
        }
    };

    private final Runnable mRequestRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStarted) {
                deliver();
            }
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            mOption = option;
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mScanRunnable);
        }
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mScanRunnable);
        mHandler.removeCallbacks(mRequestRunnable);
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Returns 0 when a fix will follow, 1 when the client is not started.
     */
    public int requestLocation() {
        if (!mStarted) {
            return 1;
        }
        mHandler.post(mRequestRunnable);
        return 0;
    }

    private void deliver() {
        BDLocation location = locate();
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return result;
        }
        List<String> providers = new ArrayList<String>();
        providers.add(LocationManager.NETWORK_PROVIDER);
        if (mOption.isOpenGps()) {
            providers.add(mOption.getPriority() == LocationClientOption.GpsFirst ? 0 : 1,
                    LocationManager.GPS_PROVIDER);
        }
        for (String provider : providers) {
            Location fix;
            try {
                // Only the provider's last known location is read and no update is requested, so
                // without an earlier fix the result stays TypeCriteriaException. Baidu's client,
                // by contrast, actively locates through GPS, Wi-Fi and cell data.
                fix = manager.getLastKnownLocation(provider);
            } catch (RuntimeException e) {
                Log.w(TAG, provider + ": " + e.getMessage());
                continue;
            }
            if (fix != null) {
                result.setLocType(LocationManager.GPS_PROVIDER.equals(provider)
                        ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
                result.setLatitude(fix.getLatitude());
                result.setLongitude(fix.getLongitude());
                if (mOption.isNeedAddress()) {
                    result.setAddrStr(findAddress(fix.getLatitude(), fix.getLongitude()));
                }
                break;
            }
        }
        return result;
    }

    private String findAddress(double latitude, double longitude) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()
                    && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "address: " + e.getMessage());
        }
        return null;
    }
}
