package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fused location provider: it hands on to the platform's LocationManager, so the
 * locations the device's own provider reports reach the callback.
 */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Uses the GPS or network provider alone, with the fastest interval as minimum time; the
     * library fuses its sources.
     */
    public Object requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }

            public void onProviderEnabled(String p) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            public void onProviderDisabled(String p) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }

            public void onStatusChanged(String p, int status, Bundle extras) {
            }
        };
        removeLocationUpdates(callback);
        locationManager.requestLocationUpdates(provider, request.fastestInterval, 0, listener, looper);
        listeners.put(callback, listener);
        // The library returns a Task here, not null.
        return null;
    }

    public Object removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return null;
    }
}
