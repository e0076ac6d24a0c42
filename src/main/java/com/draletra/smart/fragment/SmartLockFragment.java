package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;

/**
 * Unlocking the phone with the band (smart lock): index 23 of FeaturesFragmentActivity. Smart lock
 * needs a secure screen lock, a Google account and a trust agent; the button names the first one
 * missing and opens its settings, or, with all three in place, the smart lock settings.
 */
public class SmartLockFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SmartLockFragment";

    private BtManager mBtManager;
    private Button mBtnSmartLock;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.smart_lock_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBtManager = BtManager.getInstance();
        View view = inflater.inflate(R.layout.smart_lock, container, false);
        mBtnSmartLock = (Button) view.findViewById(R.id.smart_lock);
        mBtnSmartLock.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the settings may have changed while the user was in them
        mBtnSmartLock.setEnabled(mBtManager.supportSmartLock());
        mBtnSmartLock.setText(getNextStep());
    }

    private int getNextStep() {
        if (!mBtManager.hasSecurityLock()) {
            return R.string.keyguard_settings;
        } else if (!mBtManager.hasGoogleAccount()) {
            return R.string.login_google;
        } else if (!mBtManager.hasTrustAgent()) {
            return R.string.trust_agent_settings;
        }
        return R.string.smart_lock;
    }

    @Override
    public void onClick(View view) {
        int step = getNextStep();
        Log.d(TAG, "step: " + getString(step));
        if (step == R.string.keyguard_settings) {
            mBtManager.entryKeyguardSecureSettings();
        } else if (step == R.string.login_google) {
            mBtManager.entryGoogleLoginSettings();
        } else if (step == R.string.trust_agent_settings) {
            mBtManager.entryTrustAgentSettings();
        } else {
            mBtManager.entrySmartLockSettings();
        }
    }
}
