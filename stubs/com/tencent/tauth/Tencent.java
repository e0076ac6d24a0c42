/* Stand-in for the QQ Connect SDK (com.tencent.tauth.Tencent), a plain stand-in: login starts the QQ
 * app's auth activity for Constants.REQUEST_LOGIN (nothing answers it on this machine); the answer the
 * QQ app returns (its JSON in the extra "key_response", or "key_error_code") is read back by
 * onActivityResultData and handed to the listener. The session keeps openid, token and expiry. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.connect.common.Constants;

import org.json.JSONObject;

public class Tencent {
	private static final String TAG = "Tencent";
	private final String mAppId;
	private String mOpenId;
	private String mAccessToken;
	private long mExpiresAt;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent().setClassName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
		intent.putExtra("client_id", mAppId);
		intent.putExtra("scope", scope);
		try {
			activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
		} catch (Exception e) {
			Log.w(TAG, "no QQ app: " + e);
			listener.onError(new UiError(-1, "no QQ app: " + e));
			return -1;
		}
		return 0;
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != Constants.REQUEST_LOGIN) {
			return false;
		}
		if (resultCode != Constants.ACTIVITY_OK || data == null) {
			listener.onCancel();
			return true;
		}
		int error = data.getIntExtra(Constants.KEY_ERROR_CODE, 0);
		String response = data.getStringExtra(Constants.KEY_RESPONSE);
		if (error != 0 || response == null) {
			listener.onError(new UiError(error, data.getStringExtra(Constants.KEY_ERROR_MSG)));
			return true;
		}
		try {
			listener.onComplete(new JSONObject(response));
		} catch (Exception e) {
			listener.onError(new UiError(-4, "bad response: " + response));
		}
		return true;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public void setAccessToken(String accessToken, String expiresInSeconds) {
		mAccessToken = accessToken;
		mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000L;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mOpenId != null && System.currentTimeMillis() < mExpiresAt;
	}

	public void logout(Context context) {
		mOpenId = null;
		mAccessToken = null;
		mExpiresAt = 0;
	}
}
