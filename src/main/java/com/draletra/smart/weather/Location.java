package com.draletra.smart.weather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.draletra.smart.SmartWearApplication;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through Android's Geocoder. getAddress blocks, so it must run off the main
 * thread.
 */
public class Location {
    private static final String TAG = "Location";

    /**
     * Returns the first address line (or, failing that, the locality) of the place at lat, lon,
     * or "" when the coordinates are not numbers or no address is known.
     */
    public String getAddress(String lat, String lon) {
        Context context = SmartWearApplication.getContext();
        if (context == null || !Geocoder.isPresent()) {
            return "";
        }
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(lat),
                    Double.parseDouble(lon), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            if (line == null) {
                line = address.getLocality();
            }
            return line == null ? "" : line;
        } catch (Exception e) {
            Log.e(TAG, "getAddress: " + e.getMessage());
            return "";
        }
    }
}
