/*
 * Plain holder for one sleep record: six int fields and a long date, each with a getter and a
 * setter that store the value without any check. MonthCounterSleepInfo extends it with per-day
 * fields.
 */
package com.draletra.smart.datainfo;

/**
 * 每天睡眠数据.
 */
public class SleepInfo {

    private int stateCount;

    private int sleepIndex;

    private int sleepType;

    private int startTime;

    /**
     * The setters do no cross-check, so an endTime earlier than startTime is stored as given.
     */
    private int endTime;

    private int sleepQuality;

    /**
     * Held as a long, unlike the six int fields, and it matches the date column of the sleep
     * table.
     */
    private long date;

    public int getStateCount() {
        return stateCount;
    }

    public void setStateCount(int stateCount) {
        this.stateCount = stateCount;
    }

    public int getSleepIndex() {
        return sleepIndex;
    }

    public void setSleepIndex(int sleepIndex) {
        this.sleepIndex = sleepIndex;
    }

    public int getSleepType() {
        return sleepType;
    }

    public void setSleepType(int sleepType) {
        this.sleepType = sleepType;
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

    public int getSleepQuality() {
        return sleepQuality;
    }

    public void setSleepQuality(int sleepQuality) {
        this.sleepQuality = sleepQuality;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

}
