/*
 * Shows a two-button dialog. Every tap closes it first and then passes the choice to the listener,
 * if one is set.
 */
package com.draletra.smart.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.draletra.smart.R;

/**
 * Asks to turn Wi-Fi on before a download: Open tells the listener to open the settings, Cancel
 * tells it the user declined.
 */
public class OpenWiFiSettingsDialog extends Dialog implements View.OnClickListener {
    /**
     * When the listener is null, both buttons only close the dialog.
     */
    private OpenWiFiSettingsListener mListener;

    public interface OpenWiFiSettingsListener {
        void OpenWiFi();

        void NotOpenWiFi();
    }

    public OpenWiFiSettingsDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public void setListener(OpenWiFiSettingsListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_settings);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the listener runs, whichever button is tapped.
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.btn_ok) {
            mListener.OpenWiFi();
        } else {
            mListener.NotOpenWiFi();
        }
    }
}
