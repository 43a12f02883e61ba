package com.galtenor.open.notification;

/**
 * Picks how notifications are built: the legacy builder, whose Notification.setLatestEventInfo
 * SDK 35 still carries.
 */
final class NotificationFactory {

    static final NotificationBuildStrategy strategy = new LegacyNotificationBuilder();
}
