/*
 * Stand-in for the phone's geocoding service (what android.location.Geocoder asks on a device), as a
 * Robolectric shadow of Geocoder: reverse geocoding answers with the city and country of the nearest
 * place of stubs/weather-places.txt (WeatherServer's places, within its MAX_KM), else no address.
 * Registered in src/test/resources/robolectric.properties (shadows=).
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class HostGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<Address>();
        String[] city = WeatherServer.cityAt(latitude, longitude);
        if (city != null && maxResults > 0) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality(city[0]);
            address.setCountryName(city[1]);
            address.setAddressLine(0, city[0] + ", " + city[1]);
            addresses.add(address);
        }
        return addresses;
    }
}
