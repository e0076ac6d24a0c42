/*
 * Keeps a lazily created singleton whose Handler hands HTTP results to their callbacks on a looper
 * thread. Any message sent to getHandler() with what 3743829 and an HttpResult as obj is passed to
 * that result's own mHttpCallback; null results or callbacks are ignored.
 */
package com.velsatec.mars.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velsatec.mars.utils.L;

public class HttpHelper {

	private static final String TAG = "HttpHelper";
	private static HttpHelper mHttpHelper;
	private Handler mHandler;
	
	private HttpHelper() {
		// The creating thread's looper is used if it has one, otherwise the main looper; because
		// the singleton is built once, the first caller's thread decides where every callback
		// runs.
		Looper looper = Looper.myLooper();
		if (null == looper) {
			looper = Looper.getMainLooper();
		}
		L.e(TAG, "gen looper, thread id = " + Thread.currentThread().getId());
		if (null != looper) {
			mHandler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					L.e(TAG, "thread id = " + Thread.currentThread().getId());
				    switch (msg.what) {
				    case 3743829: // HTTP request result
				    	HttpResult result = (HttpResult) msg.obj;
				    	if ((null != result) && (null != result.mHttpCallback)) {
				    		result.mHttpCallback.httpResult(result);
				    	}
				    	break;
				    default:
				    	break;
				    }
				}
			};
		} else {
			L.e(TAG, "init handler failed");
		}
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	public static HttpHelper getHttpHelper() {
		if (null == mHttpHelper) {
			mHttpHelper = new HttpHelper();
		}
		return mHttpHelper;
	}
}
