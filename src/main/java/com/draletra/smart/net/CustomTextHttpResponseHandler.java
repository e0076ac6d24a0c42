package com.draletra.smart.net;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.draletra.smart.R;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the band server's replies: {"name":OP,"result":0|code,"message":"...","details":...}.
 * result 0 is a success, anything else a failure whose message goes to onFailure(String); a reply
 * that never came or cannot be read goes to onFailure().
 *
 * A success goes to one place: to the request's own callback when one is set (onLogged for the
 * log-in ops, onDownloadResults for the update checks, the async callback for b_get_step_date),
 * else to onSuccess of every NetResultCallback. So a log-in opens exactly one next screen: the one
 * onLogged picks by "logged". b_get_steps is handed to DBTaskUtils.parseStepsInfo, which calls
 * onSuccess itself once the steps are read.
 */
public class CustomTextHttpResponseHandler extends TextHttpResponseHandler {

    private static final String TAG = "CustomTextHttpResponseHandler";

    private Context mContext;

    private List<NetResultCallback> mCallbacks;

    private String mRequest;

    private List<StepsInfo> mInfos;

    private DBEventListener mListener;

    private UserInfo mUserInfo;

    private boolean mIsAutoUpdate;

    private OnLoggedCallback mLoggedCallback;

    private OnDownloadApkCallback mDownloadApkCallback;

    private OnAsyncCallback mAsyncCallback;

    public interface OnLoggedCallback {
        /**
         * @param logged 1 when the account's profile is complete, else 0
         */
        void onLogged(int logged);
    }

    public interface OnDownloadApkCallback {
        void onDownloadResults(int mustUpgrade, long totalSize, String verno, String createComments,
                String request, String fileName, String filePath, String md5);
    }

    public interface OnAsyncCallback {
        /**
         * @param dates the days ("yyyy-MM-dd") the server holds steps of for this band
         */
        void onAsyncResult(List<String> dates);
    }

    public CustomTextHttpResponseHandler(Context context, List<NetResultCallback> callbacks, String request) {
        mContext = context;
        mCallbacks = callbacks;
        mRequest = request;
    }

    public CustomTextHttpResponseHandler(Context context, List<NetResultCallback> callbacks, String request,
            List<StepsInfo> infos, DBEventListener listener) {
        this(context, callbacks, request);
        mInfos = infos;
        mListener = listener;
    }

    public void setLoggedCallback(OnLoggedCallback callback) {
        mLoggedCallback = callback;
    }

    public void setDownloadApkCallback(OnDownloadApkCallback callback) {
        mDownloadApkCallback = callback;
    }

    public void setAsyncCallback(OnAsyncCallback callback) {
        mAsyncCallback = callback;
    }

    /**
     * An automatic check runs unseen, so its failures are not reported.
     */
    public void setIsAutoUpdate(boolean isAutoUpdate) {
        mIsAutoUpdate = isAutoUpdate;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    /** A copy, so a callback may register or remove callbacks while being called. */
    private List<NetResultCallback> callbacks() {
        return new ArrayList<NetResultCallback>(mCallbacks);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.d(TAG, mRequest + " reply: " + responseString);
        try {
            JSONObject json = new JSONObject(responseString);
            int result = json.getInt("result");
            if (result != 0) {
                String message = json.optString("message");
                Log.d(TAG, mRequest + " failed, result: " + result + ", message: " + message);
                if (!mIsAutoUpdate) {
                    for (NetResultCallback callback : callbacks()) {
                        callback.onFailure(message);
                    }
                }
                return;
            }
            if (dispatch(json)) {
                for (NetResultCallback callback : callbacks()) {
                    callback.onSuccess(mRequest);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onFailure(statusCode, headers, responseString, e);
        }
    }

    /**
     * Hands a successful reply to its own callback.
     * @return true if the NetResultCallbacks are still to get onSuccess
     */
    private boolean dispatch(JSONObject json) throws JSONException {
        if (Utils.REQUEST_LOGIN_BY_EMAIL.equals(mRequest) || Utils.REQUEST_LOGIN_BY_THIRD.equals(mRequest)) {
            JSONObject details = json.getJSONObject("details");
            int logged = details.getInt("logged");
            Utils.saveValueToSharedpreference(mContext, Utils.KEY_USERID, details.getInt("userid"));
            Utils.saveValueToSharedpreference(mContext, Utils.KEY_LOGGED, logged);
            if (mLoggedCallback != null) {
                mLoggedCallback.onLogged(logged);
                return false;
            }
        } else if (Utils.REQUEST_GET_STEPS.equals(mRequest)) {
            new DBTaskUtils(mContext).parseStepsInfo(mInfos, json, callbacks(), mRequest,
                    Utils.TASK_PARSE_STEPS_INFO, mListener);
            return false;
        } else if (Utils.REQUEST_GET_PERSONAL_INFO.equals(mRequest) && mUserInfo != null) {
            fillUserInfo(json.getJSONObject("details"));
        } else if ((Utils.REQUEST_CHECK_NEW_APK.equals(mRequest) || Utils.REQUEST_CHECK_NEW_BAND.equals(mRequest))
                && mDownloadApkCallback != null) {
            JSONObject details = json.getJSONObject("details");
            mDownloadApkCallback.onDownloadResults(details.getInt("mustUpgrade"), details.getLong("totalSize"),
                    details.getString("verno"), details.optString("createComments"), mRequest, details.getString("fileName"),
                    details.getString("filePath"), details.getString("md5"));
            return false;
        } else if (Utils.REQUEST_GET_STEP_DATE.equals(mRequest) && mAsyncCallback != null) {
            JSONArray array = json.getJSONArray("details");
            List<String> dates = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                dates.add(array.getString(i));
            }
            mAsyncCallback.onAsyncResult(dates);
            return false;
        }
        return true;
    }

    /** The keys of b_input_personal_info, metric; sex "M" is 0. */
    private void fillUserInfo(JSONObject details) throws JSONException {
        if (details.has("avatar")) {
            mUserInfo.setImg(Base64.decode(details.getString("avatar"), Base64.DEFAULT));
        }
        if (details.has("sex")) {
            mUserInfo.setSex("M".equals(details.getString("sex")) ? Utils.USER_INFO_SEX_MALE : Utils.USER_INFO_SEX_FEMALE);
        }
        if (details.has("fullName")) {
            mUserInfo.setNickName(details.getString("fullName"));
        }
        if (details.has("targetSteps")) {
            mUserInfo.setSportsTarget(details.getInt("targetSteps"));
        }
        if (details.has("height")) {
            mUserInfo.setHeight(details.getInt("height"));
        }
        if (details.has("weight")) {
            mUserInfo.setWeight(details.getInt("weight"));
        }
        if (details.has("birthday")) {
            String[] ymd = details.getString("birthday").split("-");
            mUserInfo.setYear(Integer.parseInt(ymd[0]));
            mUserInfo.setMonth(Integer.parseInt(ymd[1]));
            mUserInfo.setDay(Integer.parseInt(ymd[2]));
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d(TAG, mRequest + " failure, status: " + statusCode + ", " + throwable);
        if (mIsAutoUpdate) {
            return;
        }
        NetErrorCodeUtils.errorCodeMessage(R.string.toast_http_exception);
        for (NetResultCallback callback : callbacks()) {
            callback.onFailure();
        }
    }

    @Override
    public void onCancel() {
        Log.d(TAG, mRequest + " cancelled.");
        for (NetResultCallback callback : callbacks()) {
            callback.onCancel();
        }
    }
}
