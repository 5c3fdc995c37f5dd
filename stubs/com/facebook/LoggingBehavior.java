package com.facebook;

/** Stand-in for the Facebook SDK's logging switches. */
public enum LoggingBehavior {
    REQUESTS, CACHE, DEVELOPER_ERRORS
}
