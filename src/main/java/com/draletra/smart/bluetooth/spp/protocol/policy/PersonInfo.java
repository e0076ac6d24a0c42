/*
 * Mutable holder of a name and four ints (weight, height and two plan values), each with one
 * setter and one getter and no validation.
 */
package com.draletra.smart.bluetooth.spp.protocol.policy;

public class PersonInfo {
	private static final String TAG = "PersonInfo";
	
	/**
	 * There is no constructor, so the name starts null and each int starts at 0 until its setter
	 * runs.
	 */
	private String mName;
	private int mWeight;
	private int mHeight;
	private int mSportPlan;
	private int mSleepPlan;
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setWeight(int weight) {
		mWeight = weight;
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
	
	public void setSportPlan(int step) {
		mSportPlan = step;
	}
	
	public void setSleepPlan(int hour) {
		mSleepPlan = hour;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getWeight() {
		return mWeight;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public int getSportPlan() {
		return mSportPlan;
	}
	
	public int getSleepPlan() {
		return mSleepPlan;
	}
}
