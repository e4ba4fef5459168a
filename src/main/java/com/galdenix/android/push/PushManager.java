/*
 * Keeps one eagerly created instance that registers the notification channel pushes are posted to;
 * init must run before a notification with CHANNEL_ID is shown on API 26 and later.
 */
package com.galdenix.android.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Prepares the app to show the SDK's pushes.
 */
public class PushManager {
    /** The id of the SDK's notification channel. */
    public static final String CHANNEL_ID = "galdenix_push";
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Creates the SDK's notification channel (API 26+); creating it again changes nothing. */
    public void init(Context context) {
        // Notification channels exist only from API 26, so older systems need nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, and then no channel is made.
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "GaldeNix",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
