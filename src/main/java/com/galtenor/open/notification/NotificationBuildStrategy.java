/*
 * Turns a filled NotificationBuilder into a Notification; each implementation decides which fields
 * it applies.
 */
package com.galtenor.open.notification;

import android.app.Notification;

interface NotificationBuildStrategy {
    Notification build(NotificationBuilder builder);
}
