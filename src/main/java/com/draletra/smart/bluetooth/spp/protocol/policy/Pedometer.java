/*
 * Holds one record made of an index, a type, year, month and day, and a fixed-length array of step
 * counts sized by ONE_DAY_STEP_COUNTER.
 */
package com.draletra.smart.bluetooth.spp.protocol.policy;

import android.util.Log;

import com.draletra.smart.bluetooth.spp.protocol.SmartDeviceParam;

public class Pedometer {
	private static final String TAG = "Pedometer";
	
	private int mIndex;
	private int mType;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int[] mStep;
	
	public Pedometer () { 
		mStep = new int[SmartDeviceParam.ONE_DAY_STEP_COUNTER];
	}
	
	public void setIndex (int index) {
		mIndex = index;
	}
	
	public void setType(int type) {
		mType = type;
	}
	
	public void setYear (int year) {
		mYear = year;
	}
	
	public void setMonth (int month) {
		mMonth = month;
	}

	public void setDay (int day) {
		mDay = day;
	}

	/**
	 * Copies at most ONE_DAY_STEP_COUNTER values and truncates a longer array after logging an
	 * error. A shorter array overwrites only the leading slots and leaves later ones unchanged. A
	 * null array throws at step.length.
	 */
	public void setSteps (int[] step) {
		int len = step.length; 
		if ( len > SmartDeviceParam.ONE_DAY_STEP_COUNTER ) {
			Log.e(TAG, "[setSteps] out of range: " + len );
		}
		System.arraycopy(step, 0, mStep, 0, Math.min(len, SmartDeviceParam.ONE_DAY_STEP_COUNTER));
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public int getType() {
		return mType;
	}
	
	public int getYear() {
		return mYear;
	}
	
	public int getMonth() {
		return mMonth;
	}
	
	public int getDay() {
		return mDay;
	}
	
	/**
	 * Returns the internal array itself, so changes made by the caller alter this record.
	 */
	public int[] getSteps() {
		return mStep;
	}
}
