/*
 * Fans one broadcast out to every registered FinishCallback. The ACTIVITY_FINISH action calls
 * onActivityFinish; any other action this receiver gets calls onClearToken. Callbacks are called
 * in the order they were registered.
 */
package com.draletra.smart.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FinishActivityReceiver extends BroadcastReceiver {
    private List<FinishCallback> mCallbacks;
    
    /**
     * Appends without checking for duplicates, so a callback added twice is called twice. The list
     * is created on first use.
     */
    public void setCallback(FinishCallback callback) {
        if (mCallbacks == null) {
            mCallbacks = new ArrayList<FinishCallback>();
        }
        
        mCallbacks.add(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // With no callback registered, broadcasts are ignored.
        if (mCallbacks != null) {
            if ("com.android.action.ACTIVITY_FINISH".equals(action)) {
                for (FinishCallback callback : mCallbacks) {
                    callback.onActivityFinish();
                }
            } else {
                for (FinishCallback callback : mCallbacks) {
                    callback.onClearToken();
                }
            }
        }
    }
    
    public interface FinishCallback {
        void onActivityFinish();
        void onClearToken();
    }

}
