/*
 * Shows contacts' locations as titled markers on a Google map together with the device's own
 * position, and fits the camera around all of them. Three triggers feed one redraw routine,
 * updateMarkers: the map arriving in onMapReady, the first global layout, and new contact
 * locations or device fixes. It draws only once the map exists and the view has been laid out, so
 * earlier calls do nothing and a later trigger repeats the work. start requests the map and
 * periodic fused location updates, and stop cancels the updates. The last device fix sits in a
 * static field, so every instance shares it and it outlives the view.
 */
package com.beltelor.app;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beltelor.model.Contact;
import com.beltelor.model.Location;
import com.beltelor.net.BeltelorContext;

import java.util.Collections;
import java.util.Map;

public class BeltelorMapView extends MapView implements OnMapReadyCallback {
    /**
     * Stays true until the camera has been fitted once; the first fit jumps at once and later fits
     * animate.
     */
    private boolean first = true;
    /**
     * Set after the first layout pass; the bounds-with-padding camera update needs a measured
     * view, so redraws wait for this flag.
     */
    private boolean laidOut;
    private GoogleMap map;
    private Map<Contact, Location> _userLocations;
    private FusedLocationProviderClient mFusedLocationClient;

    private static android.location.Location _lastLocation;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Each fix replaces the shared last location, then a redraw widens the camera bounds
            // to include it.
            _lastLocation = locationResult.getLastLocation();
            updateMarkers();
        }
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
        }
    };

    public BeltelorMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Removed on its first call, so the flag is set and the forced redraw happens
                    // only once, not on every later layout.
                    BeltelorMapView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    laidOut = true;
                    updateMarkers();
                }
            });
        }
    }

    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // setMyLocationEnabled throws SecurityException without location permission; if it does,
        // the remaining UI settings are skipped, but markers are still drawn below.
        try {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setIndoorLevelPickerEnabled(true);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }

        updateMarkers();
    }

    public void updateRecipientLocation(Contact user, Location location) {
        // Replaces every previously shown contact with this single one.
        Map<Contact, Location> locations = Collections.singletonMap(user, location);
        replaceUserLocations(locations);
    }

    public void replaceUserLocations(Map<Contact, Location> locations) {
        _userLocations = locations;
        updateMarkers();
    }

    public void updateMarkers() {
        if (map != null && laidOut) {
            // All markers are removed and rebuilt from the current map of contacts on each redraw.
            map.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int numLocations = 0;
            if (_userLocations != null) {
                for (Map.Entry<Contact, Location> entry : _userLocations.entrySet()) {
                    // Contacts with a null location get no marker and don't count toward the
                    // bounds.
                    if (entry.getValue() != null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title(entry.getKey().getName());
                        markerOptions.position(convertModelLocation(entry.getValue()));
                        map.addMarker(markerOptions);
                        builder.include(markerOptions.getPosition());
                        numLocations++;
                    }
                }
            }

            if (_lastLocation != null) {
                builder.include(new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude()));
                numLocations++;
            }

            // LatLngBounds.Builder.build throws when nothing was included, so with no points the
            // camera is left where it is.
            if (numLocations > 0) {
                LatLngBounds bounds = builder.build();
                // Padding is a tenth of the shorter side, e.g. a 1080 by 1920 view leaves 108
                // pixels on each edge.
                int padding = Math.min(getWidth(), getHeight()) / 10;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                if (first) {
                    map.moveCamera(cu);
                }
                else {
                    map.animateCamera(cu);
                }
                first = false;
            }
        }
    }

    private LatLng convertModelLocation(Location location) {
        return new LatLng(location.lat, location.lon);
    }

    public void start() {
        // Does nothing before the map arrives; on a later start with the map already set it
        // redraws at once.
        updateMarkers();
        getMapAsync(this);

        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(120000); // two minute interval
        // Updates may arrive as often as every minute if another client's requests produce fixes
        // sooner.
        locationRequest.setFastestInterval(60000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        try {
            if (mFusedLocationClient == null) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
            }
            // Callbacks run on the looper of the thread that calls start.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }

        BeltelorContext ht = new BeltelorContext(getContext());
        ht.logFirebaseEvent("map_shown");
    }

    public void stop() {
        if (mFusedLocationClient != null) {
            // The callback object is the same instance that was registered, which is what lets
            // this call find and remove it.
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Copies the shared last fix into a model Location; returns null until the first fix arrives.
     */
    public Location getCurrentUserLocation() {
        if (_lastLocation != null) {
            Location loc = new Location();
            loc.lat = _lastLocation.getLatitude();
            loc.lon = _lastLocation.getLongitude();
            return loc;
        }
        else {
            return null;
        }
    }

    public static android.location.Location getLastLocation() {
        return _lastLocation;
    }
}
