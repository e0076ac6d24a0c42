package com.draletra.smart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draletra.smart.R;

/**
 * The new version is already downloaded: asks whether to install it. The request it was checked
 * with ("b_check_newestapk" for the app, "b_check_newestband" for the band) picks the message and
 * goes back to the callback on OK.
 */
public class UpgradePromptDialog extends Dialog implements View.OnClickListener {
    private String mRequest;
    private UpgradePromptCallback mCallback;

    public interface UpgradePromptCallback {
        void onUpgrade(String request);
    }

    public UpgradePromptDialog(Context context, String request, UpgradePromptCallback callback) {
        super(context, R.style.CustomDialog);
        mRequest = request;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_view);
        ((TextView) findViewById(R.id.txt_dialog_title)).setText(R.string.upgrade_alertdialog_title);
        ((TextView) findViewById(R.id.txt_dialog_msg)).setText(
                "b_check_newestband".equals(mRequest) ? R.string.upgrade_band_content
                        : R.string.upgrade_apk_content);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btn_ok) {
            mCallback.onUpgrade(mRequest);
        }
    }
}
