/*
 * Tests that BtManagerService, on the band that BandTest has already connected, follows the SPP
 * link, turns the band's battery reports into broadcasts and runs the find-phone prompt. Each test
 * acts on mBand and then waits on a broadcast or on the latest dialog.
 */
package com.draletra.smart.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.draletra.smart.R;
import com.draletra.smart.view.PromptDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class BtManagerServiceTest extends BandTest {

    @Test
    public void connectsToTheBandAndRemindsWhenItDrops() {
        assertTrue(mBtManager.isSppReady());
        mBand.drop();
        // The drop shows in isSppReady only after the SPP_STATE_CHANGED broadcast carrying false
        // has gone out, so the check at the next line comes after this wait.
        waitFor(() -> broadcast(BtManagerService.SPP_STATE_CHANGED, BtManagerService.SPP_STATE, false));
        assertFalse(mBtManager.isSppReady());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void batteryAutoReportIsBroadcast() {
        mBand.reportBattery(42, true);
        waitFor(() -> broadcast(BtManagerService.SPP_AUTO_REPORT_BATTERY, BtManagerService.BATTERY_LEVEL, 42));
        // The level broadcast has already been waited for, so the charging extra can be checked at
        // once, without another wait.
        assertTrue(broadcast(BtManagerService.SPP_AUTO_REPORT_BATTERY, BtManagerService.BATTERY_CHARGING, true));
        assertEquals(42, mBtManager.getBatteryLevel());
    }

    @Test
    public void findPhonePromptAnswersTheBand() {
        mBand.findPhone();
        waitFor(() -> findPhoneDialog() != null);
        findPhoneDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> !mBand.isFindingPhone());

        // an incoming call closes the prompt too
        mBand.findPhone();
        waitFor(() -> findPhoneDialog() != null);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing state set on the TelephonyManager shadow plays the incoming call. The wait
        // that follows needs both the band to stop finding and the prompt to close.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        waitFor(() -> !mBand.isFindingPhone() && findPhoneDialog() == null);
    }

    /**
     * Returns null unless the latest dialog is a PromptDialog that is still showing, so a
     * dismissed prompt counts as gone.
     */
    private static Dialog findPhoneDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof PromptDialog && dialog.isShowing() ? dialog : null;
    }
}
