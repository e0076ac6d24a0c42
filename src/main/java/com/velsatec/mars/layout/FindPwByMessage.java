/*
 * First step of SMS password recovery: the user picks a country, enters a phone number and an
 * image captcha, then asks the server to send an SMS code. A captcha image is fetched on every
 * resume and on each tap of the image, and the server's captcha key from the result message is
 * kept in key for the later getCode call. Leaving the phone field checks the number with
 * validatePhone and marks it with an error or a check icon. A successful getCode opens
 * FindPwByMessage2 with the phone number; the country picker is started for result with request
 * code 2.
 */
package com.velsatec.mars.layout;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.SystemBarTintManager;
import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.sdk.ShouHuanStore;

public class FindPwByMessage extends Activity implements View.OnClickListener
{
	private ImageView mBack;
	private TextView mCountry, mCountryCode;
	private LinearLayout mLayout;
	private EditText mPhone, mCaptcha;
	private Button mNext;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	/**
	 * Holds the code last returned by the picker; requests do not read this field but fetch the
	 * code through MyUtil.getCountryCode, where it is stored.
	 */
	private String phoneCountryCode;
	private ShouHuanStore mUserAccountStore;
	/**
	 * phone is refreshed each time the phone field loses focus; key comes from the latest
	 * successful genCaptcha result and goes with getCode, so it is null until an image has loaded.
	 */
	private String phone, key;
	private ImageView mCaptchaImage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_password_by_message);
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setTitle(R.string.find_password_by_message);

		mContext = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);

		initView();

		// Fills the country name and code views with the default before the user ever opens the
		// picker.
		MyUtil.getDefaultCountry(mContext, mCountry, mCountryCode);

	}

	/**
	 * 初始化
	 */
	private void initView()
	{
		mBack = (ImageView) findViewById(R.id.findPwByMessage_back);
		mCountry = (TextView) findViewById(R.id.findPwByMessage_country);
		mCountryCode = (TextView) findViewById(R.id.findPwByMessage_countryCode);
		mLayout = (LinearLayout) findViewById(R.id.findPwByMessage_country_area);
		mNext = (Button) findViewById(R.id.findPwByMessage_next);
		mPhone = (EditText) findViewById(R.id.findPwByMessage_phone);
		mCaptcha = (EditText) findViewById(R.id.findPwByMessage_captcha);
		mCaptchaImage = (ImageView) findViewById(R.id.findPwByMessage_captcha_image);

		mUserAccountStore = new ShouHuanStore(this);
		
		// 设置Listener
		mBack.setOnClickListener(this);
		mCaptchaImage.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mLayout.setOnClickListener(this);
		mNext.setTag(0);
		MyUtil.showSoftInput(mPhone);
		mPhone.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					// Checking runs only on focus loss and only for non-empty input. Fewer than 8
					// characters fails locally without a request, so 1234567 gets the length error
					// while 12345678 goes to validatePhone.
					phone = mPhone.getText().toString();
					if (!"".equals(phone))
					{
						if (mPhone.length() < 8)
						{
							mPhone.setError(getString(R.string.length_info_error));
						}
						else
						{
							mUserAccountStore.validatePhone(phone, MyUtil.getCountryCode(mContext), new HttpCallback()
							{
								@Override
								public void httpResult(HttpResult result)
								{
									// A non-zero mErrorNo leaves the field unmarked; any status
									// other than 6105 counts as valid and shows the check
									// drawable.
									if (0 == result.mErrorNo)
									{
										int statusCode = result.getStatus();
										switch (statusCode)
										{
										case 6105: // phone number not registered
										{
											mPhone.setError(getString(R.string.phone_not_exist));
											break;
										}
										default:
										{
											Drawable dr = getResources().getDrawable(R.drawable.gou1);
											// setError with a drawable needs the icon's bounds
											// already set, so they are taken from the drawable's
											// intrinsic size.
											dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
											mPhone.setError(getString(R.string.correct), dr);
											break;
										}
										}
									}
								}
							});
						}

					}

				}

			}
		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The typed captcha is cleared before a new image loads, so the field never holds an
		// answer to an older image.
		mCaptcha.setText("");
		mUserAccountStore.genCaptcha(21, new HttpCallback()
		{
			@Override
			public void httpResult(HttpResult result)
			{
				if (0 == result.mErrorNo)
				{
					Bitmap bmp = (Bitmap) result.getResultObject();
					mCaptchaImage.setImageBitmap(bmp);
					key = result.getMessage();
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			// Code 2 is the country picker started from onClick; the returned code is saved
			// through MyUtil.setCountryCode so that later validatePhone and getCode calls use it.
			case 2:
			{
				String country = data.getStringExtra("country");
				phoneCountryCode = data.getStringExtra("countryCode");
				//当用户更改了国家区号后，文本框的内容将清空
				mPhone.setText("");
				mPhone.setError(null);
				MyUtil.setCountryCode(mContext, phoneCountryCode);
				if (null != country)
				{
					mCountry.setText(country);
				}
				if (null != phoneCountryCode)
				{
					mCountryCode.setText("+" + phoneCountryCode);
				}
			}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		final int id = view.getId();
		if (id == R.id.findPwByMessage_back)
		{
			finish();
		}
		else if (id == R.id.findPwByMessage_captcha_image)
		{
			mUserAccountStore.genCaptcha(21, new HttpCallback()
			{
				@Override
				public void httpResult(HttpResult result)
				{
					if (0 == result.mErrorNo)
					{
						Bitmap bmp = (Bitmap) result.getResultObject();
						mCaptchaImage.setImageBitmap(bmp);
						key = result.getMessage();
					}
				}
			});
		}
		else if (id == R.id.findPwByMessage_country_area)
		{
			Intent intent = new Intent();
			intent.setClass(this, PinnedSectionListActivity.class);
			startActivityForResult(intent, 2);
		}
		else if (id == R.id.findPwByMessage_next)
		{
		  // Checks run in order: both fields non-empty, then a phone length of at least 8, then
		  // connectivity; without a connection nothing at all is shown.
		  if ("".equals(mPhone.getText().toString()) || "".equals(mCaptcha.getText().toString()))
		    {
			  Toast.makeText(mContext, getString(R.string.info_error), Toast.LENGTH_SHORT).show();
			}else {
				if (mPhone.length() < 8)
			     {
			        mPhone.setError(getString(R.string.length_info_error));
			      }else {
			    	  if (MyUtil.isConnected(this))
			    	  {
			    			// The dialog cannot be dismissed by the user, so only the getCode
			    			// callback closes it.
			    			mProgressDialog = MyUtil.getDialog(mContext, getString(R.string.prompt), getString(R.string.retrieve_progress));
			    			mProgressDialog.setCancelable(false);
			    			mProgressDialog.setCanceledOnTouchOutside(false);
			    			mProgressDialog.show();
			    			
			    			// The phone, the stored country code, the same 21 passed to
			    			// genCaptcha, the typed captcha and its key are sent together.
			    			mUserAccountStore.getCode(mPhone.getText().toString(), MyUtil.getCountryCode(mContext), "21", mCaptcha.getText().toString(), key, new HttpCallback() {
							
							@Override
							public void httpResult(HttpResult result)
							{
								// Dismissing first means every outcome, success or error, closes
								// the dialog.
								mProgressDialog.dismiss();
								if (0 == result.mErrorNo)//成功
								{
									Toast.makeText(mContext, getString(R.string.SMS_has_been_sent), Toast.LENGTH_SHORT).show();
									Intent intent = new Intent();
									intent.putExtra("phone", mPhone.getText().toString());
									intent.setClass(mContext, FindPwByMessage2.class);
									// This activity stays underneath, and FindPwByMessage2 returns
									// to it with CLEAR_TOP on the back key.
									startActivity(intent);
									
								}else {
									// Each failure status maps to its own toast; 6102 and 6103
									// show the server's message only when it is non-empty, and any
									// status not listed shows nothing.
									int status = result.getStatus();
									if (status == 6101)//验证码无效
									{
										Toast.makeText(FindPwByMessage.this, getString(R.string.captcha_input_error), Toast.LENGTH_SHORT).show();
									}else if (status == 6105)
									{
										Toast.makeText(FindPwByMessage.this, getString(R.string.phone_not_exist), Toast.LENGTH_SHORT).show();
									}else if (status == 6104)
									{
										// no prompt for this status
									}else if (status == 6102 || status == 6103)
									{
										String errMessage = result.getMessage();
										if (null != errMessage && !"".equals(errMessage))
										{
											Toast.makeText(FindPwByMessage.this, errMessage, Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						});
			    	  }
			      }
			
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
		{
			finish();
			break;
		}

		default:
			break;
		}
		// Home closes the activity, and the result still comes from the superclass.
		return super.onOptionsItemSelected(item);
	}
}
