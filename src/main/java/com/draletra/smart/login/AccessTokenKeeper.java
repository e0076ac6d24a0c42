package com.draletra.smart.login;

import android.content.Context;

import com.draletra.smart.util.Utils;

/**
 * Keeps the expiry times of the log-ins (prefs of Utils, milliseconds since the epoch; 0 = none):
 * Utils.KEY_EXPIRES_TIME for the app's own and the Google/XAccount/Facebook log-ins,
 * Utils.KEY_WECHAT_EXPIRES_TIME for WeChat and KEY_QQ_EXPIRES_TIME for QQ.
 */
public class AccessTokenKeeper {

    public static final String KEY_QQ_EXPIRES_TIME = "qq_expires_time";

    /**
     * A log-in holds for Utils.LOGIN_EXPIRES_TIME milliseconds from now.
     */
    public static void writeLoginExpiresTime(Context context) {
        Utils.saveValueToSharedpreference(context, Utils.KEY_EXPIRES_TIME,
                System.currentTimeMillis() + Utils.LOGIN_EXPIRES_TIME);
    }

    public static void clear(Context context) {
        Utils.saveValueToSharedpreference(context, Utils.KEY_EXPIRES_TIME, 0L);
    }

    public static void clearQQ(Context context) {
        Utils.saveValueToSharedpreference(context, KEY_QQ_EXPIRES_TIME, 0L);
    }

    public static void clearWechatExpiresTime(Context context) {
        Utils.saveValueToSharedpreference(context, Utils.KEY_WECHAT_EXPIRES_TIME, 0L);
    }
}
