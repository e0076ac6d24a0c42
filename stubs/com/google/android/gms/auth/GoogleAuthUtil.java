/* Stand-in for Google Play services' GoogleAuthUtil (the String-account getToken of the old API).
 * There is no Google account service on this machine: a token names the account it was issued for
 * (standin.<base64url account>.<serial>), which the userinfo stand-in (standin.GoogleUserInfoServer)
 * reads back. Each call issues a new token, so an invalidated one is never handed out again. */
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleAuthUtil {
	private static final AtomicInteger sSerial = new AtomicInteger();

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (TextUtils.isEmpty(accountName)) {
			throw new GoogleAuthException("BadUsername");
		}
		if (scope == null || !scope.startsWith("oauth2:")) {
			throw new GoogleAuthException("UnknownScope");
		}
		String account = Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		return "standin." + account + "." + sSerial.incrementAndGet();
	}

	public static void invalidateToken(Context context, String token) {
		// nothing is cached on this side
	}
}
