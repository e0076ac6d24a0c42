/*
 * Drives the e-mail screens of WheatekLoginActivity under Robolectric, against servers that
 * Screens starts once for the class and resets before each test through newRun. A test either
 * opens the screens through the launcher, where openFromLauncher checks the index extra the
 * launcher sends, or builds the activity directly. It then fills fields with type, clicks buttons,
 * and uses shown to wait until the fragment in R.id.frame_layout is the expected class. Tests that
 * need an existing account call registerAccount first. It goes through RequestManager directly, so
 * the later log-in steps reach a server that already knows the address.
 */
package com.draletra.smart.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.Screens;
import com.draletra.smart.fragment.LoginFragment;
import com.draletra.smart.fragment.ResetPwdFragment;
import com.draletra.smart.fragment.SetPasswordFragment;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.velsatec.mars.layout.RegisterByPhoneFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The e-mail account jobs on the log-in screens (WheatekLoginActivity), against the band server.
 */
@RunWith(RobolectricTestRunner.class)
public class WheatekLoginActivityTest {
    /**
     * Application context from Robolectric, refreshed in setUp; the tests read and write shared
     * preferences and ThirdpartLoginManager sessions through it.
     */
    private Context mContext;

    /**
     * Runs once for the class, so every test shares the servers Screens started; newRun in setUp
     * is what separates the tests.
     */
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
        // Called before the context is read and before any activity is built, so each test begins
        // from the state newRun sets up.
        Screens.newRun();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** The launcher's entry with that id opens the log-in screens; they are returned. */
    private WheatekLoginActivity openFromLauncher(int entry, int index) throws Exception {
        // setup() takes the launcher through create, start and resume, so its buttons exist and
        // respond to performClick.
        Activity launcher = Robolectric.buildActivity(WheatekMainLoginActivity.class).setup().get();
        launcher.findViewById(entry).performClick();
        // The click starts an activity rather than changing this one; the intent from Screens is
        // replayed into a new WheatekLoginActivity, so the screens see exactly the extras the
        // launcher set.
        Intent intent = Screens.nextActivity();
        // The default -1 makes a missing index extra fail the check instead of matching a real
        // index.
        assertEquals(index, intent.getIntExtra("index", -1));
        return Robolectric.buildActivity(WheatekLoginActivity.class, intent).setup().get();
    }

    /**
     * Waits until the container holds a fragment of the given type, then reads it again and
     * returns it. Waiting first lets a fragment change caused by a click take effect before the
     * lookup.
     */
    private static Fragment shown(final WheatekLoginActivity activity, final Class<?> type) throws Exception {
        Screens.waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout)));
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * Sets the text directly instead of sending key events; the id must name an EditText in the
     * current layout, or the cast or the null view fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** An account as the register screens leave it. */
    private void registerAccount(String email, String password) throws Exception {
        // Collects success request names and failure messages in arrival order; the first entry
        // decides the outcome.
        final List<String> results = new ArrayList<String>();
        // requestSetPassword is given only the password, so the address it registers is the one
        // saved here under "email".
        Utils.saveValueToSharedpreference(mContext, "email", email);
        RequestManager.getInstance().registerCallback(new NetResultCallback() {
            public void onPreExecute() {}
            public void onSuccess(String request) { results.add(request); }
            public void onFailure() { results.add("failure"); }
            public void onFailure(String errMessage) { results.add(errMessage); }
            public void onCancel() {}
        });
        RequestManager.getInstance().requestSetPassword(password);
        // Waiting for any entry, then asserting the first, turns a server refusal into a failed
        // assertion that shows the server's message.
        Screens.waitFor(() -> !results.isEmpty());
        assertEquals("b_register_by_email", results.get(0));
        // Unregistered so this recorder does not stay on the RequestManager singleton when the
        // screens make their own requests later.
        RequestManager.getInstance().removeCallback();
    }

    @Test
    public void registerByEmailEndsOnLogInScreen() throws Exception {
        // From btn_account_new the launcher must send the register-by-email index. The e-mail step
        // leads to SetPasswordFragment, and two matching passwords lead to LoginFragment with the
        // address already filled in.
        WheatekLoginActivity activity = openFromLauncher(R.id.btn_account_new, Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_EMAIL);
        type(activity, R.id.edt_email, "ben@mail.example");
        activity.findViewById(R.id.next).performClick();
        shown(activity, SetPasswordFragment.class);
        type(activity, R.id.edt_pwd_1, "secret1");
        type(activity, R.id.edt_pwd_2, "secret1");
        activity.findViewById(R.id.set_pwd_ok).performClick();

        shown(activity, LoginFragment.class);
        assertEquals("ben@mail.example", ((EditText) activity.findViewById(R.id.edt_email)).getText().toString());
        // the register screens are done with: Back leaves the log-in screens
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void logInOpensTheProfile() throws Exception {
        // The account exists before the screen opens, so the typed password matches what the
        // server holds.
        registerAccount("cleo@mail.example", "secret2");
        WheatekLoginActivity activity = openFromLauncher(R.id.btn_account_exist, Utils.FRAGMENT_INDEX_LOGIN);
        type(activity, R.id.edt_email, "cleo@mail.example");
        type(activity, R.id.edt_set_pwd, "secret2");
        activity.findViewById(R.id.login_ok).performClick();

        Intent next = Screens.nextActivity();
        assertEquals(FeaturesFragmentActivity.class.getName(), next.getComponent().getClassName());
        // 4 is the index FeaturesFragmentActivity is opened with after a log-in; the launcher
        // tests check the same value.
        assertEquals(4, next.getIntExtra("index", -1));
        assertEquals("isLogin", next.getStringExtra("flag"));
        // userid is read with default -1, so any positive value shows that the server's answer was
        // stored.
        assertTrue(Utils.getValueFromSharedpreference(mContext, "userid", -1) > 0);
        assertTrue(ThirdpartLoginManager.getInstance(mContext).isSessionValid(Utils.LOGIN_TYPE_WHEATEK));
        // the password is not kept on the phone
        assertEquals("", Utils.getValueFromSharedpreference(mContext, "password", ""));
    }

    @Test
    public void wrongPasswordAndMalformedEmailGiveTheirMessages() throws Exception {
        registerAccount("dora@mail.example", "secret3");
        // Built with no intent and so no index extra; the test expects it to show the log-in form
        // with edt_email and edt_set_pwd.
        WheatekLoginActivity activity = Robolectric.buildActivity(WheatekLoginActivity.class).setup().get();
        type(activity, R.id.edt_email, "dora@mail.example");
        type(activity, R.id.edt_set_pwd, "secret9");
        activity.findViewById(R.id.login_ok).performClick();
        // The server's "Wrong password" failure text reaches the user as the latest toast.
        Screens.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));

        // Only the address changes for the second attempt; the malformed address is rejected with
        // an error on the field, and no activity is started.
        type(activity, R.id.edt_email, "dora@@mail");
        activity.findViewById(R.id.login_ok).performClick();
        EditText email = (EditText) activity.findViewById(R.id.edt_email);
        assertEquals(activity.getString(R.string.edt_error_invalid_email), String.valueOf(email.getError()));
        // getNextStartedActivity returns null here, so neither attempt opened another screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void resetPasswordReturnsToLogIn() throws Exception {
        registerAccount("eva@mail.example", "secret4");
        // Clears the address registerAccount saved, so the "email" preference is empty when the
        // reset form opens.
        Utils.saveValueToSharedpreference(mContext, "email", "");
        WheatekLoginActivity activity = Robolectric.buildActivity(WheatekLoginActivity.class).setup().get();
        activity.findViewById(R.id.txt_forget_pwd).performClick();
        shown(activity, ResetPwdFragment.class);
        type(activity, R.id.edt_email, "nobody@mail.example");
        activity.findViewById(R.id.next).performClick();
        final EditText email = (EditText) activity.findViewById(R.id.edt_email);
        // An unknown address is reported as an error on the field, not as a toast, and only after
        // the server answers, so the error is waited for.
        Screens.waitFor(() -> email.getError() != null);
        assertEquals("This email is not registered", email.getError().toString());

        type(activity, R.id.edt_email, "eva@mail.example");
        activity.findViewById(R.id.next).performClick();
        // A registered address brings up a confirmation dialog. The condition also requires it to
        // be showing and to hold btn_ok, so a latest dialog without that button does not pass.
        Screens.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_ok) != null;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shown(activity, LoginFragment.class);
        // After the reset the log-in form opens with the address that was reset.
        assertEquals("eva@mail.example", ((EditText) activity.findViewById(R.id.edt_email)).getText().toString());
    }

    @Test
    public void registerByPhoneFromTheEmailScreen() throws Exception {
        // Opens straight on the register-by-email page, with no launcher involved.
        Intent intent = new Intent(mContext, WheatekLoginActivity.class).putExtra("index", Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_EMAIL);
        WheatekLoginActivity activity = Robolectric.buildActivity(WheatekLoginActivity.class, intent).setup().get();
        activity.findViewById(R.id.txt_register_by_mobile).performClick();
        // The phone link starts a new WheatekLoginActivity with the register-by-mobile index
        // instead of swapping fragments, so that intent is replayed into a second activity.
        Intent phone = Screens.nextActivity();
        assertEquals(Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_MOBILE, phone.getIntExtra("index", -1));
        WheatekLoginActivity phoneActivity = Robolectric.buildActivity(WheatekLoginActivity.class, phone).setup().get();
        shown(phoneActivity, RegisterByPhoneFragment.class);
        // The phone form counts as loaded when Screens.screen of the new activity contains
        // "register_button".
        assertTrue(Screens.screen(phoneActivity).contains("register_button"));
    }
}
