// Stand-in for the Tracker of the outside tracking SDK (not served by any registry): it keeps the
// registered event types, the options it is handed and the events it is asked to track.
package tracking.sdk.core.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    private static volatile Tracker instance;
    private final Map<String, Class<?>> events = new ConcurrentHashMap<>();
    private final List<TrackerOptions> options = new CopyOnWriteArrayList<>();
    private final List<Object> tracked = new CopyOnWriteArrayList<>();

    private Tracker() {
    }

    /** Creates the process's tracker for the given token and tracker app key. */
    public static synchronized Tracker init(String token, String appKey) {
        instance = new Tracker();
        return instance;
    }

    /** The tracker, null before init. */
    public static Tracker getInstance() {
        return instance;
    }

    public void registerEvent(String name, Class<?> type) {
        events.put(name, type);
    }

    public void updateOptions(TrackerOptions options) {
        this.options.add(options);
    }

    public void track(Object event) {
        tracked.add(event);
    }

    public Map<String, Class<?>> getRegisteredEvents() {
        return events;
    }

    /** Every options object handed over, in order. */
    public List<TrackerOptions> getOptions() {
        return options;
    }

    public List<Object> getTrackedEvents() {
        return tracked;
    }
}
