/*
 * Collects notification fields, writing some straight into a Notification it owns, and passes
 * itself to NotificationFactory.strategy on build. The setters return the builder so calls can be
 * chained.
 */
package com.galtenor.open.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

public final class NotificationBuilder
{
    ArrayList actions;
    Context context;
    public PendingIntent contentIntent;
    CharSequence contentInfo;
    public CharSequence contentText;
    public CharSequence contentTitle;
    PendingIntent fullScreenIntent;
    Bitmap largeIcon;
    Notification notification;
    int number;
    boolean silent;
    int priority;
    CharSequence tickerText;
    RemoteViews contentView;
    int progressMax;
    boolean indeterminate;
    int progress;
    NotificationStyle style;

    public NotificationBuilder(final Context context) {
        super();
        this.actions = new ArrayList();
        this.notification = new Notification();
        this.context = context;
        // The timestamp is taken at construction, not at build, so a builder that is kept around
        // reports its creation time.
        this.notification.when = System.currentTimeMillis();
        this.notification.audioStreamType = Notification.STREAM_DEFAULT;
        // With priority 0, the legacy strategy leaves FLAG_HIGH_PRIORITY unset.
        this.priority = 0;
    }

    public final NotificationBuilder setSmallIcon(final int icon) {
        this.notification.icon = icon;
        return this;
    }

    public final NotificationBuilder setAutoCancel() {
        this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return this;
    }

    public final Notification build() {
        // With the legacy strategy, every build returns the same Notification object this builder
        // owns.
        return NotificationFactory.strategy.build(this);
    }
}
