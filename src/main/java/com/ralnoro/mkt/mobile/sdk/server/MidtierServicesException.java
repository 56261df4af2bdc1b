package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;

/**
 * A failed tag server request. getError() always holds the details: the HTTP status as its code, or
 * 0 when the request failed before any status was received.
 */
public class MidtierServicesException extends Exception {
    private final ErrorData error;
    private String requestUrl;

    public MidtierServicesException(ErrorData error) {
        this.error = error;
    }

    public MidtierServicesException(Throwable cause) {
        super(cause);
        this.error = new ErrorData();
        this.error.setMessage(cause.toString());
    }

    public ErrorData getError() {
        return error;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    @Override
    public String getMessage() {
        String message = error.getMessage() != null ? error.getMessage() : "Error code " + error.getCode();
        return requestUrl != null ? message + " (" + requestUrl + ")" : message;
    }
}
