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
 * The daily steps target: index 5 of FeaturesFragmentActivity. The flag "isLogin" marks the
 * first log-in, which goes on from here to the main screen.
 */
public class SettingsTargetFragment extends Fragment {
    private static final String TAG = "SettingsTargetFragment";
    private String mFlag;

    public void setFlag(String flag) {
        mFlag = flag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.settings_target_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_target, container, false);
    }
}
