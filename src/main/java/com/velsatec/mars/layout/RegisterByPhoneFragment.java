/*
 * Runs the first step of phone registration. It collects a phone number, a captcha answer and two
 * password entries, checks each field as focus leaves it, and asks the store for a verification
 * code before starting RegisterByPhoneGetCode. A captcha image is fetched on every resume and on
 * each tap of the image. The key returned with that image is kept in a field and sent with the
 * captcha text in getCode, so each refresh replaces the key the next submit uses. The country
 * picker reports back through onActivityResult, which passes the chosen code to
 * MyUtil.setCountryCode; validatePhone and getCode read the code through MyUtil.getCountryCode,
 * not from a field.
 */
package com.velsatec.mars.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.sdk.ShouHuanStore;

public class RegisterByPhoneFragment extends Fragment implements
		android.view.View.OnClickListener{

	private LinearLayout country;
	private TextView mCountry;
	private Button register;
	private EditText mPhone;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private EditText mCaptcha;
	private ImageView mCaptchaImage;
	private ShouHuanStore mUserAccountStore;
	/**
	 * Filled only when the matching field loses focus, so they can lag behind what is currently
	 * typed.
	 */
	private String phone, password, confirmPassword,phoneCountryCode;
	private ProgressDialog mProgressDialog;
	private TextView mCountryCode;
	/**
	 * Captcha key from the latest genCaptcha success; it stays null until one succeeds.
	 */
	private String key;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.register_phone_country_area) {
			Intent countryIntent = new Intent();
			countryIntent.setClass(getActivity(), PinnedSectionListActivity.class);
			// The code screen is started with the same request code 2, so a RESULT_OK from either
			// activity is handled by the country branch of onActivityResult.
			startActivityForResult(countryIntent, 2);
		} else if (id == R.id.register_phone_catpcha_image) {
			// On failure the callback does nothing, so the old image and its key stay in use.
			mUserAccountStore.genCaptcha(22, new HttpCallback() {
				@Override
				public void httpResult(HttpResult result) {
					if (result.mErrorNo == 0) {
						Bitmap bmp = (Bitmap) result.getResultObject();
						mCaptchaImage.setImageBitmap(bmp);
						key = result.getMessage();
					}
				}
			});
		} else if (id == R.id.register_button) {
			// The checks run in order: all four fields must be non-empty, then the passwords must
			// match, then the phone needs at least 8 characters. For example, "1234567" with
			// matching passwords gets the length toast.
			if (!"".equals(mPhone.getText().toString())
					&& !"".equals(mCaptcha.getText().toString())
					&& !"".equals(mPassword.getText().toString())
					&& !"".equals(mConfirmPassword.getText().toString())) {
				if (!mPassword.getText().toString().equals(mConfirmPassword.getText().toString())) {
					Toast.makeText(getActivity(),
							getString(R.string.password_confirm_password_unequal),
							Toast.LENGTH_SHORT).show();
				} else if (mPhone.getText().length() < 8) {
					Toast.makeText(getActivity(),
							getString(R.string.length_info_error),
							Toast.LENGTH_SHORT).show();
				} else {
					// The dialog cannot be cancelled, so it stays up until the getCode callback
					// dismisses it.
					mProgressDialog = MyUtil.getDialog(getActivity(),
							getString(R.string.prompt),
							getString(R.string.register_progress));
					mProgressDialog.setCancelable(false);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.show();
					// Sends the captcha text together with the key stored by the last genCaptcha,
					// so they must come from the same image.
					mUserAccountStore.getCode(mPhone.getText().toString(),
							MyUtil.getCountryCode(getActivity()), "22", mCaptcha
									.getText().toString(), key,
							new HttpCallback() {
								@Override
								public void httpResult(HttpResult result) {
									mProgressDialog.dismiss();
									if (result.mErrorNo == 0) {
										Intent codeIntent = new Intent();
										codeIntent.setClass(getActivity(),
												RegisterByPhoneGetCode.class);
										// The password and the displayed country name travel as
										// extras, because the next screen sends them with the
										// code.
										codeIntent.putExtra("phone", mPhone
												.getText().toString());
										codeIntent.putExtra("password", mPassword
												.getText().toString());
										codeIntent.putExtra("country", mCountry
												.getText().toString());
										startActivityForResult(codeIntent, 2);
									} else {
										int status = result.getStatus();
										switch (status) {
										// 6105 shows nothing, as does any status not listed here.
										case 6105:
											break;
										case 6104:
											Toast.makeText(
													getActivity(),
													getString(R.string.account_existing),
													Toast.LENGTH_SHORT).show();
											break;
										case 6101:
											Toast.makeText(
													getActivity(),
													getString(R.string.captcha_input_error),
													Toast.LENGTH_SHORT).show();
											break;
										// For 6102 and 6103 the server's own message is shown, but
										// only when it is non-empty.
										case 6102:
										case 6103:
											String msg = result.getMessage();
											if (msg != null && (!"".equals(msg))) {
												Toast.makeText(getActivity(),
														msg,
														Toast.LENGTH_SHORT)
														.show();
											}
											break;
										default:
											break;
										}

									}
								}
							});
				}
			} else {
				// Any empty field stops the submit here, before any of the other checks run.
				Toast.makeText(getActivity(), getString(R.string.info_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.xaccount_register_by_phone, container,
				false);
		country = (LinearLayout) v
				.findViewById(R.id.register_phone_country_area);
		mCountry = (TextView) v.findViewById(R.id.register_phone_country);
		mPhone = (EditText) v.findViewById(R.id.register_phone_EditText);
		mCountryCode = (TextView) v.findViewById(R.id.register_countryCode);
		register = (Button) v.findViewById(R.id.register_button);
		mCaptcha = (EditText) v.findViewById(R.id.register_phone_catpcha);
		mCaptchaImage = (ImageView) v
				.findViewById(R.id.register_phone_catpcha_image);
		mPassword = (EditText) v.findViewById(R.id.register_password);
		// The default typeface plus an explicit password transformation masks the text while
		// keeping the normal font.
		mPassword.setTypeface(Typeface.DEFAULT); 
		mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mConfirmPassword = (EditText) v.findViewById(R.id.register_confirm_password);
		mConfirmPassword.setTypeface(Typeface.DEFAULT); 
		mConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
		mUserAccountStore = new ShouHuanStore(getActivity());
		register.setOnClickListener(this);
		country.setOnClickListener(this);
		mCaptchaImage.setOnClickListener(this);
		// Fills both the country name and the country code views before the user picks a country.
		MyUtil.getDefaultCountry(getActivity(), mCountry, mCountryCode);
		MyUtil.showSoftInput(mPhone);
		mPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// isAdded guards getString and getResources, which need the fragment attached to
				// an activity.
				if (!hasFocus && isAdded()) {
					phone = mPhone.getText().toString();
					if (!"".equals(phone)) {
						// A number shorter than 8 characters gets an error with no server call.
						// Otherwise validatePhone runs, and a tick is shown only when mErrorNo is
						// 0 and the status is not 6104. A 6104 result leaves the field unmarked.
						if(mPhone.length()< 8){
							mPhone.setError(getString(R.string.length_info_error));
						}else{
							Log.e("yzd", "country code "+MyUtil.getCountryCode(getActivity()));
							mUserAccountStore.validatePhone(phone, MyUtil.getCountryCode(getActivity()),
									new HttpCallback() {
										@Override
										public void httpResult(HttpResult result) {
											if (result.mErrorNo == 0&&isAdded()) {
												if(result.getStatus() != 6104){
													Drawable dr = getResources().getDrawable(R.drawable.gou1); 
													dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
													mPhone.setError(getString(R.string.correct), dr);
												}
											}
										}
									});	
						}
					}
				}
			}
		});
		
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && isAdded()) {
					password = mPassword.getText().toString();
					// An empty field returns early, which leaves any earlier error on it in place.
					if ("".equals(password) || password == null) {
						return;
					} else {
						// Strong means at least one lowercase letter and at least one digit.
						// Length is checked first, so "ab1" gets the length error, "ABC123" counts
						// as weak and "abc123" gets the tick.
						Boolean isStrong = (password.matches(".*?[a-z]+.*?"))
								&& (password.matches(".*?[\\d]+.*?"));					
						if (password.length() < 6) {
							mPassword.setError(getString(R.string.pwdlength_info_error));
						}else if (!isStrong) {
							mPassword.setError(getString(R.string.password_too_weak));
						} else {
							Drawable dr = getResources().getDrawable(R.drawable.gou1); 
							dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
							mPassword.setError(getString(R.string.correct), dr);
						}	
					}
				}
			}
		});
		mConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && isAdded()) {
					confirmPassword = mConfirmPassword.getText().toString();
					if ("".equals(confirmPassword) || confirmPassword == null) {
						return;
					} else {
						Boolean isStrong = (confirmPassword.matches(".*?[a-z]+.*?"))
								&& (confirmPassword.matches(".*?[\\d]+.*?"));					
						if (confirmPassword.length() < 6) {
							mConfirmPassword.setError(getString(R.string.pwdlength_info_error));
						}else if (!isStrong) {
							mConfirmPassword.setError(getString(R.string.password_too_weak));
						} else if(!confirmPassword.equals(password)){ 
						mConfirmPassword.setError(getString(R.string.comfirmPassword_password_unequal)); 
					}else {
							Drawable dr = getResources().getDrawable(R.drawable.gou1); 
							dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
							mConfirmPassword.setError(getString(R.string.correct), dr);
						}	
					}
				}
			}
		});	
		return v;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Clears the old answer and fetches a fresh image and key each time the fragment resumes,
		// including after returning from another screen.
		mCaptcha.setText("");
		mUserAccountStore.genCaptcha(22, new HttpCallback() {
			@Override
			public void httpResult(HttpResult result) {
				if (result.mErrorNo == 0) {
					Bitmap bmp = (Bitmap) result.getResultObject();
					mCaptchaImage.setImageBitmap(bmp);
					key = result.getMessage();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 2:
				String country=data.getStringExtra("country");
				phoneCountryCode=data.getStringExtra("countryCode");
				// Changing the country clears the number and its error mark, because any earlier
				// check used the previous code.
				mPhone.setText("");
				mPhone.setError(null);
				MyUtil.setCountryCode(getActivity(), phoneCountryCode);
				// Each extra is applied only if it is present; the code is shown with a leading
				// "+".
				if(country != null){
					mCountry.setText(country);
				}
				if(phoneCountryCode != null){
					mCountryCode.setText("+"+phoneCountryCode);
				}	
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Consumes the first back key press (repeat count 0) on a dialog it is set on, so the dialog
	 * cannot be closed with back. Every other key passes through.
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& event.getRepeatCount() == 0) {
				return true; // intercept !
			}
			return false;
		}
	};
}
