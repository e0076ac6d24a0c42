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
 * The month's steps and sleep: index 8 of FeaturesFragmentActivity.
 */
public class MonthCounterFragment extends Fragment {
    private static final String TAG = "MonthCounterFragment";
    private static MonthCounterFragment mInstance = null;

    public static MonthCounterFragment getInstance() {
        mInstance = new MonthCounterFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.month_counter_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.month_counter, container, false);
    }
}
