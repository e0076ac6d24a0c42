package com.draletra.smart.help;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draletra.smart.R;

/**
 * The app's help: index 20 of FeaturesFragmentActivity.
 */
public class FileReadFragment extends Fragment {
    private static final String TAG = "FileReadFragment";
    private static FileReadFragment mInstance = null;

    public static FileReadFragment getInstance() {
        mInstance = new FileReadFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.app_help_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_view, container, false);
    }
}
