package com.facebook.android;

/** Stand-in for the Facebook SDK's legacy error with its Graph error type. */
public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String errorType;

    public FacebookError(String message, String errorType) {
        super(message);
        this.errorType = errorType;
    }

    public String getErrorType() {
        return errorType;
    }
}
