/*
 * Lets the user choose a place from a spinner of saved cities, a text search, or a tap on a Google
 * map, and draws planet lines with labelled markers on that map. initCityPicker inflates the
 * layout once, starts the map through MapController, and wires the spinner and search box. Every
 * selection path copies the chosen place into the shared currentCity through populateUi, adds it
 * to the spinner list, and reaches spinnerListener, which moves the camera and notifies the
 * callback. setCartographyInfo stores the lines and their polylines; repaintCartography draws them
 * only once both the map and the lines are present. Camera moves redraw the line markers clipped
 * to the visible window.
 */
package com.meltetro.astronobel.view;

import static app.core.Logger.debug;
import static app.core.Logger.info;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import astro.model.House.HouseNumber;
import astro.model.Planet.PlanetType;

import app.chart.ChartUtils;

import app.core.GeocoderManager;
import app.core.GeocoderManager.Address;
import app.core.GeocoderManager.GeocodeResult;
import app.core.Logger;
import app.core.UiUtils;

import app.diagram.AstroCartography;
import app.diagram.AstroCartography.LinePoint;
import app.diagram.AstroCartography.PlanetLine;
import app.diagram.AstroResourcesManager;
import app.diagram.AstroResourcesManager.AstroSettings;
import app.diagram.ChartDrawer.Canvas;
import app.diagram.ChartDrawer.Paint;
import app.diagram.ReportElement;
import app.diagram.Toolkit;
import app.diagram.Toolkit.Rect;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lorvezo.model.CityInfo;
import com.meltetro.astronobel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * View for picking a city, viewing cartographic lines on a map,
 * picking a location on the map, and showing geographic coordinates.
 */
public class CityPickerView extends LinearLayout {
    private static final String TAG = "CityPickerView";
    /**
     * Read once when the class is initialized; it is declared before the static block, so
     * styleText can already read its colors there.
     */
    public static AstroSettings appSettings = AstroResourcesManager.getSettings();
    /**
     * Cached line marker icons, keyed by planet and house.
     */
    public static Map<String, BitmapDescriptor> markerIcons = new HashMap<>();
    /**
     * Text styles shared by all marker bitmaps.
     */
    public static Paint symbolTextStyle, labelTextStyle;
    public Spinner citySpinner;
    public EditText nameField, longitudeField, latitudeField;
    public View nameLayout, cityLayout, latLonLayout;
    public TextView errorMessage;
    /**
     * Created once per initCityPicker call and then only overwritten through copyValues, so
     * references to it stay valid while its contents change.
     */
    public CityInfo currentCity;
    /**
     * Backed by cityNames, so that list is changed in place with clear and addAll rather than
     * replaced.
     */
    public ArrayAdapter<String> cityAdapter;
    public LinearLayout mapLayout;
    /**
     * Marker of the selected city.
     */
    public Marker cityMarker;
    /**
     * Displayed as line markers.
     * Constrained to visible bounds.
     */
    public List<Marker> lineMarkers = new ArrayList<>();
    public SearchView searchView;
    /**
     * Insertion order is kept, so the spinner follows the order of the saved cities, with any
     * newly added place appended last.
     */
    public Map<String, CityInfo> cities = new LinkedHashMap<>();
    public List<String> cityNames = new ArrayList<>();
    public BirthInfoLayout.CityChangeListener callback;
    public MapController mapController;
    /**
     * Planet lines by line id.
     */
    public Map<String, PlanetLine> cartography;
    public Map<String, PolylineOptions> polylines;
    /**
     * Taken from settings in the constructor and replaceable through setDefaultZoom;
     * moveMapToCurrentCity uses it for each camera move.
     */
    public int defaultZoom;

    static {
        // Both shared styles are made here, a 48-size style with the symbol font for the upper
        // text of a marker and a 24-size style with the default font for the label.
        symbolTextStyle = Toolkit.getInstance().createPaint();
        styleText(symbolTextStyle, "astrofont.ttf", 48);
        labelTextStyle = Toolkit.getInstance().createPaint();
        styleText(labelTextStyle, null, 24);
    }

    public CityPickerView(final Context context, final AttributeSet attrs) {
        // Uses actionBarSplitStyle as the default style attribute when the view is inflated from
        // XML.
        this(context, attrs, R.attr.actionBarSplitStyle);
    }

    /**
     * Wires the listeners and UI settings once the map is ready.
     * @param controller
     */
    private void setupMap(final MapController controller) {
        // Stored before the repaint below, because repaintCartography and repaintLineMarkers do
        // nothing while mapController is null.
        mapController = controller;
        final GoogleMap map = controller.getMap();
        map.setOnMapLongClickListener(longPressListener);
        map.setOnMapClickListener(clickListener);
        map.setOnCameraMoveListener(cameraMoveListener);

        final UiSettings uiSettings = map.getUiSettings();
        // Disable opening the third-party app from map toolbar
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        // Icons must exist before any line marker is added, since getMarkerOptions only reads the
        // cache.
        initMarkerIcons();

        // Lines that arrived before the map was ready are drawn here.
        repaintCartography();
    }

    public GoogleMap.OnMapLongClickListener longPressListener
            = latLon -> onMapLongPress(latLon);
    public GoogleMap.OnMapClickListener clickListener
            = latLon -> onMapClick(latLon);
    public GoogleMap.OnCameraMoveListener cameraMoveListener
            = () -> onCameraMove();
    private void onMapLongPress(final LatLng latLon) {
        selectCityAt(latLon);
    }
    private void onMapClick(final LatLng latLon) {
        selectCityAt(latLon);
    }
    private void onCameraMove() {
        // Runs on every camera step, so line markers follow the visible window as the user pans or
        // zooms.
        repaintLineMarkers();
    }

    public final void selectCityAt(final LatLng latLon) {
        Logger.info(TAG, "mapCitySelected");
        try {
            final Address address
                    = GeocoderManager.reverseGeocode(latLon.latitude, latLon.longitude);
            // A missing address is sent down the catch path, the same as a geocoder failure.
            if(address == null) throw new IllegalStateException();

            final CityInfo city = new CityInfo();
            city.setName(GeocoderManager.formatAddress(address));
            city.setLatitude(latLon.latitude);
            city.setLongitude(latLon.longitude);
            Logger.info(TAG, "Queried name from latlon: " +
                    city.getName() + "; LatLon: " + city.getLatitude() + "," +
                    city.getLongitude());
            // Map listeners run on the UI thread, so runOnUiThread applies this immediately and
            // currentCity already holds the new place when the marker is repainted below.
            populateUi(city, null);
        }
        catch(Exception e) {
            // Formatted to four decimals with the default locale, so 48.85661, 2.35222 becomes the
            // name "[48.8566, 2.3522]".
            final String lat = String.format("%.4f", latLon.latitude);
            final String lon = String.format("%.4f", latLon.longitude);
            // In this path currentCity itself is renamed after the tapped point and takes its
            // coordinates.
            currentCity.setName("[" + lat + ", " + lon + "]");
            currentCity.setLatitude(latLon.latitude);
            currentCity.setLongitude(latLon.longitude);
            populateUi(
                    currentCity,
                    String.format(
                            getContext().getString(R.string.cannot_find_place),
                            currentCity.getName()
                    ));
        }
        repaintCityMarker();
        cityLayout.setVisibility(VISIBLE);
        nameLayout.setVisibility(GONE);
        // Adds the place to the spinner if its name is new and selects it, which moves the camera
        // and notifies the callback.
        selectCityFromList(currentCity);
    }

    public final void moveMapToCurrentCity() {
        final String cityName = currentCity.getName();
        final double cityLat = currentCity.getLatitude();
        final double cityLon = currentCity.getLongitude();
        Logger.info(TAG, "moveMapToCurrentCity: " + cityName + " Lat: " +
                cityLat + " Lon: " + cityLon);
        // Without a map only the marker calls below run, and both of them skip their map work in
        // that case.
        if(mapController != null)
            mapController.moveCamera(
                    new LatLng(cityLat, cityLon),
                    defaultZoom,
                    null
            );

        repaintCityMarker();
        repaintLineMarkers();
    }

    /**
     * Marker showing the whole-degree latitude and longitude of a point.
     * @param latLon position of the marker
     * @param colorRank color key of the marker text
     */
    public static MarkerOptions createMarkerOptions(
            final LatLng latLon,
            final String colorRank) {
        // Coordinates are cut toward zero by the int cast, so 45.9 and -3.7 show as "45" and "-3";
        // latitude goes in the upper symbol slot and longitude in the label slot.
        final BitmapDescriptor locationIcon = BitmapDescriptorFactory
                .fromBitmap(
                        createMarkerBitmap(
                                String.valueOf((int)latLon.latitude),
                                String.valueOf((int)latLon.longitude),
                                colorRank));
        final MarkerOptions markerOptions  = new MarkerOptions();
        markerOptions.icon(locationIcon);
        markerOptions.position(latLon);
        return  markerOptions;
    }

    /**
     * @return Bitmap of a marker icon, with the first text drawn in the
     * symbol style and the second text centered below it.
     */
    public static Bitmap createMarkerBitmap(
            final String warning,
            final String text,
            final String colorRank) {
        // The bitmap is 48 wide and 80 tall; the upper text sits near the top and the label
        // baseline is at 74.
        final Canvas canvas = Toolkit.getInstance().createCanvas(48, 80);
        final int color = appSettings.getForegroundColor(colorRank);
        symbolTextStyle.setColor(color);
        // The baseline is 48 divided by the text length, so one character sits at 48 and two
        // characters at 24.
        canvas.drawText(
                warning,
                0,
                48 / warning.length(),
                symbolTextStyle);
        labelTextStyle.setColor(color);
        // The measured width centres the label: a label 20 wide starts at (48 - 20) / 2 = 14.
        final Rect rect = labelTextStyle.measureText(text, 19);
        canvas.drawText(
                text,
                (48 - (rect.right - rect.left)) / 2F,
                74,
                labelTextStyle);
        // The shared styles keep the last color set here, so each call sets the color before
        // drawing.
        return (Bitmap) canvas.getResult();
    }

    public static void initMarkerIcons() {
        // A filled cache means the icons were already built by an earlier map setup, so this
        // returns at once.
        if(!markerIcons.isEmpty()) return;
        info(TAG, "Initializing line markers...");
        for(PlanetType planet : PlanetType.values())
            for(HouseNumber houseNumber : HouseNumber.values()) {
                // The upper text is the planet symbol, the label is the name of the sign that
                // ReportElement.signOfHouse gives for the house, and the color key is the planet
                // name.
                final BitmapDescriptor locationIcon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(
                        planet.symbol, ReportElement.signOfHouse(houseNumber).name(),
                        planet.name()
                ));
                markerIcons.put(markerKey(planet, houseNumber), locationIcon);
            }

    }

    public static String markerKey(
            final PlanetType planet,
            final HouseNumber houseNumber) {
        // Gives keys such as a planet name and a house name joined by an underscore, matching the
        // enum constant names.
        return planet.name() + "_" + houseNumber.name();
    }

    /**
     * Applies font, fill style, shadow and size to a text style.
     * @param pt style to change
     * @param fontFile font to use, or null to keep the current one
     * @param textSize
     */
    public static void styleText(
            final Paint pt,
            final String fontFile,
            final float textSize) {
        if(fontFile != null)
            pt.setTypeface(fontFile);
        pt.setStyle(Paint.Style.FILL_AND_STROKE);
        // The shadow always uses the text color from settings, whatever color is later set on the
        // style.
        pt.setShadow(1, 2, 2.5f, appSettings.getForegroundColor("COLOR_TEXTS"));
        pt.setTextSize(textSize);
    }

    /**
     * Redraws polylines, the city marker and line markers on the UI thread,
     * once both the map and the cartography are available.
     */
    public final void repaintCartography() {
        // Called both from setupMap and setCartographyInfo; whichever of the map and the lines
        // arrives last is the call that draws.
        if(mapController != null
                && mapController.getMap() != null
                && cartography != null
                && polylines != null) {
            final GoogleMap map = mapController.getMap();
            info(TAG, "repaintCartography");
            ((Activity) getContext()).runOnUiThread(() -> {
                // Clearing removes every polyline and marker, so the city marker, polylines and
                // line markers are all added back in this order.
                map.clear();
                repaintCityMarker();
                drawPolylines(map, false);
                repaintLineMarkers();
                // The callback set in initCityPicker is told the current city after each full
                // repaint.
                callback.onCityChanged(currentCity, null);
            });
        }
    }

    public final void drawPolylines(
            final GoogleMap map,
            final boolean showPoints) {
        for(final String lineID : polylines.keySet()) {
            // Lines are filtered by house with the same rule as the line markers, so the drawn
            // polylines and their markers stay in step.
            if(!isLineVisible(cartography.get(lineID).house)) continue;
            final PolylineOptions polyline = polylines.get(lineID);
            // With showPoints each vertex also gets a coordinate marker colored with the PLUTO
            // key; the only call here passes false.
            if(showPoints)
                for(final LatLng p : polyline.getPoints())
                    map.addMarker(createMarkerOptions(p, "PLUTO"));
            map.addPolyline(polyline);
        }
    }

    public final void repaintCityMarker() {
        info(TAG, "repaintCityMarker");
        final LatLng latLng = new LatLng(
                currentCity.getLatitude(),
                currentCity.getLongitude());
        if(mapController != null) {
            final GoogleMap map = mapController.getMap();
            // Removing the old marker first keeps at most one city marker on the map.
            if(cityMarker != null) {
                cityMarker.remove();
                cityMarker = null;
            }
            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            // No icon is set, so the map's default marker is used.
            cityMarker = map.addMarker(markerOptions);
        }
    }
    public static MarkerOptions getMarkerOptions(
            final PlanetType planet, final HouseNumber houseNumber) {
        // Returns null for the icon if initMarkerIcons has not run yet.
        final BitmapDescriptor locationIcon
                = markerIcons.get(markerKey(planet, houseNumber));
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(locationIcon);
        return markerOptions;
    }

    public static boolean isLineVisible(final HouseNumber h) {
        // The setting is read on each call, so a changed display mode applies at the next repaint.
        // Mode 0 passes house indices 0, 3, 6 and 9; mode 1 passes every house; mode 2 passes only
        // index 0 and mode 5 only index 3.
        final int displayMode = AstroResourcesManager.getSettings().getCartographyHouseIndex();
        final int hIndex = h.ordinal();
        // Mode 0 shows only every third house, starting with the first
        if(!(displayMode != 0
                || hIndex == 0
                || hIndex == 3
                || hIndex == 6
                || hIndex == 9))
            return false;
        // Modes above 1 show the single house selected by displayMode - 2
        if(displayMode > 1 && hIndex != displayMode - 2) return false;
        // Mode 1 and any house that survived both checks end up here.
        return true;
    }

    public final void repaintLineMarkers() {
        // Same readiness test as repaintCartography; camera moves can arrive before the lines are
        // set.
        if(!(mapController != null
                && mapController.getMap() != null
                && cartography != null
                && polylines != null)) {
            Logger.debug(TAG,"skipping repaintLineMarkers");
            return;
        }
        Logger.debug(TAG,
                "repaintLineMarkers, number of lines " + cartography.size()
        );
        final GoogleMap map = mapController.getMap();

        /* Remove existing markers first
         */
        for(final Marker marker : lineMarkers)
            marker.remove();
        // Markers are tracked here so the next repaint can remove them before adding new ones.
        lineMarkers.clear();
        final LatLngBounds visibleBounds = map.getProjection()
                .getVisibleRegion().latLngBounds;
        // Empty spaces around the edges of the window
        final double lonOffset
                = (visibleBounds.northeast.longitude
                - visibleBounds.southwest.longitude)
                / 20;
        // Despite its name this holds the inset southwest corner, and seCornerOffset holds the
        // inset northeast corner.
        final LatLng nwCornerOffset = new LatLng(
                visibleBounds.southwest.latitude + lonOffset,
                visibleBounds.southwest.longitude + lonOffset);
        final LatLng seCornerOffset = new LatLng(
                visibleBounds.northeast.latitude - lonOffset,
                visibleBounds.northeast.longitude - lonOffset);
        // The four corners are built from those two points: sw and ne directly, nw from the west
        // longitude and north latitude, se from the east longitude and south latitude.
        final LinePoint sw = new LinePoint();
        sw.longitude = nwCornerOffset.longitude;
        sw.latitude = nwCornerOffset.latitude;
        final LinePoint nw = new LinePoint();
        nw.longitude = nwCornerOffset.longitude;
        nw.latitude = seCornerOffset.latitude;
        final LinePoint se = new LinePoint();
        se.longitude = seCornerOffset.longitude;
        se.latitude = nwCornerOffset.latitude;
        final LinePoint ne = new LinePoint();
        ne.longitude = seCornerOffset.longitude;
        ne.latitude = seCornerOffset.latitude;
        for(final PlanetLine line : cartography.values()) {
            if(!isLineVisible(line.house)) continue;
            // Keep one point per segment crossing an edge of the window
            final List<LinePoint> copy = clipLinePoints(
                    new ArrayList<>(line.points.values()),
                    sw, nw, se, ne);
            // Display the markers from clipped list.
            final MarkerOptions markerOptions = getMarkerOptions(line.planet, line.house);
            for(final LinePoint point : copy) {
                markerOptions.position(new LatLng(point.latitude, point.longitude));
                lineMarkers.add(map.addMarker(markerOptions));
            }
        }
    }

    /**
     * Given a list of LinePoint and the corners of the window,
     * look for line segments crossing any edge of the window.
     * @param raw line points
     * @param sw southwest corner
     * @param nw northwest corner
     * @param se southeast corner
     * @param ne northeast corner
     * @return one copied point for each crossing segment
     */
    public final List<LinePoint> clipLinePoints(
            final List<LinePoint> raw,
            final LinePoint sw,
            final LinePoint nw,
            final LinePoint se,
            final LinePoint ne) {
        final List<LinePoint> clipped = new ArrayList<>();
        // A line with n points gives n - 1 segments, so an empty or one-point list gives no
        // markers.
        for(int li = 0; li < raw.size() - 1; li++) {
            final LinePoint p1 = raw.get(li);
            final LinePoint p2 = raw.get(li + 1);
            // The four edges tested are top, bottom, west and east; a segment crossing more than
            // one edge still adds only one point because the tests are joined by or.
            if (segmentsIntersect(nw, ne, p1, p2)
                    || segmentsIntersect(sw, se, p1, p2)
                    || segmentsIntersect(sw, nw, p1, p2)
                    || segmentsIntersect(se, ne, p1, p2))
                clipped.add(pickBoundaryPoint(raw, li, sw, ne));
        }
        return clipped;
    }

    /**
     * Returns a copy of the segment's first point if it lies
     * within the window, else a copy of its second point.
     */
    public final LinePoint pickBoundaryPoint(
            final List<LinePoint> raw,
            final int i,
            final LinePoint sw,
            final LinePoint ne) {
        final LinePoint p1 = raw.get(i);
        // Choosing the inside end keeps the marker just within the inset window; if the first
        // point is outside the second is taken, whether or not it is inside.
        final LinePoint point = isWithinBounds(p1, sw, ne)
                ? raw.get(i)
                : raw.get(i + 1);

        // A fresh point is returned, so the clipped list never shares objects with the line's own
        // points.
        final LinePoint clone = new LinePoint();
        clone.latitude = point.latitude;
        clone.longitude = point.longitude;
        return clone;
    }

    public final boolean isWithinBounds(
            final LinePoint p,
            final LinePoint sw,
            final LinePoint ne) {
        // The test is inclusive, so a point exactly on an edge counts as inside.
        return p.longitude >= sw.longitude && p.longitude <= ne.longitude
                && p.latitude >= sw.latitude && p.latitude <= ne.latitude;
    }

    /**
     * Whether segment s1-s2 crosses segment s3-s4.
     */
    public boolean segmentsIntersect(
            final LinePoint s1,
            final LinePoint s2,
            final LinePoint s3,
            final LinePoint s4) {
        // Longitude acts as x and latitude as y; p runs along the first segment and q along the
        // second.
        final LinePoint p = subtractPoints(s2, s1);
        final LinePoint q = subtractPoints(s4, s3);
        final double qxp = crossProduct(p, q);

        // A zero cross product means the directions are parallel or one segment has zero length,
        // and no crossing is reported.
        if (qxp == 0)
            return false; // Parallel segments

        // t is the fraction along s1-s2 and u the fraction along s3-s4 where the two lines meet,
        // found by solving s1 + t*p = s3 + u*q with cross products.
        final double t = crossProduct(subtractPoints(s3, s1), q) / qxp;
        final double u = crossProduct(subtractPoints(s3, s1), p) / qxp;

        // The crossing must lie within both segments; u must be above zero, so a line segment that
        // only touches the edge at its start point is not counted.
        return t >= 0 && t <= 1 && u > 0 && u <= 1;
    }

    /**
     * Calculates the "z-component" of the cross product of two 2D vectors:
     *
     * (p.x*q.y - p.y*q.x)
     */
    public double crossProduct(
            final LinePoint p,
            final LinePoint q) {
        // For p = (1, 0) and q = (0, 1) this gives 1; swapping them gives -1.
        return p.longitude*q.latitude - p.latitude*q.longitude;
    }

    public AstroCartography.LinePoint subtractPoints(
            final LinePoint p,
            final LinePoint q) {
        final LinePoint p2 = new LinePoint();
        // Each coordinate is subtracted on its own, giving the vector from q to p.
        p2.latitude = p.latitude - q.latitude;
        p2.longitude = p.longitude - q.longitude;
        return p2;
    }

    /**
     * Converts each planet line into a polyline colored by its planet.
     * @param cartography
     * @return polylines by line id
     */
    public final Map<String, PolylineOptions> toPolylineOptions(
            final Map<String, PlanetLine> cartography) {
        Logger.info(TAG, "toPolylineOptions");
        final Map<String, PolylineOptions> polylineMap = new HashMap<>();
        for(final String lK : cartography.keySet()) {
            final PlanetLine line = cartography.get(lK);
            final com.google.android.gms.maps.model.PolylineOptions polyline
                    = new com.google.android.gms.maps.model.PolylineOptions();
            // Each polyline takes the color keyed by its planet's name and a width of 5.
            polyline.color(appSettings.getForegroundColor(line.planet.name()));
            polyline.width(5);
            // Points are added in the iteration order of line.points.
            for (final LinePoint pt : line.points.values())
                polyline.add(new LatLng(pt.latitude, pt.longitude));
            // Stored under the same id as the planet line, so drawPolylines can look the line up
            // again to test its house.
            polylineMap.put(lK, polyline);
        }
        return polylineMap;
    }

    public final void populateUi(final CityInfo city, final String errMsg) {
        info(TAG, "populateUI");
        ((Activity) getContext()).runOnUiThread(() ->
        applyCityFields(city, errMsg)
        );
    }
    private void applyCityFields(CityInfo city, String errMsg) {
        populateCityFields(city, errMsg);
    }

    /**
     * Shows the message, or hides the message view when it is null.
     * @param msg
     */
    public void showErrorMessage(
            final String msg) {
        info(TAG, "validateShowErrorMessage");
        // A null message hides the view; any other message shows it.
        errorMessage.setVisibility(msg == null ? GONE : VISIBLE);
        errorMessage.setText(msg);
    }

    public void initCityPicker(
            final CityInfo cityInfo,
            final BirthInfoLayout.CityChangeListener callback) {
        info(TAG, "initCityPicker");
        // A new city object is made on every call, while the inflated views and the map are kept
        // from the first call.
        currentCity = new CityInfo();
        this.callback = callback;
        View v = null;
        MapView mapView = null;
        // Inflate the layout only once
        if (mapLayout == null) {
            v = inflate(getContext(), R.layout.city_picker_view, this);
            citySpinner = v.findViewById(R.id.new_person_city_spinner);
            nameField  = v.findViewById(R.id.new_person_city_name);
            longitudeField = v.findViewById(R.id.new_person_longitude);
            latitudeField = v.findViewById(R.id.new_person_latitude);
            nameLayout = v.findViewById(R.id.new_person_name_layout);
            cityLayout = v.findViewById(R.id.new_person_city_layout);
            latLonLayout = v.findViewById(R.id.new_person_latlon_layout);
            errorMessage = v.findViewById(R.id.gmt_error_message);
            mapLayout = v.findViewById(R.id.new_person_map_layout);
            // An empty map container means no MapView exists yet, so one is made here.
            if(mapLayout.getChildCount() == 0) {
                // There is no map at this stage
                // and the controller will initialize it
                final GoogleMapOptions mapOptions = new GoogleMapOptions()
                        .liteMode(!ChartUtils.isPremium()).mapToolbarEnabled(false)
                        .mapType(GoogleMap.MAP_TYPE_NORMAL);
                mapView = new MapView(getContext(), mapOptions);
                mapLayout.addView(mapView);
            }
            else
                // If the map has been formerly initialized
                mapView = (MapView)mapLayout.getChildAt(0);

            try {
                // MapController calls setupMap when the map is ready, which stores the controller
                // and draws what is already known.
                new MapController(mapView, this::setupMap);
            } catch (Exception e) {
                // If the map cannot start, the name and coordinate fields are shown and the map
                // view is hidden so a place can still be entered by hand.
                Logger.logException("CityPickerView",
                        "Cannot initialize map.", e);
                cityLayout.setVisibility(VISIBLE);
                nameLayout.setVisibility(VISIBLE);
                mapView.setVisibility(GONE);
                latLonLayout.setVisibility(VISIBLE);
            }

            cityAdapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_spinner_item, cityNames);
            citySpinner.setAdapter(cityAdapter);
            citySpinner.setOnItemSelectedListener(spinnerListener);
            searchView = v.findViewById(R.id.location_name);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Returning false leaves typing to the default SearchView behaviour; only a
                    // submitted query triggers a search.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Logger.info(TAG, "onQuerySubmit: " + query);
                    final String cityName = searchView.getQuery().toString();
                    searchView.clearFocus();
                    try {
                        final GeocodeResult geocode = GeocoderManager.geocode(cityName);
                        // A null result is sent to the catch path, like a geocoder failure.
                        if (geocode == null) throw new IllegalStateException(
                                "cannot_find_place");
                        Logger.info(TAG,
                                "Queried address from name: " + cityName +
                                        "; LatLon: " + geocode.getLocation().getLatitude() + "," +
                                        geocode.getLocation().getLongitude()
                        );
                        final CityInfo city = new CityInfo();
                        city.setName(GeocoderManager.formatAddress(geocode.getAddress()));
                        city.setLatitude(geocode.getLocation().getLatitude());
                        city.setLongitude(geocode.getLocation().getLongitude());
                        // The found place goes through the spinner list, which moves the map and
                        // notifies the callback.
                        selectCityOf(CityPickerView.this, city);
                    } catch (Exception e) {
                        // On failure the message names the searched text and the current city is
                        // shown again.
                        showCityInfoOf(CityPickerView.this, currentCity,
                                String.format(getContext().getString(R.string.cannot_find_place),
                                        cityName)
                        );
                    }
                    searchView.onActionViewCollapsed();
                    // Returning true marks the submit as handled.
                    return true;
                }
            });

            /* The map view's lifecycle is driven manually here.
             */
            mapView.onCreate(null);
            mapView.onResume();
        }
        else {
            // Clear the map of previously displayed lines and markers, once there is a map
            if (mapController != null)
                mapController.getMap().clear();
            repaintCartography();
        }

        // Switch to city layout and set city selection
        selectCityFromList(cityInfo);
        cityLayout.setVisibility(VISIBLE);
        nameLayout.setVisibility(GONE);
    }

    /**
     * Adds the city to the spinner list if it is new, and selects it.
     * @param city
     */
    public final void selectCityFromList(CityInfo city) {
        info(TAG, "selectCityFromList; current selection " +
                (citySpinner.getSelectedItemPosition() + 1) + "/" +
                cityNames.size());
        // A null city is replaced by an empty one, which has no name and so changes no selection.
        if (city == null) city = new CityInfo();
        populateUi(city, null);
        cities.clear();
        // The list is rebuilt from the saved cities every time, so a place added by an earlier tap
        // or search is dropped unless it is the one selected now.
        cities.putAll(AstroResourcesManager.getCities());
        boolean isNewCity = false;
        final String name = city.getName();
        // A name that is already saved keeps its saved entry; only an unknown name is copied in.
        if (name != null && cities.get(name) == null)
            isNewCity = true;
        info(TAG, name + " is it a new city? " + isNewCity);
        if (isNewCity) {
            cities.put(name, new CityInfo(city));
            info(TAG, " adding new city to list: " + name);
        }
        cityNames.clear();
        cityNames.addAll(cities.keySet());
        // cityNames is refilled in place because the adapter holds this same list.
        cityAdapter.notifyDataSetChanged();

        // Trigger the selection listener
        if (name != null) {
            // The name is in the list here, either saved or just added; adding "C" to saved cities
            // A and B gives index 2.
            final int i = cityNames.indexOf(name);
            info(TAG, " selecting item " + (i + 1) + "/" + cityNames.size());
            // setSelection does not report a position that is already selected, so the listener is
            // called directly in that case.
            if (citySpinner.getSelectedItemPosition() == i)
                spinnerListener.onItemSelected(citySpinner, citySpinner, i, 0);
            else
                citySpinner.setSelection(i);
        }
    }

    public final void populateCityFields(
            final CityInfo currentCity,
            final String error) {
        info(TAG, "internalPopulateCityFields");
        // The parameter shadows the field; values are copied into the stored object rather than
        // replacing it.
        this.currentCity.copyValues(currentCity);
        UiUtils.setTextIfChanged(nameField, currentCity.getName());
        UiUtils.setTextIfChanged(longitudeField, String.valueOf(currentCity.getLongitude()));
        UiUtils.setTextIfChanged(latitudeField, String.valueOf(currentCity.getLatitude()));
        showErrorMessage(error);
    }

    /**
     * Takes a snapshot of the map.
     * @param callback
     */
    public void takeSnapshot(
            final GoogleMap.SnapshotReadyCallback callback) {
        // Needs the map to be set up, since mapController is null until then.
        mapController.getMap().snapshot(callback);
    }

    /**
     * @param context not null
     * @param attrs may be null
     * @param defStyle may be zero
     */
    public CityPickerView(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        // Passes zero as the default style resource.
        this(context, attrs, defStyle, 0);
    }

    public AdapterView.OnItemSelectedListener spinnerListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(
                AdapterView<?> parent,
                View v, int position, long id) {
            info(TAG, "onItemSelected: " + position);
            // A negative position has no entry to read, so it is ignored.
            if (position < 0) return;
            final String cityName = (String) getCityNames(CityPickerView.this).get(position);
            final CityInfo city = (CityInfo) getCities(CityPickerView.this).get(cityName);
            // populateUi runs at once on the UI thread, so currentCity is already updated before
            // the camera moves and the callback reads it.
            showCityInfoOf(CityPickerView.this, city, null);
            moveMapToCurrentCityOf(CityPickerView.this);
            getCallback(CityPickerView.this).onCityChanged(getCurrentCity(CityPickerView.this), null);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     *
     * @param context may not be null
     * @param attrs may be null
     * @param defStyleAttr zero if none
     * @param defStyleRes zero if none
     */
    public CityPickerView(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The zoom from settings applies until setDefaultZoom is called.
        defaultZoom = appSettings.getDefaultMapZoom();
    }

    /**
     * These static helpers give the anonymous listeners access to the view's fields and methods
     * through the outer instance.
     */
    public static List getCityNames(CityPickerView cityPickerView) {
        return cityPickerView.cityNames;
    }

    public static Map getCities(CityPickerView cityPickerView) {
        return cityPickerView.cities;
    }

    public static void showCityInfoOf(CityPickerView cityPickerView, CityInfo city, String errMsg) {
        cityPickerView.populateUi(city, errMsg);
    }

    public static void moveMapToCurrentCityOf(CityPickerView cityPickerView) {
        cityPickerView.moveMapToCurrentCity();
    }

    public static CityInfo getCurrentCity(CityPickerView cityPickerView) {
        return cityPickerView.currentCity;
    }

    public static BirthInfoLayout.CityChangeListener getCallback(CityPickerView cityPickerView) {
        return cityPickerView.callback;
    }

    public static SearchView getSearchView(CityPickerView cityPickerView) {
        return cityPickerView.searchView;
    }

    public static void selectCityOf(CityPickerView cityPickerView, CityInfo city) {
        cityPickerView.selectCityFromList(city);
    }

    /**
     * Stores the planet lines, converts them to polylines and repaints the map.
     */
    public void setCartographyInfo(
            final Map<String, PlanetLine> cartography) {
        info(TAG, "addCartographyInfo");
        // The polylines are built once here and reused by each repaint.
        this.cartography = cartography;
        this.polylines = toPolylineOptions(cartography);
        // Nothing is drawn yet if the map is not ready; setupMap repaints later.
        repaintCartography();
    }

    public void setDefaultZoom(
            final int defaultZoom) {
        info(TAG, "setDefaultZoom: " + defaultZoom);
        // Only later camera moves use the new zoom; the camera is not moved here.
        this.defaultZoom = defaultZoom;
    }
}
