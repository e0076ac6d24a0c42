/*
 * Shows a one-button dialog whose texts depend on the broadcast action it was built with. The
 * find-mobile action gives the find-the-phone texts and plays the default ringtone; any other
 * action gives the disconnect notice. The ringtone starts in onStart and stops in onStop, so it
 * plays only while the dialog is shown, and the OK button just dismisses the dialog. When built
 * from a context that is not an Activity, the window is raised to an overlay type so it can appear
 * over other apps.
 */
package com.draletra.smart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.draletra.smart.R;

/**
 * A prompt raised by a broadcast, over whatever is on screen: the band has disconnected, or the
 * band is looking for the phone (which then rings until the prompt closes).
 */
public class PromptDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "PromptDialog";
    private static final String ACTION_FIND_MOBILE = "com.draletra.smart.BT_CTRL_FIND_MOBILE";
    private String mAction;
    private Ringtone mRingtone;

    public PromptDialog(Context context, String action) {
        super(context, R.style.CustomDialog);
        mAction = action;
        if (!(context instanceof Activity)) {
            // Overlay windows need the app to hold the draw-over-other-apps permission. From
            // Android O apps may only use TYPE_APPLICATION_OVERLAY; older releases use
            // TYPE_SYSTEM_ALERT.
            getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_dialog);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        update();
    }

    /** Reads the texts again, for the language now set. */
    public void update() {
        // Relies on the layout set in onCreate, which this method looks up afresh on each call.
        TextView title = (TextView) findViewById(R.id.txt_dialog_title);
        TextView message = (TextView) findViewById(R.id.txt_dialog_msg);
        if (ACTION_FIND_MOBILE.equals(mAction)) {
            title.setText(R.string.discory_mobile_title);
            message.setText(R.string.discory_mobile_message);
        } else {
            title.setText(R.string.prompt);
            message.setText(R.string.dialog_ble_disconnected);
        }
        ((TextView) findViewById(R.id.btn_ok)).setText(android.R.string.ok);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ACTION_FIND_MOBILE.equals(mAction)) {
            // getRingtone may return null when no default ringtone can be loaded, hence the check
            // below.
            mRingtone = RingtoneManager.getRingtone(getContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (mRingtone != null) {
                mRingtone.play();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Covers dismissal by the button and any other way the dialog stops. Clearing the field
        // makes a later onStart load a fresh ringtone.
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
