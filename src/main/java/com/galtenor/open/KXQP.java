/*
 * Entry activity that holds one LBMain, restored from the saved state when the system recreates
 * the activity, and forwards every lifecycle callback, key press and handler message to it,
 * lifecycle calls after the Activity's own step.
 */
package com.galtenor.open;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

/**
 * The app's entry activity: it creates the launcher LBMain and hands it every call it gets.
 */
public class KXQP extends Activity {

    private LBMain lbMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the "lbMain" entry written in onSaveInstanceState; without saved state or
        // that entry a new LBMain is built.
        lbMain = savedInstanceState == null ? null : (LBMain) savedInstanceState.getParcelable("lbMain");
        if (lbMain == null) {
            lbMain = new LBMain(null);
        }
        // Activity and handler are set before lbMain.onCreate so that call can already use both.
        lbMain.setActivity(this);
        lbMain.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                lbMain.handleMessage(msg);
            }
        });
        lbMain.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lbMain.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lbMain.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lbMain.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lbMain.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lbMain.onSaveInstanceState(outState);
        outState.putParcelable("lbMain", lbMain);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // LBMain's answer is returned as is; the Activity's own onKeyDown is not called here.
        return lbMain.onKeyDown(keyCode, event);
    }
}
