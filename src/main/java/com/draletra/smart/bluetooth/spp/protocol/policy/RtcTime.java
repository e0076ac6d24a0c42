package com.draletra.smart.bluetooth.spp.protocol.policy;

/**
 * The band's clock: a four-digit year, month 1-12, day, hour, minute, second and week day
 * (1 = Monday ... 7 = Sunday). A plain holder; setters store values unchecked.
 */
public class RtcTime {
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMin;
	private int mSec;
	private int mWeekDay;

	public RtcTime() {
	}

	public int getYear() {
		return mYear;
	}

	public void setYear(int year) {
		mYear = year;
	}

	public int getMonth() {
		return mMonth;
	}

	public void setMonth(int month) {
		mMonth = month;
	}

	public int getDay() {
		return mDay;
	}

	public void setDay(int day) {
		mDay = day;
	}

	public int getHour() {
		return mHour;
	}

	public void setHour(int hour) {
		mHour = hour;
	}

	public int getMin() {
		return mMin;
	}

	public void setMin(int min) {
		mMin = min;
	}

	public int getSec() {
		return mSec;
	}

	public void setSec(int sec) {
		mSec = sec;
	}

	public int getWeekDay() {
		return mWeekDay;
	}

	public void setWeekDay(int weekDay) {
		mWeekDay = weekDay;
	}
}
