package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.Date;
import java.util.Map;

/**
 * One event as the tag server receives it. newSession asks the server to open a new session with
 * this event; the session id it assigns comes back in the _SI_M_SID cookie.
 */
public class MobileEvent {

    /**
     * How an event bears on the session: NONE follows the session timeouts, NO_NEW_SESSION never
     * opens or extends a session, FORCE_NEW_SESSION always opens one.
     */
    public enum SessionIndicator { NONE, NO_NEW_SESSION, FORCE_NEW_SESSION }

    private String eventType;
    private String deviceId;
    private String appId;
    private String sessionId;
    private String loadId;
    private boolean newSession;
    private Date timestamp;
    private Map attributes;

    public MobileEvent(String eventType, Map attributes, String deviceId, String loadId, boolean newSession) {
        this.eventType = eventType;
        this.attributes = attributes;
        this.deviceId = deviceId;
        this.loadId = loadId;
        this.newSession = newSession;
        this.timestamp = new Date();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
