/*
 * Shows the band's brightness on a seek bar and sends a new level over BtManager when a drag ends.
 * onCreateView reads the level held by the shared BtManager, sets the bar and its label, and only
 * then registers this fragment as the listener. onProgressChanged keeps the label in step with the
 * bar. onStopTrackingTouch either sends the level and keeps it in mLevel, or puts the bar back to
 * mLevel.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;

/**
 * The band's screen brightness: index 22 of FeaturesFragmentActivity. The bar starts at the band's
 * level (0 to 100) and sends the level where the finger lets go, while the band is connected;
 * otherwise the bar goes back.
 */
public class BrightnessFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "BrightnessFragment";
    private static BrightnessFragment mInstance = null;

    private Context mContext;
    private BtManager mBtManager;
    private SeekBar mSeekBar;
    private TextView mTxtBrightness;
    /**
     * The level last read from or sent to the band; the bar returns to it when a send is refused.
     */
    private int mLevel;

    public static BrightnessFragment getInstance() {
        // Each call makes a new fragment; mInstance only keeps the latest one.
        mInstance = new BrightnessFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.brightness_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBtManager = BtManager.getInstance();
        View view = inflater.inflate(R.layout.bightness, container, false);
        mTxtBrightness = (TextView) view.findViewById(R.id.brightness);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        mLevel = mBtManager.getBrightnessLevel();
        mSeekBar.setProgress(mLevel);
        // Set by hand because the listener is not attached yet, so the setProgress above does not
        // reach onProgressChanged.
        updateTxtBrightness(mLevel);
        mSeekBar.setOnSeekBarChangeListener(this);
        return view;
    }

    private void updateTxtBrightness(int level) {
        mTxtBrightness.setText(mContext.getString(R.string.cur_brightness, level));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for drags and for setProgress in code, so the revert in onStopTrackingTouch also
        // rolls the label back.
        updateTxtBrightness(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int level = seekBar.getProgress();
        Log.d(TAG, "level: " + level);
        // mLevel changes only when a send goes out, so dragging from 40 to 70 while disconnected
        // shows the toast and returns the bar and label to 40.
        if (mBtManager.isSppReady()) {
            mLevel = level;
            mBtManager.socketRequestBrightnessLevel(level);
        } else {
            Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
            seekBar.setProgress(mLevel);
        }
    }
}
