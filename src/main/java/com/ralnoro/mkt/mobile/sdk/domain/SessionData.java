package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * The collector's session state. The tag server names the session in its _SI_M_SID cookie and
 * sets both timeouts from it; until then a session lasts 30 minutes idle and 12 hours at most.
 */
public class SessionData {
    public static long sessionTimeout = 30 * 60000L;
    public static long sessionMax = 12 * 60 * 60000L;

    private boolean firstSession;
    private String currentSessionId;
    private String currentLoadId;
    private long sessionStart;
    private long lastActivity;
    private int deviceIdSeed;
    private String lastIdentityValue;
    private String lastIdentityType;

    public boolean isFirstSession() {
        return firstSession;
    }

    public void setFirstSession(boolean firstSession) {
        this.firstSession = firstSession;
    }

    public synchronized String getCurrentSessionId() {
        return currentSessionId;
    }

    public synchronized void setCurrentSessionId(String currentSessionId) {
        this.currentSessionId = currentSessionId;
    }

    public synchronized String getCurrentLoadId() {
        return currentLoadId;
    }

    public int getDeviceIdSeed() {
        return deviceIdSeed;
    }

    public void setDeviceIdSeed(int deviceIdSeed) {
        this.deviceIdSeed = deviceIdSeed;
    }

    /**
     * Records an event and returns true when it opens a new session: when forced, or, unless the
     * indicator is NO_NEW_SESSION, when there is no session yet or it has timed out. A new session
     * drops the old session id and gets a new load id.
     */
    public synchronized boolean track(MobileEvent.SessionIndicator indicator) {
        long now = System.currentTimeMillis();
        boolean expired = sessionStart == 0 || now - lastActivity > sessionTimeout || now - sessionStart > sessionMax;
        boolean newSession = indicator == MobileEvent.SessionIndicator.FORCE_NEW_SESSION
                || (indicator != MobileEvent.SessionIndicator.NO_NEW_SESSION && expired);
        if (newSession) {
            sessionStart = now;
            currentSessionId = null;
            currentLoadId = String.format("%04x-%x", deviceIdSeed, now);
        }
        if (indicator != MobileEvent.SessionIndicator.NO_NEW_SESSION) {
            lastActivity = now;
        }
        return newSession;
    }

    public synchronized boolean identityUnchanged(String value, String type) {
        return value.equals(lastIdentityValue) && type.equals(lastIdentityType);
    }

    public synchronized void setLastIdentity(String value, String type) {
        this.lastIdentityValue = value;
        this.lastIdentityType = type;
    }

    public synchronized void clearLastIdentity() {
        setLastIdentity(null, null);
    }

    /**
     * Forgets the session and the last identity; the next event opens a new session.
     */
    public synchronized void clear() {
        currentSessionId = null;
        currentLoadId = null;
        sessionStart = 0;
        lastActivity = 0;
        clearLastIdentity();
    }
}
