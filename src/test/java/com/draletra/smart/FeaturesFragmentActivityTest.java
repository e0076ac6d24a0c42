/*
 * Opens FeaturesFragmentActivity once per index under Robolectric and checks which fragment lands
 * in R.id.content; for the alarm screens it also checks the arguments. open() is the shared step:
 * it points the given intent at the activity, adds the index, runs setup, and asserts that the
 * screen has a fragment view and an action bar custom view.
 */
package com.draletra.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.fragment.AboutFragment;
import com.draletra.smart.fragment.EditAlarmsFragment;
import com.draletra.smart.fragment.NotificationFragment;
import com.draletra.smart.fragment.TimeAndDateFragment;
import com.draletra.smart.fragment.UserInfoSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FeaturesFragmentActivity opens its own screens by their index.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturesFragmentActivityTest {

    private Fragment open(int index, Intent extras) {
        // The caller's intent carries any extra the screen needs, such as flag or eventTime.
        // setClass and putExtra return that same intent.
        Intent intent = extras.setClass(RuntimeEnvironment.getApplication(), FeaturesFragmentActivity.class)
                .putExtra("index", index);
        FeaturesFragmentActivity activity = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertNotNull(fragment.getView());
        assertNotNull(activity.getActionBar().getCustomView());
        return fragment;
    }

    @Test
    public void opensTheScreensByIndex() {
        // the main screen has started the band's service, as it does before any feature screen;
        // installed at target 22, the app holds the permissions it declares (Robolectric grants none)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        Robolectric.setupService(BtManagerService.class);
        assertEquals(UserInfoSettingsFragment.class, open(4, new Intent().putExtra("flag", "isLogin")).getClass());
        assertEquals(AboutFragment.class, open(6, new Intent()).getClass());
        // Index 17 is checked only through its arguments, which must hold isedit false.
        assertEquals(false, open(17, new Intent()).getArguments().getBoolean("isedit"));
        // Index 18 passes position 0 and eventTime 480, and the 480 must reach the fragment's
        // arguments unchanged.
        Fragment edit = open(18, new Intent().putExtra("position", 0).putExtra("eventTime", 480));
        assertEquals(EditAlarmsFragment.class, edit.getClass());
        assertEquals(480, edit.getArguments().getInt("eventTime"));
        assertEquals(NotificationFragment.class, open(24, new Intent()).getClass());
        assertEquals(TimeAndDateFragment.class, open(25, new Intent()).getClass());
    }
}
