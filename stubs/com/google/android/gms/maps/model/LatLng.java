package com.google.android.gms.maps.model;

/** Stand-in for a Google Maps position. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Unlike the library, values stay unclamped.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
