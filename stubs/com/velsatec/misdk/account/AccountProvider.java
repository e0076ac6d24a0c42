/* Stand-in for the external account app's account provider
 * (content://com.velsatec.misdk.account.AccountProvider/accounts). */
package com.velsatec.misdk.account;

public class AccountProvider extends RowsProvider {
	@Override
	protected String[] columns() {
		return new String[] { "_id", "email", "token", "user_id", "user_name", "user_type", "user_status",
				"last_visit", "member_id", "register_time" };
	}
}
