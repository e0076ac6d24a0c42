package com.draletra.smart.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BtManagerServiceTest extends BandTest {

    @Test
    public void connectsToTheBandAndReportsTheDrop() {
        assertTrue(mBtManager.isSppReady());
        mBand.drop();
        waitFor(() -> broadcast(BtManagerService.SPP_STATE_CHANGED, BtManagerService.SPP_STATE, false));
        assertFalse(mBtManager.isSppReady());
    }

    @Test
    public void batteryAutoReportIsBroadcast() {
        mBand.reportBattery(42, true);
        waitFor(() -> broadcast(BtManagerService.SPP_AUTO_REPORT_BATTERY, BtManagerService.BATTERY_LEVEL, 42));
        assertTrue(broadcast(BtManagerService.SPP_AUTO_REPORT_BATTERY, BtManagerService.BATTERY_CHARGING, true));
        assertEquals(42, mBtManager.getBatteryLevel());
    }

    @Test
    public void findPhoneReportIsBroadcast() {
        mBand.findPhone();
        waitFor(() -> broadcast(BtManagerService.BT_CTRL_FIND_MOBILE, null, null));
    }
}
