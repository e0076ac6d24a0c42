/*
 * Collects a new password twice and sends it through the shared RequestManager. Each field has a
 * text watcher that checks it as the user types and marks errors in place. The visibility toggle
 * is shown only while the first field has allowed characters and is long enough. The OK button
 * repeats the same checks with toasts, then shows a wait dialog and sends the first password. When
 * the manager reports success for the register-by-email request, the dialog is dismissed and
 * onSure asks the host callback to switch to the login fragment, so setCallback must have been
 * called first.
 */
package com.draletra.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.login.FragmentChangeCallback;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.CommonDialog;
import com.draletra.smart.view.CommonDialog.OnCallback;
import com.draletra.smart.wxapi.ProgressDialogUtils;

/**
 * implement logic 
 * for set user password.
 */
public class SetPasswordFragment extends Fragment implements OnClickListener, 
		NetResultCallback, OnCallback {
	private static final String TAG = "SetPasswordFragment";

	private Context mContext;
	private CommonDialog mCommonDialog;
	private ProgressDialogUtils mProgressDialog;

	/**
	 * mEditText1 holds the password and mEditText2 its confirmation, and the watchers compare the
	 * second against the first.
	 */
	private EditText mEditText1, mEditText2;
	private ImageView mImgPwdVisible;

	private FragmentChangeCallback mCallback;
	private RequestManager mRequestManager;
	/**
	 * Starts as false, with the text hidden, and each click on the toggle flips it.
	 */
	private boolean mIsPwdVisible;

	private String mStrErrorMuchCharacter, mStrErrorNotSame,
			mStrErrorInvalidCharacter;
	private String mStrSettings;
	private String mStrTitle, mStrMessage;

	public void setCallback(FragmentChangeCallback callback) {
		mCallback = callback;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mEditText1.requestFocus();
		Utils.showSoftInputWindow(mEditText1);		
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.set_password, null);
		bindWidgets(view);
		init();
		mRequestManager = RequestManager.getInstance();
		mProgressDialog = new ProgressDialogUtils(mContext);
		// Created after init(), so the dialog receives the title and message that init() loads.
		mCommonDialog = new CommonDialog(mContext, mStrTitle, mStrMessage, this);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.hideSoftInputWindow(mEditText1);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mRequestManager.registerCallback(this);
	}

	/**
	 * initialize widgets.
	 */
	private void bindWidgets(View view) {
		mEditText1 = (EditText) view.findViewById(R.id.edt_pwd_1);
		mEditText2 = (EditText) view.findViewById(R.id.edt_pwd_2);
		mEditText1.addTextChangedListener(new EditChangedListener(mEditText1));
		mEditText2.addTextChangedListener(new EditChangedListener(mEditText2));
		mImgPwdVisible = (ImageView) view.findViewById(R.id.img_pwd_visible);
		mImgPwdVisible.setOnClickListener(this);

		Button btn = (Button) view.findViewById(R.id.set_pwd_ok);
		btn.setOnClickListener(this);
	}

	/**
	 * Retrieve some initialized data from resources.
	 */
	private void init() {
		Resources rs = mContext.getResources();
		mStrErrorMuchCharacter = rs.getString(R.string.edt_error_input_much_character);
		mStrErrorNotSame = rs.getString(R.string.edt_error_not_same);
		mStrErrorInvalidCharacter = rs.getString(R.string.edt_error_invalid_character);
		String title = rs.getString(R.string.set_password);
		getActivity().setTitle(title);
		
		mStrSettings = rs.getString(R.string.wait);
		mStrTitle = rs.getString(R.string.email_verification);
		mStrMessage = rs.getString(R.string.email_send_done);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_pwd_visible:
			// Switches both fields between hidden and visible password input, then moves each
			// non-empty field's cursor to the end of its text. For example, with "secret1" typed
			// the cursor goes to 7.
			mIsPwdVisible = !mIsPwdVisible;
			if (mIsPwdVisible) {
				mEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mEditText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mImgPwdVisible.setImageResource(R.drawable.cs_pass_undisplay);
			} else {
				mEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mEditText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mImgPwdVisible.setImageResource(R.drawable.cs_pass_display);
			}
			String pwd1 = mEditText1.getText().toString();
			if (!TextUtils.isEmpty(pwd1)) {
				int cursor = pwd1.length();
				mEditText1.setSelection(cursor);
			}
			String pwd2 = mEditText2.getText().toString();
			if (!TextUtils.isEmpty(pwd2)) {
				int cursor = pwd2.length();
				mEditText2.setSelection(cursor);
			}
			break;
			
		case R.id.set_pwd_ok:
			requestSetPassword();
			break;

		default:
			break;
		}
	}

	/**
	 * Validate both passwords and request setting the password.
	 */
	private void requestSetPassword() {
		String pwd1 = mEditText1.getText().toString().trim();
		String pwd2 = mEditText2.getText().toString().trim();

		// The checks stop at the first failure, in this order: length, then allowed characters,
		// then matching. For example, "abc12" and "abc123" fail on length before the mismatch is
		// checked.
		if (pwd1.length() < 6 || pwd2.length() < 6) {
			Toast.makeText(mContext, mStrErrorMuchCharacter, Toast.LENGTH_SHORT).show();
		} else if (!Utils.isPwdValid(mEditText1) || !Utils.isPwdValid(mEditText2)) {
			Toast.makeText(mContext, mStrErrorInvalidCharacter, Toast.LENGTH_SHORT).show();
		} else if (!pwd1.equals(pwd2)) {
			Toast.makeText(mContext, mStrErrorNotSame, Toast.LENGTH_SHORT).show();
		} else {
			// The wait dialog is shown here, not in onPreExecute. The failure and cancel callbacks
			// dismiss it.
			mProgressDialog.show(mStrSettings);
			mRequestManager.requestSetPassword(pwd1);
		}
	}
	
	@Override
	public void onPreExecute() {
		
	}
	@Override
	public void onSuccess(String request) {
		Log.d(TAG, "onSuccess.");
		Log.d(TAG, "request: " + request);
		// Only the register-by-email request id dismisses the dialog and navigates. Any other id
		// is only logged.
		if (request.equals("b_register_by_email")) {
			mProgressDialog.dismiss();
			onSure();
		}
	}

	@Override
	public void onFailure() {
		Log.d(TAG, "onFailure.");
		mProgressDialog.dismiss();
	}

	@Override
	public void onFailure(String errMessage) {
		// The error message is not displayed, so the user sees only the dialog closing.
		mProgressDialog.dismiss();
	}

	@Override
	public void onCancel() {
		mProgressDialog.dismiss();
	}

	@Override
	public void onSure() {
		// Needs the FragmentChangeCallback passed to setCallback.
		mCallback.changeFragment(Utils.FRAGMENT_INDEX_LOGIN, "jump");
	}

	@Override
	public void onTry() {
		// Retrying runs the full validation again on the fields' current contents.
		requestSetPassword();
	}
	
	/**
	 * Each EditText gets its own watcher, so currentText and the selection fields belong to one
	 * field. Errors are set on that field with setError, and only the first field's watcher
	 * changes the visibility toggle.
	 */
	private class EditChangedListener implements TextWatcher {
		private CharSequence currentText;
		private int editStart;
		private int editEnd;
		/**
		 * The same minimum of 6 that requestSetPassword enforces.
		 */
		private final int charMinNum = 6;
		private EditText editText;

		public EditChangedListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = editText.getSelectionStart();
			editEnd = editText.getSelectionEnd();
			// spaces are not allowed in a password, drop the typed one
			if (editText.getText().toString().contains(" ")) {
				// Drops the first space, wherever it is, and keeps the cursor where the deletion
				// left it. For example, "abc " with the cursor at 4 becomes "abc" with the cursor at 3.
				int space = s.toString().indexOf(' ');
				s.delete(space, space + 1);
				int selection = editText.getSelectionStart();
				// setText() runs this watcher again. That pass finds no space, so it does not
				// loop. currentText is reset because beforeTextChanged() replaced it during that call.
				editText.setText(s);
				editText.setSelection(selection);
				currentText = editText.getText();
			}

			// Checks allowed characters first, then the minimum length, then, for the confirmation
			// field only, a match with the first field. Empty text is not checked.
			String text = editText.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				if (!Utils.isPwdValid(editText)) {
					if (editText == mEditText1) {
						mImgPwdVisible.setVisibility(View.INVISIBLE);
					}
					editText.setError(mStrErrorInvalidCharacter);
				} else if (currentText.length() < charMinNum) {
					if (editText == mEditText1) {
						mImgPwdVisible.setVisibility(View.INVISIBLE);
					}
					editText.setError(mStrErrorMuchCharacter);
				} else if (editText == mEditText2
						&& !currentText.toString().equals(mEditText1.getText().toString())) {
					editText.setError(mStrErrorNotSame);
				} else {
					// The toggle becomes visible only after the first field passes both the
					// character and the length checks.
					if (editText == mEditText1) {
						mImgPwdVisible.setVisibility(View.VISIBLE);
					}
				}
				
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Keeps the text handed in before each change, so afterTextChanged can read its length
			// and content.
			currentText = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

	}

}
