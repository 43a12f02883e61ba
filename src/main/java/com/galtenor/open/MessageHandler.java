package com.galtenor.open;

import android.os.Handler;

/**
 * The download service's handler on the thread that created the service; it runs the service's
 * delayed update checks.
 */
final class MessageHandler extends Handler {

    final DownloadComponentService service;

    MessageHandler(DownloadComponentService service) {
        this.service = service;
    }
}
