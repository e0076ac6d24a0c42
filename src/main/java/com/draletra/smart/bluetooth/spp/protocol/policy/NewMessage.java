/*
 * Mutable holder of three strings, a package name, a title and message text, each with one setter
 * and one getter.
 */
package com.draletra.smart.bluetooth.spp.protocol.policy;

public class NewMessage {
	
	private String mPackage;
	private String mTitle;
	private String mMessage;
	
	/**
	 * All three start as empty strings, not null, although the setters still accept null.
	 */
	public NewMessage() {
		mPackage = "";
		mTitle = "";
		mMessage = "";
	}
	
	public void setPackage ( String packageName ) {
		mPackage = packageName;
	}
	
	public void setTitle ( String title ) {
		mTitle = title;
	}
	
	public void setMessage ( String message ) {
		mMessage = message;
	}
	
	public String getPackage() {
		return mPackage;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getMessage() {
		return mMessage;
	}
}
