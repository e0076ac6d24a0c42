/*
 * Stand-in for Baidu's location SDK (com.baidu.location, pre-v6), which is not served from Maven
 * Central: only the members the app calls. Fixes come from Android's LocationManager.
 */
package com.baidu.location;

/**
 * How a LocationClient locates. The coordinate type is kept but not applied: fixes are given in
 * the WGS84 coordinates Android reports.
 */
public class LocationClientOption {
    public static final int GpsFirst = 1;
    public static final int NetWorkFirst = 2;

    private boolean mOpenGps = false;
    private String mCoorType = "gcj02";
    private int mPriority = NetWorkFirst;
    private String mProdName;
    private int mScanSpan = 0;
    private boolean mIsNeedAddress = false;

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public boolean isOpenGps() {
        return mOpenGps;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    /** GpsFirst or NetWorkFirst: which provider's fix is taken when both have one. */
    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setProdName(String prodName) {
        mProdName = prodName;
    }

    /** Milliseconds between fixes; below 1000 the client locates once per start. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public int getScanSpan() {
        return mScanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }

    public boolean isNeedAddress() {
        return mIsNeedAddress;
    }
}
