/*
 * Watches the phone's call state. When a call starts ringing, it sends the
 * PHONE_STATE_ACTION_IN_COMING broadcast that BleCtrlReceiver uses to close its find-phone alert.
 * Listening begins in the constructor, and the other call states are ignored.
 */
package com.draletra.smart.wxapi;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class BlePhoneStateListener {
    private static final String TAG = "BlePhoneStateListener";
    /**
     * Custom action name shared with BleCtrlReceiver, which compares against this constant.
     */
    public static final String PHONE_STATE_ACTION_IN_COMING = "com.android.action.phone.STATE_IN_COMING";
    private TelephonyManager mTelephonyManager;
    private CustomPhoneStateListener mPhoneStateListener;
    private Context mContext = null;
    
    public BlePhoneStateListener(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new CustomPhoneStateListener();
        // Registered for LISTEN_CALL_STATE only, so onCallStateChanged is the only callback this
        // listener gets.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    private class CustomPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                break;
                
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            
            case TelephonyManager.CALL_STATE_RINGING:
                // Sent once per change to the ringing state; the incoming number is not passed on.
                sendBroadcast();
                break;

            default:
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
        
    }
    
    private void sendBroadcast() {
        Intent intent = new Intent();
        intent.setAction(PHONE_STATE_ACTION_IN_COMING);
        mContext.sendBroadcast(intent);
    }
    
}
