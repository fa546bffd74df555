/*
 * Wraps a GoogleMap that a MapView delivers asynchronously. The constructor requests the map,
 * stores it when it is ready, and then notifies the caller through MapReadyCallback. Until that
 * happens map is null, so getMap returns null and moveCamera cannot work. initMaps stores a
 * context in a static field and initialises the Maps SDK.
 */
package com.meltetro.astronobel.view;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapController {
   private static Context appContext;
   private GoogleMap map;
   private GoogleMap.OnCameraChangeListener cameraListener;

   public MapController(final MapView mapView, final MapReadyCallback callback) {
      mapView.getMapAsync(new OnMapReadyCallback() {
         @Override
         public void onMapReady(GoogleMap map) {
            MapController.this.map = map;
            if (callback != null) {
               callback.onReady(MapController.this);
            }
         }
      });
   }

   public static void initMaps(Context context) throws GooglePlayServicesNotAvailableException {
      appContext = context;
      MapsInitializer.initialize(context);
   }

   public GoogleMap getMap() {
      return map;
   }

   /**
    * Moves the camera at once to latLng at the given zoom. A one-shot camera listener is attached
    * unless one is already waiting, and it detaches itself on the first camera change.
    */
   public void moveCamera(LatLng latLng, int zoom, final MapCallback mapCallback) {
      if (cameraListener == null) {
         cameraListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
               map.setOnCameraChangeListener(null);
               cameraListener = null;
            }
         };
         map.setOnCameraChangeListener(cameraListener);
      }
      this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
   }

   public static interface MapCallback {
   }

   public static interface MapReadyCallback {
      void onReady(MapController mapController);
   }
}
