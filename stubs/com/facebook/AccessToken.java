/* Stand-in for the Facebook SDK 4.x AccessToken: the user id and expiry the app reads. */
package com.facebook;

import java.util.Date;

public final class AccessToken {
	private final String mToken;
	private final String mUserId;
	private final Date mExpires;

	public AccessToken(String token, String userId, Date expires) {
		mToken = token;
		mUserId = userId;
		mExpires = expires;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserId() {
		return mUserId;
	}

	public Date getExpires() {
		return mExpires;
	}
}
