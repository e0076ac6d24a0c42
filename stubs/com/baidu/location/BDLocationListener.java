/*
 * Stand-in for Baidu's location SDK (com.baidu.location, pre-v6), which is not served from Maven
 * Central: only the members the app calls. Fixes come from Android's LocationManager.
 */
package com.baidu.location;

/**
 * Receives every fix (or failed attempt) of a started LocationClient, on the main thread.
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
