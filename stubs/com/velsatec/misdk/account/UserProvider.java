/* Stand-in for the external account app's user provider
 * (content://com.velsatec.misdk.account.UserProvider/user). */
package com.velsatec.misdk.account;

public class UserProvider extends RowsProvider {
	@Override
	protected String[] columns() {
		return new String[] { "_id", "name", "age", "gender", "address", "headPortraitMd5", "headPortraitUrl",
				"modifyDate" };
	}
}
