/*
 * Tests the settings that live on the band: disconnection reminder, flip wrist, brightness, and
 * time and date formats. Each screen is opened by index through DeviceScreenTest.open with the
 * band connected by BandTest. Each change is waited out before the BtManager value is checked, and
 * the screen is then reopened to see what it reads back. With the band out of range, the switch
 * and slider return to their earlier values and no packet type is set, yet the phone-side reminder
 * preference is still saved.
 */
package com.draletra.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.ImageSwitch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens whose setting lives on the band: disconnection reminder, flip wrist, brightness,
 * time and date. Each change reaches the band, and a reopened screen shows what the band answered.
 */
public class BandSettingsTest extends DeviceScreenTest {

    @Test
    public void disconnectReminderIsThePrefAndTheBandsAlarm() {
        // Index 1 is the settings screen, where the reminder starts switched on.
        SettingsFragment fragment = open(1);
        ImageSwitch reminder = (ImageSwitch) fragment.getView().findViewById(R.id.image_switch);
        assertTrue(reminder.isChecked());
        reminder.performClick();
        waitForPacket("disconnect");
        // The second click turns it back on, so both the preference (1) and the band flag end
        // where they began.
        reminder.performClick();
        waitForPacket("disconnect");
        assertTrue(mBtManager.getDisconnectAlarmEnable());
        assertEquals(1, Utils.getValueFromSharedpreference(mActivity, "ble_disconnection_reminder", 0));

        // A third click turns the reminder off, and a freshly opened screen then reads it as off.
        reminder.performClick();
        waitForPacket("disconnect");
        assertFalse(mBtManager.getDisconnectAlarmEnable());
        reminder = (ImageSwitch) open(1).getView().findViewById(R.id.image_switch);
        assertFalse(reminder.isChecked());
    }

    @Test
    public void flipWristAndBrightnessReachTheBand() {
        ImageSwitch flip = (ImageSwitch) open(21).getView().findViewById(R.id.palming_image_switch);
        // Whatever the starting state, one click is expected to leave the opposite on the band and
        // on the reopened screen.
        boolean on = !flip.isChecked();
        flip.performClick();
        waitForPacket("flip");
        assertEquals(on, mBtManager.getFlipWristTurnOnScreenEnabled());
        flip = (ImageSwitch) open(21).getView().findViewById(R.id.palming_image_switch);
        assertEquals(on, flip.isChecked());

        BrightnessFragment brightness = open(22);
        SeekBar bar = (SeekBar) brightness.getView().findViewById(R.id.seekbar);
        bar.setProgress(40);
        // setProgress alone sends nothing; calling onStopTrackingTouch directly sends the level,
        // as the end of a drag would.
        brightness.onStopTrackingTouch(bar);
        waitForPacket("brightness");
        brightness = open(22);
        assertEquals(40, ((SeekBar) brightness.getView().findViewById(R.id.seekbar)).getProgress());
        // The label is formatted from the level the band answered with.
        assertEquals("Current brightness: 40",
                ((TextView) brightness.getView().findViewById(R.id.brightness)).getText().toString());
    }

    @Test
    public void withNoBandTheScreensSaySoAndSendNothing() {
        // This also sets the reminder preference to 0, which later makes its switch click
        // observable as 1.
        bandOutOfRange();
        ImageSwitch flip = (ImageSwitch) open(21).getView().findViewById(R.id.palming_image_switch);
        boolean on = flip.isChecked();
        flip.performClick();
        // The switch returns to its earlier state instead of changing.
        assertEquals(on, flip.isChecked());
        assertEquals(mActivity.getString(R.string.toast_connect_band), ShadowToast.getTextOfLatestToast());

        BrightnessFragment brightness = open(22);
        SeekBar bar = (SeekBar) brightness.getView().findViewById(R.id.seekbar);
        int level = bar.getProgress();
        bar.setProgress(level / 2);
        brightness.onStopTrackingTouch(bar);
        // The halved value is undone, so the bar shows the earlier level again.
        assertEquals(level, bar.getProgress());

        // the phone's own reminder is still kept
        ((ImageSwitch) open(1).getView().findViewById(R.id.image_switch)).performClick();
        // The reminder switch saves 1 to the phone's preferences even with no band.
        assertEquals(1, Utils.getValueFromSharedpreference(mActivity, "ble_disconnection_reminder", 0));
        // bandOutOfRange cleared the packet type, so null here means none of the three screens
        // prepared a request.
        assertNull(mBtManager.getPacketType());
    }

    @Test
    public void timeAndDateFormatsReachTheBand() {
        TimeAndDateFragment fragment = open(25);
        ImageSwitch is24 = (ImageSwitch) fragment.getView().findViewById(R.id.image_switch);
        // Toggles the 12/24-hour choice, and the test then waits for the band to answer.
        is24.performClick();
        waitForBand();
        assertEquals(is24.isChecked(), mBtManager.getSocketTimeFormat24());
        TextView timeFormat = (TextView) fragment.getView().findViewById(R.id.txt_time_format_12_or_24);
        assertEquals(mActivity.getString(is24.isChecked() ? R.string.time_format_summary_24
                : R.string.time_format_summary_12), timeFormat.getText().toString());

        fragment.getView().findViewById(R.id.date_format_view).performClick();
        ListView formats = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Row 1 of the format dialog chooses "yyyy/mm/dd" for the band.
        formats.performItemClick(null, 1, 1);
        waitForBand();
        assertEquals("yyyy/mm/dd", mBtManager.getSocketDateFormat());

        // reopened: the band's formats, the 12/24-hour choice kept by the date format's set
        fragment = open(25);
        // The reopened screen shows the band's date format in upper case.
        assertEquals("YYYY/MM/DD", ((TextView) fragment.getView().findViewById(R.id.txt_date_format))
                .getText().toString());
        assertEquals(is24.isChecked(),
                ((ImageSwitch) fragment.getView().findViewById(R.id.image_switch)).isChecked());
    }
}
