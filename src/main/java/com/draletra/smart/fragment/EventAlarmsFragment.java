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
 * The list of the band's work alarms: index 3 of FeaturesFragmentActivity.
 */
public class EventAlarmsFragment extends Fragment {
    private static final String TAG = "EventAlarmsFragment";
    private static EventAlarmsFragment mInstance = null;

    public static EventAlarmsFragment getInstance() {
        mInstance = new EventAlarmsFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.event_alarms_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_alarms_settings, container, false);
    }
}
