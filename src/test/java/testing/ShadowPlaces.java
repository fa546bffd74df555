/*
 * Replaces Geocoder in Robolectric with lookups over a static list of addresses that tests fill. A
 * name lookup returns up to maxResults places whose locality contains the name, ignoring case. A
 * point lookup returns the single nearest place, or an empty list when the list is empty.
 */
package testing;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoder: finds the places a test gives it, by name or nearest to a point.
 */
@Implements(Geocoder.class)
public class ShadowPlaces {
    /**
     * Shared by every test in the process and never cleared here, so added places stay for later
     * tests.
     */
    public static final List<Address> places = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            if (found.size() < maxResults && place.getLocality().toLowerCase().contains(name.toLowerCase())) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address nearest = null;
        for (Address place : places) {
            // Distance is the plain hypot of the degree differences, not distance on a sphere; on
            // a tie the earlier place is kept.
            if (nearest == null || Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude)
                    < Math.hypot(nearest.getLatitude() - latitude, nearest.getLongitude() - longitude)) {
                nearest = place;
            }
        }
        if (nearest != null) {
            found.add(nearest);
        }
        return found;
    }
}
