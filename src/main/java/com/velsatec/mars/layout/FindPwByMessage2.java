/*
 * Second step of SMS password recovery: takes the phone number passed from FindPwByMessage, the
 * SMS code, and a new password typed twice, and sends them with findpasswordByPhone. On success
 * LoginActivity opens with CLEAR_TOP; a failure status picks a toast message. The back key returns
 * to FindPwByMessage with CLEAR_TOP instead of simply closing this screen.
 */
package com.velsatec.mars.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.view.WindowManager;

import com.draletra.smart.R;
import com.draletra.smart.SystemBarTintManager;
import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.sdk.ShouHuanStore;
import com.velsatec.mars.utils.L;

public class FindPwByMessage2 extends Activity implements View.OnClickListener
{
  private ImageView mBack;
  private TextView mCountry, mCountryCode, mPhone;
  private EditText mCode, mPassword, mConfirmPassword;
  private Button mNext;
  private ProgressDialog mProgressDialog;
  private Context mContext;
  private ShouHuanStore mUserAccountStore;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.find_password_by_message2);

	mContext = this;
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	SystemBarTintManager tintManager = new SystemBarTintManager(this);
	tintManager.setStatusBarTintEnabled(true);
	tintManager.setNavigationBarTintEnabled(true);
	initView();

	Intent intent = getIntent();
	// The phone arrives in the phone extra and is shown in a TextView; the request later reads it
	// back from this view.
	mPhone.setText(intent.getStringExtra("phone"));
	MyUtil.showSoftInput(mCode);
  }

  private void initView()
  {
	mBack = (ImageView) findViewById(R.id.findPw2_message_back);
	mNext = (Button) findViewById(R.id.findPw2_message_next);
	mPhone = (TextView) findViewById(R.id.findPw2_message_phone);
	mCode = (EditText) findViewById(R.id.findPw2_messageCode);

	mUserAccountStore = new ShouHuanStore(this);
	
	mBack.setOnClickListener(this);
	mNext.setOnClickListener(this);
	
	mPassword = (EditText) findViewById(R.id.findPw3_byMessage_password);
	mPassword.setTypeface(Typeface.DEFAULT);
	mPassword.setTransformationMethod(new PasswordTransformationMethod());
	mConfirmPassword = (EditText) findViewById(R.id.findPw3_byMessage_password1);
	mConfirmPassword.setTypeface(Typeface.DEFAULT);
	mConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
	boolean result;
	// Only the first back-key event (repeat count 0) is intercepted. When FindPwByMessage is still
	// in the task, CLEAR_TOP brings it forward and finishes this activity above it. Returning true
	// stops the default back handling.
	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	{
	  Intent intent = new Intent();
	  intent.setClass(FindPwByMessage2.this.mContext, FindPwByMessage.class);
	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  startActivity(intent);
	  return true;
	}
	else
	{
	  result = super.onKeyDown(keyCode, event);
	}
	return result;
  }

  @Override
  public void onClick(View view)
  {
	final int id = view.getId();
	if (id == R.id.findPw2_message_back)
	{
	  finish();
	}
	else if (id == R.id.findPw2_message_next)
	{
	 // Checks run in order: code, both passwords filled, passwords equal, then connectivity; for
	 // example abc and abd fail at the equality check with the unequal-password toast.
	 if ("".equals(mCode.getText().toString()))
	  {
		// nothing to do without a verification code
	  }else if ("".equals(mPassword.getText().toString()) || "".equals(mConfirmPassword.getText().toString()))
	  {
		  Toast.makeText(mContext, getString(R.string.info_error), Toast.LENGTH_SHORT).show();
	  }else if (!mPassword.getText().toString().equals(mConfirmPassword.getText().toString()))
	  {
		  Toast.makeText(mContext, getString(R.string.password_confirm_password_unequal), Toast.LENGTH_SHORT).show();
	  }else {
		  if (MyUtil.isConnected(FindPwByMessage2.this))
		  {
				// The dialog is not cancelable, so only the response callback dismisses it.
				mProgressDialog = MyUtil.getDialog(FindPwByMessage2.this, getString(R.string.prompt), getString(R.string.retrieve_progress));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
				L.e("code--"+mCode.getText().toString());
				// The country code is read through MyUtil, where the first step stored the
				// picker's choice.
				mUserAccountStore.findpasswordByPhone(mPhone.getText().toString(), MyUtil.getCountryCode(mContext), 
						mCode.getText().toString(), mPassword.getText().toString(), new HttpCallback() {
					
					@Override
					public void httpResult(HttpResult result)
					{
						mProgressDialog.dismiss();
						if (0 == result.mErrorNo)//成功
						{
							Intent intent = new Intent();
							intent.setClass(FindPwByMessage2.this.mContext, LoginActivity.class);
							// CLEAR_TOP removes the recovery screens above an existing
							// LoginActivity.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}else {
							// Statuses 13, 6018, 6017 and 6110 each pick a string resource for the
							// toast; any other failure status closes the dialog with no message.
							int status = result.getStatus();
							switch (status)
							{
							case 13:
							{
								Toast.makeText(FindPwByMessage2.this.mContext, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
								break;
							}
							case 6018:
							{
								Toast.makeText(FindPwByMessage2.this.mContext, getString(R.string.message_code_error), Toast.LENGTH_SHORT).show();
								break;
							}
							case 6017:
							{
								Toast.makeText(FindPwByMessage2.this.mContext, getString(R.string.message_time_out), Toast.LENGTH_SHORT).show();
								break;
							}
							case 6110:
							{
								Toast.makeText(FindPwByMessage2.this.mContext, getString(R.string.user_not_exist), Toast.LENGTH_SHORT).show();
								break;
							}
							default:
								break;
							}
						}
						
					}
				});
					
		  }
	  }
	}
  }

}
