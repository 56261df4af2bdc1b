/*
 * A holder that is written only: its three fields are set through setters and have no getters in
 * this class.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * A push token registration for a device.
 */
public class TokenData {
    private String deviceId;
    private String token;
    private String appId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
