/*
 * Plain mutable holder of thirteen values: a state, an enabled flag, an interval, a time, a last
 * time, a start time, an end time, a repeat value and a title, with each hour and minute kept as
 * its own int. Each field has exactly one setter and one getter. Setters store values as given,
 * with no range or consistency checks, and getters return them unchanged.
 */
package com.draletra.smart.bluetooth.spp.protocol.policy;

public class Alarm {
    private static final String TAG = "Alarm";
    
    private int 	mState;
	private boolean	mEnabled;
	private int		mInterval;
	private int		mHour;
	private int		mMin;
	private int		mLastHour;
	private int		mLastMin;
	private int		mStartHour;
	private int		mStartMin;
	private int		mEndHour;
	private int		mEndMin;
	private int		mRepeat;
	private String 	mTitle;
	
	/**
	 * Every number starts at 0 and the flag at false, while the title starts null, so getTitle
	 * returns null until setTitle is called.
	 */
	public Alarm() {
		mState = 0;
		mEnabled = false;
		mInterval = 0;
		mHour = 0;
		mMin = 0;
		mLastHour = 0;
		mLastMin = 0;
		mStartHour = 0;
		mStartMin = 0;
		mEndHour = 0;
		mEndMin = 0;
		mRepeat = 0;
		mTitle = null;
	}
	
	public void setState(int state) {
		mState = state;
	}
	
	public void setEnable(boolean enabled) {
		mEnabled = enabled;
	}
	
	public void setInterval(int interval) {
		mInterval = interval;
	}
	
	/**
	 * Hour and minute are separate fields, not one combined time, so changing a time needs both
	 * setHour and setMin.
	 */
	public void setHour(int hour) {
		mHour = hour;
	}
	
	public void setMin(int min) {
		mMin = min;
	}
	
	public void setLastHour(int lastHour) {
		mLastHour = lastHour;
	}
	
	public void setLastMin(int lastMin) {
		mLastMin = lastMin;
	}
	
	public void setStartHour(int startHour) {
		mStartHour = startHour;
	}
	
	public void setStartMin(int startMin) {
		mStartMin = startMin;
	}
	
	public void setEndHour(int endHour) {
		mEndHour = endHour;
	}
	
	public void setEndMin(int endMin) {
		mEndMin = endMin;
	}
	
	/**
	 * Stored in mRepeat as a plain int; no day encoding is checked or applied here.
	 */
	public void setRepeatDay(int repeat) {
		mRepeat = repeat;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public int getState() {
		return mState;
	}
	
	public boolean getEnable() {
		return mEnabled;
	}

	public int getInterval() {
		return mInterval;
	}
	
	public int getHour() {
		return mHour;
	}
	
	public int getMin() {
		return mMin;
	}

	public int getLastHour() {
		return mLastHour;
	}
	
	public int getLastMin() {
		return mLastMin;
	}
	
	public int getStartHour() {
		return mStartHour;
	}
	
	public int getStartMin() {
		return mStartMin;
	}
	
	public int getEndHour() {
		return mEndHour;
	}
	
	public int getEndMin() {
		return mEndMin;
	}
	
	public int getRepeatDay() {
		return mRepeat;
	}
	
	public String getTitle() {
		return mTitle;
	}
}
