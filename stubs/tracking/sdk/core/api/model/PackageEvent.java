// Stand-in for the PackageEvent of the outside tracking SDK (not served by any registry): the base
// type of events that describe an installed package.
package tracking.sdk.core.api.model;

public abstract class PackageEvent {
}
