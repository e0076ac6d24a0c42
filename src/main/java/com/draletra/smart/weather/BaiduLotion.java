/*
 * Gets one network-based position from the Baidu location SDK and hands it out as a
 * latitude/longitude pair. The constructor sets up a LocationClient that polls on a fixed
 * interval. operateClient starts or stops that client. The registered listener keeps the first
 * network-type result in mBdcoordinate and then calls the optional GPSComplete callback. The
 * listener stops the client on the next callback after a result is stored, or once more than five
 * failed results have been counted; callers poll getIsFinish and read the result through
 * getLatValue and getLongValue.
 */
package com.draletra.smart.weather;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLotion {
    private static final String TAG = "BaiduLotion";
    /**
     * Scan span in milliseconds for setScanSpan, so a started client delivers a result about every
     * 4 s until it is stopped.
     */
    private static final int UPDATE_TIME = 4000; // time interval to update

    private Handler mHandler;
    private LocationClient locationClient = null;
    private Context myContext;
    /**
     * Static, so all instances share this failed-attempt count; each start resets it.
     */
    private static int LOCATION_COUNTS = 0; // number counted
    
    /**
     * Null until the listener accepts a network result. Nothing here resets it, so after one
     * success every later callback, even after a restart, stops the client at once.
     */
    public Bdcoordinate mBdcoordinate = null; 

    private String strlocation = "";
    private boolean isFinish = false;
    private Location mLocation;
    /**
     * Null when the one-argument constructor is used; a result is then stored without any
     * notification.
     */
    private GPSComplete mCallback;

    /**
     * Baidu Constructor Map location positioning
     * @param context
     */
    public BaiduLotion(Context context) {
        myContext = context;
        mLocation = new Location();
        initLocationClient();
    }
    
    public BaiduLotion(Context context, GPSComplete callback) {
        myContext = context;
        mCallback = callback;
        mLocation = new Location();
        initLocationClient();
    }

    // baidu
    private void initLocationClient() {

        // Both constructors call this, and it must run before operateClient or destroyClient,
        // which both use locationClient.
        locationClient = new LocationClient(myContext); // instantiate
                                                        // LocationClient class
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Coordinates come back in Baidu's bd09ll system, so getLatValue and getLongValue return
        // bd09ll degrees.
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst); // networking
                               // priority
        option.setProdName("Band");
        option.setScanSpan(UPDATE_TIME); // set scanning interval to poll
                                         // location

        locationClient.setLocOption(option);
        //
        locationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                
               
                
                // The checks run in this order, so a stored result or too many failures stops the
                // client before the incoming location is looked at. Example: after six failures
                // LOCATION_COUNTS is 6, and the seventh callback hits 6 > 5 and stops.
                if (mBdcoordinate != null) {
                    stopOperateClient();
                } else if (LOCATION_COUNTS > 5) {
                    stopOperateClient();
                } else if (location == null) {
                    LOCATION_COUNTS++;
                } else {
                    int errCode = location.getLocType();
                    
                    // only a network location result is accepted
                    if (errCode != BDLocation.TypeNetWorkLocation) {

                        LOCATION_COUNTS++;
                        return;
                       
                    }

                    
                    // The client keeps polling after this; the next callback stops it through the
                    // first branch.
                    mBdcoordinate = new Bdcoordinate();
                    
                    mBdcoordinate.Latitude = location.getLatitude();
                    
                    mBdcoordinate.Longitude = location.getLongitude();
                    
                    if (mCallback != null) {
                        mCallback.onGpsComplete();
                    }
                }
            }

        });

    }
    
    /*
    * GPS Get geographic information in the form of a callback
    *  
    */
    public interface GPSComplete {
        void  onGpsComplete();
    }
    
    

    /**
     * stop location
     */
    private void stopOperateClient() {
        // Sets isFinish so that pollers of getIsFinish see the end, whether it came from a success
        // or from the failure limit.
        locationClient.stop();
        isFinish = true;
    }

    /**
     * Start positioning
     */
    private void startOperateClient() {
        // Reset before starting so the failure limit counts only this run.
        LOCATION_COUNTS = 0;
        locationClient.start();
        isFinish = false;
        locationClient.requestLocation();

    }

    /**
     * True only after stopOperateClient has run; each start resets it to false.
     */
    public boolean getIsFinish() {
        return isFinish;
    }

    /**
     * Stops a running client, or starts a stopped one with the count reset. Does nothing once
     * destroyClient has dropped the client.
     */
    public void operateClient() {
        if (null != locationClient) {
            if (locationClient.isStarted()) {
                stopOperateClient();
            } else {
                startOperateClient();
                // Asks for a fix a second time, right after the request made inside
                // startOperateClient.
                locationClient.requestLocation();
            }

        }
    }

    /**
     * Needs a stored result: mBdcoordinate is null until one arrives, and calling this earlier
     * throws NullPointerException.
     */
    public double getLatValue() {
        
        return mBdcoordinate.Latitude;
        
    }

    public double getLongValue() {
        
          return mBdcoordinate.Longitude;
    }

    /**
     * Release Baidu related resources
     */
    public void destroyClient() {
        // Only a running client is released; if it is already stopped, nothing happens and the
        // reference is kept.
        if (null != locationClient) {
            if (locationClient.isStarted()) {
                locationClient.stop();
                locationClient = null;
            }
        }
    }
    
    /**
     * Inner (non-static) holder for one result. Its fields are package-visible and only the
     * listener writes them.
     */
    public class Bdcoordinate           //custom class Baidu coordinates
    {
        double Latitude;    //latitude
        
        double Longitude;  //longitude
        
        private Bdcoordinate() {}
    }
    
}
