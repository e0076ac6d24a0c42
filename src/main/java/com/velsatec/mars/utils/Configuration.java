/*
 * Builds the server base address from static flags: the debug flag picks one of two addresses, and
 * the HTTPS flag rewrites scheme and port. Setters change shared state read on every call.
 */
package com.velsatec.mars.utils;

public class Configuration {
	private static boolean DEBUG = false;
	private static boolean USE_HTTPS = false;
	private static final int HTTP_PORT = 80;
	private static final int HTTPS_PORT = 443;
	public static void setDebug(boolean debug){ DEBUG = debug; }
	public static void setHttps(boolean https){ USE_HTTPS = https; }
	//publishing environment
	private static final String SERVER_ADDRESS = "http://server.example:80/webapp/RlkMi/xaccount/api";
	//Debug use
	private static final String SERVER_ADDRESS_DEBUG = "http://server.example:80/webapp/RlkMi/xaccount/api";

	/**
	 * Chosen by the debug flag, with the scheme and port of getServerScheme and getServerPort.
	 */
	public static String getServerAddress() {
		if (DEBUG) {
			return withScheme(SERVER_ADDRESS_DEBUG);
		} else {
			return withScheme(SERVER_ADDRESS);
		}
	}
	private static String withScheme(String address) {
		return address.replaceFirst("^http://([^/:]+):" + HTTP_PORT + "/", getServerScheme() + "://$1:" + getServerPort() + "/");
	}
	public static int getServerPort() {
		return USE_HTTPS ? HTTPS_PORT : HTTP_PORT;
	}
	public static String getServerScheme() {
		return USE_HTTPS ? "https" : "http";
	}
}
