/*
 * Holds one step record: start and end times counted in minutes, a step count, type codes, a date
 * and per-day totals. The hour and minute values are computed from startTime. isInFirstHalfHour
 * checks endTime against the start hour. MonthCounterStepsInfo overrides the per-day accessors.
 */
package com.draletra.smart.datainfo;

/**
 * 每天计步数据.
 */
public class StepsInfo {

    private int startTime;

    private int endTime;


    private int index;

    private int stepsType;

    private int sportsType;

    private int steps;

    private int hour;
    private int minutes;
    private int calories;

    private long date;

    private int isAsync;

    /**
     * MonthCounterStepsInfo overrides the accessors for dayOfMonth and daySteps to use its own
     * fields, so in that subclass these two stay 0. dayCalories is still written through
     * setDayCalories.
     */
    private int dayOfMonth;

    private int daySteps;

    private int dayCalories;

    public int getHour() {
        // Whole hours of startTime, so a startTime of 605 gives 10. The result does not depend on
        // setHour.
        return startTime / 60;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * Remainder of startTime over 60, so 605 gives 5. A negative startTime would give a negative
     * result.
     */
    public int getMinutes() {
        return startTime % 60;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Stored as given. Unlike the day calories in MonthCounterStepsInfo, nothing here derives this
     * value from steps.
     */
    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getCalories() {
        return calories;
    }

    /**
     * True when endTime is at or before minute 29 of the start hour. With startTime 605,
     * halfHourEnd is 629, so endTime 629 gives true and 630 gives false.
     */
    public boolean isInFirstHalfHour() {
    	int startHour = getHour();
    	int halfHourEnd = startHour * 60 + 29;
        return endTime - halfHourEnd <= 0;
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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStepsType() {
        return stepsType;
    }

    public void setStepsType(int stepsType) {
        this.stepsType = stepsType;
    }

    public int getSportsType() {
        return sportsType;
    }

    public void setSportsType(int sportsType) {
        this.sportsType = sportsType;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getIsAsync() {
        return isAsync;
    }

    public void setIsAsync(int isAsync) {
        this.isAsync = isAsync;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getDaySteps() {
        return daySteps;
    }

    public void setDaySteps(int daySteps) {
        this.daySteps = daySteps;
    }

    public void setDayCalories(int calories) {
        this.dayCalories = calories;
    }

    public int getDayCalories() {
        return dayCalories;
    }
}
