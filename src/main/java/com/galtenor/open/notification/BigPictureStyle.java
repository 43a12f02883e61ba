/*
 * Holds the bitmaps and summary flag for a big-picture notification style.
 */
package com.galtenor.open.notification;

import android.graphics.Bitmap;

public final class BigPictureStyle extends NotificationStyle
{
    Bitmap bigLargeIcon;
    Bitmap bigPicture;
    boolean showSummary;
}
