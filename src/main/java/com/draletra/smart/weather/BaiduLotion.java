package com.draletra.smart.weather;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Wraps a Baidu LocationClient that polls every UPDATE_TIME ms. The first accepted fix is stored
 * in mBdcoordinate and reported once through the callback. After that, or after more than five
 * failed attempts, the next location callback stops the client.
 */
public class BaiduLotion {
    private static final String TAG = "BaiduLotion";
    private static final int UPDATE_TIME = 4000; // time interval to update

    private Handler mHandler;
    private LocationClient locationClient = null;
    private Context myContext;
    /**
     * Static, so all instances share this failed-attempt count; each start resets it.
     */
    private static int LOCATION_COUTNS = 0; // number counted
    
    public Bdcoordinate mBdcoordinate = null; 

    private String strlocation = "";
    private boolean isFinish = false;
    private Location mLocation;
    private GPSComplete mCallback;

    /**
     * Baidu Constructor Map location positioning
     * @param context
     */
    public BaiduLotion(Context context) {
        myContext = context;
        mLocation = new Location();
        initLockPst();
    }
    
    public BaiduLotion(Context context, GPSComplete callback) {
        myContext = context;
        mCallback = callback;
        mLocation = new Location();
        initLockPst();
    }

    // baidu
    private void initLockPst() {

        locationClient = new LocationClient(myContext); // instantiate
                                                        // LocationClient class
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setPriority(2); // networking
                               // priority
        option.setProdName("Band");
        option.setScanSpan(UPDATE_TIME); // set scanning interval to poll
                                         // location

        locationClient.setLocOption(option);
        //
        locationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                
               
                
                // The stored coordinate is checked first so a later fix never overwrites the first
                // one. Stopping happens on the callback after the limit is reached, not at once.
                if (mBdcoordinate != null) {
                    stopOpetateClient();
                } else if (LOCATION_COUTNS > 5) {
                    stopOpetateClient();
                } else if (location == null) {
                    // A null fix counts as a failed attempt, the same as a rejected location type.
                    LOCATION_COUTNS++;
                } else {
                    int errCode = location.getLocType();
                    
                    // only a network location result is accepted
                    if (errCode != 161) {

                        LOCATION_COUTNS++;
                        return;
                       
                    }

                    
                    mBdcoordinate = new Bdcoordinate();
                    
                    mBdcoordinate.Latitude = location.getLatitude();
                    
                    mBdcoordinate.Longitude = location.getLongitude();
                    
                    // The callback is null when the one-argument constructor was used, so a fix is
                    // then only stored.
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
    private void stopOpetateClient() {
        locationClient.stop();
        isFinish = true;
    }

    /**
     * Start positioning
     */
    private void startOpetateClient() {
        LOCATION_COUTNS = 0;
        locationClient.start();
        isFinish = false;
        locationClient.requestLocation();

    }

    /**
     * True only after stopOpetateClient has run; each start resets it to false.
     */
    public boolean getIsFinish() {
        return isFinish;
    }

    /**
     * Toggles the client: stops it if running, otherwise starts it and requests a fix.
     */
    public void opetateClient() {
        if (null != locationClient) {
            if (locationClient.isStarted()) {
                stopOpetateClient();
            } else {
                startOpetateClient();
                locationClient.requestLocation();
            }

        }
    }

    /**
     * Precondition: a fix must already have arrived. Before that mBdcoordinate is null and this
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
    public void desClient() {
        // The reference is cleared only when the client was running; a stopped client keeps its
        // reference.
        if (null != locationClient) {
            if (locationClient.isStarted()) {
                locationClient.stop();
                locationClient = null;
            }
        }
    }
    
    public class Bdcoordinate           //custom class Baidu coordinates
    {
        double Latitude;    //latitude
        
        double Longitude;  //longitude
        
        /**
         * Private, so only the enclosing class creates coordinates.
         */
        private Bdcoordinate() {}
    }
    
}
