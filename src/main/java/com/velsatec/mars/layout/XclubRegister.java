/*
 * Runs the sign-up screen, checking each field on the device and, for email and username, on the
 * server, then submits the registration. Each field checks itself when it loses focus and marks
 * itself with an error text, or with a check-mark icon when it passes. The register button runs
 * all the local checks again in a fixed order. Only when every check passes does it call the
 * account store and show a blocking progress dialog until the server answers.
 */
package com.velsatec.mars.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.SystemBarTintManager;
import com.draletra.smart.view.EmailAutoCompleteTextView;
import com.draletra.smart.wxapi.ProgressDialogUtils;
import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.sdk.ShouHuanStore;
import com.velsatec.mars.utils.Util;

public class XclubRegister extends Activity {

	final Activity self = this;
	private ProgressDialogUtils mDialog;
	private String mDialogMsg = "";
	/**
	 * Account store that sends the email check, the username check and the registration request;
	 * each call reports back through an HttpCallback.
	 */
	private ShouHuanStore mUserAccount;
	private EditText mUsername;
	private EmailAutoCompleteTextView mEmail;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private Button mRegister;
	/**
	 * Last text read by each field's focus listener; the confirm-password check compares against
	 * the cached password value, not the live password field.
	 */
	private String username;
	private String email;
	private String password;
	private String confirmPassword;
	private ImageView mBack;
	private boolean nameIsExist;// 用户名是否存在的标志
	private boolean EmailIsExist;// 邮箱是否存在的标志
	/**
	 * Created fresh on each submit and dismissed in the registration callback.
	 */
	private ProgressDialog mProgressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xclub_register);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		// The status bar and the navigation bar get the same tint colour from resources.
		int color = getResources().getColor(R.color.xaccount_statusbar_color);
		tintManager.setStatusBarTintColor(color);
		tintManager.setNavigationBarTintColor(color);
		mDialog = new ProgressDialogUtils(this);
		mDialogMsg = getResources().getString(R.string.register_progress);
		mUserAccount = new ShouHuanStore(this);
		mUsername = ((EditText) findViewById(R.id.username_xclub_reg));
		mEmail = ((EmailAutoCompleteTextView) findViewById(R.id.email_xclub_reg));

		// Suggestions from the email_names array feed the email box's dropdown.
		String[] emailNames = this.getResources().getStringArray(R.array.email_names);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_dropdown_item_1line,
				emailNames);
		mEmail.setAdapter(adapter);

		mPassword = ((EditText) findViewById(R.id.password_xclub_reg));
		// Resets the typeface so the password text keeps the default font under the dot masking.
		mPassword.setTypeface(Typeface.DEFAULT);
		mPassword
				.setTransformationMethod(new PasswordTransformationMethod());
		mConfirmPassword = ((EditText) findViewById(R.id.password1_xclub_reg));
		mConfirmPassword.setTypeface(Typeface.DEFAULT);
		mConfirmPassword
				.setTransformationMethod(new PasswordTransformationMethod());
		mRegister = ((Button) findViewById(R.id.register_xclub));
		mBack = ((ImageView) findViewById(R.id.return_xclub_register));
		mBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// ///////////////////////////////////////////
		// 邮箱有效性检测 //
		// ///////////////////////////////////////////
		mEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Checks run only when focus leaves the field, so a field still being typed in
				// shows no error.
				if (!hasFocus) {
					email = mEmail.getText().toString();
					// An empty field is skipped, so an untouched field is never marked as wrong.
					if (!"".equals(email)) {

						// Order matters: a value of "a@" is length 2 and gets the length error
						// before any format check. Only text of 3 or more characters reaches the
						// format check and the server call.
						if (mEmail.length() < 3) {

							mEmail.setError(getString(R.string.email_length_info_error));

						} else {
							// 检验邮箱是正确的邮箱格式
							if (!Util.isEmailAccount(email)) {

								mEmail.setError(getString(
										R.string.email_error));
							} else {
								// The server answer arrives asynchronously, so the mark can appear
								// after the user has moved on to another field.
								mUserAccount.validateEmail(email,
										new HttpCallback() {
											@Override
											public void httpResult(
													HttpResult result) {
												// Any nonzero mErrorNo leaves the field unchanged,
												// so network failures during the check are not shown
												// here.
												if (result.mErrorNo == 0) {
													int status = result
															.getStatus();
													switch (status) {
													case 6111:// 邮箱已经存在
														mEmail.setError(getString(R.string.email_already_exist));
														break;
													case 6110:// 邮箱可用
														// setError with a drawable serves as a success
														// marker: the icon replaces the usual error icon and
														// the text reads "correct".
														Drawable dr = getResources()
																.getDrawable(
																		R.drawable.gou1);
														dr.setBounds(0,
																0,
																dr.getIntrinsicWidth(),
																dr.getIntrinsicHeight()); // 必须设置图片大小，否则不显示
														mEmail.setError(
																getString(R.string.correct),
																dr);
														break;
													// Any status other than the two handled codes shows
													// the generic server error.
													default:
														mEmail
																.setError(getString(R.string.server_error));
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
		});

		// ///////////////////////////////////////////
		// 用户名有效性检测 //
		// ///////////////////////////////////////////
		mUsername.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					username = mUsername.getText().toString();
					if (!"".equals(username)) {

						// Same gate as the email field: "ab" stops here, and only 3 or more
						// characters trigger the server lookup.
						if (mUsername.length() < 3) {

							mUsername.setError(getString(R.string.length_info_error));

						} else {
							// 检验用户名是否存在
							mUserAccount.validateUsername(username,
									new HttpCallback() {
										@Override
										public void httpResult(HttpResult result) {
											if (result.mErrorNo == 0) {

												int status = result
														.getStatus();
												switch (status) {
												// These status codes differ from the email check's
												// codes.
												case 6113:// 用户名已经存在
													mUsername.setError(getString(R.string.username_already_exist));
													break;
												case 6115:// 用户名可用
													Drawable dr = getResources()
															.getDrawable(
																	R.drawable.gou1);
													dr.setBounds(
															0,
															0,
															dr.getIntrinsicWidth(),
															dr.getIntrinsicHeight()); // 必须设置图片大小，否则不显示
													mUsername
															.setError(
																	getString(R.string.correct),
																	dr);
													break;
												default:
													mUsername
															.setError(getString(R.string.server_error));
													break;
												}

											}
										}
									});
						}
					}
				}
			}
		});

		// ///////////////////////////////////////////
		// 密码有效性检测 //
		// ///////////////////////////////////////////

		mPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					password = mPassword.getText().toString();
					// Strength is judged only for non-empty text.
					if (!"".equals(password) && password != null) {
						// Both patterns must match the whole string, so each needs at least one
						// lowercase letter and one digit anywhere. For example, "abc123" passes,
						// while "ABC123" and "abcdef" fail.
						Boolean isStrong = password.matches(".*?[a-z]+.*?")
								&& password.matches(".*?[\\d]+.*?");
						// Length is tested first, so "ab1" gets the length message rather than the
						// weakness message.
						if (password.length() < 6)
							mPassword
									.setError(getString(R.string.pwdlength_info_error));
						else if (!isStrong) {
							mPassword
									.setError(getString(R.string.password_too_weak));
						} else {
							Drawable dr = getResources().getDrawable(
									R.drawable.gou1);
							dr.setBounds(0, 0, dr.getIntrinsicWidth(),
									dr.getIntrinsicHeight()); // 必须设置图片大小，否则不显示
							mPassword.setError(getString(R.string.correct),
									dr);

						}
					}
				}
			}
		});

		// ///////////////////////////////////////////
		// 确认密码 //
		// ///////////////////////////////////////////
		mConfirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					confirmPassword = mConfirmPassword.getText().toString();
					if (!"".equals(confirmPassword)) {

						// If the password field has never lost focus, password is still null, so
						// equals returns false and the mismatch error shows even for identical
						// text.
						if (!confirmPassword.equals(password)) {
							mConfirmPassword
									.setError(getString(R.string.comfirmPassword_password_unequal));
						} else {
							Drawable dr = getResources().getDrawable(
									R.drawable.gou1);
							dr.setBounds(0, 0, dr.getIntrinsicWidth(),
									dr.getIntrinsicHeight()); // 必须设置图片大小，否则不显示
							mConfirmPassword.setError(getString(R.string.correct),
									dr);
						}
					}
				}
			}
		});

		// 注册按钮点击事件
		mRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is attached only to mRegister, so this case is the only one
				// reached.
				switch (v.getId()) {
				case R.id.register_xclub:
					// The submit path repeats the format, length, strength and equality checks,
					// because focus-loss checks never run for a field that kept focus or was never
					// touched.
					if ("".equals(mEmail.getText().toString())
							|| "".equals(mUsername.getText().toString())
							|| "".equals(mPassword.getText().toString())
							|| "".equals(mConfirmPassword.getText().toString())) {
						Toast.makeText(XclubRegister.this, getString(R.string.info_error),
								Toast.LENGTH_SHORT).show();
					} else if (!Util.isEmailAccount(mEmail.getText().toString())) {
						mEmail.setError(getString(R.string.email_error));
					} else if (mUsername.length() < 3) {
						mUsername.setError(getString(R.string.length_info_error));
					}else if (mPassword.getText().toString().length() < 6) {
						mPassword.setError(getString(R.string.pwdlength_info_error));
					} else if (!mPassword.getText().toString().matches(".*?[a-z]+.*?")
							|| !mPassword.getText().toString().matches(".*?[\\d]+.*?")) {
						mPassword.setError(getString(R.string.password_too_weak));
					} else if (mConfirmPassword.getText().toString().length() < 6) {
						mConfirmPassword.setError(getString(R.string.pwdlength_info_error));
					} else if (!mPassword.getText().toString()
							.equals(mConfirmPassword.getText().toString())) {
						Toast.makeText(XclubRegister.this,
								getString(R.string.password_confirm_password_unequal),
								Toast.LENGTH_SHORT).show();
					}
							 else {
							// The dialog cannot be cancelled by back or by an outside touch, so
							// the screen stays blocked until the callback dismisses it.
							mProgressDialog = Util.getDialog(
									XclubRegister.this,
									getString(R.string.prompt),
									getString(R.string.register_progress));
							mProgressDialog.setCancelable(false);// 设置进度条不响应系统的回退键
							mProgressDialog.setCanceledOnTouchOutside(false);// 除回退键意外的操作都不响应
							mProgressDialog.show();
							// The confirm-password text is sent as the password; at this point it
							// equals the password field. The two middle arguments are passed as
							// null.
							mUserAccount.registerByEmail(
									mEmail.getText().toString(), mUsername
											.getText().toString(), mConfirmPassword
											.getText().toString(), null, null,
									new HttpCallback() {
										@Override
										public void httpResult(
												HttpResult result) {
											// The dialog is dismissed before any branch, so it
											// closes whatever the outcome.
											mProgressDialog.dismiss();
											// On success the activity finishes, returning the user
											// to the previous screen.
											if (result.mErrorNo == 0) {
												Toast.makeText(
														XclubRegister.this,
														getString(R.string.register_success),
														Toast.LENGTH_SHORT)
														.show();
												finish();
											} else if (result.mErrorNo == -5) {
												int status = result.getStatus();
												switch (status) {
												case 6113:// 用户名已经存在
													Toast.makeText(
															XclubRegister.this,
															getString(R.string.username_already_exist),
															Toast.LENGTH_SHORT)
															.show();
													break;
												case 6111:// 邮箱已经存在
													Toast.makeText(
															XclubRegister.this,
															getString(R.string.email_already_exist),
															Toast.LENGTH_SHORT)
															.show();
													break;
												case 13:
													Toast.makeText(
															XclubRegister.this,
															getString(R.string.server_error),
															Toast.LENGTH_SHORT)
															.show();
													break;
												}
											} else if (result.mErrorNo == -3) {
												Toast.makeText(
														XclubRegister.this,
														getString(R.string.server_error),
														Toast.LENGTH_SHORT)
														.show();
											} else if (result.mErrorNo == -1) {
												Toast.makeText(
														XclubRegister.this,
														getString(R.string.request_time_out),
														Toast.LENGTH_SHORT)
														.show();
											} else if (result.mErrorNo == -7) {
												Toast.makeText(
														XclubRegister.this,
														getString(R.string.no_network),
														Toast.LENGTH_SHORT)
														.show();
											} 

										}
									});
						}
				
					break;
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the screen, and super still runs afterwards for every item.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
