package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Error details of a failed tag server request: the HTTP status (-1 for a bad setting, 0 when no
 * status was received) and messages.
 */
public class ErrorData {
    private int code;
    private String message;
    private String detailedMessage;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }
}
