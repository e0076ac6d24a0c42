package com.draletra.smart.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.util.Utils;

/**
 * The band commands LeftMenuFragment broadcasts: a factory reset, and the firmware upgrade from
 * the downloaded files (USER_UPGRADE) or from the files on the phone's storage (LOCAL_UPGRADE).
 * An upgrade starts only with the band at 50 % or more and the phone at 20 % or more.
 */
public class BandUpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = "BandUpgradeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action: " + action);
        BtManager bm = BtManager.getInstance();
        if (Utils.BAND_RESET_FACTORY.equals(action)) {
            bm.socketRequestFactoryReset();
        } else if (!bm.isBatteryStateCanRemoteUpgrade()) {
            Toast.makeText(context, R.string.low_battery_waring, Toast.LENGTH_LONG).show();
        } else if (!bm.isPhoneBatteryStateCanRemoteUpgrade()) {
            Toast.makeText(context, R.string.phone_battery_low_toast, Toast.LENGTH_LONG).show();
        } else if (Utils.BAND_USER_UPGRADE.equals(action)) {
            bm.socketRemoteUpgrade();
        } else if (Utils.BAND_LOCAL_UPGRADE.equals(action)) {
            bm.socketLocalUpgrade();
        }
    }
}
