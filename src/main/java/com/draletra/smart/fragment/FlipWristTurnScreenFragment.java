package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draletra.smart.R;

/**
 * Turning the band's screen on with a flip of the wrist: index 21 of FeaturesFragmentActivity.
 */
public class FlipWristTurnScreenFragment extends Fragment {
    private static final String TAG = "FlipWristTurnScreenFragment";
    private static FlipWristTurnScreenFragment mInstance = null;

    public static FlipWristTurnScreenFragment getInstance() {
        mInstance = new FlipWristTurnScreenFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.flip_wrist_turn_screen_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flip_wrist_turn_screen, container, false);
    }
}
