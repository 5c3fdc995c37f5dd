package com.facebook;

import java.util.EnumSet;
import java.util.Set;

/** Stand-in for the Facebook SDK's global settings. */
public final class Settings {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    /**
     * The SDK stores this flag; ignored here.
     */
    public static void setPlatformCompatibilityEnabled(boolean enabled) {
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
