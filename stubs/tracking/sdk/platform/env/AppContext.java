// Stand-in for the AppContext of the outside tracking SDK (not served by any registry): keeps the
// application context the tracker works with.
package tracking.sdk.platform.env;

import android.content.Context;

public final class AppContext {
    private static volatile Context context;

    private AppContext() {
    }

    public static void init(Context context) {
        AppContext.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return context;
    }
}
