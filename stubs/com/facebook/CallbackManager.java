/* Stand-in for the Facebook SDK 4.x CallbackManager: keeps the callbacks registered for the login
 * request code and hands an activity result to them. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new com.facebook.login.LoginManager.CallbackManagerImpl();
		}
	}
}
