/*
 * A plain holder for the user profile; every getter returns its field as set, and no method
 * converts between units or checks ranges.
 */
package com.draletra.smart.datainfo;

/**
 * 用户资料. Height is in cm (height) or feet and inches (foot, inch), chosen by heightUnitType
 * (0 cm, 1 ft/in); weight is in kg (weight) or lb, chosen by weightUnitType (2 kg, 3 lb).
 * DBAdapter fills in the other unit when it stores the profile.
 */
public class UserInfo {

    /**
     * setImg keeps the array it is given and getImg returns that same array, so changes to it show
     * through both.
     */
    private byte[] img;

    private String nickName;

    private int sex;

    /**
     * Read when heightUnitType is 0; setting it leaves foot and inch as they were.
     */
    private int height;

    /**
     * Feet and inch together give the height in the ft/in unit, such as 5 and 10 for 5 ft 10 in.
     */
    private int foot;

    private int inch;

    /**
     * Its codes (0, 1) do not overlap those of weightUnitType (2, 3).
     */
    private int heightUnitType;

    /**
     * Kilograms, read when weightUnitType is 2; setting it does not update lb.
     */
    private int weight;

    /**
     * Pounds, for weightUnitType 3; kept apart from weight so both units can be held at once.
     */
    private int lb;

    private int weightUnitType;

    private int year;

    private int month;

    private int day;

    private int sportsTarget;

    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFoot() {
        return foot;
    }

    public void setFoot(int foot) {
        this.foot = foot;
    }

    public int getInch() {
        return inch;
    }

    public void setInch(int inch) {
        this.inch = inch;
    }

    public int getHeightUnitType() {
        return heightUnitType;
    }

    public void setHeightUnitType(int heightUnitType) {
        this.heightUnitType = heightUnitType;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getLb() {
        return lb;
    }

    public void setLb(int lb) {
        this.lb = lb;
    }

    public int getWeightUnitType() {
        return weightUnitType;
    }

    public void setWeightUnitType(int weightUnitType) {
        this.weightUnitType = weightUnitType;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getSportsTarget() {
        return sportsTarget;
    }

    public void setSportsTarget(int sportsTarget) {
        this.sportsTarget = sportsTarget;
    }

}
