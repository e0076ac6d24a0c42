/* Stand-in for Google Play services' AccountPicker: builds the chooser intent; the account comes back
 * in AccountManager.KEY_ACCOUNT_NAME as with the real picker. */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
		intent.setPackage("com.google.android.gms");
		intent.putExtra("allowableAccountTypes", allowableAccountTypes);
		intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
		return intent;
	}
}
