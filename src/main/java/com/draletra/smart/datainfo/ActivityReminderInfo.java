/*
 * Holds one activity reminder as ActivityReminderFragment reads and writes it; each setter stores
 * its value unchecked.
 */
package com.draletra.smart.datainfo;

/**
 * 久坐提醒参数.
 */
public class ActivityReminderInfo {

    /**
     * 1 turns the reminder on; the fragment treats any other value as off.
     */
    private int isReminder;

    /**
     * Minutes between two reminders.
     */
    private int intervalTime;

    /**
     * Minutes of the day: 9:00 is 540.
     */
    private int startTime;

    private int endTime;

    /**
     * Day indexes 0-6 (0 = Sunday) joined by ';', such as "1;2;3;4;5".
     */
    private String repeatDays;

    public int getisReminder() {
        return isReminder;
    }

    public void setReminder(int isReminder) {
        this.isReminder = isReminder;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
    }

}
