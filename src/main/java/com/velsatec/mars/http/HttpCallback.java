package com.velsatec.mars.http;

/**
 * Receives one request's HttpResult on HttpHelper's looper.
 */
public interface HttpCallback {
	public void httpResult(HttpResult result);
}
