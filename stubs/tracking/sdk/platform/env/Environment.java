// Stand-in for the Environment of the outside tracking SDK (not served by any registry): reads the
// package the tracker reports for, so AppContext must be set up first.
package tracking.sdk.platform.env;

import android.content.Context;

public final class Environment {
    private static volatile String packageName;

    private Environment() {
    }

    public static void init() {
        Context context = AppContext.getContext();
        if (context == null) {
            throw new IllegalStateException("AppContext.init must run first");
        }
        packageName = context.getPackageName();
    }

    public static String getPackageName() {
        return packageName;
    }
}
