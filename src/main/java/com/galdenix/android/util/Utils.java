/*
 * Holds the SDK's version name as a compile-time constant; changing VERSION changes what
 * getVersion reports.
 */
package com.galdenix.android.util;

/**
 * Facts about the SDK itself.
 */
public final class Utils {
    private static final String VERSION = "1.0.0";

    private Utils() {
    }

    /** The SDK's version name, sent with statistics and crashes. */
    public static String getVersion() {
        return VERSION;
    }
}
