package com.quavibex.spz.dev;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Push for business notifications. This build has no push SDK (BuildConfig.JPUSH_CONFIGURED is
 * false), so there is no registration to stop; what an ended session leaves is its notifications.
 */
public final class BusinessPushPlugin {
    private BusinessPushPlugin() {
    }

    public static void stopNative(Context context, boolean clearNotifications) {
        // Cancelling them means none from the ended session can still be tapped.
        if (clearNotifications)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
