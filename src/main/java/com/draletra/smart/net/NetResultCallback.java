package com.draletra.smart.net;

/**
 * Tells a screen how a network request went. request is the request name, e.g. "b_get_steps".
 */
public interface NetResultCallback {

    void onPreExecute();

    void onSuccess(String request);

    void onFailure();

    void onFailure(String errMessage);

    void onCancel();
}
