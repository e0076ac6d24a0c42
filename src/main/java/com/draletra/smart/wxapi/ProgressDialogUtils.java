/*
 * Wraps one ProgressDialog tied to an Activity context, which is shown with a message string or a
 * string resource and hidden through dismiss. The string variant makes the dialog cancelable: on
 * cancel it cancels the application's HTTP requests, then notifies the optional OnCancleCallback
 * given to setCallback. Each show and dismiss call checks that the Activity is not finishing and
 * checks the dialog's showing state, so repeated calls neither stack dialogs nor dismiss twice.
 */
package com.draletra.smart.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draletra.smart.SmartWearApplication;
import com.draletra.smart.net.HttpUtils;

public class ProgressDialogUtils {
    private ProgressDialog mDialog;
    private static final String TAG = "ProgressDialogUtils";
    private Context mContext;
    private OnCancleCallback mCallback;

    /**
     * The context is cast to Activity in both show methods and in dismiss, so it must be an
     * Activity or those calls throw ClassCastException.
     */
    public ProgressDialogUtils(Context context) {
        mContext = context;
        mDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
    }

    public void setCallback(OnCancleCallback callback) {
        mCallback = callback;
    }

    /**
     * Shows a cancelable progress dialog; cancelling it cancels the pending requests.
     */
    public void show(String message) {
        mDialog.setMessage(message);
        mDialog.setIndeterminate(false);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                HttpUtils.cancelRequests(SmartWearApplication.getContext(), true);
                if (mCallback != null) {
                    mCallback.onCancel();
                }
            }
        });
        // If the dialog is already up, the new message still replaces the old text and the new
        // listener still takes effect; only the show call is skipped.
        if (!((Activity) mContext).isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void show(int res) {
        String message = mContext.getResources().getString(res);
        mDialog.setMessage(message);
        // This variant blocks back-key cancellation, so a cancel listener left over from an
        // earlier show(String) cannot be fired by the user.
        mDialog.setCancelable(false);
        if (!((Activity) mContext).isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            if (!((Activity) mContext).isFinishing() && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    public static interface OnCancleCallback {
        public void onCancel();
    }
}
