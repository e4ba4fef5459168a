/*
 * Static argument checks that throw IllegalArgumentException naming the bad argument.
 */
package com.galdenix.android.internal;

import android.text.TextUtils;

/**
 * Argument checks that name the argument in their IllegalArgumentException.
 */
public final class Validate {
    private Validate() {
    }

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null");
        }
    }

    public static void notEmpty(String arg, String name) {
        // TextUtils.isEmpty is true for null as well as for an empty string, so notEmpty also
        // rejects null.
        if (TextUtils.isEmpty(arg)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be empty");
        }
    }
}
