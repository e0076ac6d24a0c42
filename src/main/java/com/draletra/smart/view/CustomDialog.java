/*
 * Asks for confirmation. The title and message are stored at construction and shown in onCreate,
 * and only OK reaches the callback. Unlike a non-cancellable dialog, it can also be closed with
 * the back key.
 */
package com.draletra.smart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draletra.smart.R;

/**
 * Asks to confirm: OK tells the callback (with this dialog, so one callback can serve several
 * dialogs) and closes; Cancel only closes.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
    private String mTitle;
    private String mMessage;
    /**
     * This may be null; OK then only closes the dialog.
     */
    private OnCallback mCallback;

    public interface OnCallback {
        void callback(CustomDialog dialog);
    }

    public CustomDialog(Context context, String title, String message, OnCallback callback) {
        super(context, R.style.CustomDialog);
        mTitle = title;
        mMessage = message;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_view);
        ((TextView) findViewById(R.id.txt_dialog_title)).setText(mTitle);
        ((TextView) findViewById(R.id.txt_dialog_msg)).setText(mMessage);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is closed before the callback runs, for both buttons.
        dismiss();
        // Passing this lets one callback tell apart the dialogs that share it.
        if (v.getId() == R.id.btn_ok && mCallback != null) {
            mCallback.callback(this);
        }
    }
}
