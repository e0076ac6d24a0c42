/* Stand-in for the Facebook SDK 4.x AccessToken: the user id and expiry the app reads. */
package com.facebook;

import java.util.Date;

public final class AccessToken {
	private final String mUserId;
	private final Date mExpires;

	public AccessToken(String userId, Date expires) {
		mUserId = userId;
		mExpires = expires;
	}

	public String getUserId() {
		return mUserId;
	}

	public Date getExpires() {
		return mExpires;
	}
}
