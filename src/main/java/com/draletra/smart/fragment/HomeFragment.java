package com.draletra.smart.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draletra.smart.R;
import com.draletra.smart.view.SlidingMenu;

/**
 * The main screen's content (SmartWearMainActivity, between the two menus). Its action bar is
 * the main screen's own.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    private OnFragmentUpddateCallback mCallback;
    private SlidingMenu mSlidingMenu;

    /**
     * What the main screen updates when the band's state changes.
     */
    public interface OnFragmentUpddateCallback {
        /** The band connected or disconnected: the device menu shows it. */
        void onLeftFragmentUpdate();

        /** The user's data changed: the user menu shows it. */
        void onRightFragmentUpdate();

        /** The band reported its battery level (percent) and whether it is charging. */
        void onBatteryChanged(String level, boolean charging);
    }

    public void setCallback(OnFragmentUpddateCallback callback) {
        mCallback = callback;
    }

    public void setSlidingMenu(SlidingMenu slidingMenu) {
        mSlidingMenu = slidingMenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frame_home, container, false);
    }
}
