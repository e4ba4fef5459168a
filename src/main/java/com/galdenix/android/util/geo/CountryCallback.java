/*
 * Non-instantiable holder of the Listener interface, which ContextUtils.requestCountry calls
 * exactly once per request.
 */
package com.galdenix.android.util.geo;

/**
 * Holds the listener that receives the device's country.
 */
public final class CountryCallback {
    private CountryCallback() {
    }

    public interface Listener {
        /** The ISO country code in upper case, or null when none is known. */
        void onCountry(String country);
    }
}
