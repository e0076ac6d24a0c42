/* Stand-in for the Facebook SDK 4.x LoginManager. With no Facebook app on this machine a login request
 * starts the SDK's login activity action, which nothing answers; a result that does come back is handed
 * to the registered callbacks: RESULT_OK with the extras "user_id" and "expires" (ms) gives
 * onSuccess, anything else onCancel. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class LoginManager {
	private static final String TAG = "LoginManager";
	public static final int REQUEST_CODE = 64206;
	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Log.d(TAG, "login with " + permissions);
		Intent intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY");
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (Exception e) {
			Log.w(TAG, "no Facebook login activity: " + e);
		}
	}

	public static class CallbackManagerImpl implements CallbackManager {
		private final List<FacebookCallback<LoginResult>> mCallbacks = new ArrayList<FacebookCallback<LoginResult>>();

		public void register(FacebookCallback<LoginResult> callback) {
			mCallbacks.add(callback);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode != REQUEST_CODE) {
				return false;
			}
			for (FacebookCallback<LoginResult> callback : mCallbacks) {
				if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("user_id")) {
					AccessToken token = new AccessToken(data.getStringExtra("user_id"),
							new Date(data.getLongExtra("expires", 0)));
					callback.onSuccess(new LoginResult(token));
				} else {
					callback.onCancel();
				}
			}
			return true;
		}
	}
}
