package com.facebook;

/** Stand-in for the Facebook SDK's token origins. */
public enum AccessTokenSource {
    NONE
}
