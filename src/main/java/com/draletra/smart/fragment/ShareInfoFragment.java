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
 * A day's summary to share: index 19 of FeaturesFragmentActivity (argument "indexDay").
 */
public class ShareInfoFragment extends Fragment {
    private static final String TAG = "ShareInfoFragment";
    private static ShareInfoFragment mInstance = null;

    public static ShareInfoFragment getInstance() {
        mInstance = new ShareInfoFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.share_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_info_settings, container, false);
    }
}
