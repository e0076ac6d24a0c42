/*
 * Turns band-related broadcasts into two prompts: a disconnection warning and a find-my-phone
 * alert. Both PromptDialog instances are static, so they are created once, reused across onReceive
 * calls, and can be dismissed by a later broadcast. A link-state broadcast dismisses one dialog or
 * shows the other. An incoming-call broadcast from BlePhoneStateListener closes the find-phone
 * alert. A locale change refreshes the dialogs that are showing and drops the hidden ones, so they
 * are rebuilt in the new language.
 */
package com.draletra.smart.wxapi;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.PromptDialog;

public class BleCtrlReceiver extends BroadcastReceiver {
    private static final String TAG = "BleCtrlReceiver";
    private static PromptDialog mBleDisconnectDialog = null;
    private static PromptDialog mFindMobileDialog = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action: " + action);
        
        if (action.equals("com.draletra.smart.SPP_STATE_CHANGED")) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // While Bluetooth is switched off, state changes are ignored and no dialog is shown or
            // dismissed.
            if (!bluetoothAdapter.isEnabled()) {
                return;
            }
            
            // A missing extra counts as disconnected.
            boolean isBleConnected = intent.getBooleanExtra("spp_state", false);
            Log.d(TAG, "isBleConnected: " + isBleConnected);
            if (isBleConnected) {
                if (mBleDisconnectDialog != null && mBleDisconnectDialog.isShowing()) {
                    mBleDisconnectDialog.dismiss();
                }
            } else {
                // A lost link ends a find-phone alert. Dismissing it also runs its dismiss
                // listener, which sends the found response.
                if (mFindMobileDialog != null && mFindMobileDialog.isShowing()) {
                    mFindMobileDialog.dismiss();
                }
                
                // The preference defaults to 1, so the warning is on unless it has been saved as
                // another value.
                int reminder = Utils.getValueFromSharedpreference(context, "ble_disconnection_reminder", 1);
                boolean isReminder = reminder == 1;
                if (isReminder) {
                    BtManager btManager = BtManager.getInstance();
                    // No warning is shown while BtManager reports a remote upgrade in progress.
                    if (!btManager.isRemoteUpgrading()) {
                        // Created with the context of the first broadcast that needs it, then
                        // reused.
                        if (mBleDisconnectDialog == null) {
                            mBleDisconnectDialog = new PromptDialog(context, "com.draletra.smart.SPP_SATE_DISCONNECTED");
                        }
                        if (!mBleDisconnectDialog.isShowing()) {
                            mBleDisconnectDialog.show();
                        }
                    }
                }
            }
        } else if (action.equals("com.draletra.smart.BT_CTRL_FIND_MOBILE")) {
            // The dismiss listener is attached only when the dialog is created, so it is never
            // added twice.
            if (mFindMobileDialog == null) {
                mFindMobileDialog = new PromptDialog(context, "com.draletra.smart.BT_CTRL_FIND_MOBILE");
                // Closing the prompt (its button, an incoming call) tells the band the phone was found.
                mFindMobileDialog.setOnDismissListener(dialog -> BtManager.getInstance().socketRequestAutoReportQueryPhoneResponse());
            }
            if (!mFindMobileDialog.isShowing()) {
                mFindMobileDialog.show();
            }
            
        } else if (action.equals("com.draletra.smart.BT_CTRL_TAKE_PICTURE")) {
            
        } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            // A hidden dialog is discarded instead of updated, so the next prompt builds a new one
            // with strings in the new locale.
            if (mBleDisconnectDialog != null) {
                if (mBleDisconnectDialog.isShowing()) {
                    mBleDisconnectDialog.update();
                }else {
                    mBleDisconnectDialog = null;
                }
            }
            if (mFindMobileDialog != null) {
                if (mFindMobileDialog.isShowing()) {
                    mFindMobileDialog.update();
                }else {
                    mFindMobileDialog = null;
                }
            }
        } else if (action.equals(BlePhoneStateListener.PHONE_STATE_ACTION_IN_COMING)) {
            // Dismissing here also triggers the dismiss listener set when the dialog was created.
            if (mFindMobileDialog != null && mFindMobileDialog.isShowing()) {
                mFindMobileDialog.dismiss();
            }
        }
    }

}
