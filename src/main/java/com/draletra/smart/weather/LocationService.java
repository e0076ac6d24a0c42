package com.draletra.smart.weather;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * One Baidu LocationClient for the weather push: listeners are registered once, and start/stop
 * switch the location updates on and off.
 */
public class LocationService {
    private static final int SCAN_SPAN = 3000;

    private final Object mLock = new Object();
    private LocationClient mClient;
    private LocationClientOption mOption;

    public LocationService(Context context) {
        synchronized (mLock) {
            mClient = new LocationClient(context);
            mClient.setLocOption(getDefaultLocationClientOption());
        }
    }

    public boolean registerListener(BDLocationListener listener) {
        if (listener == null) {
            return false;
        }
        mClient.registerLocationListener(listener);
        return true;
    }

    public void unregisterListener(BDLocationListener listener) {
        if (listener != null) {
            mClient.unRegisterLocationListener(listener);
        }
    }

    /**
     * GPS on, Baidu coordinates, an address with each fix, a new fix every SCAN_SPAN ms.
     */
    public LocationClientOption getDefaultLocationClientOption() {
        if (mOption == null) {
            mOption = new LocationClientOption();
            mOption.setOpenGps(true);
            mOption.setCoorType("bd09ll");
            mOption.setScanSpan(SCAN_SPAN);
            mOption.setIsNeedAddress(true);
        }
        return mOption;
    }

    public void start() {
        synchronized (mLock) {
            if (!mClient.isStarted()) {
                mClient.start();
            }
        }
    }

    public void stop() {
        synchronized (mLock) {
            if (mClient.isStarted()) {
                mClient.stop();
            }
        }
    }
}
