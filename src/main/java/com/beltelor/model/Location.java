/*
 * Holds a geographic point as latitude and longitude in degrees, plus an optional accuracy that
 * toString labels in metres. validate enforces the coordinate ranges. isNear treats two points as
 * matching when both coordinates are within a small box of each other. processAnnotations maps the
 * fields to XML attributes.
 */
package com.beltelor.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

public class Location implements Serializable {
    private static final long serialVersionUID = -2895152408766590570L;

    /**
     * If both latitude and longitude differ by less than this threshold,
     * the two locations are considered near.
     */
    final private static double NEAR_THRESHOLD = 0.001;

    @XStreamAsAttribute
    public Double lat;
    @XStreamAsAttribute
    public Double lon;
    @XStreamAsAttribute
    public Double accuracy;

    public Location() {
        // for deserialization
    }

    public String toString() {
        return "<" + lat + ", " + lon + "> +/- " + accuracy + "m";
    }

    /**
     * Ranges are inclusive, so lat 90 and lon -180 pass. Accuracy may be null but must not be
     * negative.
     */
    public void validate() {
        if (lat == null || lon == null) {
            throw new IllegalArgumentException("Lat/lon not valid: " + this);
        }

        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new IllegalArgumentException("Lat/lon range not valid: " + this);
        }

        if (accuracy != null && accuracy < 0) {
            throw new IllegalArgumentException("Accuracy not valid: " + this);
        }
    }

    /**
     * Returns false if either point lacks a coordinate. Both differences must be strictly below
     * 0.001, so a lat difference of 0.0005 with a lon difference of 0.002 is not near.
     */
    public boolean isNear(Location other) {
        boolean ret = other != null && lat != null && lon != null && other.lat != null && other.lon != null;

        ret = ret && Math.abs(lat - other.lat) < NEAR_THRESHOLD;
        ret = ret && Math.abs(lon - other.lon) < NEAR_THRESHOLD;

        return ret;
    }

    public static void processAnnotations(XStream xstream) {
        xstream.alias("Location", Location.class);

        xstream.useAttributeFor(Location.class, "lat");
        xstream.useAttributeFor(Location.class, "lon");
        xstream.useAttributeFor(Location.class, "accuracy");
    }
}
