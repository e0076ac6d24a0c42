/* Stand-in for the QQ Connect SDK (com.tencent.connect.common) Constants used by the app. */
package com.tencent.connect.common;

public final class Constants {
	public static final int REQUEST_LOGIN = 11101;
	public static final int ACTIVITY_OK = -1;
	public static final String KEY_RESPONSE = "key_response";
	public static final String KEY_ERROR_CODE = "key_error_code";
	public static final String KEY_ERROR_MSG = "key_error_msg";
}
