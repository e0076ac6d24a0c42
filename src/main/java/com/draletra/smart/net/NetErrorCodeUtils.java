package com.draletra.smart.net;

import android.widget.Toast;

import com.draletra.smart.SmartWearApplication;

/**
 * Shows a network error or notice to the user.
 */
public class NetErrorCodeUtils {

    public static void errorCodeMessage(int stringRes) {
        Toast.makeText(SmartWearApplication.getContext(), stringRes, Toast.LENGTH_SHORT).show();
    }
}
