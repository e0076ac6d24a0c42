package com.velsatec.mars.http;

/**
 * Outcome of one account request: mErrorNo 0 when the server accepted it, otherwise -5 (server
 * code in status), -3 (unreadable reply), -1 (transport), -7 (offline) or -9 (bad captcha image).
 */
public class HttpResult {
	public HttpCallback mHttpCallback;
	public int mErrorNo = 0;
	private int mStatus;
	private String mMessage;
	private Object mResultObject;

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public Object getResultObject() {
		return mResultObject;
	}

	public void setResultObject(Object resultObject) {
		mResultObject = resultObject;
	}
}
