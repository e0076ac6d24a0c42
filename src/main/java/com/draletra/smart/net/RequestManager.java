/*
 * Builds JSON command requests for one remote endpoint and posts them through HttpUtils, handing
 * each response to a CustomTextHttpResponseHandler tagged with the command name. Every request
 * method puts its fields in a "details" object inside an envelope whose "name" is the command.
 * Where needed it reads the user id from shared preferences and device data from the BtManager
 * singleton. For most user-facing requests it first calls onPreExecute on each registered
 * NetResultCallback. The registered callback list and the three single-slot callbacks live in the
 * one instance from getInstance, and each is handed to a new handler when its request is built,
 * while file downloads skip HttpUtils.post and run a DownloadFileRunnable on a fresh background
 * thread.
 */
package com.draletra.smart.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.draletra.smart.SmartWearApplication;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    private static final String TAG = "RequestManager";

    /**
     * Content type sent with every request except the full personal-info upload, whose body is
     * encoded as UTF-8 and so uses the charset variant below.
     */
    private static final String REQUEST_HEADER = "application/json";

    private static final String REQUEST_HEADER_CHARSET = "application/json;charset=utf-8";

    /**
     * Created lazily on the first getInstance call and kept from then on, so all callers share the
     * same callback list and callback slots.
     */
    private static RequestManager mInstance;

    /**
     * Taken from the application rather than from a caller, and passed to every HttpUtils.post
     * call and every response handler built here.
     */
    private Context mContext;

    /**
     * Listeners notified before a request starts and handed to each response handler;
     * registerCallback keeps entries unique and removeCallback empties the whole list.
     */
    private List<NetResultCallback> mCallbacks = new ArrayList<NetResultCallback>();

    /**
     * Given only to the handlers of the two login requests; a handler receives the value held when
     * its request is built, so setting it later does not reach requests already sent.
     */
    private CustomTextHttpResponseHandler.OnLoggedCallback mLoggedCallback;

    /**
     * Given to the handlers of both newest-version checks, the one for the app and the one for the
     * band firmware.
     */
    private CustomTextHttpResponseHandler.OnDownloadApkCallback mDownloadApkCallback;

    /**
     * Given only to the handler of the step-date request.
     */
    private CustomTextHttpResponseHandler.OnAsyncCallback mAsyncCallback;

    private RequestManager() {
        // The constructor is private so the only instance comes from getInstance.
        mContext = SmartWearApplication.getContext();
    }

    public static RequestManager getInstance() {

        // The first call builds the instance and every later call returns that same object.
        if(null == mInstance) {
            mInstance = new RequestManager();
        }

        return mInstance;
    }

    /**
     * This is the method of the network request callback interface
     * @param callback call back interface of network request
     */
    public void registerCallback(NetResultCallback callback) {
        Log.d(TAG, "callback: " + callback);

        // contains compares with equals, so registering the same listener twice leaves one entry
        // and it is notified once per request.
        if(!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }

    }

    /**
     * This is the method of the network request callback
     */
    public void removeCallback() {

        // Takes no argument and removes every registered listener at once, logging each before the
        // list is cleared; with nothing registered it returns without logging.
        if(null == mCallbacks || mCallbacks.isEmpty()) {
            return;
        }

        for(NetResultCallback callback : mCallbacks) {
            Log.d(TAG, "remove callback: " + callback);
        }

        mCallbacks.clear();
    }

    /**
     * This is an append method for logging in to a call back
     */
    public void setLoggedCallback(CustomTextHttpResponseHandler.OnLoggedCallback callback) {

        // Only handlers built after this call receive the new value; passing null means later
        // login handlers are given null.
        mLoggedCallback = callback;
    }

    /**
     * APK version upgrade
     */
    public void setDownloadApkCallback(CustomTextHttpResponseHandler.OnDownloadApkCallback callback) {

        // The value set here is read each time one of the two version checks builds its handler.
        this.mDownloadApkCallback = callback;
    }

    /**
     * This is the method of the network request asynchronous callback
     */
    public void setAsyncCallback(CustomTextHttpResponseHandler.OnAsyncCallback callback) {

        this.mAsyncCallback = callback;
    }

    /**
     * Sends "b_checkEmail" with protocol "1.0" and the email as given; unlike the login and reset
     * requests, the email is not checked for emptiness first.
     */
    public void requestCheckEmail(String email) {

        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";
            //封装请求参数
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            details.put("email", email);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_checkEmail");
            jsonObject.put("details", details);

            Log.d(TAG, "jsonObject: " + jsonObject.toString());
            // The single-argument StringEntity encodes text in the HttpCore default charset,
            // ISO-8859-1; only the full personal-info upload passes "utf-8" instead.
            StringEntity entity = new StringEntity(jsonObject.toString());
            // Listeners hear onPreExecute before the post is issued, so it comes before anything
            // the handler created below delivers for this request.
            for(NetResultCallback callback : mCallbacks) {
                callback.onPreExecute();
            }

            // The command name doubles as the handler's tag, and the mCallbacks list is passed
            // along with the context.
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_checkEmail"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * register account interface
     */
    public void requestSetPassword(String password) {

        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";
            //封装请求参数
            JSONObject details = new JSONObject();
            // The email comes from the "email" shared preference rather than a parameter; when it
            // is missing or empty the method sends nothing and no listener is notified, so that
            // preference must be written first.
            String name = Utils.getValueFromSharedpreference(mContext, "email", "");
            if(!TextUtils.isEmpty(name)) {
                // This is the only request here that sends protocol "2.0"; the password goes out
                // only in the form returned by Utils.encrypt, and verifyViaEmail is fixed to "0".
                details.put("protocol", "2.0");
                details.put("email", name);
                //对密码进行加密
                String encryptedPwd = Utils.encrypt(password);
                details.put("password", encryptedPwd);
                details.put("customerName", "ExampleBrand");
                details.put("verifyViaEmail", "0");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "b_register_by_email");
                jsonObject.put("details", details);

                StringEntity entity = new StringEntity(jsonObject.toString());
                for(NetResultCallback callback : mCallbacks) {
                    callback.onPreExecute();
                }

                HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_register_by_email"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a third-party login interface
     * @param type third-party account type
     */
    public void requestLoginByThird(String thirdPartno, int type) {
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";
            //封装请求参数
            JSONObject details = new JSONObject();
            // Nothing is sent when thirdPartno is null or empty; type is passed through untouched
            // as the numeric userType.
            if(!TextUtils.isEmpty(thirdPartno)) {
                details.put("protocol", "1.0");
                details.put("thirdPartno", thirdPartno);
                details.put("userType", type);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "b_login_by_third");
                jsonObject.put("details", details);

                Log.d(TAG, "jsonObject: " + jsonObject.toString());
                StringEntity entity = new StringEntity(jsonObject.toString());
                for(NetResultCallback callback : mCallbacks) {
                    callback.onPreExecute();
                }
                // The logged callback is attached before posting so the handler holds it when the
                // response arrives; the two login requests are the only ones that carry it.
                CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_login_by_third");
                handler.setLoggedCallback(mLoggedCallback);
                HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, handler);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * email login interface
     */
    public void requestLogin(String name, String pwd) {
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";
            //封装请求参数
            JSONObject details = new JSONObject();
            // A null or empty name stops the login before any listener is notified; pwd is not
            // checked and is passed to Utils.encrypt as given.
            if(!TextUtils.isEmpty(name)) {
                details.put("protocol", "1.0");
                details.put("email", name);
                //对密码进行加密
                String encryptedPwd = Utils.encrypt(pwd);
                details.put("password", encryptedPwd);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "b_login_by_email");
                jsonObject.put("details", details);

                StringEntity entity = new StringEntity(jsonObject.toString());
                for(NetResultCallback callback : mCallbacks) {
                    callback.onPreExecute();
                }
                CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_login_by_email");
                handler.setLoggedCallback(mLoggedCallback);
                HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, handler);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void requestResetPassword(String name) {
        // Asks for a password reset for the given email and sends nothing when it is null or
        // empty; the body carries the fixed customer name but no user id.
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";
            //封装请求参数
            JSONObject details = new JSONObject();
            if(!TextUtils.isEmpty(name)) {
                details.put("protocol", "1.0");
                details.put("email", name);
                details.put("customerName", "ExampleBrand");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "b_resetpwd_by_email");
                jsonObject.put("details", details);

                Log.d(TAG, "jsonObject: " + jsonObject.toString());
                StringEntity entity = new StringEntity(jsonObject.toString());
                for(NetResultCallback callback : mCallbacks) {
                    callback.onPreExecute();
                }
                HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_resetpwd_by_email"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void requestCompletePersonalInfo(UserInfo userInfo) {
        // Uploads the whole profile under "b_input_personal_info"; userInfo must not be null,
        // since its getters are called without a check.
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";

            //封装请求参数
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            // A user id never stored in preferences is sent as -1; the request is still posted.
            int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            details.put("userid", userid);

            // Without an image the avatar key is left out entirely, so the server receives no
            // avatar field rather than an empty one.
            if(null != userInfo.getImg()) {
                //将头像编码成Base64字符串
                String base64Str = Utils.getBase64Encode(userInfo.getImg());
                details.put("avatar", base64Str);
            }

            // Any sex value other than the male constant, including an unset one, is sent as "F".
            if(userInfo.getSex() == Utils.USER_INFO_SEX_MALE) {
                details.put("sex", "M");
            } else {
                details.put("sex", "F");
            }

            details.put("fullName", userInfo.getNickName());
            int target = userInfo.getSportsTarget();
            details.put("targetSteps", target);

            //默认传给服务器上公制的数据
            if(userInfo.getHeightUnitType() == Utils.HEIGHT_TYPE_FT) {
                // Height in feet is converted by Utils.getCM from both the foot and inch parts;
                // any other unit type sends getHeight as stored, with no conversion.
                details.put("height", Utils.getCM(userInfo.getFoot(), userInfo.getInch()));
            } else {
                details.put("height", userInfo.getHeight());
            }

            if(userInfo.getWeightUnitType() == Utils.WEIGHT_TYPE_LB) {
                // Likewise a pound weight goes through Utils.getWeightKg, and every other unit
                // type sends getWeight unchanged.
                details.put("weight", Utils.getWeightKg(userInfo.getLb()));
            } else {
                details.put("weight", userInfo.getWeight());
            }

            // The parts are joined as returned with no padding added here, so year 1990, month 3
            // and day 7 produce "1990-3-7".
            String birthday = new StringBuilder().append(userInfo.getYear()).append("-").append(userInfo.getMonth()).append("-").append(userInfo.getDay()).toString();
            details.put("birthday", birthday);

            details.put("customerName", "ExampleBrand");
            details.put("customerModel", "X-Band");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_input_personal_info");
            jsonObject.put("details", details);

            Log.d(TAG, "jsonObject: " + jsonObject.toString());
            // This entity alone is encoded as UTF-8, so characters outside ISO-8859-1, such as in
            // the full name, are kept; this method also catches no UnsupportedEncodingException.
            StringEntity entity = new StringEntity(jsonObject.toString(), "utf-8");
            for(NetResultCallback callback : mCallbacks) {
                callback.onPreExecute();
            }

            // The charset content type matches the UTF-8 body built above.
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER_CHARSET, new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_input_personal_info"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * personal perfect
     */
    public void requestCompletePersonalInfo(int target) {
        // Reuses the "b_input_personal_info" command to change only the step target; the body
        // holds just protocol, user id and targetSteps, encoded with the default charset.
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";

            //封装请求参数
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            details.put("userid", userid);
            details.put("targetSteps", target);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_input_personal_info");
            jsonObject.put("details", details);

            Log.d(TAG, "jsonObject: " + jsonObject.toString());
            StringEntity entity = new StringEntity(jsonObject.toString());
            for(NetResultCallback callback : mCallbacks) {
                callback.onPreExecute();
            }

            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_input_personal_info"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get personal information
     */
    public void requestGetPersonalInfo(UserInfo userInfo) {
        // Fetches the profile without notifying listeners first; the given userInfo is not filled
        // in here but attached to the handler before the post.
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";
            //封装请求参数
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            details.put("userid", userid);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_get_personal_info");
            jsonObject.put("details", details);

            Log.d(TAG, "jsonObject: " + jsonObject.toString());
            StringEntity entity = new StringEntity(jsonObject.toString());

            CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_get_personal_info");
            handler.setUserInfo(userInfo);
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, handler);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is an interface that pulls the latest version of the app previously saved on the server
     * @param isAutoUpdate 是否需要自动更新
     */
    public void requestCheckNewApk(boolean isAutoUpdate) {
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";

            //封装请求体
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            // The app's version name is sent as "verno" so it can be compared with the newest
            // build on the server side.
            String version = Utils.getVersionName(mContext);
            details.put("verno", version);

            String country = Utils.getLocalCountry(mContext);
            // Only the country codes "CN" and "TW" choose "ch"; any other value, including null,
            // falls to "en" because equals is called on the literal.
            if("CN".equals(country) || "TW".equals(country)) {
                details.put("language", "ch");
            } else {
                details.put("language", "en");
            }

            details.put("customerModel", "X-Band");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_check_newestapk");
            jsonObject.put("details", details);

            Log.d(TAG, "jsonObject: " + jsonObject.toString());
            StringEntity entity = new StringEntity(jsonObject.toString());
            for(NetResultCallback callback : mCallbacks) {
                callback.onPreExecute();
            }

            CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_check_newestapk");
            // isAutoUpdate is only handed to the handler; nothing in this method branches on it.
            handler.setIsAutoUpdate(isAutoUpdate);
            handler.setDownloadApkCallback(mDownloadApkCallback);
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, handler);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is an interface for pulling the latest version of the previously saved firmware from the server
     * @param isAutoUpdate Auto Update
     */
    public void requestCheckNewBand(boolean isAutoUpdate) {
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";

            // Model, firmware version and custom model are read from BtManager at call time and
            // sent as returned; unlike the band statistics upload, no readiness check is made
            // here.
            BtManager btManager = BtManager.getInstance();

            //封装请求体
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            details.put("deviceModel", btManager.getDeviceModel());
            details.put("verno", btManager.getDeviceFirmwareVersion());
            details.put("customerModel", btManager.getDeviceCustomModel());

            String country = Utils.getLocalCountry(mContext);
            if("CN".equals(country) || "TW".equals(country)) {
                details.put("language", "ch");
            } else {
                details.put("language", "en");
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_check_newestband");
            jsonObject.put("details", details);

            Log.d(TAG, "jsonObject: " + jsonObject.toString());
            StringEntity entity = new StringEntity(jsonObject.toString());
            for(NetResultCallback callback : mCallbacks) {
                callback.onPreExecute();
            }

            // Built the same way as the app check, differing only in the command tag that the
            // handler receives.
            CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_check_newestband");
            handler.setIsAutoUpdate(isAutoUpdate);
            handler.setDownloadApkCallback(mDownloadApkCallback);
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, handler);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the method to download the file
     */
    public void requestDownloadFile(long totalSize, String requestType, String fileName, String filePath, String md5, String versionName) {
        // A name that is not a bare file name is rejected before anything else runs, so no
        // listener is notified and no old file is deleted.
        if (!isPlainFileName(fileName)) {
            Log.w(TAG, "invalid file name: " + fileName);
            return;
        }
        try {
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            details.put("fileName", fileName);
            details.put("filePath", filePath);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_download_version");
            jsonObject.put("details", details);

            Log.d(TAG, "jsonObject: " + jsonObject.toString());
            StringEntity entity = new StringEntity(jsonObject.toString());
            for(NetResultCallback callback : mCallbacks) {
                callback.onPreExecute();
            }

            File file;
            // requestType must not be null, as equals is called on it; the app type clears the old
            // APK and creates the target in the app upgrade folder, while any other type clears
            // the band file and uses the band folder.
            if (requestType.equals("b_check_newestapk")) {
                Utils.deleteApkFile();
                file = Utils.createFile(Utils.UPGRADE_APP_DIR, fileName);
            } else {
                Utils.deleteBandFile();
                file = Utils.createFile(Utils.UPGRADE_BAND_DIR, fileName);
            }

            // A new HandlerThread is started for each download so the runnable runs off the
            // caller's thread.
            HandlerThread thread = new HandlerThread("download");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            // Only the two known command names post a DownloadFileRunnable; the name goes into the
            // runnable along with the file, request body, total size, MD5, file name and version
            // name.
            if (requestType.equals("b_check_newestapk")) {
                handler.post(new DownloadFileRunnable(file, entity, totalSize, "b_check_newestapk", md5, fileName, versionName));
            } else if (requestType.equals("b_check_newestband")) {
                handler.post(new DownloadFileRunnable(file, entity, totalSize, "b_check_newestband", md5, fileName, versionName));
            }
            // quitSafely lets the runnable already posted, which is due at once, finish before the
            // looper stops, so the thread ends by itself after the download.
            thread.quitSafely();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a name only if File.getName returns it unchanged and it is not "." or ".."; for
     * example "band.bin" passes, while "fw/band.bin" yields "band.bin", differs and is rejected,
     * as are null and "".
     */
    private static boolean isPlainFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        String name = new File(fileName).getName();
        return name.equals(fileName) && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Request the step dates recorded on the server for this device.
     */
    public void requestGetStepDate() {
        // Asks for the step dates stored for this user and band serial, posting without notifying
        // listeners; the handler is given the async callback current at this moment.
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            // The serial is read from a static field in Utils; if it is null, JSONObject.put
            // removes the key, so no serial field is sent.
            String serial = Utils.mSerialNumber;
            details.put("userid", userid);
            details.put("serial", serial);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_get_step_date");
            jsonObject.put("details", details);

            String jsonStr = jsonObject.toString();
            Log.d(TAG, "jsonString: " + jsonStr);

            StringEntity entity = new StringEntity(jsonStr);
            CustomTextHttpResponseHandler handler = new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_get_step_date");
            handler.setAsyncCallback(mAsyncCallback);
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, handler);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Record the user's exercise steps and store them in the server
     */
    public void requestRecordSteps(List<StepsInfo> infos) {

        // infos must not be null; an empty list still posts a request with an empty "infos" array,
        // and no listener is notified before the post.
        try {
            String URL = "http://api.example:8003/BandServer/server/req.action";
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");

            int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            String serial = Utils.mSerialNumber;
            details.put("userid", userid);
            details.put("serial", serial);

            BtManager btManager = BtManager.getInstance();
            String manufacturer = btManager.getDeviceManufacturer();
            String deviceCustomModel = btManager.getDeviceCustomModel();

            // Here customerName and customerModel come from the connected band via BtManager, not
            // from the fixed strings used by the profile upload.
            details.put("customerName", manufacturer);
            details.put("customerModel", deviceCustomModel);

            //将步数信息封装成集合并上传到服务器
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_record_steps");

            JSONArray array = new JSONArray();

            // Each StepsInfo becomes one record, in list order; runDate is the date formatted by
            // Utils.getAsyncDate, and the type, index, time and step fields are copied as
            // returned.
            for(StepsInfo info : infos) {
                JSONObject record = new JSONObject();
                String time = Utils.getAsyncDate(info.getDate());
                Log.d(TAG, "time: " + time);
                record.put("runDate", time);
                record.put("statusNum", info.getStepsType());
                record.put("statusIndex", info.getIndex());
                record.put("runType", info.getSportsType());
                record.put("startTime", info.getStartTime());
                record.put("endTime", info.getEndTime());
                record.put("steps", info.getSteps());
                array.put(record);
            }

            details.put("infos", array);

            jsonObject.put("details", details);

            String jsonStr = jsonObject.toString();
            Log.d(TAG, "jsonString: " + jsonStr);
            StringEntity entity = new StringEntity(jsonStr);
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_record_steps"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a sync step count request
     */
    public void requestGetSteps(List<StepsInfo> infos, DBEventListener listener, String startTime, String endTime) {
        try {
            // The client from HttpUtils.getClient is first asked to cancel all its requests, with
            // true allowing running ones to be interrupted, so an earlier sync or other request in
            // progress is dropped before this one starts.
            HttpUtils.getClient().cancelAllRequests(true);
            String URL = "http://api.example:8003/BandServer/server/req.action";
            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");

            int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            String serial = Utils.mSerialNumber;
            details.put("userid", userid);
            details.put("serial", serial);

            details.put("startTime", startTime);
            // The server receives the value derived from endTime by Utils.getSpecifiedDayAfter
            // rather than endTime itself, while startTime is sent as given.
            String dayAfterEnd = Utils.getSpecifiedDayAfter(endTime);
            details.put("endTime", dayAfterEnd);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_get_steps");
            jsonObject.put("details", details);

            String jsonStr = jsonObject.toString();
            Log.d(TAG, "jsonString: " + jsonStr);

            StringEntity entity = new StringEntity(jsonStr);
            // This handler constructor also takes infos and the listener, so the response is tied
            // to the caller's list and database listener.
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_get_steps", infos, listener));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a push band information request.
     */
    public void requestRecordBandStatistics() {

        try {

            BtManager btManager = BtManager.getInstance();
            // Nothing is sent unless the band's SPP link reports ready and a serial number is
            // known; the user id is not checked and may go out as -1.
            if(!btManager.isSppReady()) {
                return;
            }

            int userid = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            String serial = Utils.mSerialNumber;
            if(TextUtils.isEmpty(serial)) {
                return;
            }

            String URL = "http://api.example:8003/BandServer/server/req.action";

            JSONObject details = new JSONObject();
            details.put("protocol", "1.0");
            details.put("userid", userid);
            String projectName = btManager.getDeviceModel();
            details.put("projectName", projectName);
            String machineModel = btManager.getDeviceCustomModel();
            details.put("machineModel", machineModel);
            String manufacturer = btManager.getDeviceManufacturer();
            details.put("customerName", manufacturer);
            // machineModel and customerModel both carry getDeviceCustomModel, which is read twice.
            details.put("customerModel", btManager.getDeviceCustomModel());
            String swVersion = btManager.getDeviceFirmwareVersion();
            details.put("verno", swVersion);

            details.put("sn", serial);

            // flag is fixed to "1" on every call.
            details.put("flag", "1");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "b_record_band_statistics");
            jsonObject.put("details", details);

            String jsonStr = jsonObject.toString();
            Log.d(TAG, "jsonString: " + jsonStr);
            StringEntity entity = new StringEntity(jsonStr);
            HttpUtils.post(mContext, URL, entity, REQUEST_HEADER, new CustomTextHttpResponseHandler(mContext, mCallbacks, "b_record_band_statistics"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
