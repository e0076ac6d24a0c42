package com.velsatec.mars.utils;

import android.util.Log;

/**
 * Log helper of the account screens.
 */
public class L {
	private static final String TAG = "mars";

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
