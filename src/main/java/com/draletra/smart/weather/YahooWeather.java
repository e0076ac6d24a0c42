package com.draletra.smart.weather;

/**
 * One day of the Yahoo forecast as GetWeather parses it. Code, High and Low hold the integer
 * strings of the reply (temperatures in degrees Celsius); Year, Month (1-12) and Day come from
 * its date.
 */
public class YahooWeather {
    private String mCode;
    private String mDate;
    private String mHigh;
    private String mLow;
    private String mText;
    private int mYear;
    private int mMonth;
    private int mDay;

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getHigh() {
        return mHigh;
    }

    public void setHigh(String high) {
        mHigh = high;
    }

    public String getLow() {
        return mLow;
    }

    public void setLow(String low) {
        mLow = low;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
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
}
