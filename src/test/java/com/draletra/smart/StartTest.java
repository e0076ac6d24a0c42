package com.draletra.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draletra.smart.login.AccessTokenKeeper;
import com.draletra.smart.login.WheatekMainLoginActivity;
import com.draletra.smart.util.Utils;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher activity with the stand-in servers running. It prints what the screen
 * shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServers() throws Exception {
        Screens.startServers();
    }

    @AfterClass
    public static void stopServers() {
        Screens.stopServers();
    }

    @Before
    public void setUp() throws Exception {
        Screens.newRun();
    }

    @Test
    public void startShowsLogInChoices() throws Exception {
        Activity activity = Robolectric.buildActivity(WheatekMainLoginActivity.class).setup().get();
        String screen = Screens.screen(activity);
        System.out.println("The launcher's screen (WheatekMainLoginActivity):\n" + screen);
        for (String id : new String[] { "login_btn", "wechat", "qq", "google", "xaccount", "facebook_button",
                "btn_account_exist", "btn_account_new" }) {
            assertTrue(id, screen.contains(id));
        }
        // With no saved session the launcher stays on its own screen and starts no other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void validSessionGoesToMainScreenOrProfile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // These preferences stand for a finished Wheatek log-in whose expiry time was just
        // written; with "logged" at 1 the launcher is expected to open the welcome screen.
        Utils.saveValueToSharedpreference(app, "login_type", Utils.LOGIN_TYPE_WHEATEK);
        AccessTokenKeeper.writeLoginExpiresTime(app);
        Utils.saveValueToSharedpreference(app, "is_tips_prompt", 1);
        Utils.saveValueToSharedpreference(app, "logged", 1);
        Robolectric.buildActivity(WheatekMainLoginActivity.class).setup();
        Intent welcome = Screens.nextActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        // Two seconds of main looper time are run before waiting for the next screen the welcome
        // screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent main = Screens.nextActivity();
        assertEquals(SmartWearMainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(SmartWearMainActivity.class, main).setup();

        // A second run inside the same test: newRun drops the singletons that still hold the first
        // run's context, and only "logged" changes, to 0.
        Screens.newRun();
        Utils.saveValueToSharedpreference(app, "logged", 0);
        Robolectric.buildActivity(WheatekMainLoginActivity.class).setup();
        Intent profile = Screens.nextActivity();
        assertEquals(FeaturesFragmentActivity.class.getName(), profile.getComponent().getClassName());
        // With "logged" at 0 the launcher should open FeaturesFragmentActivity with index 4 and
        // flag "isLogin", which the test treats as the profile screen.
        assertEquals(4, profile.getIntExtra("index", -1));
        assertEquals("isLogin", profile.getStringExtra("flag"));
    }
}
