package com.galtenor.open.notification;

/**
 * Picks how notifications are built. SKELETON
 */
final class NotificationFactory {

    static final NotificationBuildStrategy strategy = new LegacyNotificationBuilder();
}
