/*
 * Carries the host package name and version name as a tracker PackageEvent, created by
 * ErrorReporter.start. The version name is null when the package lookup failed.
 */
package com.galdenix.android.statistic.model;

import tracking.sdk.core.api.model.PackageEvent;

/**
 * The host app's package name and version name, a package event of the tracker.
 */
public class EVPkgData extends PackageEvent {
    private final String packageName;
    private final String versionName;

    public EVPkgData(String packageName, String versionName) {
        this.packageName = packageName;
        this.versionName = versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }
}
