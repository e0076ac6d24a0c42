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
 * The smart alarm settings: index 2 of FeaturesFragmentActivity.
 */
public class SmartAlarmFragment extends Fragment {
    private static final String TAG = "SmartAlarmFragment";
    private static SmartAlarmFragment mInstance = null;

    public static SmartAlarmFragment getInstance() {
        mInstance = new SmartAlarmFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.smart_alarm_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_alarm, container, false);
    }
}
