/*
 * Wraps two account sources behind one object: the other app's installed package, providers and
 * service on one side, and this app's own preferences and a single server endpoint on the other.
 * Each server method builds a Volley request whose form parameters carry an "mcd" value, then
 * fills one HttpResult from the JSON "code" field or from the Volley error. It finally posts that
 * result in a Message with a fixed what value to HttpHelper's handler, so the caller's
 * HttpCallback only ever sees the outcome that way. The int returned at once is always 0. login
 * saves the profile to preferences before it posts, so by the time the callback runs, MyAppIsLogin
 * and MyAppGetMarsAccountInfo already see the new account.
 */
package com.velsatec.mars.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpHelper;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.layout.LoginActivity;
import com.velsatec.mars.utils.Configuration;
import com.velsatec.mars.utils.L;
import com.velsatec.mi.aidl.AIDLAccountService;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps two logins apart. One belongs to the "com.velsatec.mi" app and is read through its account and
 * user providers and removed through its bound service. The other is this app's own and lives in
 * the "account" preferences file. Every network call goes through this instance's Volley queue and
 * reports back through HttpHelper's handler.
 */
public class ShouHuanStore{
	private static final String TAG = "ShouHuanStore";
	/**
	 * Set from the constructor argument; enterXAccountLogin and enterMyAppLogin cast it to
	 * Activity, so a plain Context makes those two calls do nothing.
	 */
	private Context mContext;
	/**
	 * Built once per instance and shared by every request this object sends; two store instances
	 * therefore run separate queues.
	 */
	private RequestQueue queue;
	private HttpHelper mHttpHelper;
	private ContentResolver contentResolver;
	/**
	 * Only the row with _id 1 is ever read, and removeAccount deletes that same row by appending
	 * "/1".
	 */
	private String ACCOUNT_CONTENT_URI = "content://com.velsatec.misdk.account.AccountProvider/accounts";
	/**
	 * Read and deleted the same way as the account URI, always at row _id 1.
	 */
	private String USER_CONTENT_URI = "content://com.velsatec.misdk.account.UserProvider/user";
	
	/**
	 * The HttpHelper singleton is fetched here so every response listener can later post to the
	 * same handler.
	 */
	public ShouHuanStore(Context activity){
		this.mHttpHelper = HttpHelper.getHttpHelper();
		this.mContext = activity;
		this.contentResolver = mContext.getContentResolver();
		this.queue = Volley.newRequestQueue(mContext);
	}
	
	/**
	 * 判断系统是否有米聊APP
	 */
	public boolean isExistXAccount(){
		boolean isExist = false;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, so the
			// flag below is only set when this call returns; GET_UNINSTALLED_PACKAGES also matches
			// a package removed with its data kept.
			mContext.getPackageManager().getApplicationInfo("com.velsatec.mi", PackageManager.GET_UNINSTALLED_PACKAGES);
			// Reached only if the lookup above did not throw.
			isExist = true;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return isExist;
	}
	/**
	 * 判断米聊APP是否是最新版本
	 */
	public boolean isNewXAccountVersion(){
		// Stays false when the package is missing, because the catch leaves it untouched.
		boolean newversion = false;
		PackageInfo info;
		try {
			info = mContext.getPackageManager().getPackageInfo("com.velsatec.mi", 0);
			String version = info.versionName;
			// Only the numeric versionCode decides the result; the versionName is fetched just for
			// the log.
			int versionCode = info.versionCode;
			Log.d(TAG, "version: " + version);
			Log.d(TAG, "versionCode: " + versionCode);
			// Threshold check: versionCode 31 gives false, 32 or higher gives true.
			if(versionCode >= 32){
				newversion = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return newversion;
	}
	
	
	
	/**
	 * 启动XAccount登录界面
	 */
	public void enterXAccountLogin(){
		try {
			// Implicit action intent, so the system picks whichever installed activity handles it;
			// if none does, the catch swallows the failure and nothing starts.
			Intent login = new Intent("com.velsatec.mi.ACCOUNT");
			// Extra read by the launched screen; its effect is decided by that app.
			login.putExtra("isFinish", true);
			((Activity)mContext).startActivityForResult(login, 1101);
		} catch (Exception e) {

		}
	}
	
	/**
	 * 启动MyAPP登录界面
	 */
	public void enterMyAppLogin(){
		// Uses the same request code as enterXAccountLogin, so onActivityResult cannot tell the
		// two screens apart by code alone.
		try {
			Intent intent = new Intent(mContext, LoginActivity.class);
			((Activity)mContext).startActivityForResult(intent, 1101);
		} catch (Exception e) {

		}
	}
	
	/**
	 * XAccount是否已经登录
	 */
	public boolean XAccountIsLogin(){
		boolean isLogin = false;
		// Login state rests solely on whether the provider yields a row; a missing provider or a
		// failed query also counts as logged out.
		AccountInfo account = XAccountGetAccount();
		if(account != null){
			isLogin = true;
		}else{
			isLogin = false;
		}
		Log.e("gsk", "isLogin--" + isLogin);
		return isLogin;
	}
	
	/**
	 * MyAPP是否已经登录
	 */
	public boolean MyAppIsLogin(){
		boolean isLogin = false;
		// Same preferences file that saveMarsAccountInfo writes and logoutMyApp clears.
		SharedPreferences pref = mContext.getSharedPreferences("account", Context.MODE_PRIVATE);
		// The "" default covers both a never-saved and a cleared file, and either one means not
		// logged in.
		String userId = pref.getString("userid", "");
		if("".equals(userId)){
			isLogin = false;
		}else{
			isLogin = true;
		}
		return isLogin;
	}
	/**
	 * 保存MyAPP的登录信息
	 * @param info
	 */
	public void saveMarsAccountInfo(MarsAccountInfo info){
		try {
			// The keys written here must match the keys MyAppGetMarsAccountInfo reads, or saved
			// fields come back as defaults.
			SharedPreferences pref = mContext.getSharedPreferences("account", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// A null info throws here, before anything is committed, and the catch drops it.
			editor.putString("address", info.address);
			editor.putString("birth", info.birth);
			editor.putString("channel", info.channel);
			editor.putString("email", info.email);
			editor.putString("headPortraitUrl", info.headPortraitUrl);
			editor.putString("lastVisit", info.lastVisit);
			editor.putString("registerTime", info.registerTime);
			editor.putString("status", info.status);
			editor.putString("token", info.token);
			editor.putString("type", info.type);
			editor.putString("userType", info.userType);
			editor.putString("username", info.username);
			editor.putInt("gender", info.gender);
			editor.putInt("memberId", info.memberId);
			editor.putString("userid", info.userid);
			// commit writes synchronously, so a read straight after this call, such as
			// MyAppIsLogin, already sees the new userid.
			editor.commit();
		} catch (Exception e) {

		}
	}
	
	/**
	 * 获取MyAPP的登录信息
	 */
	public MarsAccountInfo MyAppGetMarsAccountInfo(){
		// Always returns a non-null object, even with nothing saved: string fields come back null,
		// gender and memberId 0, and userid "".
		MarsAccountInfo info = new MarsAccountInfo();
		try {
			SharedPreferences pref = mContext.getSharedPreferences("account", Context.MODE_PRIVATE);
			info.address = pref.getString("address", null);
			info.birth = pref.getString("birth", null);
			info.channel = pref.getString("channel", null);
			info.email = pref.getString("email", null);
			info.headPortraitUrl = pref.getString("headPortraitUrl", null);
			info.lastVisit = pref.getString("lastVisit", null);
			info.registerTime = pref.getString("registerTime", null);
			info.status = pref.getString("status", null);
			info.token = pref.getString("token", null);
			info.type = pref.getString("type", null);
			info.userType = pref.getString("userType", null);
			info.username = pref.getString("username", null);
			info.gender = pref.getInt("gender", 0);
			info.memberId = pref.getInt("memberId", 0);
			// Unlike the other strings, userid defaults to "" so that it lines up with the empty
			// check in MyAppIsLogin.
			info.userid = pref.getString("userid", "");
		} catch (Exception e) {

		}
		return info;
	}
	
	/**
	 * 获取XAccount账号信息
	 */
	public AccountInfo XAccountGetAccount(){
		AccountInfo info = null;
		Cursor cursor = null;
		try {
			// Asks for the single row whose _id is "1"; a null cursor, meaning no such provider,
			// leaves info null.
			cursor = contentResolver.query(Uri.parse(ACCOUNT_CONTENT_URI), null, "_id=?", new String[]{"1"}, null);
			if(cursor != null){
				// moveToFirst followed by isAfterLast detects an empty cursor, so zero rows also
				// give null.
				cursor.moveToFirst();
				if(!cursor.isAfterLast()){
					info = new AccountInfo();
					// getColumnIndex returns -1 for an absent column, and the failing read then
					// drops into the catch, which turns the whole result into null.
					info.mEmail = cursor.getString(cursor.getColumnIndex("email"));
					info.mToken = cursor.getString(cursor.getColumnIndex("token"));
					info.mUserId = cursor.getString(cursor.getColumnIndex("user_id"));
					info.mName = cursor.getString(cursor.getColumnIndex("user_name"));
					info.mUserType = cursor.getInt(cursor.getColumnIndex("user_type"));
					info.mUserStatus = cursor.getInt(cursor.getColumnIndex("user_status"));
					info.mLastVisit = cursor.getString(cursor.getColumnIndex("last_visit"));
					info.mMemberId = cursor.getString(cursor.getColumnIndex("member_id"));
					info.mRegisterTime = cursor.getString(cursor.getColumnIndex("register_time"));
				}
				cursor.close();
			}
		} catch (Exception e) {
			// Closes the cursor on the error path too, since the close above is skipped when an
			// exception is thrown.
			if (cursor != null) cursor.close();
			info = null;
		}
		return info;
	}
	

	/**
	 * 获取XAccount用户信息
	 */
	public UserInfo XAccountGetUserInfo(){
		UserInfo info = null;
		Cursor cursor = null;
		try {
			// Same _id "1" lookup as XAccountGetAccount, but against the user provider.
			cursor = contentResolver.query(Uri.parse(USER_CONTENT_URI), null, "_id=?", new String[]{"1"}, null);
			if(cursor != null){
				cursor.moveToFirst();
				// An empty cursor leaves info null, so callers must handle a null return.
				if(!cursor.isAfterLast()){
					info = new UserInfo();
					info.name = cursor.getString(cursor.getColumnIndex("name"));
					info.age = cursor.getString(cursor.getColumnIndex("age"));
					info.gender = cursor.getInt(cursor.getColumnIndex("gender"));
					info.address = cursor.getString(cursor.getColumnIndex("address"));
					info.headPortraitMd5 = cursor.getString(cursor.getColumnIndex("headPortraitMd5"));
					info.headPortraitUrl = cursor.getString(cursor.getColumnIndex("headPortraitUrl"));
					info.modifyDate = cursor.getString(cursor.getColumnIndex("modifyDate"));
				}
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null) cursor.close();
			info = null;
		}
		return info;
	}
	
	
	
	/**
	 * 登录接口
	 * @param username
	 * @param password
	 */
	public int login(final String username, final String password, final String phoneCountryCode, final HttpCallback callback){
		// One result object is captured by both listeners; only one of them fills and posts it for
		// a given request.
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		// POST to the configured server address; the getParams override below supplies the form
		// body.
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) { 
					L.e(TAG, "login--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						// A reply without an integer "code" throws here, and the catch sets error
						// -3.
						int status = responseJson.getInt("code");
						// The raw code is stored even on failure, so the callback can inspect it
						// alongside mErrorNo.
						result.setStatus(status);
						if(status == 1){
							// Needs a "data" object; if it is missing, the broad catch below maps
							// the failure to -3 and no profile is saved.
							JSONObject bodyJson = responseJson.getJSONObject("data");
							MarsAccountInfo info = new MarsAccountInfo();
							info.gender = bodyJson.optInt("gender");
							info.memberId = bodyJson.optInt("memberId");
							// The id is read as an int and turned into text; a missing field
							// becomes "0", which MyAppIsLogin treats as logged in because it is
							// not empty.
							info.userid = bodyJson.optInt("userid",0) + "";
							info.address = bodyJson.optString("address");
							info.birth= bodyJson.optString("birth");
							info.channel = bodyJson.optString("channel");
							info.email= bodyJson.optString("email");
							info.headPortraitUrl = bodyJson.optString("headPortraitUrl");
							info.lastVisit = bodyJson.optString("lastVisit");
							info.registerTime = bodyJson.optString("registerTime");
							info.status = bodyJson.optString("status");
							info.token = bodyJson.optString("token");
							info.type = bodyJson.optString("type");
							info.userType = bodyJson.optString("userType");
							info.username = bodyJson.optString("username");
							// Runs before the message is posted, so the handler sees the new
							// preferences already committed.
							saveMarsAccountInfo(info);
							result.setResultObject(info);
							
						}else{
							// Any code other than 1 is reported as -5, with the server code kept
							// in status.
							result.mErrorNo = -5;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					// This what value is the same in every listener of this class; HttpHelper's
					// handler is where the result reaches mHttpCallback.
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					L.e(TAG, "login--" + error);
					// A Volley error with no active network is reported as -7; any other transport
					// or HTTP failure becomes -1.
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The country code is sent only when given, so a plain username login can pass
				// null.
				if(phoneCountryCode != null){
					map.put("phoneCountryCode", phoneCountryCode + "");
				}
				map.put("mcd", "11005");
				map.put("username", username);
				map.put("password", password);
				return map;
			} 
		};
		// 20 second timeout, one retry, multiplier 1.0: Volley grows the timeout by timeout ×
		// multiplier, so the retry waits 40 seconds.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		// Always 0; success or failure only arrives through the callback.
		return 0;
	}
	
	
	
	/**
	 * Email注册接口
	 * @param email
	 * @param username
	 * @param password
	 * @param key
	 * @param imageCode
	 */
	public int registerByEmail(final String email, final String username, final String password, final String key, final String imageCode, final HttpCallback callback){
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					L.e(TAG, "registerByEmail--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("code");
						result.setStatus(status);
						// Any code other than 1 is a failure, reported as -5 with the raw code
						// kept in status.
						if(status != 1){
							result.mErrorNo = -5;
							if(status == 13){//email已经绑定过其他账号
								// For code 13 the message comes from a top-level "info" field,
								// whereas registerByPhone reads it from inside "data".
								String info = responseJson.optString("info");
								result.setMessage(info);
							}
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					L.e(TAG, "registerByEmail--" + error);
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mcd", "11003");
				map.put("username", username);
				map.put("password", password);
				map.put("email", email);
				// key and imageCode are left out of the form when null rather than sent empty.
				if(key != null){
					map.put("key", key);
				}
				if(imageCode != null){
					map.put("imageCode", imageCode);
				}
				return map;
			} 
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		return 0;
	}
	
	/**
	 * 通过email找回密码
	 * @param username
	 * @param imageCode
	 * @param key
	 */
	public int findpasswordByEmail(final String username, final String imageCode, final String key, final HttpCallback callback){
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					L.e(TAG, "findpasswordByEmail--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("code");
						result.setStatus(status);
						// Only code 1 counts as success; every other code is -5.
						if(status != 1){
							result.mErrorNo = -5;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Same -7 or -1 split as the other error listeners, but this one does not log
					// the error.
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mcd", "11004");
				// Both captcha fields are optional and are sent only when they are not null.
				if(imageCode != null){
					map.put("imageCode", imageCode);
				}
				if(key != null){
					map.put("key", key);
				}
				map.put("username", username);
				return map;
			} 
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		return 0;
	}
	
	/**
	 * 通过电话找回密码
	 * @param phone
	 * @param phoneCountryCode
	 * @param messageCode
	 * @param pw
	 */
	public int findpasswordByPhone(final String phone, final String phoneCountryCode, final String messageCode, final String pw, final HttpCallback callback){
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					L.e(TAG, "findpasswordByPhone--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("code");
						result.setStatus(status);
						if(status != 1){
							result.mErrorNo = -5;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mcd", "11008");
				map.put("phone", phone);
				map.put("phoneCountryCode", phoneCountryCode);
				// The SMS code is sent as a lowercase MD5 hex digest, while registerByPhone sends
				// its messageCode unchanged; a null messageCode throws here when the form is
				// built.
				map.put("messageCode", toMd5(messageCode.getBytes()));
				map.put("pw", pw);
				return map;
			} 
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		return 0;
	}
	
	/**
	 * 根据手机号注册
	 * @param phone
	 * @param password
	 * @param phoneCountryCode
	 * @param country
	 * @param messageCode
	 */
	public int registerByPhone(final String phone, final String password, final String phoneCountryCode, final String country, final String messageCode, final HttpCallback callback){
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					L.e(TAG, "registerByPhone--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("code");
						result.setStatus(status);
						if(status == 1){
							
						}else{
							// For codes 15 and 32 the text is read from data.info; if "data" is
							// absent, getJSONObject throws first, so the result gets -3 instead of
							// -5.
							if(status == 15 || status == 32){//phone or deviceImei重复注册
								String info = responseJson.getJSONObject("data").optString("info");
								result.setMessage(info);
							}
							result.mErrorNo = -5;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mcd", "11006");
				map.put("phone", phone);
				map.put("password", password);
				map.put("phoneCountryCode", phoneCountryCode);
				map.put("messageCode", messageCode);
				map.put("country", country);
				// Registration always carries the fixed channel "mars".
				map.put("channel", "mars");
				// The language is added only when getLanguage could read a locale.
				String language = getLanguage(mContext);
				if(language != null){
					map.put("language", language);
				}
				return map;
			} 
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		return 0;
	}

	/**
	 * 获取验证码
	 * @param phone
	 * @param phoneCountryCode
	 * @param useType
	 * @param imageCode
	 * @param key
	 */
	public int getCode(final String phone, final String phoneCountryCode, final String useType, final String imageCode, final String key, final HttpCallback callback){
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					L.e(TAG, "getCode--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("code");
						result.setStatus(status);
						if(status == 1 ){
						}else{
							// Only these two codes carry a readable server message in data.info;
							// for other failure codes the message stays unset.
							if(status == 6103 || status == 6102){
								String errorInfo = responseJson.getJSONObject("data").optString("info");
								result.setMessage(errorInfo);
							}
							result.mErrorNo = -5;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mcd", "11007");
				map.put("phone", phone);
				map.put("phoneCountryCode", phoneCountryCode);
				map.put("useType", useType);
				map.put("channel", "mars");
				//获取手机deviceImei
				String imei = getImei(mContext);
				if(imei!= null){
					map.put("imei", imei);
				}
				String language = getLanguage(mContext);
				if(language != null){
					map.put("language", language);
				}
				// Unlike registerByEmail and findpasswordByEmail, imageCode and key are put into
				// the form even when null.
				map.put("imageCode", imageCode);
				map.put("key", key);
				return map;
			} 
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		return 0;
	}
	
	/**
	 * 获取图片验证码
	 * @param model
	 * @param callback
	 */
	public void genCaptcha(final int model, final HttpCallback callback){
		// These values go into the query string instead of a form body, so the request needs no
		// getParams override.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("model", "" + model);
		map.put("mcd", "31001");
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
        // With model 2 the URL reads like server/v?model=2&mcd=31001, with the pair order set by
        // HashMap iteration.
        String url = addParam(Configuration.getServerAddress() + "/v", map);
		ResponseRequest stringRequest = new ResponseRequest(url,
			new Response.Listener<NetworkResponse>() {

				@Override
				public void onResponse(NetworkResponse response) { 
					Map<String, String> header = response.headers;
					if(header != null){
						// The "key" response header, when present, is handed back as the result
						// message, separately from the image.
						String key = header.get("key");
						if(key != null){
							result.setMessage(key);
						}
					}
					// decodeByteArray yields null for bytes that are not a decodable image, which
					// the branch below reports as -9.
					Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
					if(bitmap != null){
						result.setResultObject(bitmap);
					}else{
						result.mErrorNo = -9;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}) ;
		// Same 20 second, one-retry policy as the POST requests; this method returns nothing, and
		// the result arrives only through the callback.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
	}

	/**
	 * 验证邮件是否被使用
	 * @param email
	 */
	public int validateEmail(final String email, final HttpCallback callback){
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					L.e(TAG, "validateEmail--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("code");
						result.setStatus(status);
						// Only these two codes count as success; any other code, the "already
						// taken" case included, comes back as -5.
						if(status == 6110 || status == 6111){//此email没有被使用
						}else{
							result.mErrorNo = -5;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mcd", "11001");
				map.put("email", email);
				return map;
			} 
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		return 0;
	}

	/**
	 * 验证用户名是否被使用
	 * @param username
	 */
	public int validateUsername(final String username, final HttpCallback callback){
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					L.e(TAG, "validateUsername--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("code");
						result.setStatus(status);
						// Any code outside this pair, including a taken username, is reported as
						// -5.
						if(status == 6113 || status == 6115){//此用户名没有被使用
						}else{
							result.mErrorNo = -5;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mcd", "11002");
				map.put("username", username);
				return map;
			} 
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		return 0;
	}

	/**
	 * 验证电话是否被使用
	 * @param phone
	 * @param phoneCountryCode
	 */
	public int validatePhone(final String phone, final String phoneCountryCode, final HttpCallback callback){
		final HttpResult result = new HttpResult();
		result.mHttpCallback = callback;
		StringRequest stringRequest = new StringRequest(Method.POST, Configuration.getServerAddress(),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					L.e(TAG, "validatePhone--" + response);
					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("code");
						result.setStatus(status);
						// Success is limited to these two codes; every other reply code sets -5.
						if(status == 6104 || status == 6105){//此phone没有被使用
						}else{
							result.mErrorNo = -5;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						result.mErrorNo = -3;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(!isConnected(mContext)){//没有网络连接
						result.mErrorNo = -7;
					}else{
						result.mErrorNo = -1;
					}
					Message msg = new Message();
					msg.what = 3743829;
					msg.obj = result;
					mHttpHelper.getHandler().sendMessage(msg);
				}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mcd", "11009");
				map.put("phone", phone);
				map.put("phoneCountryCode", phoneCountryCode);
				return map;
			} 
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
		queue.add(stringRequest);
		return 0;
	}
	
	

	/**
	 * Used by every error listener to choose between -7 and -1; a null context counts as not
	 * connected.
	 */
	private boolean isConnected(Context context) {
	    // Get Network Status from ConnectivityManager class
	    NetworkInfo netInfo = getNetworkInfo(context);

	    // A present but not connected network, for example one still connecting, also counts as
	    // offline.
	    return (netInfo != null && netInfo.isConnected());
	}
	
	private NetworkInfo getNetworkInfo(Context context) {
	    if (context == null) {
	        return null;
	    }
	    ConnectivityManager cm = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network, which isConnected
	    // reads as offline.
	    return cm.getActiveNetworkInfo();
	}
		
	/**
	 * Values are appended as given, with no encoding, so callers must pass text that is already
	 * valid in a query string.
	 */
	public String addParam(String url, Map<String, String> params) {
        Set<String> set = params.keySet();
        StringBuffer sb = new StringBuffer(url);
        // An empty map returns the URL unchanged, with no "?" added.
        if (params.size() > 0) {
            sb.append("?");
        }
        for (String key : set) {
            sb.append(key).append("=").append(params.get(key)).append("&");
        }
        // Drops the trailing "&"; for {a=1, b=2} the steps give url?a=1&b=2& and then url?a=1&b=2.
        if (params.size() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
	
	/**
	 * Account removal has two independent halves: an asynchronous call to the remote service, and
	 * immediate deletes from both providers.
	 */
	public void removeAccount(final String username){
		ServiceConnection conn = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Runs only once the bind completes, so it happens after removeAccount has already
				// returned and the provider rows are gone.
				AIDLAccountService mAIDLAccountService = AIDLAccountService.Stub.asInterface(service);
				try {
					mAIDLAccountService.removeAccount(username);//调用远程服务方法
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				//解除与远程服务的连接
				mContext.unbindService(this);
			}
		};
		
		try {
			Intent accountService = new Intent("com.velsatec.mi.AccountManageService");
			// When getExplicitIntent cannot find exactly one matching service it returns null, and
			// the bind attempt then fails into the catch below.
			mContext.bindService(getExplicitIntent(mContext, accountService), conn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			L.e("gsk", e.toString());
		}
		try {
			// These deletes do not wait for the service call, and a failure in either one is
			// swallowed, so a missing provider leaves nothing to undo.
			contentResolver.delete(Uri.parse(ACCOUNT_CONTENT_URI + "/1"), null, null);
			contentResolver.delete(Uri.parse(USER_CONTENT_URI + "/1"), null, null);
		} catch (Exception e) {

		}
	}
	
	public void logoutMyApp(){
		// Clears every key in the file, userid included, so MyAppIsLogin turns false; the other
		// app's providers are left untouched.
		SharedPreferences pref = mContext.getSharedPreferences("account", Context.MODE_PRIVATE);
		pref.edit().clear().commit();
		
	}
	
	/**
	 * Android 5.0 and later reject implicit intents for bindService, so the action is resolved to
	 * a concrete component first.
	 */
	public static Intent getExplicitIntent(Context context, Intent implicitIntent) {  
	      PackageManager pm = context.getPackageManager();  
	      List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);  
	      // Exactly one matching service is required; zero matches or an ambiguous result both
	      // give null.
	      if (resolveInfo == null || resolveInfo.size() != 1) {  
	            return null;  
	      }  
	      ResolveInfo serviceInfo = resolveInfo.get(0);  
	      String packageName = serviceInfo.serviceInfo.packageName;  
	      String name = serviceInfo.serviceInfo.name;  
	      ComponentName component = new ComponentName(packageName, name);  
	      // Copying the implicit intent keeps its action and extras, and only the target component
	      // is added.
	      Intent explicitIntent = new Intent(implicitIntent);  
	      explicitIntent.setComponent(component);  
	      return explicitIntent;  
   }  
	
    public String toMd5(byte[] bytes) {
        try {
            // Gives 32 lowercase hex characters for any input; if MD5 cannot be obtained, the
            // catch leads to a null return.
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(bytes);
            return toHexString(algorithm.digest(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
      
	private static String toHexString(byte[] bytes, String paddingString) {
        StringBuilder result = new StringBuilder();

        for (byte element : bytes) {
            // Masking before the shift avoids sign extension: byte -1 gives (0xf0 & -1) >> 4 = 15
            // and 0x0f & -1 = 15, so "ff"; byte 10 gives "0" then "a", so each byte always yields
            // two digits.
            result.append(Integer.toHexString((0xf0 & element) >> 4))
                  .append(Integer.toHexString(0x0f & element))
                  .append(paddingString);
        }
        // paddingString follows every pair, so the "" that toMd5 passes produces an unbroken hex
        // string.
        return result.toString();
	}
    
    //获取手机IMEI 用于标注手机唯一性
    public static String getImei(Context context) {
        // Stays null when the telephony call throws, for example without permission, and getCode
        // then leaves the imei field out.
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
        }
        return imei;
    }
    
    public String getLanguage(Context context) {
        String language = null;
        try {
            // Reads the locale of the app's current configuration; for an English locale the
            // language code is "en".
            Locale appLocale = context.getResources().getConfiguration().locale;
            language = appLocale.getLanguage();
        } catch (Exception ex) {
        }
        // Null only if reading the configuration failed, which makes callers skip the language
        // field.
        return language;
    }
}
