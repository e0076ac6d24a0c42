/* Stand-in for the external account app com.velsatec.mi: its bound service (action
 * com.velsatec.mi.AccountManageService) whose removeAccount signs the named user out of the app by
 * deleting that user's rows from its account provider. */
package com.velsatec.mi;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.velsatec.mi.aidl.AIDLAccountService;

public class AccountManageService extends Service {
	public static final Uri ACCOUNTS = Uri.parse("content://com.velsatec.misdk.account.AccountProvider/accounts");

	private final AIDLAccountService.Stub mBinder = new AIDLAccountService.Stub() {
		@Override
		public void removeAccount(String username) {
			getContentResolver().delete(ACCOUNTS, "user_name=?", new String[] { username });
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
