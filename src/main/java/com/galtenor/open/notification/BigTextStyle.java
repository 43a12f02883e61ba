/*
 * Holds the expanded text for a big-text notification style.
 */
package com.galtenor.open.notification;

public final class BigTextStyle extends NotificationStyle
{
    CharSequence bigText;
}
