package com.facebook;

/** Stand-in for a Facebook Graph request error. */
public final class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String toString() {
        return "FacebookRequestError: " + message;
    }
}
