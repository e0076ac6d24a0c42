/*
 * Drives an email-and-password login screen. It checks the two fields, sends a login request
 * through the shared RequestManager, and reacts to the request's progress and outcome through two
 * callback interfaces. onAttach stores the host activity as the Context, and onCreateView needs
 * that Context to load strings and build the progress dialog. Registration for network results is
 * bracketed by onResume and onPause, while the logged-in callback is set once in onCreateView.
 * After a login, the typed email is saved in shared preferences under "email", and
 * onActivityCreated reads it back to prefill the field next time.
 */
package com.draletra.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.TipsActivity;
import com.draletra.smart.WelcomeActivity;
import com.draletra.smart.login.AccessTokenKeeper;
import com.draletra.smart.login.FragmentChangeCallback;
import com.draletra.smart.net.CustomTextHttpResponseHandler;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.EmailAutoCompleteTextView;
import com.draletra.smart.wxapi.ProgressDialogUtils;

public class LoginFragment extends Fragment implements View.OnClickListener, NetResultCallback,
        CustomTextHttpResponseHandler.OnLoggedCallback {
    private static final String TAG = "LoginFragment";

    private EmailAutoCompleteTextView mEdtEmail;
    private EditText mEdtPwd;
    private ImageView mImgPwdVisible;
    private String mStrErrorInvalidEmail;
    private String mStrErrorInvalidCharacter;
    private String mStrLogin;
    private Context mContext;
    /**
     * Supplied by the host through setCallback; it must be set before the forgot-password link is
     * tapped, because onClick calls it without a null check.
     */
    private FragmentChangeCallback mCallback;
    /**
     * Starts false, meaning the password is masked; each tap on the eye icon flips it.
     */
    private boolean mIsPwdVisible;
    private ProgressDialogUtils mProgressDialog;
    /**
     * Email loaded from the "email" preference, the key that onLogged writes after a login.
     */
    private String mEmail;
    private RequestManager mRequestManager;

    public void setCallback(FragmentChangeCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has bound the widgets, so the email field exists and can take
        // focus and the soft keyboard.
        mEdtEmail.requestFocus();
        Utils.showSoftInputWindow(mEdtEmail);

        // The default is an empty string, so a first launch with nothing saved skips the prefill
        // below.
        mEmail = Utils.getValueFromSharedpreference(mContext, "email", "");

        if (!TextUtils.isEmpty(mEmail)) {
            mEdtEmail.setText(mEmail);
            int length = mEmail.length();
            // Puts the caret after the last character, e.g. a saved 6-character address leaves it
            // at index 6. dismissDropDown then closes any suggestion list that the prefill opened.
            mEdtEmail.setSelection(length);
            mEdtEmail.dismissDropDown();
        }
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
        View view = inflater.inflate(R.layout.login, null);
        // Widgets are bound before RequestManager and the dialog are set up; init also sets the
        // activity title from getActivity().
        bindWidgets(view);
        init();

        mRequestManager = RequestManager.getInstance();
        // Routes onLogged calls from the shared RequestManager instance to this fragment.
        mRequestManager.setLoggedCallback(this);
        mProgressDialog = new ProgressDialogUtils(mContext);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView.");

        // Hides the keyboard that onActivityCreated opened, as the view is torn down.
        Utils.hideSoftInputWindow(mEdtEmail);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerCallback in onResume, so this fragment is registered for results only
        // between resume and pause.
        mRequestManager.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRequestManager.registerCallback(this);
    }

    private void bindWidgets(View view) {
        TextView txt = (TextView) view.findViewById(R.id.txt_forget_pwd);
        txt.setOnClickListener(this);

        mEdtEmail = (EmailAutoCompleteTextView) view.findViewById(R.id.edt_email);
        mEdtPwd = (EditText) view.findViewById(R.id.edt_set_pwd);
        mImgPwdVisible = (ImageView) view.findViewById(R.id.img_pwd_visible);
        mImgPwdVisible.setOnClickListener(this);

        Button btn = (Button) view.findViewById(R.id.login_ok);
        btn.setOnClickListener(this);
    }

    private void init() {
        Resources rs = mContext.getResources();
        mStrErrorInvalidEmail = rs.getString(R.string.edt_error_invalid_email);
        mStrErrorInvalidCharacter = rs.getString(R.string.edt_error_invalid_character);

        String title = rs.getString(R.string.login);
        getActivity().setTitle(title);
        mStrLogin = rs.getString(R.string.login_prompt);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.img_pwd_visible:
                // The icon shows the opposite action: the "undisplay" image while the text is
                // visible, and the "display" image while it is masked.
                mIsPwdVisible = !mIsPwdVisible;
                if (mIsPwdVisible) {
                    mEdtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    mImgPwdVisible.setImageResource(R.drawable.cs_pass_undisplay);
                } else {
                    mEdtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    mImgPwdVisible.setImageResource(R.drawable.cs_pass_display);
                }
                // Setting a new input type can move the caret. This puts it back after the text,
                // e.g. at index 8 for an 8-character password.
                String text = mEdtPwd.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    int length = text.length();
                    mEdtPwd.setSelection(length);
                }
                break;

            case R.id.txt_forget_pwd:
                mCallback.changeFragment(Utils.FRAGMENT_INDEX_RESET_PASSWORD);
                break;

            case R.id.login_ok:
                // Both values are trimmed, so leading or trailing spaces are never sent in the
                // request.
                String email = mEdtEmail.getText().toString().trim();
                String pwd = mEdtPwd.getText().toString().trim();

                // The login type is recorded before validation, so it is stored even when no
                // request is sent.
                Utils.saveValueToSharedpreference(mContext, "login_type", "wheatek");

                // An error is set only when the field is non-empty and invalid, so an empty field
                // gets no message here. The test below still decides whether the request goes out.
                if (!Utils.isEmailValid(mEdtEmail) && !TextUtils.isEmpty(email)) {
                    mEdtEmail.requestFocus();
                    mEdtEmail.setError(mStrErrorInvalidEmail);
                }
                if (!Utils.isPwdValid(mEdtPwd) && !TextUtils.isEmpty(pwd)) {
                    mEdtPwd.requestFocus();
                    mEdtPwd.setError(mStrErrorInvalidCharacter);
                }
                // Validity is checked again on the widgets. The request is sent only when both
                // checks pass, and each failing non-empty field has already shown its error.
                if (Utils.isEmailValid(mEdtEmail) && Utils.isPwdValid(mEdtPwd)) {
                    mRequestManager.requestLogin(email, pwd);
                }
                break;
        }
    }

    private void jumpToMainUiActivity() {
        Intent intent;
        // Utils.isTipsPrompt chooses whether the user sees the tips screen or the welcome screen
        // next.
        if (Utils.isTipsPrompt(mContext)) {
            intent = new Intent(mContext, TipsActivity.class);
        } else {
            intent = new Intent(mContext, WelcomeActivity.class);
        }
        // CLEAR_TOP combined with finishing the host means the login screen is not left behind the
        // main screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ((Activity) mContext).finish();
    }

    private void jumpToUserInfoActivity() {
        // Opens the personal-info page in FeaturesFragmentActivity with the "isLogin" flag. The
        // login activity stays open underneath.
        Intent userInfoIntent = new Intent(mContext, FeaturesFragmentActivity.class);
        userInfoIntent.putExtra("index", Utils.FRAGMENT_PERSONAL_INFO);
        userInfoIntent.putExtra("flag", "isLogin");
        mContext.startActivity(userInfoIntent);
    }

    @Override
    public void onPreExecute() {
        Log.d(TAG, "onPreExecute.");
        // Opens the dialog with the login prompt; each result callback below dismisses it.
        mProgressDialog.show(mStrLogin);
    }

    @Override
    public void onSuccess(String request) {
        Log.d(TAG, "onSuccess.");
        mProgressDialog.dismiss();
        // Only the "b_login_by_email" request opens the personal-info screen; any other request
        // name just closes the dialog.
        if (request.equals("b_login_by_email")) {
            Intent userInfoIntent = new Intent(mContext, FeaturesFragmentActivity.class);
            userInfoIntent.putExtra("index", Utils.FRAGMENT_PERSONAL_INFO);
            userInfoIntent.putExtra("flag", "isLogin");
            mContext.startActivity(userInfoIntent);
        }
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "onFailure.");
        mProgressDialog.dismiss();
    }

    @Override
    public void onFailure(String errMessage) {
        Log.d(TAG, "onFailure.");
        mProgressDialog.dismiss();
        // Shows the server's error text to the user as a short toast.
        Toast.makeText(mContext, errMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLogged(int logged) {
        Log.d(TAG, "onLogged logged: " + logged);
        // Reads the email from the field when the callback arrives, not the value captured when
        // the request was sent.
        String email = mEdtEmail.getText().toString().trim();
        Utils.saveValueToSharedpreference(mContext, "email", email);

        AccessTokenKeeper.writeLoginExpiresTime(mContext);

        if (logged == 1) {
            jumpToMainUiActivity();
        } else {
            jumpToUserInfoActivity();
        }
        // The dialog is closed only after the next activity has been started.
        mProgressDialog.dismiss();
    }

    @Override
    public void onCancel() {
        mProgressDialog.dismiss();
    }
}
