/* Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookSdk): a plain stand-in with only the
 * members the app calls; there is no Facebook app or server on this machine. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context sContext;

	public static synchronized void sdkInitialize(Context applicationContext) {
		sContext = applicationContext;
	}
}
