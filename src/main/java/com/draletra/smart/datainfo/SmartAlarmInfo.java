/*
 * Holds the settings for one smart alarm: a reminder flag, the alarm time, how far ahead to
 * trigger, and the repeat days as text. The accessor names do not always match the field names.
 */
package com.draletra.smart.datainfo;

/**
 * 智能闹铃参数.
 */
public class SmartAlarmInfo {

    private int isReminder;

    private int alarm;   //闹铃时间

    private int aheadOfTime;  //闹铃提前时间

    private String repeatDays;

    /**
     * These accessors are named after AlarmTime, while the field they read and write is alarm.
     */
    public int getAlarmTime() {
        return alarm;
    }

    public void setAlarmTime(int alarm) {
        this.alarm = alarm;
    }

    public int getAheadOfTime() {
        return aheadOfTime;
    }

    public void setAheadOfTime(int aheadOfTime) {
        this.aheadOfTime = aheadOfTime;
    }

    public String getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
    }

    /**
     * The flag is an int, not a boolean. Its getter is named getisReminder and its setter
     * setReminder.
     */
    public int getisReminder() {
        return isReminder;
    }

    public void setReminder(int isReminder) {
        this.isReminder = isReminder;
    }

}
