package com.galtenor.open.notification;

/**
 * The expanded look of a notification.
 */
public abstract class NotificationStyle {
}
