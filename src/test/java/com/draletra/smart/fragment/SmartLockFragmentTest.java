/*
 * Checks SmartLockFragment's single button, which leads the user through each missing condition in
 * turn, and the left-menu row that opens it. The button's label and target follow the keyguard
 * state and two Settings.Global flags. The test changes one condition at a time and calls onResume
 * directly so the fragment re-reads them. The second test shows the last menu row starting
 * FeaturesFragmentActivity with index 23, the same screen open(23) shows.
 */
package com.draletra.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ListView;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SmartLockFragmentTest extends DeviceScreenTest {

    /**
     * Pops the next activity started through the application, so each call sees only the most
     * recent start.
     */
    private String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachMissingNeedOpensItsSettingsThenSmartLock() {
        Context app = RuntimeEnvironment.getApplication();
        SmartLockFragment fragment = open(23);
        Button button = (Button) fragment.getView().findViewById(R.id.smart_lock);
        assertTrue(button.isEnabled());
        assertEquals(app.getString(R.string.keyguard_settings), button.getText().toString());
        // With no secure keyguard, the button leads to choosing a screen lock first.
        button.performClick();
        assertEquals("com.android.settings.ChooseLockGeneric", nextStarted());

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // onResume is called by hand because nothing else refreshes the button after the state
        // changes.
        fragment.onResume();
        assertEquals(app.getString(R.string.login_google), button.getText().toString());
        // A secure keyguard without bt_smartlock_has_account set leads to the account settings.
        button.performClick();
        assertEquals("com.android.settings.Settings$AccountSettingsActivity", nextStarted());

        // With the account flag at 1 and trust at 0, the trust agent settings come next.
        Settings.Global.putInt(app.getContentResolver(), "bt_smartlock_has_account", 1);
        Settings.Global.putInt(app.getContentResolver(), "bt_smartlock_has_trust", 0);
        fragment.onResume();
        button.performClick();
        assertEquals("com.android.settings.Settings$TrustAgentSettingsActivity", nextStarted());

        Settings.Global.putInt(app.getContentResolver(), "bt_smartlock_has_trust", 1);
        fragment.onResume();
        assertEquals(app.getString(R.string.smart_lock), button.getText().toString());
        button.performClick();
        // Once every condition holds, the button sends the ENTRY_SMART_LOCK broadcast instead of
        // starting an activity.
        assertTrue(broadcast("com.draletra.smart.ENTRY_SMART_LOCK", null, null));
    }

    @Test
    public void theLeftMenusLastRowOpensSmartLock() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LeftMenuFragment menu = new LeftMenuFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, menu).commitNow();
        ListView features = (ListView) menu.getView().findViewById(R.id.features_lsitview);
        // The menu has 8 rows, and the smart lock row is the last, at position 7.
        assertEquals(8, features.getCount());
        assertEquals(activity.getString(R.string.smart_lock), features.getAdapter().getItem(7));
        features.performItemClick(null, 7, 7);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeaturesFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(23, intent.getIntExtra("index", -1));
    }
}
