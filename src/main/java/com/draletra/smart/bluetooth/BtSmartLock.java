/*
 * Reports whether the phone is ready for lock-screen and smart-lock features, and opens the
 * matching system screens. Queries read the keyguard manager, the SDK level and two global
 * settings; the entry methods start settings activities as new tasks, so a non-activity context
 * works, while the smart-lock entry sends a broadcast.
 */
package com.draletra.smart.bluetooth;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.draletra.smart.R;

public class BtSmartLock {
	private static final String TAG = "BtSmartLock";
	private Context mContext;

	private static final String ENTRY_SMART_LOCK = "com.draletra.smart.ENTRY_SMART_LOCK";

	private KeyguardManager mKeyguardManager;

	public BtSmartLock(Context context) {
		this.mContext = context;
		mKeyguardManager = (KeyguardManager) mContext
				.getSystemService(Context.KEYGUARD_SERVICE);
	}

	/**
	 * Smart lock needs Android 5.0 (API 21) or later.
	 */
	public boolean supportSmartLock() {
		Log.d(TAG, "supportSmartLock: " + (Build.VERSION.SDK_INT >= 21));
		return Build.VERSION.SDK_INT >= 21;
	}

	public boolean hasSecurityLock() {
		// True when the keyguard is protected by a PIN, pattern, password or a locked SIM.
		Log.d(TAG, "hasSecurityLock: " + mKeyguardManager.isKeyguardSecure());
		return mKeyguardManager.isKeyguardSecure();
	}

	public boolean hasLoginGoogleAccount() {
		int hasGoogleAccount = Settings.Global.getInt(
				mContext.getContentResolver(),
				"bt_smartlock_has_account", 0);
		return hasGoogleAccount == 1;
	}

	public boolean hasTrustAgent() {
		int trustAgent = Settings.Global.getInt(mContext.getContentResolver(),
				"bt_smartlock_has_trust", 1);
		return trustAgent == 1;
	}

	public void entryKeyguardSecureSettings() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The settings activity is named by its exact class, so the launch needs the settings app
		// to expose that class.
		ComponentName componentName = new ComponentName("com.android.settings",
				"com.android.settings.ChooseLockGeneric");
		intent.setComponent(componentName);
		mContext.startActivity(intent);
	}

	public void entryGoogleLoginSettings() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName component = new ComponentName("com.android.settings",
				"com.android.settings.Settings$AccountSettingsActivity");
		intent.setComponent(component);
		// Tags the launch with "entry_type" set to "smartwear" for the settings screen.
		intent.putExtra("entry_type", "smartwear");
		mContext.startActivity(intent);
	}

	public void entryTrustAgentSettings() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName component = new ComponentName("com.android.settings",
				"com.android.settings.Settings$TrustAgentSettingsActivity");
		intent.setComponent(component);
		mContext.startActivity(intent);
	}

	public void entrySmartLockSettings() {
		try {
			// Sends a broadcast with the app's own action instead of starting an activity; any
			// exception is printed, and ActivityNotFoundException also shows a toast.
			Intent intent = new Intent(ENTRY_SMART_LOCK);
			mContext.sendBroadcast(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.not_install_gms, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
