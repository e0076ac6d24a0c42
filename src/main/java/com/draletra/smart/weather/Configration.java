/*
 * Static checks of device state used before network and location work: whether any active network
 * exists, whether the GPS provider is enabled, and a network check that can also show an error
 * message through NetErrorCodeUtils.
 */
package com.draletra.smart.weather;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draletra.smart.R;
import com.draletra.smart.net.NetErrorCodeUtils;

public class Configration {
    
    public final static boolean netWorkIsOPen(Context context) {
        ConnectivityManager netWorkManager= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network=netWorkManager.getActiveNetworkInfo();
        // Only checks that an active network exists, not that it is connected; null means there is
        // no default network.
        return network!=null;
    }
    
    public final static boolean GPSIsOPen(Context context) {
        LocationManager locationManager= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);    
        // Reports the GPS setting in system settings, not whether a fix is available.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      
    }
    
    /**
     * Only network state decides the result. When isPrompt is true, a message is
     * shown only on failure.
     */
    public static boolean isNetOpen(Context context ,boolean isPrompt){
        if ( !netWorkIsOPen(context) ) {
            if (isPrompt) {
                NetErrorCodeUtils.errorCodeMessage(R.string.net_not_open);
            }
            
            return false;
        } else {
            return true;
        }
        
    }

}
