/*
 * Supplies geocoding and device location on Android. Forward searches and reverse lookups go
 * through the platform Geocoder, and position updates come from the LocationManager. The
 * constructor builds the Geocoder and looks up the location service, and when geoposition is true
 * and the service exists it registers the shared locationListener through requestUpdates. Each
 * update that listener receives is reverse-geocoded to report region and city to the CityListener,
 * then passed on to every LocationListener in listeners. Reverse lookups and last-known-location
 * reads run on other threads and are awaited with a timeout, so a slow platform call yields null
 * rather than holding up the caller.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.core.BackgroundExecutor;
import app.core.GeocoderManager.CityListener;
import app.core.GeocoderManager.GeocodeProvider;
import app.core.GeocoderManager.GeocodeResult;
import app.core.GeocoderManager.LatLng;
import app.core.GeocoderManager;
import app.core.Logger;

public class AndroidLocationProvider implements GeocodeProvider {

	public LocationManager locationManager;
	public Geocoder geocoder;
	/**
	 * Holds a single CityListener; addListener replaces any earlier one rather than adding
	 * another.
	 */
	public CityListener callback;
	/**
	 * Extra receivers of each raw Location, notified after the CityListener has been given the
	 * region and city.
	 */
	public List<LocationListener> listeners= new ArrayList<LocationListener>();
	
	/**
	 * Registered with the LocationManager by requestUpdates and removed there before
	 * re-registering.
	 */
	public LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(final Location location) {
			if (location == null) {
				return;
			}
			if (callback != null) {
				// Runs on the thread delivering the update and waits up to one second for the
				// geocoder; on timeout or failure the address is null and both callbacks receive
				// null.
				final GeocoderManager.Address address= reverseLookup(location.getLatitude(), location.getLongitude());

				callback.onRegionChanged(address != null? address.getCountry(): null);
				callback.onCityChanged(address != null? address.getLocality(): null);
			}
			
			for (LocationListener listener : listeners) {
				try {
					// Each call is wrapped separately, so one listener throwing does not skip the
					// later ones; only a fixed message is logged, not the exception.
					listener.onLocationChanged(location);
				} catch (Exception e) {
					Logger.error("AndroidLocationManager", "Error notifying location change");
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.debug("AndroidLocationManager", provider + " provider disabled.");
			if (callback == null) {
				return;
			}
			// Losing a provider clears both values, so the CityListener sees null rather than the
			// last known region and city.
			callback.onRegionChanged(null);
			callback.onCityChanged(null);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.debug("AndroidLocationManager", provider + " provider enabled.");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logger.debug("AndroidLocationManager", provider + " provider status changed. Status: "+status+" extras: "+extras);
		}
	};

	public AndroidLocationProvider(Context context, boolean geoposition, boolean fineGps) {
		geocoder= new Geocoder(context, Locale.getDefault());

        // Acquire a reference to the system Location Manager
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// Without this, no location change callbacks arrive until requestUpdates is called
		// directly.
		if (locationManager != null && geoposition) {
			requestUpdates(fineGps);
		}
	}

	@Override
	public GeocodeResult search(final String address) throws IOException {
		// Asks the geocoder for at most one match; an empty list gives null, and an IOException
		// from the geocoder propagates to the caller.
		List<GeocodeResult> searchAddress= searchAddresses(address, 1);
		if (searchAddress.size() == 0) {
			return null;
		}
		return searchAddress.get(0);
	}
	
	@Override
	public GeocoderManager.Address reverseLookup(final double latitude, final double longitude) {
        // A fresh single-thread executor per call lets the geocoder call be abandoned after the
        // timeout; the finally block shuts it down so its thread ends once the task finishes.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        Future<List> futureAddresses= service.submit(() -> reverseGeocode(latitude, longitude));
		List addresses;

		try {
	        // A timeout, an interruption, or a null list (which reverseGeocode returns when the
	        // geocoder throws) all end in the catch and a null result.
	        addresses= futureAddresses.get(1000, TimeUnit.MILLISECONDS);

			if (addresses == null) {
				throw new IOException();
			}
		} catch (Exception e) {
			return null;
		} finally {
			service.shutdown();
		}
		
		if (addresses.size() == 0) {
			return null;
		}

		return toPlacemark((Address) addresses.get(0));
	}
	
	private List reverseGeocode(double latitude, double longitude) throws Exception {
		try {
			// Any geocoder failure becomes null, so reverseLookup treats it the same as a timeout.
			return geocoder.getFromLocation(latitude, longitude, 1);
		} catch(Exception e) {
			return null;
		}
	}
	
	@Override
	public LatLng getLastLocation() {
		// Get last known location.
        final Callable<Location> locationCallable = new Callable<Location>() {
            @SuppressLint("MissingPermission")
			@Override
            public Location call() {
                Criteria criteria = new Criteria();
                // With enabledOnly false the chosen provider need not be enabled;
                // getLastKnownLocation then returns its cached fix, which may be null.
                String bestLocationProvider = locationManager.getBestProvider(criteria, false);
                return locationManager.getLastKnownLocation(bestLocationProvider);
            }
        };
        final Future<Location> submit = BackgroundExecutor.getExecutor().submit(locationCallable);
        Location location;
		try {
			// Waits up to two seconds on the shared BackgroundExecutor; a timeout, a null location
			// or any exception from the callable gives null.
			location = submit.get(2, TimeUnit.SECONDS);
			if (location == null) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}

		final LatLng latLng= new LatLng();
		latLng.setLatitude(location.getLatitude());
		latLng.setLongitude(location.getLongitude());
		return latLng;
	}

	@Override
	public void addListener(CityListener runnable) {
		callback= runnable;
	}

	public List<GeocodeResult> searchAddresses(String address, int maxResults) throws IOException {
		// Geocoder exceptions propagate; each returned Address is converted with toGeocodeResult,
		// keeping the geocoder's order.
		List<Address> addresses= geocoder.getFromLocationName(address, maxResults);
		List<GeocodeResult> latLngs= new ArrayList<>();
		for (Address addr : addresses) {
			latLngs.add(toGeocodeResult(addr));
		}
		return latLngs;
	}
	
	public final GeocoderManager.Address toPlacemark(Address add) {
		// City falls back from locality to sub-admin area, then feature name, then admin area; for
		// example, locality null and sub-admin area "Kent" gives "Kent".
		String city = add.getLocality() != null ? add.getLocality() : add.getSubAdminArea() != null ? add.getSubAdminArea() : add.getFeatureName() != null ? add.getFeatureName() : add.getAdminArea();
		
		GeocoderManager.Address placemark= new GeocoderManager.Address();
		placemark.setLocality(city);
		placemark.setCountry(add.getCountryName());
		placemark.setCountryCode(add.getCountryCode());
		// House number and street are joined only when both exist, so "12" and "High St" give "12
		// High St"; otherwise the feature name is used.
		placemark.setStreet(add.getSubThoroughfare() != null && add.getThoroughfare() != null ? add.getSubThoroughfare() + " " + add.getThoroughfare() : add.getFeatureName());
		return placemark;
	}
	
	public final GeocodeResult toGeocodeResult(Address add) {
		GeocoderManager.Address placemark= toPlacemark(add);
		LatLng latLng= new LatLng();
		latLng.setLatitude(add.getLatitude());
		latLng.setLongitude(add.getLongitude());
		
		GeocodeResult result= new GeocodeResult();
		result.setAddress(placemark);
		result.setLocation(latLng);
		return result;
	}

	@SuppressLint("MissingPermission")
	public void requestUpdates(boolean fineGps) {
		// Removing first means a second call switches provider instead of leaving the listener
		// registered twice.
		locationManager.removeUpdates(locationListener);
		if (fineGps) {
			// GPS updates come at most every 10 seconds and after at least 50 metres of movement;
			// the network branch uses 30 seconds and the same 50 metres.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TimeUnit.SECONDS.toMillis(10), 50, locationListener);
		} else {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TimeUnit.SECONDS.toMillis(30), 50, locationListener);
		}
	}
}
