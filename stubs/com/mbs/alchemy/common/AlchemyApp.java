// Stand-in for AlchemyApp of the outside push SDK (not served by any registry): keeps the options
// it was initialized with.
package com.mbs.alchemy.common;

import android.content.Context;

public final class AlchemyApp {
    private static volatile AlchemyOptions options;

    private AlchemyApp() {
    }

    public static void initializeApp(Context context, AlchemyOptions options) {
        AlchemyApp.options = options;
    }

    /** The options of the last initializeApp, null before it. */
    public static AlchemyOptions getOptions() {
        return options;
    }
}
