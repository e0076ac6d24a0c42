package com.draletra.smart;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for the helpers that have none of their own (Utils, charts,
 * RequestManager).
 */
public class SmartWearApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
