package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * The tag server's answer for a location: the regions near it and the bounding region that
 * encloses them. Leaving the bounding region asks for a new set.
 */
public class GeofenceContainer {
    private SimpleGeofence[] regions;
    private SimpleGeofence boundingRegion;

    public SimpleGeofence[] getRegions() {
        return regions;
    }

    public void setRegions(SimpleGeofence[] regions) {
        this.regions = regions;
    }

    public SimpleGeofence getBoundingRegion() {
        return boundingRegion;
    }
}
