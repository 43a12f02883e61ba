/*
 * Holds the lines of an inbox notification style, starting from an empty list.
 */
package com.galtenor.open.notification;

import java.util.ArrayList;

public final class InboxStyle extends NotificationStyle
{
    ArrayList lines;
    
    public InboxStyle() {
        super();
        this.lines = new ArrayList();
    }
}
