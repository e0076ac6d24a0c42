package com.draletra.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.Arrays;

/**
 * The screens whose setting lives on the band: disconnection reminder, flip wrist, brightness,
 * time and date.
 */
public class BandSettingsTest extends DeviceScreenTest {

    @Test
    public void disconnectReminderIsThePrefAndTheBandsAlarm() {
        SettingsFragment fragment = open(1);
        ImageSwitch reminder = (ImageSwitch) fragment.getView().findViewById(R.id.image_switch);
        assertTrue(reminder.isChecked());

        reminder.performClick();
        assertEquals(0, Utils.getValueFromSharedpreference(mActivity, "ble_disconnection_reminder", 1));
        assertEquals(Arrays.asList("disconnect false"), mRequests);

        // reopened, the screen shows the stored pref
        reminder = (ImageSwitch) open(1).getView()
                .findViewById(R.id.image_switch);
        assertFalse(reminder.isChecked());
    }

    @Test
    public void flipWristAndBrightnessAreSent() {
        ImageSwitch flip = (ImageSwitch) open(21).getView()
                .findViewById(R.id.palming_image_switch);
        flip.performClick();
        assertTrue(flip.isChecked());

        BrightnessFragment brightness = open(22);
        SeekBar bar = (SeekBar) brightness.getView().findViewById(R.id.seekbar);
        assertEquals(100, bar.getProgress());
        bar.setProgress(40);
        brightness.onStopTrackingTouch(bar);
        assertEquals("Current brightness: 40",
                ((TextView) brightness.getView().findViewById(R.id.brightness)).getText().toString());
        assertEquals(Arrays.asList("flip true", "brightness 40"), mRequests);
    }

    @Test
    public void withNoBandTheScreensSaySoAndSendNothing() throws Exception {
        setBandConnected(false);
        ImageSwitch flip = (ImageSwitch) open(21).getView()
                .findViewById(R.id.palming_image_switch);
        flip.performClick();
        assertFalse(flip.isChecked());
        assertEquals(mActivity.getString(R.string.toast_connect_band), ShadowToast.getTextOfLatestToast());

        BrightnessFragment brightness = open(22);
        SeekBar bar = (SeekBar) brightness.getView().findViewById(R.id.seekbar);
        bar.setProgress(40);
        brightness.onStopTrackingTouch(bar);
        assertEquals(100, bar.getProgress());

        // the phone's own reminder is still kept
        ((ImageSwitch) open(1).getView().findViewById(R.id.image_switch))
                .performClick();
        assertEquals(0, Utils.getValueFromSharedpreference(mActivity, "ble_disconnection_reminder", 1));
        assertTrue(mRequests.isEmpty());
    }

    @Test
    public void timeAndDateFormatsAreSent() {
        TimeAndDateFragment fragment = open(25);
        ImageSwitch is24 = (ImageSwitch) fragment.getView().findViewById(R.id.image_switch);
        is24.performClick();
        TextView timeFormat = (TextView) fragment.getView().findViewById(R.id.txt_time_format_12_or_24);
        assertEquals(mActivity.getString(is24.isChecked() ? R.string.time_format_summary_24
                : R.string.time_format_summary_12), timeFormat.getText().toString());
        assertEquals("format ///////////" + (is24.isChecked() ? "1" : "0"), mRequests.get(0));

        fragment.getView().findViewById(R.id.date_format_view).performClick();
        ListView formats = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        formats.performItemClick(null, 1, 1);
        assertEquals("YYYY/MM/DD", ((TextView) fragment.getView().findViewById(R.id.txt_date_format))
                .getText().toString());
        assertTrue(mRequests.get(1).startsWith("format yyyy/mm/dd/"));
    }
}
