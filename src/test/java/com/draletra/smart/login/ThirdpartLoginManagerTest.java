/*
 * Runs ThirdpartLoginManager's WeChat, QQ, Google and XAccount log-ins against BandServer,
 * WechatServer and the Accounts service. Class setup starts the servers once. Each test restarts
 * WechatServer, clears the ThirdpartLoginManager and RequestManager singletons, builds a new
 * activity and records RequestManager's logged callbacks in mEvents. Log-ins are started and
 * answered through the intents and results the SDKs exchange. They are checked by the stored
 * userid and by isSessionValid, which also follows expiry times, logout and account removal.
 */
package com.draletra.smart.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.draletra.smart.net.CustomTextHttpResponseHandler;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.layout.LoginActivity;
import com.velsatec.mars.sdk.Accounts;
import com.velsatec.mars.sdk.ShouHuanStore;
import com.velsatec.mi.AccountManageService;
import com.velsatec.misdk.account.AccountProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BandServer;
import standin.WechatServer;

/**
 * The third-party log-ins through ThirdpartLoginManager against the SDK stand-ins and servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdpartLoginManagerTest {
	private Activity mActivity;
	private ThirdpartLoginManager mManager;
	/**
	 * Collects logged callbacks as "logged N", plus the open id in the WeChat test; waitForEvent
	 * polls it.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	@BeforeClass
	public static void startServers() throws Exception {
		BandServer.start();
		// The app id and secret are the ones ThirdpartLoginManager uses, so WechatServer accepts
		// its code exchange.
		WechatServer.registerApp(ThirdpartLoginManager.WECHAT_APP_ID, ThirdpartLoginManager.WECHAT_APP_SECRET);
		Accounts.start();
	}

	@AfterClass
	public static void stopServers() {
		BandServer.stop();
		WechatServer.stop();
		Accounts.stop();
	}

	@Before
	public void setUp() throws Exception {
		// HTTPS takes the TLS provider the sandbox installs, so it starts inside the test
		WechatServer.start();
		// Clearing both mInstance fields makes getInstance build fresh objects bound to this
		// test's activity. The logged callback is then set on the new RequestManager.
		for (Class<?> c : new Class<?>[] { ThirdpartLoginManager.class, RequestManager.class }) {
			Field instance = c.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mManager = ThirdpartLoginManager.getInstance(mActivity);
		RequestManager.getInstance().setLoggedCallback(new CustomTextHttpResponseHandler.OnLoggedCallback() {
			public void onLogged(int logged) {
				mEvents.add("logged " + logged);
			}
		});
	}

	/**
	 * Blocks through Accounts.waitFor until at least one event has been recorded.
	 */
	private void waitForEvent() throws Exception {
		Accounts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !mEvents.isEmpty();
			}
		});
	}

	@Test
	public void wechatCodeBecomesUserId() throws Exception {
		mManager.setWechatCallback(new WechatLogin.WechatLoginSuccess() {
			public void onWechatLoginSuccess(String openId) {
				mEvents.add(openId);
			}
		});
		mManager.wechatLogin();
		// WeChat answers in the app's WXEntryActivity
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The answer arrives as a start of the app's WXEntryActivity. handleIntent then decodes it
		// into a SendAuth.Resp for the handler.
		assertEquals("com.draletra.smart.wxapi.WXEntryActivity", answer.getComponent().getClassName());
		final SendAuth.Resp[] resp = new SendAuth.Resp[1];
		mManager.handleIntent(answer, new IWXAPIEventHandler() {
			public void onReq(BaseReq req) {
			}

			public void onResp(BaseResp r) {
				resp[0] = (SendAuth.Resp) r;
			}
		});
		assertEquals(BaseResp.ErrCode.ERR_OK, resp[0].errCode);

		// Exchanging the code yields the open id, delivered to the WeChat callback; the test
		// expects it to begin with "o".
		mManager.getWeiXinInfo(mActivity, resp[0].code);
		waitForEvent();
		assertTrue(mEvents.get(0).startsWith("o"));
		assertTrue(mManager.isSessionValid(Utils.LOGIN_TYPE_WECHAT));

		// a code is good once: the second exchange fails and ends the WeChat session
		mManager.getWeiXinInfo(mActivity, resp[0].code);
		// The wait ends once the failed exchange has cleared the session. The count staying at 1
		// shows no second open id arrived.
		Accounts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !mManager.isSessionValid(Utils.LOGIN_TYPE_WECHAT);
			}
		});
		assertEquals(1, mEvents.size());
	}

	@Test
	public void qqAnswerLogsInByThird() throws Exception {
		mManager.qqLogin();
		// The QQ log-in starts an activity for a result with request code 11101, and the same code
		// routes the answer back.
		assertEquals(11101, shadowOf(mActivity).getNextStartedActivityForResult().requestCode);
		// key_response holds the JSON answer: ret 0, an open id, a token and its expiry.
		// onActivityResultData hands it on to RequestManager's log-in, whose callback reports
		// "logged 0".
		Intent answer = new Intent().putExtra("key_response", new JSONObject().put("ret", 0)
				.put("openid", "QQ-OPENID-1").put("access_token", "t1").put("expires_in", "7776000").toString());
		mManager.onActivityResultData(11101, Activity.RESULT_OK, answer);
		waitForEvent();
		assertEquals("logged 0", mEvents.get(0));
		int userid = Utils.getValueFromSharedpreference(mActivity, "userid", -1);
		assertTrue(userid > 0);
		assertTrue(mManager.isSessionValid(Utils.LOGIN_TYPE_QQ));

		// the same QQ user is the same band-server account
		mManager.onActivityResultData(11101, Activity.RESULT_OK, answer);
		// Events are cleared so waitForEvent waits for the second log-in's callback. The userid
		// must match the first, so the same QQ user maps to one account.
		mEvents.clear();
		waitForEvent();
		assertEquals(userid, Utils.getValueFromSharedpreference(mActivity, "userid", -1));
	}

	@Test
	public void sessionFollowsExpiryAndEnds() {
		// Only login_type is set, so the Google session is invalid until an expiry time is
		// written.
		Utils.saveValueToSharedpreference(mActivity, "login_type", Utils.LOGIN_TYPE_GOOGLE);
		assertFalse(mManager.isSessionValid(Utils.LOGIN_TYPE_GOOGLE));
		AccessTokenKeeper.writeLoginExpiresTime(mActivity);
		assertTrue(mManager.isSessionValid(Utils.LOGIN_TYPE_GOOGLE));
		// the XAccount session also needs a signed-in account
		assertFalse(mManager.isSessionValid(Utils.LOGIN_TYPE_XACCOUNT));
		// An expiry 1 ms in the past already counts as ended.
		Utils.saveValueToSharedpreference(mActivity, Utils.KEY_WECHAT_EXPIRES_TIME, System.currentTimeMillis() - 1);
		assertFalse(mManager.isSessionValid(Utils.LOGIN_TYPE_WECHAT));

		mManager.clearLoginToken(mActivity);
		assertFalse(mManager.isSessionValid(Utils.LOGIN_TYPE_GOOGLE));
		AccessTokenKeeper.writeLoginExpiresTime(mActivity);
		// After logout and reset, the read returns "" rather than the default "x", so login_type
		// was written as empty rather than left absent.
		mManager.logout();
		mManager.reset();
		assertFalse(mManager.isSessionValid(Utils.LOGIN_TYPE_GOOGLE));
		assertEquals("", Utils.getValueFromSharedpreference(mActivity, "login_type", "x"));
	}

	@Test
	public void xaccountAppAccountIsReadAndRemoved() throws Exception {
		// Registers AccountProvider under its authority, so the insert and XAccountIsLogin both go
		// through that provider.
		Robolectric.setupContentProvider(AccountProvider.class, "com.velsatec.misdk.account.AccountProvider");
		Uri accounts = AccountManageService.ACCOUNTS;
		ContentValues row = new ContentValues();
		row.put("user_id", "X-42");
		row.put("user_name", "mia");
		row.put("user_type", 1);
		row.put("user_status", 1);
		mActivity.getContentResolver().insert(accounts, row);
		ShouHuanStore store = new ShouHuanStore(mActivity);
		assertTrue(store.XAccountIsLogin());
		// getXAccountOpenId returns the signed-in row's user_id.
		assertEquals("X-42", mManager.getXAccountOpenId());

		// the app's account service, as the installed XAccount app offers it
		ComponentName service = new ComponentName("com.velsatec.mi", AccountManageService.class.getName());
		// The service component and its intent filter make the bind resolvable. The shadow then
		// answers the bind with AccountManageService's own binder.
		shadowOf(mActivity.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(mActivity.getPackageManager()).addIntentFilterForService(service,
				new IntentFilter("com.velsatec.mi.AccountManageService"));
		AccountManageService app = Robolectric.setupService(AccountManageService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
				app.onBind(null));
		// removeAccount works through the bound service. Idling the main looper runs the
		// connection callbacks before the checks.
		store.removeAccount("mia");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(store.XAccountIsLogin());
		assertNull(mManager.getXAccountOpenId());
	}

	@Test
	public void xaccountInAppLogin() throws Exception {
		// no XAccount app: the in-app log-in screen opens
		mManager.xAccountLogin();
		// With no XAccount app installed, the manager falls back to its own LoginActivity, started
		// for a result.
		Intent login = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		ShouHuanStore store = new ShouHuanStore(mActivity);
		HttpResult[] box = new HttpResult[1];
		// Accounts.into fills box when the call answers, and Accounts.await waits for it. Error 0
		// is success here, and the wrong password yields -5.
		store.registerByEmail("mia@mail.example", "mia", "secret1", null, null, Accounts.into(box));
		assertEquals(0, Accounts.await(box).mErrorNo);
		store.login("mia", "wrong1", null, Accounts.into(box));
		assertEquals(-5, Accounts.await(box).mErrorNo);
		assertFalse(store.MyAppIsLogin());
		// Signing in with the registered e-mail and the right password succeeds, although the
		// failed try used the user name.
		store.login("mia@mail.example", "secret1", null, Accounts.into(box));
		assertEquals(0, Accounts.await(box).mErrorNo);
		assertTrue(store.MyAppIsLogin());
		// The open id is the signed-in account's userid. With an expiry written, the XAccount
		// session becomes valid.
		String userid = store.MyAppGetMarsAccountInfo().userid;
		assertEquals(userid, mManager.getXAccountOpenId());
		AccessTokenKeeper.writeLoginExpiresTime(mActivity);
		assertTrue(mManager.isSessionValid(Utils.LOGIN_TYPE_XACCOUNT));

		// Logging out of the app ends the session even though the expiry time is still set.
		store.logoutMyApp();
		assertFalse(store.MyAppIsLogin());
		assertFalse(mManager.isSessionValid(Utils.LOGIN_TYPE_XACCOUNT));
	}
}
