package com.draletra.smart.fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppControl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens a device settings screen through FeaturesFragmentActivity, and stands a recording
 * SppControl behind BtManager: each request the screen makes of the band is kept as a line
 * ("flip true", "sedentary on 30 9:00-18:00 62").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceScreenTest {
    protected final List<String> mRequests = new ArrayList<String>();
    protected BtManager mBtManager;
    protected FeaturesFragmentActivity mActivity;

    private class BandRequests extends SppControl {
        @Override
        public void sppRequestSetDisconnectAlarm(boolean enabled) {
            mRequests.add("disconnect " + enabled);
        }

        @Override
        public void sppRequestSetSedentaryAlarm(Alarm a) {
            mRequests.add("sedentary " + (a.getEnable() ? "on " : "off ") + a.getInterval() + " "
                    + a.getStartHour() + ":" + a.getStartMin() + "-" + a.getEndHour() + ":"
                    + a.getEndMin() + " " + a.getRepeatDay());
        }

        @Override
        public void sppRequestSetSmartAlarm(Alarm a) {
            mRequests.add("smart " + (a.getEnable() ? "on " : "off ") + a.getHour() + ":"
                    + a.getMin() + " " + a.getInterval() + " " + a.getRepeatDay());
        }

        @Override
        public void sppRequestSetFlipWristTurnOnScreen(boolean enabled) {
            mRequests.add("flip " + enabled);
        }

        @Override
        public void sppRequestBrightnessLevel(int level) {
            mRequests.add("brightness " + level);
        }

        @Override
        public void sppRequestDateTimeFormat(String format) {
            mRequests.add("format " + format);
        }
    }

    @Before
    public void standInBand() throws Exception {
        mBtManager = BtManager.getInstance();
        mBtManager.setBtManagerService(null);
        mBtManager.setSppControl(new BandRequests());
        setBandConnected(true);
    }

    /** No service of this test outlives it in the BtManager singleton. */
    @After
    public void dropService() {
        mBtManager.setBtManagerService(null);
    }

    protected void setBandConnected(boolean connected) throws Exception {
        Field ready = BtManager.class.getDeclaredField("mIsSppReady");
        ready.setAccessible(true);
        ready.set(mBtManager, connected);
    }

    /** Opens the screen as the app does: FeaturesFragmentActivity with its index. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeaturesFragmentActivity.class)
                .putExtra("index", index);
        mActivity = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (T) mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs the main looper until the condition holds, while the database tasks work. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }
}
