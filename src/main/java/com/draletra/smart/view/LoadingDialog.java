/*
 * Shows the dialog_loading layout in a loadingDialogStyle dialog. The activity is recorded as its
 * owner, so getOwnerActivity returns it.
 */
package com.draletra.smart.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.draletra.smart.R;

/**
 * A spinning wait sign over the activity.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity activity) {
        super(activity, R.style.loadingDialogStyle);
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
    }
}
