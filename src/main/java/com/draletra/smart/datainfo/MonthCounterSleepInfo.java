/*
 * Adds a day-of-month number and that day's sleep time to the daily sleep record, so one object
 * can stand for a single day within a month.
 */
package com.draletra.smart.datainfo;

/**
 * 月睡眠数据.
 */
public class MonthCounterSleepInfo extends SleepInfo {

    private int dayOfMonth;

    private int daySleepTime;

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getDaySleepTime() {
        return daySleepTime;
    }

    public void setDaySleepTime(int daySleepTime) {
        this.daySleepTime = daySleepTime;
    }

}
