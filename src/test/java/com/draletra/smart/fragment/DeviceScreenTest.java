package com.draletra.smart.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BandTest;
import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A device settings screen with the stand-in band connected (BandTest), opened as the app opens
 * it: FeaturesFragmentActivity with the screen's index.
 */
public abstract class DeviceScreenTest extends BandTest {
    protected FeaturesFragmentActivity mActivity;

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeaturesFragmentActivity.class)
                .putExtra("index", index);
        mActivity = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (T) mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Waits until the band has answered the request the screen sent. */
    protected static void waitForBand() {
        waitFor(() -> broadcast(BtManagerService.SPP_PACKET_COMPLETED, null, null));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    /** The band goes out of range (with no reminder prompt). No request goes out after this. */
    protected void bandOutOfRange() {
        Utils.saveValueToSharedpreference(RuntimeEnvironment.getApplication(), "ble_disconnection_reminder", 0);
        mBand.drop();
        waitFor(() -> !mBtManager.isSppReady());
        mBtManager.setPacketType(null);
    }
}
