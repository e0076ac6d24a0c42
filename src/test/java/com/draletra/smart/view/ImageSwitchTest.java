package com.draletra.smart.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.draletra.smart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSwitchTest {

    @Test
    public void aTapTogglesTheSwitchAndTellsTheListener() {
        ImageSwitch imageSwitch = new ImageSwitch(RuntimeEnvironment.getApplication());
        final List<Boolean> states = new ArrayList<Boolean>();
        imageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                states.add(isChecked);
            }
        });
        imageSwitch.performClick();
        assertTrue(imageSwitch.isChecked());
        imageSwitch.performClick();
        assertFalse(imageSwitch.isChecked());
        assertEquals("[true, false]", states.toString());

        // its size and images come from ImageSwitchStyle through the ImageSwitch styleable
        imageSwitch.measure(0, 0);
        assertEquals(imageSwitch.getResources().getDimensionPixelSize(R.dimen.switch_width),
                imageSwitch.getMeasuredWidth());
    }
}
