package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.Map;

/**
 * An identity attached to the device, with the device variables at the time of attachment.
 */
public class IdentityData {
    private String type;
    private String value;
    private String appId;
    private String loadId;
    private Map<String, Object> variables;

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
