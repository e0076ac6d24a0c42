/*
 * Stores seven byte values, each with one setter and one getter, with the year kept as two
 * separate bytes that this class never joins.
 */
package com.draletra.smart.bluetooth.spp.protocol.policy;

public class Weather {

	/**
	 * Every field is a signed Java byte, so a value above 127 reads back negative; storing (byte)
	 * 0xC8 returns -56.
	 */
	private byte mYearH;
	private byte mYearL;
	private byte mMonth;
	private byte mDay;
	private byte mCode;
	private byte mLow;
	private byte mHigh;
	
	/**
	 * Every field starts at 0.
	 */
	public Weather() {
		mYearH = 0;
		mYearL = 0;
		mMonth = 0;
		mDay = 0;
		mCode = 0;
		mLow = 0;
		mHigh = 0;
	}
	
	public void setYearH(byte value) {
		mYearH = value;
	}
	
	public void setYearL(byte value) {
		mYearL = value;
	}
	
	public void setMonth(byte value) {
		mMonth = value;
	}
	
	public void setDay(byte value) {
		mDay = value;
	}
	
	public void setCode(byte value) {
		mCode = value;
	}
	
	public void setLow(byte value) {
		mLow = value;
	} 
	
	public void setHigh(byte value) {
		mHigh = value;
	} 
	
	public byte getYearH() {
		return mYearH;
	}
	
	public byte getYearL() {
		return mYearL;
	}
	
	public byte getMonth() {
		return mMonth;
	}
	
	public byte getDay() {
		return mDay;
	}
	
	public byte getCode() {
		return mCode;
	}
	
	public byte getLow() {
		return mLow;
	}
	
	public byte getHigh() {
		return mHigh;
	}
}
