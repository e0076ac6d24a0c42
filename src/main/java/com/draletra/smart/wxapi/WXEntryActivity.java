/*
 * Receives the WeChat SDK's callbacks after a WeChat authorization and carries the login through
 * to the app's own server. onCreate and onNewIntent hand the intent to ThirdpartLoginManager, and
 * results come back through onReq or onResp. An approved auth code goes to getWeiXinInfo, and a
 * user id reported through onWechatLoginSuccess is sent on with requestLoginByThird.
 * RequestManager then reaches onLogged, which picks the next screen, or one of the failure and
 * cancel callbacks, which clear the stored WeChat expiry time and hide the dialog. The activity
 * registers with RequestManager in onCreate and unregisters on destroy or before navigating away.
 */
package com.draletra.smart.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.TipsActivity;
import com.draletra.smart.WelcomeActivity;
import com.draletra.smart.login.AccessTokenKeeper;
import com.draletra.smart.login.ThirdpartLoginManager;
import com.draletra.smart.login.WechatLogin;
import com.draletra.smart.net.CustomTextHttpResponseHandler;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.util.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler,
        CustomTextHttpResponseHandler.OnLoggedCallback, WechatLogin.WechatLoginSuccess, NetResultCallback {
    private static final String TAG = "WXEntryActivity";
    private ProgressDialogUtils mProgressDialog;

    private ThirdpartLoginManager mLoginManager;
    private String mStrLogin;
    private RequestManager mRequestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added; this activity sets no
        // layout of its own.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mStrLogin = getResources().getString(R.string.login_prompt);
        mLoginManager = ThirdpartLoginManager.getInstance(this);
        // The activity itself is passed as the event handler, so the SDK's request or response
        // arrives in onReq or onResp below.
        mLoginManager.handleIntent(getIntent(), this);
        mRequestManager = RequestManager.getInstance();
        mRequestManager.setLoggedCallback(this);
        mLoginManager.setWechatCallback(this);
        mRequestManager.registerCallback(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent returns the new intent rather than the one that
        // launched the activity.
        setIntent(intent);
        mLoginManager.handleIntent(getIntent(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering matters because RequestManager is a shared instance; both jump methods
        // also unregister before starting the next screen.
        mRequestManager.removeCallback();
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "req: " + req.toString());
        Log.d(TAG, "req type: " + req.getType());
        // Requests from WeChat are only logged, and the activity closes right away.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "resp.errCode: " + resp.errCode);
        switch (resp.errCode) {
        // A denied or cancelled authorization just closes the activity; any other non-OK code
        // falls to default and leaves it open with nothing pending.
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            finish();
            break;
        case BaseResp.ErrCode.ERR_OK:
            mProgressDialog = new ProgressDialogUtils(WXEntryActivity.this);
            // The cast assumes every OK response here is a SendAuth.Resp; its code is what the
            // login manager exchanges for the WeChat user info.
            SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
            mLoginManager.getWeiXinInfo(WXEntryActivity.this, sendAuthResp.code);
            break;
        default:
            break;
        }
    }

    @Override
    public void onPreExecute() {

    }
    @Override
    public void onWechatLoginSuccess(String userId) {
        Log.d(TAG, "onWechatLoginSuccess.");
        // 2 identifies WeChat as the third-party login platform
        mRequestManager.requestLoginByThird(userId, Utils.THIRD_LOGIN_TYPE_WECHAT);
    }
    private void jumpToMainUIActivity() {
        mRequestManager.removeCallback();
        Intent intent;
        // Utils.isTipsPrompt chooses between the tips screen and the welcome screen; CLEAR_TOP
        // removes activities above an existing instance of the target.
        if (Utils.isTipsPrompt(this)) {
            intent = new Intent(this, TipsActivity.class);
        } else {
            intent = new Intent(this, WelcomeActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void jumpToUserInfoActivity() {
        mRequestManager.removeCallback();
        Intent userInfoIntent = new Intent(this, FeaturesFragmentActivity.class);
        // FeaturesFragmentActivity receives the personal-info fragment index and a flag extra with
        // the value isLogin.
        userInfoIntent.putExtra("index", Utils.FRAGMENT_PERSONAL_INFO);
        userInfoIntent.putExtra("flag", "isLogin");
        startActivity(userInfoIntent);
    }

    @Override
    public void onLogged(int logged) {
        Log.d(TAG, "onLogged logged: " + logged);
        // Only a value of 1 takes the main UI path; any other value, for example 0, opens the
        // personal-info page. In both cases finish then closes this activity.
        if (logged == 1) {
            jumpToMainUIActivity();
        } else {
            jumpToUserInfoActivity();
        }
        finish();
    }
    @Override
    public void onSuccess(String request) {
    }
    @Override
    public void onFailure() {
        release();
    }
    @Override
    public void onFailure(String errMessage) {
        release();
    }
    @Override
    public void onCancel() {
        release();
    }

    /**
     * The dialog is null unless onResp reached the OK branch, hence the check; the activity itself
     * stays open after a failure or cancel.
     */
    private void release() {
        AccessTokenKeeper.clearWechatExpiresTime(this);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

}
