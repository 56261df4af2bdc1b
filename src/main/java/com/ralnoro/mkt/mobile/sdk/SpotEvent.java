package com.ralnoro.mkt.mobile.sdk;

import java.util.Map;

/**
 * An event as the app and the collector raise it: a name ("focus", "spot_change", an app event's
 * spot ID) and its attributes, which may be null.
 */
public class SpotEvent {
    private final String name;
    private final Map attributes;

    public SpotEvent(String name, Map attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public Map getAttributes() {
        return attributes;
    }
}
