package com.draletra.smart.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.velsatec.mars.sdk.AccountInfo;
import com.velsatec.mars.sdk.ShouHuanStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The third-party log-ins (WeChat, QQ, XAccount) and their sessions. A session holds while its
 * expiry time in the prefs (AccessTokenKeeper) lies ahead: WeChat and QQ keep their own,
 * the other types share Utils.KEY_EXPIRES_TIME. The context given to getInstance last is the
 * screen that starts the log-ins.
 */
public class ThirdpartLoginManager {
	private static final String TAG = "ThirdpartLoginManager";
	public static final String WECHAT_APP_ID = "wxYOUR_APP_ID";
	public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	private static final String WECHAT_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

	private static ThirdpartLoginManager mInstance;
	private Context mContext;
	private IWXAPI mWXApi;
	private Tencent mTencent;
	private ShouHuanStore mStore;
	private WechatLogin.WechatLoginSuccess mWechatCallback;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private ThirdpartLoginManager(Context context) {
		Context appContext = context.getApplicationContext();
		mWXApi = WXAPIFactory.createWXAPI(appContext, WECHAT_APP_ID, true);
		mWXApi.registerApp(WECHAT_APP_ID);
		mTencent = Tencent.createInstance(QQ_APP_ID, appContext);
		mStore = new ShouHuanStore(appContext);
	}

	public static synchronized ThirdpartLoginManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ThirdpartLoginManager(context);
		}
		mInstance.mContext = context;
		return mInstance;
	}

	/**
	 * Asks WeChat for an auth code; WeChat answers in WXEntryActivity.
	 */
	public void wechatLogin() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "smart_wear_login";
		mWXApi.sendReq(req);
	}

	public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		mWXApi.handleIntent(intent, handler);
	}

	public void setWechatCallback(WechatLogin.WechatLoginSuccess callback) {
		mWechatCallback = callback;
	}

	/**
	 * Exchanges the auth code for the user's openid off the main thread. On success the WeChat
	 * session starts and the callback gets the openid on the main thread; a failure ends the session.
	 */
	public void getWeiXinInfo(Context context, final String code) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String openId = null;
				try {
					URL url = new URL(WECHAT_TOKEN_URL + "?appid=" + WECHAT_APP_ID + "&secret=" + WECHAT_APP_SECRET
							+ "&code=" + URLEncoder.encode(code, "UTF-8") + "&grant_type=authorization_code");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(Utils.CONNECT_TIME_OUT);
					connection.setReadTimeout(Utils.CONNECT_TIME_OUT);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						JSONObject json = new JSONObject(new String(Utils.readStream(is), "UTF-8"));
						Log.d(TAG, "wechat token: " + json.optString("errmsg", "ok"));
						openId = json.optString("openid", null);
					}
				} catch (Exception e) {
					Log.w(TAG, "getWeiXinInfo: " + e);
				}
				final String userId = openId;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(userId)) {
							AccessTokenKeeper.clearWechatExpiresTime(appContext);
							return;
						}
						Utils.saveValueToSharedpreference(appContext, Utils.KEY_WECHAT_EXPIRES_TIME,
								System.currentTimeMillis() + Utils.LOGIN_EXPIRES_TIME);
						if (mWechatCallback != null) {
							mWechatCallback.onWechatLoginSuccess(userId);
						}
					}
				});
			}
		}).start();
	}

	private IUiListener mQQListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			try {
				JSONObject json = (JSONObject) response;
				String openId = json.getString("openid");
				String expiresIn = json.getString("expires_in");
				mTencent.setOpenId(openId);
				mTencent.setAccessToken(json.getString("access_token"), expiresIn);
				Utils.saveValueToSharedpreference(mContext, AccessTokenKeeper.KEY_QQ_EXPIRES_TIME,
						System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
				RequestManager.getInstance().requestLoginByThird(openId, Utils.THIRD_LOGIN_TYPE_QQ);
			} catch (Exception e) {
				Log.w(TAG, "QQ answer: " + e);
				AccessTokenKeeper.clearQQ(mContext);
			}
		}

		@Override
		public void onError(UiError error) {
			Log.w(TAG, "QQ error " + error.errorCode + ": " + error.errorMessage);
			AccessTokenKeeper.clearQQ(mContext);
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "QQ login cancelled");
		}
	};

	public void qqLogin() {
		mTencent.login((Activity) mContext, "all", mQQListener);
	}

	public void onActivityResultData(int requestCode, int resultCode, Intent data) {
		Tencent.onActivityResultData(requestCode, resultCode, data, mQQListener);
	}

	/**
	 * Opens the XAccount app's log-in when a new enough one is installed, else this app's own.
	 */
	public void xAccountLogin() {
		ShouHuanStore store = new ShouHuanStore(mContext);
		if (store.isExistXAccount() && store.isNewXAccountVersion()) {
			store.enterXAccountLogin();
		} else {
			store.enterMyAppLogin();
		}
	}

	/**
	 * The user id of the XAccount app's account, else of this app's own account, else null.
	 */
	public String getXAccountOpenId() {
		AccountInfo account = mStore.XAccountGetAccount();
		if (account != null) {
			return account.mUserId;
		}
		if (mStore.MyAppIsLogin()) {
			return mStore.MyAppGetMarsAccountInfo().userid;
		}
		return null;
	}

	public boolean isSessionValid(String type) {
		long now = System.currentTimeMillis();
		if (TextUtils.isEmpty(type)) {
			return false;
		} else if (Utils.LOGIN_TYPE_WECHAT.equals(type)) {
			return Utils.getValueFromSharedpreference(mContext, Utils.KEY_WECHAT_EXPIRES_TIME, 0L) > now;
		} else if (Utils.LOGIN_TYPE_QQ.equals(type)) {
			return Utils.getValueFromSharedpreference(mContext, AccessTokenKeeper.KEY_QQ_EXPIRES_TIME, 0L) > now;
		}
		boolean valid = Utils.getValueFromSharedpreference(mContext, Utils.KEY_EXPIRES_TIME, 0L) > now;
		if (Utils.LOGIN_TYPE_XACCOUNT.equals(type)) {
			valid = valid && getXAccountOpenId() != null;
		}
		return valid;
	}

	/**
	 * Ends every session by clearing the expiry times.
	 */
	public void clearLoginToken(Context context) {
		AccessTokenKeeper.clear(context);
		AccessTokenKeeper.clearQQ(context);
		AccessTokenKeeper.clearWechatExpiresTime(context);
	}

	/**
	 * Signs out of QQ and of this app's own XAccount, and ends the sessions.
	 */
	public void logout() {
		mTencent.logout(mContext);
		mStore.logoutMyApp();
		clearLoginToken(mContext);
	}

	/**
	 * Forgets the chosen log-in type, so the next start shows the log-in choices.
	 */
	public void reset() {
		Utils.saveValueToSharedpreference(mContext, "login_type", "");
		mWechatCallback = null;
	}
}
