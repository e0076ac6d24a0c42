/*
 * Runs the second step of phone registration. It shows the phone number received from the first
 * step, takes the verification code, and submits it to registerByPhone along with the phone,
 * password and country name from the launching intent and the country code read through MyUtil. On
 * success it shows a toast and opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP. On failure it
 * maps the result status to a toast. Both the back key and the back image return to Register with
 * CLEAR_TOP rather than simply finishing.
 */
package com.velsatec.mars.layout;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.SystemBarTintManager;
import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.sdk.ShouHuanStore;

public class RegisterByPhoneGetCode extends Activity implements
		android.view.View.OnClickListener {
	private ImageView mBack;
	private Button mSubmit;
	private EditText mCode;
	private TextView mPhone;
	private ShouHuanStore mUserAccountStore;
	private ProgressDialog mProgressDialog;
	/**
	 * Kept from onCreate so that submit can read the phone, password and country extras.
	 */
	private Intent intent;
	private Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_by_phone_getcode);
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setTitle(R.string.verification_code);
		// The translucent bars together with the tint manager let the system bars show a tint
		// behind them.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);  	
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		mBack = (ImageView) findViewById(R.id.register_phone_getCode_back);
		mSubmit = (Button) findViewById(R.id.register_phone_getCode_submit);
		mCode = (EditText) findViewById(R.id.register_phone_getCode_code);
		mPhone = (TextView) findViewById(R.id.register_phone_getCode_phone);
		mBack.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
		mUserAccountStore = new ShouHuanStore(this);
		intent = getIntent();		
		mPhone.setText(intent.getStringExtra("phone"));
		MyUtil.showSoftInput(mCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press (repeat count 0) is redirected to Register and consumed. Repeats
		// from a held key fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(mContext, Register.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.register_phone_getCode_back) {
			Intent intent = new Intent();
			intent.setClass(mContext, Register.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.register_phone_getCode_submit) {
			mProgressDialog = MyUtil.getDialog(mContext, getString(R.string.prompt),
					getString(R.string.register_progress));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			mUserAccountStore.registerByPhone(
					intent.getStringExtra("phone"),
					intent.getStringExtra("password"),
					MyUtil.getCountryCode(mContext),
					intent.getStringExtra("country"), 
					mCode.getText().toString(),
					new HttpCallback() {
						@Override
						public void httpResult(HttpResult result) {
							// Dismissed before branching, so the dialog clears on every outcome.
							mProgressDialog.dismiss();
							if (result.mErrorNo == 0) {
								Toast.makeText(mContext,
										getString(R.string.register_success),
										Toast.LENGTH_LONG).show();
								Intent intent = new Intent();
								intent.setClass(RegisterByPhoneGetCode.this,
										LoginActivity.class);
								// CLEAR_TOP drops the registration screens above an existing login
								// screen in the back stack.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								int status = result.getStatus();
								// 13 shows server_error, 15 and 32 show the server message when it
								// is non-empty, 33 shows the timeout text and 34 the code error.
								// Any other status shows nothing.
								switch (status) {
								case 13:
									Toast.makeText(
											mContext,
											getString(R.string.server_error),
											Toast.LENGTH_LONG).show();
									break;
								case 15:
									String info = result.getMessage();
									if (info != null&&(!"".equals(info))) {
										Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
									}
									break;
								case 32:
									String info1 = result.getMessage();
									if (info1 != null&&(!"".equals(info1))) {
										Toast.makeText(mContext, info1, Toast.LENGTH_LONG).show();
									}
									break;
								case 33:
									Toast.makeText(
											mContext,
											getString(R.string.message_time_out),
											Toast.LENGTH_LONG).show();
									break;
								case 34:
									Toast.makeText(
											mContext,
											getString(R.string.message_code_error),
											Toast.LENGTH_LONG).show();
									break;
								default:
									break;
								}
							}
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes the screen and still passes the item to super; it does not go through the
		// Register path that back uses.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);

	}
}
