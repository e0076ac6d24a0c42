package com.draletra.smart.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;

/**
 * The one asynchronous HTTP client of the app (loopj). Replies reach the handler on the looper of
 * the thread that sent the request; requests are grouped by the Context given, so they can be
 * cancelled together.
 */
public class HttpUtils {

    private static AsyncHttpClient mClient = new AsyncHttpClient();

    public static AsyncHttpClient getClient() {
        return mClient;
    }

    public static void post(Context context, String url, HttpEntity entity, String contentType,
            ResponseHandlerInterface responseHandler) {
        mClient.post(context, url, entity, contentType, responseHandler);
    }

    public static void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        mClient.cancelRequests(context, mayInterruptIfRunning);
    }
}
