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
 * The band's screen brightness: index 22 of FeaturesFragmentActivity.
 */
public class BrightnessFragment extends Fragment {
    private static final String TAG = "BrightnessFragment";
    private static BrightnessFragment mInstance = null;

    public static BrightnessFragment getInstance() {
        mInstance = new BrightnessFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.brightness_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bightness, container, false);
    }
}
