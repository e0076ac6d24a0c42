/*
 * Exercises each sign-in choice on WheatekMainLoginActivity under Robolectric. A click starts the
 * service's flow and the test supplies that service's answer. assertProfileOpens then checks that
 * FeaturesFragmentActivity starts with index 4 and flag "isLogin", that a positive userid is
 * stored, and that login_type names the service. answer acts as the other app: it takes the
 * launcher's pending for-result intent, checks its request code and feeds a result back into the
 * same launcher. Further tests check that a live session skips the choices on the next start, and
 * that backing out of the profile ends the session.
 */
package com.draletra.smart.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.Screens;
import com.draletra.smart.util.Utils;
import com.draletra.smart.wxapi.WXEntryActivity;
import com.velsatec.mi.AccountManageService;
import com.velsatec.misdk.account.AccountProvider;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.GoogleUserInfoServer;

/**
 * The sign-in choices of the launcher (WheatekMainLoginActivity): each service's answer logs in to
 * the band server (b_login_by_third) and opens the profile of the new account; and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class WheatekMainLoginActivityTest {
    private Context mContext;
    /**
     * Kept so a test can take the first launcher through pause, stop and destroy before building a
     * second one.
     */
    private ActivityController<WheatekMainLoginActivity> mController;
    private Activity mLauncher;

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
        mContext = RuntimeEnvironment.getApplication();
        // A new launcher for each test, built after newRun so it starts from the reset state.
        mController = Robolectric.buildActivity(WheatekMainLoginActivity.class).setup();
        mLauncher = mController.get();
    }

    /** The service's app answers the request the choice started, as it does on a phone. */
    private void answer(int requestCode, int resultCode, Intent data) {
        // Takes the launcher's latest startActivityForResult call; checking the request code
        // catches a click that started a different flow.
        ShadowActivity.IntentForResult request = shadowOf(mLauncher).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // Clears the plainly started intents, so a later Screens.nextActivity or
        // getNextStartedActivity sees only what the result causes, not the intent that opened the
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The result is delivered to the launcher's onActivityResult with the original request
        // intent, the same path a real answer takes.
        shadowOf(mLauncher).receiveResult(request.intent, resultCode, data);
    }

    private void assertProfileOpens(String loginType) throws Exception {
        Intent next = Screens.nextActivity();
        assertEquals(FeaturesFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("index", -1));
        assertEquals("isLogin", next.getStringExtra("flag"));
        assertTrue(Utils.getValueFromSharedpreference(mContext, "userid", -1) > 0);
        // login_type defaults to "", so a choice that stored nothing fails the equality.
        assertEquals(loginType, Utils.getValueFromSharedpreference(mContext, "login_type", ""));
    }

    @Test
    public void wechat() throws Exception {
        // WeChat does not answer through onActivityResult; its answer arrives as a started
        // WXEntryActivity, which the test builds from that intent.
        mLauncher.findViewById(R.id.wechat).performClick();
        Intent wechatAnswer = Screens.nextActivity();
        assertEquals(WXEntryActivity.class.getName(), wechatAnswer.getComponent().getClassName());
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer).setup().get();
        assertProfileOpens(Utils.LOGIN_TYPE_WECHAT);
        // After passing the log-in on, WXEntryActivity finishes itself.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void qq() throws Exception {
        mLauncher.findViewById(R.id.qq).performClick();
        // QQ's answer is a JSON string under key_response with ret 0, an openid, a token and its
        // lifetime as text.
        answer(11101, Activity.RESULT_OK, new Intent().putExtra("key_response", new JSONObject().put("ret", 0)
                .put("openid", "QQ-7").put("access_token", "t7").put("expires_in", "7776000").toString()));
        assertProfileOpens(Utils.LOGIN_TYPE_QQ);
    }

    @Test
    public void google() throws Exception {
        mLauncher.findViewById(R.id.google).performClick();
        // The account picker returns only the chosen account name under KEY_ACCOUNT_NAME.
        answer(1001, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gina@gmail.example"));
        assertProfileOpens(Utils.LOGIN_TYPE_GOOGLE);
    }

    @Test
    public void googleAnswering401ShowsAuthFail() throws Exception {
        // Revoking this name at GoogleUserInfoServer makes the log-in fail; the app must show
        // auth_fail and start nothing.
        GoogleUserInfoServer.revoke("hank@gmail.example");
        mLauncher.findViewById(R.id.google).performClick();
        answer(1001, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "hank@gmail.example"));
        final String authFail = mLauncher.getString(R.string.auth_fail);
        Screens.waitFor(() -> authFail.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void xaccount() throws Exception {
        // the XAccount app on the phone is signed in
        Robolectric.setupContentProvider(AccountProvider.class, "com.velsatec.misdk.account.AccountProvider");
        ContentValues row = new ContentValues();
        row.put("user_id", "X-7");
        row.put("user_name", "xena");
        row.put("user_type", 1);
        row.put("user_status", 1);
        mContext.getContentResolver().insert(AccountManageService.ACCOUNTS, row);
        mLauncher.findViewById(R.id.login_btn).performClick();
        assertProfileOpens(Utils.LOGIN_TYPE_XACCOUNT);
    }

    @Test
    public void facebook() throws Exception {
        mLauncher.findViewById(R.id.facebook_button).performClick();
        // The expiry is one hour (3600000 ms) after now, so the session is still valid when the
        // launcher is built again below.
        answer(64206, Activity.RESULT_OK, new Intent().putExtra("user_id", "FB-7").putExtra("token", "f7")
                .putExtra("expires", System.currentTimeMillis() + 3600000L));
        assertProfileOpens(Utils.LOGIN_TYPE_FACEBOOK);
        // The first launcher is taken down before the second start, as on a restart of the app.
        mController.pause().stop().destroy();

        // the session holds: the next start goes on to the unfinished profile, not the choices
        Screens.newRun();
        // Building and setting up the launcher is enough to start the profile; no click is made.
        Robolectric.buildActivity(WheatekMainLoginActivity.class).setup();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeaturesFragmentActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("isLogin", profile.getStringExtra("flag"));
        // backing out of it ends the session like the other log-ins
        Robolectric.buildActivity(FeaturesFragmentActivity.class, profile).setup().get().onBackPressed();
        // Passes only once the back press has cleared the Facebook session.
        Screens.waitFor(() -> !ThirdpartLoginManager.getInstance(mContext).isSessionValid(Utils.LOGIN_TYPE_FACEBOOK));
    }

    @Test
    public void xaccountIconStartsTheXAccountLogIn() throws Exception {
        // no XAccount app account: the icon opens this app's own XAccount log-in, as Log in does
        mLauncher.findViewById(R.id.xaccount).performClick();
        // The icon records the XAccount login type before anything is started.
        assertEquals(Utils.LOGIN_TYPE_XACCOUNT, Utils.getValueFromSharedpreference(mContext, "login_type", ""));
        ShadowActivity.IntentForResult login = shadowOf(mLauncher).getNextStartedActivityForResult();
        // The log-in is started for a result with request code 1101 and targets LoginActivity in
        // com.velsatec.mars.layout.
        assertEquals(1101, login.requestCode);
        assertEquals(com.velsatec.mars.layout.LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }

    @Test
    public void backingOutOfTheProfileLogsOut() throws Exception {
        mLauncher.findViewById(R.id.qq).performClick();
        answer(11101, Activity.RESULT_OK, new Intent().putExtra("key_response", new JSONObject().put("ret", 0)
                .put("openid", "QQ-8").put("access_token", "t8").put("expires_in", "7776000").toString()));
        Intent profile = Screens.nextActivity();
        // The QQ session is valid once the profile starts, so its later loss is caused by the back
        // press.
        assertTrue(ThirdpartLoginManager.getInstance(mContext).isSessionValid(Utils.LOGIN_TYPE_QQ));

        Robolectric.buildActivity(FeaturesFragmentActivity.class, profile).setup().get().onBackPressed();
        Screens.waitFor(() -> !ThirdpartLoginManager.getInstance(mContext).isSessionValid(Utils.LOGIN_TYPE_QQ));
        // The first launcher is destroyed before the next start, as in the Facebook test.
        mController.pause().stop().destroy();

        // the next start shows the log-in choices
        Screens.newRun();
        Activity next = Robolectric.buildActivity(WheatekMainLoginActivity.class).setup().get();
        // Nothing started means the launcher did not forward to a profile; it stays open and shows
        // login_btn.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(Screens.screen(next).contains("login_btn"));
        assertFalse(next.isFinishing());
    }
}
