package com.draletra.smart.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draletra.smart.bluetooth.spp.library.SppLink;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppProtocol;
import com.draletra.smart.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import standin.StandInBand;

/**
 * Starts BtManagerService the way SmartWearMainActivity does, with the stand-in band in range,
 * and waits until the SPP link is up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BandTest {
    protected StandInBand mBand;
    protected BtManager mBtManager;

    @Before
    public void startService() throws Exception {
        // a new run: an earlier test's request batch, whose timeout left with that test's looper,
        // is not still in flight in the protocol singleton
        Field protocol = SppProtocol.class.getDeclaredField("mInstance");
        protocol.setAccessible(true);
        protocol.set(null, null);
        mBand = StandInBand.install();
        Robolectric.buildService(BtManagerService.class,
                new Intent("com.android.action.BLUETOOTH_SERVICE")).create().startCommand(0, 1);
        mBtManager = BtManager.getInstance();
        waitFor(() -> broadcast(BtManagerService.SPP_STATE_CHANGED, BtManagerService.SPP_STATE, true));
    }

    @After
    public void dropBand() {
        // no disconnect reminder: the app keeps its dialogs in static fields, which outlive a test
        Utils.saveValueToSharedpreference(RuntimeEnvironment.getApplication(), "ble_disconnection_reminder", 0);
        mBand.drop();
        waitFor(() -> !SppLink.getInstance().isConnected() && !mBtManager.isSppReady());
    }

    /** Runs the main looper until the condition holds, while the band and the link threads work. */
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

    /** Whether a broadcast of the action (with that extra value, if one is named) was sent. */
    protected static boolean broadcast(String action, String extra, Object value) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && (extra == null || intent.hasExtra(extra)
                    && Objects.equals(value, intent.getExtras().get(extra)))) {
                return true;
            }
        }
        return false;
    }

    protected static void waitForPacket(String packet) {
        waitFor(() -> broadcast(BtManagerService.SPP_PACKET_COMPLETED, "packet", packet));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }
}
