/*
 * Stores the title, message and callback at construction and writes them into the layout in
 * onCreate. Because the dialog cannot be cancelled, only its two buttons close it, and each one
 * calls exactly one callback method.
 */
package com.draletra.smart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draletra.smart.R;

/**
 * Tells the result of a request that can be repeated: OK goes on (onSure), Try again repeats it
 * (onTry). Either closes the dialog.
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
    private String mTitle;
    private String mMessage;
    /**
     * This must not be null, because onClick calls it without a check.
     */
    private OnCallback mCallback;

    public interface OnCallback {
        void onSure();

        void onTry();
    }

    public CommonDialog(Context context, String title, String message, OnCallback callback) {
        super(context, R.style.CustomDialog);
        mTitle = title;
        mMessage = message;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        // The back key and touches outside do nothing, so the user can leave only through OK or
        // Try again.
        setCancelable(false);
        ((TextView) findViewById(R.id.txt_dialog_title)).setText(mTitle);
        ((TextView) findViewById(R.id.txt_dialog_msg)).setText(mMessage);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_try).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Every view other than btn_ok is treated as Try again.
        if (v.getId() == R.id.btn_ok) {
            mCallback.onSure();
        } else {
            mCallback.onTry();
        }
    }
}
