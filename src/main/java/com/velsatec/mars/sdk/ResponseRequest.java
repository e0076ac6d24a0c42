package com.velsatec.mars.sdk;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET whose whole NetworkResponse (headers and raw bytes) goes to the listener, for the captcha
 * image and its "key" header.
 */
public class ResponseRequest extends Request<NetworkResponse> {
	private final Response.Listener<NetworkResponse> mListener;

	public ResponseRequest(String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mListener = listener;
		setShouldCache(false);
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		mListener.onResponse(response);
	}
}
