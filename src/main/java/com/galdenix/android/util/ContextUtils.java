/*
 * Static helpers that read process and device facts from a Context. getProcessName and
 * getUserAgent answer at once on the calling thread. requestCountry works on BackgroundExecutor
 * and reports through a CountryCallback.Listener.
 */
package com.galdenix.android.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galdenix.android.concurrent.BackgroundExecutor;
import com.galdenix.android.util.geo.CountryCallback;

import java.util.List;
import java.util.Locale;

/**
 * Facts about the process and the device that the SDK reads from a context.
 */
public final class ContextUtils {
    private ContextUtils() {
    }

    /** The name of the current process, or the package name when it cannot be found. */
    public static String getProcessName(Context context) {
        // On API 28 and later the system names the process directly; an empty answer falls back to
        // the process list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(Application.getProcessName())) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Either the service or the list can be null, and both cases fall through to the package
        // name.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matches by this process's pid; an entry with an empty name is skipped.
                if (info.pid == Process.myPid() && !TextUtils.isEmpty(info.processName)) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /** The system's default user agent (the http.agent property). */
    public static String getUserAgent() {
        // May be null when the property is not set.
        return System.getProperty("http.agent");
    }

    /**
     * Looks up the country on the background executor: the SIM's, else the network's, else the
     * locale's. The listener gets it on that thread, null when none is known.
     */
    public static void requestCountry(final Context context, final CountryCallback.Listener listener) {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String country = null;
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephony != null) {
                    country = telephony.getSimCountryIso();
                    // An empty SIM country, as with no SIM inserted, moves on to the network's
                    // country.
                    if (TextUtils.isEmpty(country)) {
                        country = telephony.getNetworkCountryIso();
                    }
                }
                if (TextUtils.isEmpty(country)) {
                    country = Locale.getDefault().getCountry();
                }
                // Uppercasing with Locale.US keeps the ISO letters unchanged under any default
                // locale, so "us" becomes "US". An empty result, including an empty locale
                // country, reaches the listener as null.
                listener.onCountry(TextUtils.isEmpty(country) ? null : country.toUpperCase(Locale.US));
            }
        });
    }
}
