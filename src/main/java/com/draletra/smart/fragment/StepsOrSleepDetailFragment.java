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
 * Today's steps or sleep in detail: index 7 of FeaturesFragmentActivity. The tab it opens on is
 * 0 for the steps, 1 for the sleep.
 */
public class StepsOrSleepDetailFragment extends Fragment {
    private static final String TAG = "StepsOrSleepDetailFragment";
    private static StepsOrSleepDetailFragment mInstance = null;
    private int mCurTab;

    public static StepsOrSleepDetailFragment getInstance(int tab) {
        mInstance = new StepsOrSleepDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab", tab);
        mInstance.setArguments(bundle);
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.sports_or_sleep_detail_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCurTab = getArguments().getInt("tab", 0);
        return inflater.inflate(R.layout.sports_or_sleep_detail_main, container, false);
    }
}
