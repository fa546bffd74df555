/*
 * Keeps process-wide geocoding state in static fields: a pluggable GeocodeProvider for forward
 * search, reverse lookup and last known location, plus the current city and region strings.
 * setProvider must run before any lookup method, because each of them dereferences provider
 * directly. The provider reports city and region changes through the shared listener, which routes
 * them into setCity and setRegion. Those store the new value and notify every registered
 * CityListener only when the value differs from the previous one, treating null as a value. The
 * nested Address, LatLng and GeocodeResult types are plain mutable holders passed between provider
 * and callers.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocoderManager {

    /**
     * Subscribers notified by setCity and setRegion in insertion order; callers register by adding
     * to this list directly.
     */
    public static List<CityListener> listeners = new ArrayList<>();
    public static String city;
    public static String region;

    public static GeocodeProvider provider;
    /**
     * Registered with every provider in setProvider, so provider events pass through setRegion and
     * setCity and get their change detection and fan-out in one place.
     */
    public static CityListener listener = new CityListener() {
        @Override
        public void onRegionChanged(String res) {
            setRegion(res);
        }

        @Override
        public void onCityChanged(String res) {
            setCity(res);
        }
    };

    /**
     * Yields null when the provider has no last location, otherwise reverse-geocodes its
     * coordinates; with no provider set this throws NullPointerException.
     */
    public static Address getCurrentAddress() {
        LatLng lastLocation = provider.getLastLocation();
        if (lastLocation == null)
            return null;

        return reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    public static Address reverseGeocode(double latitude, double longitude) {
        return provider.reverseLookup(latitude, longitude);
    }

    /**
     * Null, empty or whitespace-only input such as "  " returns null without calling the provider;
     * an IOException from the provider propagates.
     */
    public static GeocodeResult geocode(String address) throws IOException {
        if (address == null || address.trim().equals(""))
            return null;
        return provider.search(address);
    }

    /**
     * Joins locality and country with ", ", dropping whichever is null: ("Paris", "France") gives
     * "Paris, France", (null, "France") gives "France", and a null address or both parts null
     * gives null. Empty strings count as present.
     */
    public static String formatAddress(Address addr) {
        String locality = addr == null ? null : addr.getLocality();
        String country = addr == null ? null : addr.getCountry();
        if (locality == null && country == null)
            return null;

        StringBuilder location = new StringBuilder();

        if (locality != null)
            location.append(locality);

        if (country != null) {
            if (locality != null)
                location.append(", ");
            location.append(country);
        }
        return location.toString();
    }

    public static String getResultRegion(GeocodeResult geocodeResult) {
        if (geocodeResult == null || geocodeResult.getAddress() == null
                || geocodeResult.getAddress().getRegion() == null)
            return null;
        // This local shadows the static region field; the stored current region is not read or
        // changed here.
        String region = geocodeResult.getAddress().getRegion();
        // Only values longer than 2 characters are changed: their first letter is capitalized;
        // shorter values are returned as is.
        if (region.length() > 2)
            region = StringUtils.capitalize(region);
        return region;
    }

    /**
     * The field is assigned before addListener, so a null argument leaves provider null and then
     * throws NullPointerException. Nothing is removed from a previously set provider.
     */
    public static void setProvider(GeocodeProvider newProvider) {
        GeocoderManager.provider = newProvider;
        newProvider.addListener(listener);
    }

    public static void setCity(String city) {

        // True when exactly one side is null or both are non-null and unequal: null to null and
        // "Rome" to "Rome" give false, "Rome" to null gives true.
        boolean changed = city == null && GeocoderManager.city != null
                ||  city != null && GeocoderManager.city == null ||
                   city != null && GeocoderManager.city != null && !city.equals(GeocoderManager.city);

        // Stored before notifying, so listeners that read GeocoderManager.city already see the new
        // value.
        GeocoderManager.city = city;
        if (changed) {
            for (CityListener listener : listeners) {
                // Each listener runs in its own try, so one that throws does not stop the rest
                // from being notified.
                try {
                    listener.onCityChanged(city);
                } catch (Exception failure) {
                    // ignore
                }
            }
        }
    }

    /**
     * Same null-aware change test and fan-out as setCity, applied to region and onRegionChanged.
     */
    public static void setRegion(String region) {
        boolean changed = region == null && GeocoderManager.region != null
                ||  region != null && GeocoderManager.region == null ||
                region != null && GeocoderManager.region != null && !region.equals(GeocoderManager.region);

        GeocoderManager.region = region;
        if (changed) {
            for (CityListener listener : listeners) {
                try {
                    listener.onRegionChanged(region);
                } catch (Exception failure) {
                    // ignore
                }
            }
        }
    }

    /**
     * A null from getLastLocation is treated by getCurrentAddress as "no location yet"; search may
     * fail with IOException, which geocode passes on.
     */
    public interface GeocodeProvider {
        GeocodeResult search(String address) throws IOException;
        GeocoderManager.Address reverseLookup(double latitude, double longitude);
        GeocoderManager.LatLng getLastLocation();
        void addListener(CityListener listener);
    }

    public static class Address {
        public String locality;
        public String region;
        public String country;
        public String postalCode;
        public String countryCode;
        public String street;

        public String getLocality() {
            return locality;
        }

        public String getRegion() {
            return region;
        }

        public String getCountry() {
            return country;
        }

        public void setLocality(String locality) {
            this.locality = locality;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setStreet(String street) {
            this.street = street;
        }
    }

    public static class LatLng {
        public double latitude;
        public double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    public static class GeocodeResult {
        public Address address;
        public LatLng location;

        public Address getAddress() {
            return address;
        }

        public LatLng getLocation() {
            return location;
        }

        public void setAddress(Address address) {
            this.address = address;
        }

        public void setLocation(LatLng location) {
            this.location = location;
        }
    }

    /**
     * Both callbacks receive the new value, which can be null when the provider clears it.
     */
    public interface CityListener {
        void onRegionChanged(String region);
        void onCityChanged(String city);
    }


}
