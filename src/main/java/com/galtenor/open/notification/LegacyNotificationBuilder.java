/*
 * Build strategy that fills the builder's own Notification through setLatestEventInfo with title,
 * text and content intent. It sets FLAG_HIGH_PRIORITY when priority is above zero; no other
 * builder field is applied here.
 */
package com.galtenor.open.notification;

import android.app.Notification;

final class LegacyNotificationBuilder implements NotificationBuildStrategy {
    @Override
    public final Notification build(final NotificationBuilder notificationBuilder) {
        final Notification notification = notificationBuilder.notification;
        notification.setLatestEventInfo(notificationBuilder.context, notificationBuilder.contentTitle, notificationBuilder.contentText, notificationBuilder.contentIntent);
        if (notificationBuilder.priority > 0) {
            notification.flags |= Notification.FLAG_HIGH_PRIORITY;
        }
        return notification;
    }
}
