package com.draletra.smart.datainfo;

/**
 * 事件提醒参数: time in minutes of the day, a name, and the repeat days as "0;2;5;".
 */
public class EventAlarmInfo {

    private int eventTime;

    private String eventName;

    private String repeatDays;

    public int getEventTime() {
        return eventTime;
    }

    public void setEventTime(int eventTime) {
        this.eventTime = eventTime;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
    }

}
