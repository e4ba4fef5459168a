/*
 * Guards state preconditions: each method returns when the condition holds and otherwise throws
 * IllegalStateException, check without a message and checkState with the given one.
 */
package com.galdenix.android.util;

/**
 * State checks that throw IllegalStateException.
 */
public final class Checks {
    private Checks() {
    }

    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
