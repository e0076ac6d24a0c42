/*
 * Binds one switch to an int preference. The view opens on the stored value, or on 1 when none is
 * stored. Each toggle saves 1 or 0 at once and, only if the band's SPP link is ready, sends the
 * matching disconnect-alarm request to it. Otherwise a toast asks the user to connect.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.ImageSwitch;

/**
 * The Bluetooth disconnection reminder setting: index 1 of FeaturesFragmentActivity. The switch is
 * the int pref ble_disconnection_reminder (1 on, the default), which BleCtrlReceiver reads to prompt
 * on a disconnect; the band's own disconnect alarm follows it while the band is connected.
 */
public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "SettingsFragment";
    /**
     * Holds the fragment made by the latest getInstance call; each call replaces it.
     */
    private static SettingsFragment mInstance = null;

    private Context mContext;
    private BtManager mBtManager;
    private ImageSwitch mImageSwitch;

    public static SettingsFragment getInstance() {
        mInstance = new SettingsFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.settings_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBtManager = BtManager.getInstance();
        View view = inflater.inflate(R.layout.settings, container, false);
        mImageSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
        int reminder = Utils.getValueFromSharedpreference(mContext,
                Utils.BLE_DISCONNECTION_REMINDER, 1);
        // The stored state is set before the listener is attached, so showing it neither saves nor
        // sends anything.
        mImageSwitch.setChecked(reminder == 1);
        mImageSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "isChecked: " + isChecked);
        // The preference is saved before the connection check, so it changes even with no band.
        // The band learns the new state only if it is connected at that moment.
        Utils.saveValueToSharedpreference(mContext, Utils.BLE_DISCONNECTION_REMINDER,
                isChecked ? 1 : 0);
        if (mBtManager.isSppReady()) {
            mBtManager.socketRequestSetDisconnectAlarm(isChecked);
        } else {
            Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
        }
    }
}
