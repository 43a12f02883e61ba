/*
 * Plain holder for one notification action: its icon, title and the intent it fires.
 */
package com.galtenor.open.notification;

import android.app.PendingIntent;

public final class NotificationAction
{
    public PendingIntent contentIntent;
    public int icon;
    public CharSequence title;
}
