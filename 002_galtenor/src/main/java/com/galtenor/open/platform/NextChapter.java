package com.galtenor.open.platform;

import android.app.Activity;
import android.os.Handler;
import android.widget.ProgressBar;

import com.galtenor.open.ComponentConfig;

/**
 * The component download screen. SKELETON
 */
public class NextChapter extends Activity {

    ComponentConfig detail;
    ComponentConfig nextDetail;
    boolean fromGame;
    boolean downloadStopped;
    int progress;
    ProgressBar progressBar;
    Handler handler;
    String statusText;
    Runnable statusRunnable;

    void clearDialog() {
    }

    void hideUpdatePrompt() {
    }

    void openUrl(String url) {
    }

    void releaseOnExit() {
    }

    void exitGame() {
    }

    void cancelProgress() {
    }

    void startTask(ComponentConfig task) {
    }

    void downloadComponent(ComponentConfig task) {
    }
}
