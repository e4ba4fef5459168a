/*
 * Immutable event holding the stack trace text that ErrorReporter.report builds from a caught
 * exception.
 */
package com.galdenix.android.statistic.model;

/**
 * An exception the SDK caught, with its whole stack trace.
 */
public class EVProductData {
    private final String stackTrace;

    public EVProductData(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
