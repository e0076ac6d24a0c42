/*
 * Stands for one day within a month, overriding the per-day accessors of StepsInfo with its own
 * fields and deriving day calories from the day's steps.
 */
package com.draletra.smart.datainfo;

/**
 * 月计步数据.
 */
public class MonthCounterStepsInfo extends StepsInfo {
	
	private int dayOfMonth;

	private int daySteps;

	@Override
	public int getDayOfMonth() {
		return dayOfMonth;
	}
	
	@Override
	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	@Override
	public int getDaySteps() {
		return daySteps;
	}

	@Override
	public void setDaySteps(int dayStepCount) {
		daySteps = dayStepCount;
	}
	
	/**
	 * Integer division by 26, so 2600 steps gives 100 and 25 steps gives 0. A value passed to
	 * setDayCalories is stored in StepsInfo and is ignored by this getter.
	 */
	@Override
	public int getDayCalories() {
		return daySteps / 26;
	}
}
