/*
 * Collects the login name and password, shows a blocking progress dialog and passes them to
 * ShouHuanStore.login. Its HttpCallback closes the dialog and then either finishes with RESULT_OK
 * or shows a toast chosen from the HttpResult error number and server status. The country row
 * opens PinnedSectionListActivity with request code 2, and the picked code is stored through
 * MyUtil and shown. MyUtil.getCountryCode supplies that code later, when the name is all digits.
 */
package com.velsatec.mars.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.sdk.ShouHuanStore;

/**
 * In-app login to the account server: a user name, e-mail or phone number (the phone with the
 * chosen country code) and the password. A success is saved by ShouHuanStore and returns
 * RESULT_OK to the caller; leaving with Back returns RESULT_CANCEL_LOGIN.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Returned when the user leaves with Back, so the caller can tell a dismissed login from a
	 * finished one.
	 */
	public static final int RESULT_CANCEL_LOGIN = 1102;
	private EditText mUsername;
	private EditText mPassword;
	private TextView mCountry, mCountryCode;
	private ShouHuanStore mUserAccountStore;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_login);
		mUsername = (EditText) findViewById(R.id.login_username);
		mPassword = (EditText) findViewById(R.id.login_pw);
		mCountry = (TextView) findViewById(R.id.login_country);
		mCountryCode = (TextView) findViewById(R.id.login_countryCode);
		LinearLayout countryArea = (LinearLayout) findViewById(R.id.login_country_and_contryCode);
		Button login = (Button) findViewById(R.id.login_button);
		countryArea.setOnClickListener(this);
		login.setOnClickListener(this);
		findViewById(R.id.login_to_register).setOnClickListener(this);
		findViewById(R.id.login_to_forgetPw).setOnClickListener(this);
		// Created once for the screen and used by every login attempt.
		mUserAccountStore = new ShouHuanStore(this);
		// Fills both country labels from the stored code, or from the phone's locale country when
		// none was picked yet.
		MyUtil.getDefaultCountry(this, mCountry, mCountryCode);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.login_country_and_contryCode) {
			// Request code 2 is the one onActivityResult checks for the picker's answer.
			startActivityForResult(new Intent(this, PinnedSectionListActivity.class), 2);
		} else if (id == R.id.login_to_register) {
			startActivity(new Intent(this, Register.class));
		} else if (id == R.id.login_to_forgetPw) {
			startActivity(new Intent(this, ForgetPassword.class));
		} else if (id == R.id.login_button) {
			String username = mUsername.getText().toString().trim();
			String password = mPassword.getText().toString();
			// Only the name is trimmed, so a password made of spaces is sent as typed.
			if ("".equals(username) || "".equals(password)) {
				Toast.makeText(this, getString(R.string.info_error), Toast.LENGTH_SHORT).show();
				return;
			}
			mProgressDialog = MyUtil.getDialog(this, getString(R.string.prompt), getString(R.string.login_progress));
			// The dialog can't be cancelled because the login callback is what dismisses it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// Only a phone number is sent with its country code.
			String countryCode = TextUtils.isDigitsOnly(username) ? MyUtil.getCountryCode(this) : null;
			mUserAccountStore.login(username, password, countryCode, new HttpCallback() {
				@Override
				public void httpResult(HttpResult result) {
					mProgressDialog.dismiss();
					// Order matters. The two -5 statuses get their own messages, -1 and -7 get
					// theirs, and anything else (-3, or -5 with another status) falls through to
					// the server error. For example, mErrorNo -5 with status 6116 shows the
					// wrong-password text.
					if (result.mErrorNo == 0) {
						setResult(RESULT_OK);
						finish();
					} else if (result.mErrorNo == -5 && result.getStatus() == 6115) {
						toast(R.string.user_not_exists);
					} else if (result.mErrorNo == -5 && result.getStatus() == 6116) {
						toast(R.string.username_password_error);
					} else if (result.mErrorNo == -1) {
						toast(R.string.request_time_out);
					} else if (result.mErrorNo == -7) {
						toast(R.string.no_network);
					} else {
						toast(R.string.server_error);
					}
				}
			});
		}
	}

	private void toast(int res) {
		Toast.makeText(this, getString(res), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCEL_LOGIN);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the picker always sets data. The code is stored without "+" so MyUtil can
		// match it against R.array.CountryCodes; "+" is added only on the label.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			String code = data.getStringExtra("countryCode");
			MyUtil.setCountryCode(this, code);
			mCountry.setText(data.getStringExtra("country"));
			mCountryCode.setText("+" + code);
		}
	}
}
