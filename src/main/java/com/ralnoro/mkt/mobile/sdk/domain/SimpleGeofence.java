package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * A circular region as the tag server describes it; radius in meters.
 */
public class SimpleGeofence {
    private String id;
    private double latitude;
    private double longitude;
    private float radius;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
