/*
 * Stand-in for Baidu's location SDK (com.baidu.location, pre-v6), which is not served from Maven
 * Central: only the members the app calls. Fixes come from Android's LocationManager.
 */
package com.baidu.location;

/**
 * One location result. getLocType() tells how it was found: TypeGpsLocation (61),
 * TypeNetWorkLocation (161), or TypeCriteriaException (62) when no fix could be had, in which
 * case latitude and longitude keep Baidu's "unknown" value 4.9E-324.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private int mLocType = TypeCriteriaException;
    private double mLatitude = Double.MIN_VALUE;
    private double mLongitude = Double.MIN_VALUE;
    private String mAddrStr;

    public int getLocType() {
        return mLocType;
    }

    public void setLocType(int locType) {
        mLocType = locType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /** The address found for the fix, or null when none was asked for or known. */
    public String getAddrStr() {
        return mAddrStr;
    }

    public void setAddrStr(String addrStr) {
        mAddrStr = addrStr;
    }
}
