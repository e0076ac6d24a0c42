/*
 * First step of email sign-up. It checks the email field, sends the address to
 * RequestManager.requestCheckEmail, and on a "b_checkEmail" success stores it under the "email"
 * preference and asks the host, through FragmentChangeCallback, to switch to the set-password
 * fragment. It registers for network results in onResume and removes the registration in onPause,
 * and each result callback dismisses the progress dialog opened in onPreExecute. The other buttons
 * pop the support back stack or start the mobile-registration flow in a new activity.
 */
package com.draletra.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.login.FragmentChangeCallback;
import com.draletra.smart.login.WheatekLoginActivity;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.EmailAutoCompleteTextView;
import com.draletra.smart.wxapi.ProgressDialogUtils;

public class RegisterByEmailFragment extends Fragment implements View.OnClickListener, NetResultCallback {
    private static final String TAG = "RegisterByEmailFragment";

    private EmailAutoCompleteTextView mEdtEmail;
    private String mStrErrorInvalidEmail;
    private Context mContext;
    /**
     * Must be set by the host before a check succeeds, because onSuccess uses it without a null
     * check.
     */
    private FragmentChangeCallback mCallback;
    private ProgressDialogUtils mProgressDialog;
    private RequestManager mRequestManager;
    private String mStrRegistering;
    /**
     * Captured when the request is sent, so onSuccess saves the address that was checked even if
     * the field has been edited since.
     */
    private String mStringEmail;

    public void setCallback(FragmentChangeCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEdtEmail.requestFocus();
        // Focus and the keyboard go to the email field once the host activity exists.
        Utils.showSoftInputWindow(mEdtEmail);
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
        View view = inflater.inflate(R.layout.register_by_email, null);
        bindWidgets(view);

        init();

        mRequestManager = RequestManager.getInstance();
        mProgressDialog = new ProgressDialogUtils(mContext);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard opened in onActivityCreated.
        Utils.hideSoftInputWindow(mEdtEmail);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRequestManager.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRequestManager.registerCallback(this);
    }

    private void bindWidgets(View view) {
        mEdtEmail = (EmailAutoCompleteTextView) view.findViewById(R.id.edt_email);

        TextView txt = (TextView) view.findViewById(R.id.txt_register_by_mobile);
        txt.setOnClickListener(this);

        Button previous = (Button) view.findViewById(R.id.previous);
        Button next = (Button) view.findViewById(R.id.next);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    private void init() {
        Resources rs = mContext.getResources();
        mStrErrorInvalidEmail = rs.getString(R.string.edt_error_invalid_email);
        mStrRegistering = rs.getString(R.string.email_registering);

        String title = rs.getString(R.string.register_by_email);
        getActivity().setTitle(title);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.previous:
                // Requires the host to be a FragmentActivity; popping the back stack returns to
                // the previous fragment.
                FragmentManager fragmentManager = ((FragmentActivity) mContext)
                        .getSupportFragmentManager();
                fragmentManager.popBackStack();
                break;

            case R.id.next:
                // An invalid address shows an error and returns, so no request is sent.
                if (!Utils.isEmailValid(mEdtEmail)) {
                    mEdtEmail.setError(mStrErrorInvalidEmail);
                    return;
                }
                mStringEmail = mEdtEmail.getText().toString().trim();
                mRequestManager.requestCheckEmail(mStringEmail);
                break;

            case R.id.txt_register_by_mobile:
                Intent mobileIntent = new Intent(mContext, WheatekLoginActivity.class);
                // The index extra tells WheatekLoginActivity to show its mobile-registration
                // fragment.
                mobileIntent.putExtra("index", Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_MOBILE);
                mContext.startActivity(mobileIntent);
                break;
        }
    }

    @Override
    public void onSuccess(String request) {
        Log.d(TAG, "onSuccess.");
        if (request.equals("b_checkEmail")) {
            // Uses the same "email" key that the login screen reads to prefill its field.
            Utils.saveValueToSharedpreference(mContext, "email", mStringEmail);
            mCallback.changeFragment(Utils.FRAGMENT_INDEX_SET_PASSWORD);
        }
        mProgressDialog.dismiss();
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "onFailure.");
        mProgressDialog.dismiss();
    }

    @Override
    public void onPreExecute() {
        Log.d(TAG, "onPreExecute.");
        mProgressDialog.show(mStrRegistering);
    }

    @Override
    public void onFailure(String errMessage) {
        Log.d(TAG, "onFailure errMessage: " + errMessage);
        // The error text is only logged and is not shown to the user.
        mProgressDialog.dismiss();
    }

    @Override
    public void onCancel() {
        mProgressDialog.dismiss();
    }
}
