package com.swrve.sdk.config;

import android.app.NotificationChannel;

/**
 * Configuration class for push notifications ({@link SwrveConfigBase}).
 */
public abstract class SwrveConfigPushBase extends SwrveConfigBase {

    /**
     * Stays null until set. The setter accepts null and stores the given channel without copying
     * it.
     */
    private NotificationChannel defaultNotificationChannel;

    /**
     * Set the default notification channel for push notifications to display on.
     */
    public void setDefaultNotificationChannel(NotificationChannel defaultNotificationChannel) {
        this.defaultNotificationChannel = defaultNotificationChannel;
    }

    /**
     * Gets the default notification channel for push notifications to display on.
     */
    public NotificationChannel getDefaultNotificationChannel() {
        // Returns null if no channel was ever set.
        return defaultNotificationChannel;
    }
}
