/*
 * Mirrors the band's flip-wrist setting on an ImageSwitch and sends the user's changes over
 * BtManager. Changes made in code go through setDefaultChecked, which raises mIsDefault around
 * setChecked so onCheckedChanged returns without sending. The same path puts the switch back when
 * the band is not connected.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.view.ImageSwitch;

/**
 * Turning the band's screen on with a flip of the wrist: index 21 of FeaturesFragmentActivity. The
 * switch shows the band's setting; a change is sent only while the band is connected, otherwise
 * the switch goes back.
 */
public class FlipWristTurnScreenFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "FlipWristTurnScreenFragment";
    private static FlipWristTurnScreenFragment mInstance = null;

    private Context mContext;
    private BtManager mBtManager;
    private ImageSwitch mImageSwitch;
    /**
     * True only while setDefaultChecked runs; it marks a change as coming from code, not from the
     * user.
     */
    private boolean mIsDefault;

    public static FlipWristTurnScreenFragment getInstance() {
        // Each call makes a new fragment; mInstance only keeps the latest one.
        mInstance = new FlipWristTurnScreenFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.flip_wrist_turn_screen_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBtManager = BtManager.getInstance();
        View view = inflater.inflate(R.layout.flip_wrist_turn_screen, container, false);
        mImageSwitch = (ImageSwitch) view.findViewById(R.id.palming_image_switch);
        setDefaultChecked(mBtManager.getFlipWristTurnOnScreenEnabled());
        // Attached after the initial state is set, and that state change is also guarded by
        // mIsDefault.
        mImageSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    private void setDefaultChecked(boolean checked) {
        mIsDefault = true;
        mImageSwitch.setChecked(checked);
        mIsDefault = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mIsDefault) {
            return;
        }
        Log.d(TAG, "isChecked: " + isChecked);
        // Turning the switch on while disconnected shows the toast and sets it back to off, with
        // no request sent.
        if (mBtManager.isSppReady()) {
            mBtManager.socketRequestSetFlipWristTurnOnScreen(isChecked);
        } else {
            Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
            // Goes through setDefaultChecked so the revert does not re-enter this branch and show
            // the toast again.
            setDefaultChecked(!isChecked);
        }
    }
}
