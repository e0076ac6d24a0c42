/*
 * Drives a sign-in screen that offers several third-party login routes and the email account
 * screens, and moves on by itself when a stored session is still valid. Each provider click saves
 * its name under "login_type" in shared preferences, and onActivityResult reads that key back to
 * decide which handler gets the returned intent. Each provider route that completes calls
 * requestLoginByThird on the shared RequestManager with a provider user id. RequestManager then
 * reports through onPreExecute, onSuccess, onFailure and onLogged, which show or dismiss the
 * progress dialog and open the next screen. Google sign-in gets its token and profile id on a
 * background thread and passes results to the main-thread handler as messages, while a broadcast
 * receiver lets other components close this screen or clear the login token.
 */
package com.draletra.smart.login;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.SmartWearApplication;
import com.draletra.smart.TipsActivity;
import com.draletra.smart.WelcomeActivity;
import com.draletra.smart.net.CustomTextHttpResponseHandler;
import com.draletra.smart.net.HttpUtils;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.wxapi.FinishActivityReceiver;
import com.draletra.smart.wxapi.ProgressDialogUtils;
import com.velsatec.mars.layout.LoginActivity;
import com.velsatec.mars.sdk.ShouHuanStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class WheatekMainLoginActivity extends Activity implements View.OnClickListener, WechatLogin.WechatLoginSuccess, NetResultCallback, CustomTextHttpResponseHandler.OnLoggedCallback, FinishActivityReceiver.FinishCallback {

	private static final String TAG = "WheatekMainLoginActivity";
	private String mStrLogin;
	private ProgressDialogUtils mProgressDialog;
	private ThirdpartLoginManager mLoginManager;
	private CallbackManager mCallbackManager;

	/**
	 * The "oauth2:" prefix followed by space-separated scopes is the scope format
	 * GoogleAuthUtil.getToken accepts; GoogleAuthRunnable uses it for both token requests.
	 */
	private static final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile";
	private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
	private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
	/**
	 * The access token is appended as a query parameter, and the "id" field of the JSON reply
	 * becomes the user id sent to the server.
	 */
	private static final String GOOGLE_AUTH_URL = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";
	/**
	 * onActivityResult accepts both Google codes, so the consent screen's result restarts the same
	 * token flow.
	 */
	private static final int REQ_CODE_GOOGLE_LOGIN = 1001;
	private static final int REQUEST_AUTHORIZATION = 1002;
	private static final int WEIBO_REQUEST_CODE = 1003;

	/**
	 * Message codes handled by mHandler, mostly sent from GoogleAuthRunnable on its worker thread.
	 */
	private static final int MSG_AUTH = 0;
	private static final int MSG_AUTH_FAIL = 1;
	private static final int MSG_NET_ERROR = 2;
	private static final int MSG_GOOGLE_LOGIN = 3;

	private String mStrGoogleAuth;
	private FinishActivityReceiver mReceiver;
	private RequestManager mRequestManager;

	/**
	 * A Handler built without a Looper binds to the constructing thread, here the main thread, so
	 * its toasts and dialog calls run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GOOGLE_LOGIN:
				String userId = "";
				if (msg != null && msg.getData() != null) {
					// GoogleAuthRunnable sends the bundle as msg.obj, so the id is read from
					// there; userId stays "" if no id is found.
					Bundle bundle = (Bundle) msg.obj;
					userId = bundle.getString("userid");
					Log.d(TAG, "MSG userId: " + userId);
				}

				// As in the Facebook and X account routes, the login time is saved before the
				// server login request is made.
				AccessTokenKeeper.writeLoginExpiresTime(WheatekMainLoginActivity.this);
				mRequestManager.requestLoginByThird(userId, Utils.THIRD_LOGIN_TYPE_GOOGLE);

				break;
			case MSG_AUTH:
				mProgressDialog.show(mStrGoogleAuth);
				break;
			case MSG_AUTH_FAIL:
				mProgressDialog.dismiss();
				Toast.makeText(WheatekMainLoginActivity.this, R.string.auth_fail, Toast.LENGTH_SHORT).show();
				break;
			case MSG_NET_ERROR:
				mProgressDialog.dismiss();
				Toast.makeText(WheatekMainLoginActivity.this, R.string.toast_http_exception, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before setContentView inflates the layout that holds the Facebook
		// LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		mCallbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.activity_main);
		int color = getResources().getColor(R.color.actionbar_bg);
		Utils.setStatusBarStyle(this, color);

		// bindWidgets registers the Facebook callback with mCallbackManager, so that field must
		// already exist.
		bindWidgets();
		init();
		mRequestManager = RequestManager.getInstance();
		mRequestManager.registerCallback(this);

		mProgressDialog = new ProgressDialogUtils(this);

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.login_main_actionbar);

		// isNeedAuthLogin below reads mLoginManager, so it must be set before the session check.
		mLoginManager = ThirdpartLoginManager.getInstance(this);

		mReceiver = new FinishActivityReceiver();
		mReceiver.setCallback(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.action.ACTIVITY_FINISH");
		filter.addAction("com.android.action.CLEAR_TOKEN");
		registerReceiver(mReceiver, filter);

		// With a valid session, a stored "logged" value of 1 goes to the main screens and finishes
		// this one; any other value opens personal info and leaves this screen on the back stack.
		if (!isNeedAuthLogin()) {
			int logged = Utils.getValueFromSharedpreference(this, "logged", 0);
			if (logged == 1) {
				jumpToMainUIActivity();
			} else {
				jumpToUserInfoActivity();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume.");
		String type = Utils.getValueFromSharedpreference(this, "login_type", "");
		// When the saved type is wechat, any progress dialog still shown is dismissed on return to
		// this screen.
		if (type.equals("wechat")) {
			mProgressDialog.dismiss();
		}
		// Both jump methods call removeCallback, so callbacks are registered again on each resume
		// to get responses once this screen is visible again.
		mRequestManager.registerCallback(this);
		mRequestManager.setLoggedCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		HttpUtils.cancelRequests(SmartWearApplication.getContext(), true);
	}

	private void bindWidgets() {
		Button login = (Button) findViewById(R.id.login_btn);
		login.setOnClickListener(this);

		ImageView wechat = (ImageView) findViewById(R.id.wechat);
		ImageView qq = (ImageView) findViewById(R.id.qq);
		ImageView weibo = (ImageView) findViewById(R.id.weibo);
		wechat.setOnClickListener(this);
		qq.setOnClickListener(this);
		weibo.setOnClickListener(this);

		ImageView google = (ImageView) findViewById(R.id.google);
		google.setOnClickListener(this);

		LoginButton facebookBtn = (LoginButton) findViewById(R.id.facebook_button);
		facebookBtn.setOnClickListener(this);
		// On success the token's user id goes to the server as a Facebook login; cancel and error
		// only log, so no dialog or toast appears.
		facebookBtn.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult result) {
				Log.d(TAG, "onSuccess result: " + result);
				AccessToken token = result.getAccessToken();
				String userId = token.getUserId();
				Date date = token.getExpires();
				Log.d(TAG, "onSuccess userId: " + userId);
				Log.d(TAG, "onSuccess date: " + date);
				AccessTokenKeeper.writeLoginExpiresTime(WheatekMainLoginActivity.this);
				mRequestManager.requestLoginByThird(userId, Utils.THIRD_LOGIN_TYPE_FACEBOOK);
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "onCancel. ");
			}

			@Override
			public void onError(FacebookException error) {
				Log.d(TAG, "onError error: " + error);
			}

		});

		ImageView xAccount = (ImageView) findViewById(R.id.xaccount);
		xAccount.setOnClickListener(this);
		// Both account buttons open WheatekLoginActivity and differ only in the fragment index
		// passed in onClick.
		findViewById(R.id.btn_account_exist).setOnClickListener(this);
		findViewById(R.id.btn_account_new).setOnClickListener(this);

	}

	private void init() {
		Resources rs = getResources();
		mStrLogin = rs.getString(R.string.login_prompt);
		mStrGoogleAuth = rs.getString(R.string.google_auth);
	}

	private void jumpToMainUIActivity() {
		// Dropping the callback first keeps later RequestManager responses away from an activity
		// that is about to finish.
		mRequestManager.removeCallback();
		Intent intent;
		if (Utils.isTipsPrompt(this)) {
			intent = new Intent(this, TipsActivity.class);
		} else {
			intent = new Intent(this, WelcomeActivity.class);
		}
		// CLEAR_TOP removes any activities above an existing instance of the target; finish then
		// removes this login screen as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Unlike jumpToMainUIActivity this does not finish, so the user can come back to the login
	 * screen.
	 */
	private void jumpToUserInfoActivity() {
		mRequestManager.removeCallback();
		Intent userInfoIntent = new Intent(this, FeaturesFragmentActivity.class);
		userInfoIntent.putExtra("index", Utils.FRAGMENT_PERSONAL_INFO);
		userInfoIntent.putExtra("flag", "isLogin");
		startActivity(userInfoIntent);
	}

	private boolean isNeedAuthLogin() {
		// Validity is checked for the last provider used; before any login the type is "" and that
		// value is passed through unchanged.
		String type = Utils.getValueFromSharedpreference(this, "login_type", "");
		return !mLoginManager.isSessionValid(type);
	}

	@Override
	public void onClick(View view) {

		// Provider branches store login_type before starting, because onActivityResult decides by
		// that value and not by request code.
		switch (view.getId()) {
		case R.id.wechat:
			Utils.saveValueToSharedpreference(this, "login_type", "wechat");
			mLoginManager.wechatLogin();
			break;
		case R.id.qq:
			Utils.saveValueToSharedpreference(this, "login_type", "qq");
			mLoginManager.qqLogin();
			break;
		case R.id.xaccount:
		case R.id.login_btn:
			Utils.saveValueToSharedpreference(this, "login_type", "xaccount");

			// If the X account SDK already reports a signed-in user, the stored openid is sent to
			// the server at once without another SDK login.
			ShouHuanStore shouHuanStore = new ShouHuanStore(this);
			if (shouHuanStore.XAccountIsLogin()) {
				xaccountLogin();
			} else {
				mLoginManager.xAccountLogin();
			}
			break;
		case R.id.google:
			Utils.saveValueToSharedpreference(this, "login_type", "google");

			try {
				// The picker only lists "com.google" accounts; the chosen name comes back in the
				// result intent under KEY_ACCOUNT_NAME.
				Intent googleIntent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
				startActivityForResult(googleIntent, REQ_CODE_GOOGLE_LOGIN);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.google_play_service, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			break;

		case R.id.btn_account_exist:
		case R.id.btn_account_new:
			Intent accountIntent = new Intent(this, WheatekLoginActivity.class);
			// The existing-account button opens the login fragment and the new-account button the
			// email registration fragment; login_type is left as it was.
			accountIntent.putExtra("index", view.getId() == R.id.btn_account_exist ? Utils.FRAGMENT_INDEX_LOGIN : Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_EMAIL);
			startActivity(accountIntent);
			break;

		case R.id.facebook_button:
			Log.d(TAG, "facebook login.");
			Utils.saveValueToSharedpreference(this, "login_type", "facebook");

			// The result comes back through onActivityResult, which passes it to mCallbackManager
			// to fire the callback set up in bindWidgets.
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
		Log.d(TAG, "data: " + data);

		String loginType = Utils.getValueFromSharedpreference(this, "login_type", "");
		Log.d(TAG, "loginType: " + loginType);

		// An empty type means no provider was chosen, so the result is ignored.
		if (!TextUtils.isEmpty(loginType)) {
			if (loginType.equals("qq")) {

				mLoginManager.onActivityResultData(requestCode, resultCode, data);

			} else if (loginType.equals("weibo")) {

			} else if (loginType.equals("google")) {

				// A null data intent, or any other request code, starts no token work and shows no
				// dialog.
				if ((requestCode == REQ_CODE_GOOGLE_LOGIN || requestCode == REQUEST_AUTHORIZATION) && data != null) {
					mHandler.obtainMessage(MSG_AUTH).sendToTarget();

					String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					Log.d(TAG, "name: " + name);

					// Each attempt gets its own thread; quitSafely after post still lets the
					// queued runnable run before the looper stops.
					HandlerThread handlerThread = new HandlerThread("google_auth");
					handlerThread.start();
					Handler handler = new Handler(handlerThread.getLooper());

					GoogleAuthRunnable runnable = new GoogleAuthRunnable(name);
					// Cancelling the dialog sets the runnable's cancel flag, which it checks
					// before its network steps and before sending failure messages.
					if (mProgressDialog != null) {
						mProgressDialog.setCallback(runnable);
					}

					handler.post(runnable);
					handlerThread.quitSafely();

				}

			} else if (loginType.equals("facebook")) {
				mCallbackManager.onActivityResult(requestCode, resultCode, data);
			} else if (loginType.equals("xaccount")) {
				// Any result other than the SDK's cancel code continues to the server login.
				if (resultCode == LoginActivity.RESULT_CANCEL_LOGIN) {
					// 用户取消授权登录
					return;
				}

				xaccountLogin();
			}

		}
	}

	private void xaccountLogin() {
		// The openid comes from the login manager, filled by the X account SDK flow.
		String openid = mLoginManager.getXAccountOpenId();
		Log.d(TAG, "openid: " + openid);
		// save login  time
		AccessTokenKeeper.writeLoginExpiresTime(this);
		mRequestManager.requestLoginByThird(openid, Utils.THIRD_LOGIN_TYPE_XACCOUNT);
	}

	/**
	 * Runs on the worker thread and talks to the UI only through mHandler messages, apart from
	 * starting the consent activity.
	 */
	private class GoogleAuthRunnable implements Runnable, ProgressDialogUtils.OnCancleCallback {
		private String mAccountName;
		private boolean mIsCancelled;

		public GoogleAuthRunnable(String accountName) {
			mAccountName = accountName;
		}

		@Override
		public void run() {
			try {
				// This first token may be a cached one, which the code replaces just below.
				String token = GoogleAuthUtil.getToken(WheatekMainLoginActivity.this, mAccountName, SCOPES);
				Log.d(TAG, "old token obtained");

				if (!mIsCancelled) {
					// drop the cached token and fetch a fresh one
					GoogleAuthUtil.invalidateToken(WheatekMainLoginActivity.this, token);
					token = GoogleAuthUtil.getToken(WheatekMainLoginActivity.this, mAccountName, SCOPES);
					Log.d(TAG, "new token obtained");

					URL url = new URL(GOOGLE_AUTH_URL + token);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					if (!mIsCancelled) {
						int resultCode = connection.getResponseCode();
						Log.d(TAG, "resultCode: " + resultCode);

						if (resultCode == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
							try {
								byte[] data = Utils.readStream(is);
								String json = new String(data);
								Log.d(TAG, "json: " + json);

								if (!TextUtils.isEmpty(json)) {
									// A reply without an "id" field makes getString throw, and the
									// catch below then sends MSG_AUTH_FAIL unless the attempt was
									// cancelled.
									String userId = new JSONObject(json).getString("id");
									Log.d(TAG, "userId: " + userId);
									Bundle bundle = new Bundle();
									bundle.putString("userid", userId);
									mHandler.obtainMessage(MSG_GOOGLE_LOGIN, bundle).sendToTarget();
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (!mIsCancelled) {
									mHandler.obtainMessage(MSG_AUTH_FAIL).sendToTarget();
								}
							}

						} else if (resultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							// Server auth error, please do not retry your request
							GoogleAuthUtil.invalidateToken(WheatekMainLoginActivity.this, token);
							Log.w(TAG, "Google server auth fail.");
							// get token fail
							if (!mIsCancelled) {
								mHandler.obtainMessage(MSG_AUTH_FAIL).sendToTarget();
							}
						}
					}

				}

			} catch (UserRecoverableAuthException e) {
				// ask the user to grant access, the result comes back with REQUEST_AUTHORIZATION
				Intent intent = e.getIntent();
				// The consent result returns with REQUEST_AUTHORIZATION while login_type is still
				// "google", so onActivityResult starts a new runnable.
				startActivityForResult(intent, REQUEST_AUTHORIZATION);
				e.printStackTrace();
			} catch (IOException e) {
				String message = e.getMessage();
				Log.w(TAG, "message: " + message);
				// Only an IOException whose message is exactly "NetworkError" shows the network
				// toast; any other I/O failure is only printed.
				if ("NetworkError".equals(message)) {
					if (!mIsCancelled) {
						mHandler.obtainMessage(MSG_NET_ERROR).sendToTarget();
					}
				} else {
					e.printStackTrace();
				}
			} catch (GoogleAuthException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel() {
			mIsCancelled = true;
		}

	}

	@Override
	public void onWechatLoginSuccess(String openId) {
	}

	@Override
	public void onPreExecute() {
		Log.d(TAG, "onPreExecute.");
		mProgressDialog.show(mStrLogin);
	}

	@Override
	public void onSuccess(String request) {
		Log.d(TAG, "onSuccess request: " + request);

		// Only the email and third-party login requests end the flow here; other request names are
		// ignored.
		if (request.equals("b_login_by_email") || request.equals("b_login_by_third")) {
			mProgressDialog.dismiss();

			jumpToMainUIActivity();
		}
	}

	/**
	 * Both saved token sets are cleared through AccessTokenKeeper and the dialog is closed; both
	 * onFailure overloads end here.
	 */
	private void release() {
		AccessTokenKeeper.clearQQ(this);
		AccessTokenKeeper.clear(this);
		mProgressDialog.dismiss();
	}

	@Override
	public void onFailure() {
		release();
	}

	@Override
	public void onFailure(String errMessage) {
		release();
	}

	@Override
	public void onLogged(int logged) {
		Log.d(TAG, "onLogged logged: " + logged);

		if (logged == 1) {
			jumpToMainUIActivity();
		} else {
			// needs user create data
			jumpToUserInfoActivity();
		}
		mProgressDialog.dismiss();
	}

	@Override
	public void onActivityFinish() {
		finish();
	}

	@Override
	public void onClearToken() {
		Log.d(TAG, "onClearToken.");
		mLoginManager.clearLoginToken(this);
	}

	@Override
	public void onCancel() {

	}

}
