// Stand-in for the Environment of the outside tracking SDK (not served by any registry): it works
// on the context that AppContext keeps, so AppContext must be set up first.
package tracking.sdk.platform.env;

public final class Environment {

    private Environment() {
    }

    public static void init() {
        if (AppContext.getContext() == null) {
            throw new IllegalStateException("AppContext.init must run first");
        }
    }
}
