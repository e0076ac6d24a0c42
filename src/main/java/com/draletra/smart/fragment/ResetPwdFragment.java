/*
 * Lets the user request a password reset by email. The Next button validates the typed address and
 * passes it to the shared RequestManager, which reports back through the NetResultCallback methods
 * while this fragment is resumed. onPreExecute shows a wait dialog, and onSuccess records which
 * request finished and opens a confirm dialog. Confirming (onSure) saves the email and asks the
 * host callback to switch to the login fragment when the request was the reset-by-email one, while
 * retrying (onTry) sends the request again. setCallback must be called before a reset is
 * confirmed, because jump() uses mCallback.
 */
package com.draletra.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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
 * for reset password.
 */
public class ResetPwdFragment extends Fragment implements OnClickListener, 
		NetResultCallback, OnCallback {

	private static final String TAG = "ResetPwdFragment";
	private Context mContext;
	private EditText mEdtEmail;
	private RequestManager mRequestManager;
	private FragmentChangeCallback mCallback;
	private ProgressDialogUtils mProgressDialog;
	private String mStrErrorInvalidEmail;
	/**
	 * Holds the id of the last request reported by onSuccess. jump() checks it against the
	 * reset-by-email id before navigating.
	 */
	private String mRequest;
	private CommonDialog mCommonDialog;
	private String mStrTitle, mStrMessage;
	
	public void setCallback(FragmentChangeCallback callback) {
		mCallback = callback;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so mEdtEmail is already bound when it takes focus and the
		// keyboard is shown for it.
		mEdtEmail.requestFocus();
		Utils.showSoftInputWindow(mEdtEmail);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored as the attaching activity itself, so onClick can cast it to FragmentActivity and
		// init() can read resources from it.
		mContext = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reset_pwd, null);
		bindWidgets(view);
		init();
		mRequestManager = RequestManager.getInstance();
		mProgressDialog = new ProgressDialogUtils(mContext);
		// Built after init(), because the dialog's title and message are the strings init() loads,
		// and they are null before then.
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
		Utils.hideSoftInputWindow(mEdtEmail);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The fragment is the request manager's result listener only between onResume and onPause.
		mRequestManager.removeCallback();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mRequestManager.registerCallback(this);
	}

	/**
	 * Initialize some view.
	 */
	private void bindWidgets(View view) {
		Button bPrevious = (Button) view.findViewById(R.id.previous);
		Button bNext = (Button) view.findViewById(R.id.next);
		bPrevious.setOnClickListener(this);
		bNext.setOnClickListener(this);
		
		mEdtEmail = (EditText) view.findViewById(R.id.edt_email);
	}
	
	/**
	 * Retrieve some initialized data from resources.
	 */
	private void init() {
		Resources rs = mContext.getResources();
		mStrErrorInvalidEmail = rs.getString(R.string.edt_error_invalid_email);
		String title = rs.getString(R.string.reset_pwd);
		getActivity().setTitle(title);
		mStrTitle = rs.getString(R.string.reset_pwd);
		mStrMessage = rs.getString(R.string.email_reset_pwd);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.previous:
			((FragmentActivity)mContext).getSupportFragmentManager().popBackStack();
			break;
			
		case R.id.next:
			requestResetPassword();
			break;
			
		default:
				break;
		}
	}

	/**
	 * Request password reset.
	 */
	private void requestResetPassword() {
		String sEmail = mEdtEmail.getText().toString().trim();
		
		// An invalid address shows the error only when something was typed. For example, "abc"
		// gets the invalid-email error, but an empty field does nothing.
		if (!Utils.isEmailValid(mEdtEmail)) {
			if (!TextUtils.isEmpty(sEmail)) {
				mEdtEmail.setError(mStrErrorInvalidEmail);
			}
		} else {
			mRequestManager.requestResetPassword(sEmail);
		}
	}
	
	@Override
	public void onPreExecute() {
		String sMessage = mContext.getResources().getString(R.string.wait);
		mProgressDialog.show(sMessage);
	}

	/**
	 * Handle request success.
	 */
	@Override
	public void onSuccess(String request) {
		// Stored because the confirm dialog answers later, and jump() needs to know which request
		// completed.
		mRequest = request;
		mProgressDialog.dismiss();
		mCommonDialog.show();
	}

	/**
	 * Set up jump when reset success. 
	 */
	private void jump() {
		// Only the reset-by-email result navigates. After any other request id, confirming leaves
		// the user on this screen.
		if (mRequest.equals("b_resetpwd_by_email")) {
			String sEmail = mEdtEmail.getText().toString().trim();
			// Saves the trimmed address in shared preferences under the key "email" before
			// switching to the login fragment.
			Utils.saveValueToSharedpreference(mContext, "email", sEmail);
			mCallback.changeFragment(Utils.FRAGMENT_INDEX_LOGIN, "jump");
		}
	}
	
	@Override
	public void onFailure() {
		mProgressDialog.dismiss();
	}

	@Override
	public void onFailure(String errMessage) {
		mProgressDialog.dismiss();
		// Shows the server's error message on the email field rather than in a dialog.
		mEdtEmail.setError(errMessage);
	}

	@Override
	public void onCancel() {
		mProgressDialog.dismiss();
	}

	@Override
	public void onSure() {
		jump();
	}

	@Override
	public void onTry() {
		// Retrying re-reads the email field, so it sends whatever the field holds now.
		requestResetPassword();
	}
	
	

}
