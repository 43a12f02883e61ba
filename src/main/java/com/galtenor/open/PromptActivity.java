/*
 * Shows one update prompt for a ComponentConfig passed in the "detail" extra, with the wording
 * depending on whether a data connection is in use. A forced update, where forceUpdate is "1",
 * offers yes or quit. An optional update offers a background download or no update, plus a check
 * box to stop prompting. The other methods quit or restart the app, start SwitchToUpdateThread,
 * check whether a component is already stored, or ask BGService to download it.
 */
package com.galtenor.open;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.galtenor.open.platform.DialogBuilder;

import java.util.Map;

public class PromptActivity extends Activity {

    private final String TAG = "PromptActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // VersionManager is initialised with this activity before the dialog or alreadyDownloaded
        // reads any of its data.
        VersionManager.getInstance().init(PromptActivity.this);

        Intent intent = getIntent();
        // The starter must supply "detail", because showUpdateDialog reads cinfo.forceUpdate
        // straight away.
        ComponentConfig cinfo = (ComponentConfig) intent.getSerializableExtra("detail");
        boolean isDataConn = intent.getBooleanExtra("dataConnection", false);
        showUpdateDialog(cinfo, isDataConn);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    private void showUpdateDialog(final ComponentConfig cinfo, boolean isDataConn) {
        Log.d(TAG, "showUpdateDialog enter detail:"+cinfo+" dataConnection:"+isDataConn);
        // cinfo.forceUpdate must not be null.
        final boolean isForceUpdate = cinfo.forceUpdate.equals("1");
        final DialogBuilder builder = new DialogBuilder(this);
        int idAlertNoWifi = PromptActivity.this.getResources().getIdentifier(
                "lebian_dl_update_without_wifi", "string", PromptActivity.this.getPackageName());
        int idAlertWifi = PromptActivity.this.getResources().getIdentifier(
                "lebian_dl_update_wifi", "string", PromptActivity.this.getPackageName());
        // The byte size is turned into megabytes as a float, because the cast comes before the
        // division. For example, 5242880 bytes gives 5.0. A data connection picks the "without
        // wifi" text.
        builder.message = String.format(PromptActivity.this.getResources().getString((isDataConn) ? idAlertNoWifi : idAlertWifi),
                (float) cinfo.size / (1024 * 1024));

        int idHint = PromptActivity.this.getResources().getIdentifier(
                "lebian_hint", "string", PromptActivity.this.getPackageName());
        builder.title = PromptActivity.this.getResources().getString(idHint);
        // Forced updates get no "don't prompt again" check box.
        if (!isForceUpdate) {
            int idNoUpdate = PromptActivity.this.getResources().getIdentifier(
                    "lebian_next_no_prompt", "string", PromptActivity.this.getPackageName());
            builder.setCheckListener(PromptActivity.this.getResources().getString(idNoUpdate),
                    new GameUpdateCheckListener(PromptActivity.this));
        }

        int idYes = PromptActivity.this.getResources().getIdentifier(
                "lebian_exit_dialog_yes", "string", PromptActivity.this.getPackageName());
        int idDownLoad = PromptActivity.this.getResources().getIdentifier(
                "lebian_download_background", "string", PromptActivity.this.getPackageName());
        builder.setPositiveButton(PromptActivity.this.getResources().getString(
                (isForceUpdate) ? idYes : idDownLoad),
                new PromptChoiceListener(PromptActivity.this, isForceUpdate, cinfo));

        int idQuitGame = PromptActivity.this.getResources().getIdentifier(
                "lebian_quit_game", "string", PromptActivity.this.getPackageName());
        int idNoUrgent = PromptActivity.this.getResources().getIdentifier(
                "lebian_no_update", "string", PromptActivity.this.getPackageName());
        builder.setNegativeButton(PromptActivity.this.getResources().getString(
                (isForceUpdate) ? idQuitGame : idNoUrgent),
                new PromptFinishListener(PromptActivity.this, isForceUpdate));

        Dialog dialog = builder.create();
        // The dialog cannot be cancelled, and a key listener is set, so Back cannot close it; only
        // its buttons can.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new PromptSearchKeyBlocker(PromptActivity.this));
        // It is not shown once the activity is finishing, because a dialog needs a live window.
        if (!dialog.isShowing() && !PromptActivity.this.isFinishing()) {
            dialog.show();
        }
    }

    public final void quitApp() {
        Log.d(TAG, "quit enter");
        // Game processes are killed before the preferences are updated and the launcher is
        // restarted.
        GameUtil.getIntance().killGameProcesses(PromptActivity.this);
        SharedPreferences prefs = getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        prefs.edit().remove("runningGameId").commit();
        prefs = getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        prefs.edit().putBoolean("selfKill", true).commit();
        // The package must have a launcher activity; otherwise getLaunchIntentForPackage returns
        // null and the next line throws.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "quit" extra tells the relaunched entry activity to exit. CLEAR_TOP removes the
        // activities above it.
        intent.putExtra("quit", true);
        startActivity(intent);
    }

    // True if the stored component file for this game already matches the expected md5.
    static boolean alreadyDownloaded(ComponentConfig cinfo) {
        Map map = VersionManager.getInstance().getLocalGameConfigs();
        if (map.containsKey(cinfo.gameId)) {
            ComponentConfig stored = (ComponentConfig) map.get(cinfo.gameId);
            Log.d("PromptActivity", "new path=" + stored.savePath);
            String md5 = GameUtil.getIntance().computeFileMd5(stored.savePath);
            Log.d("PromptActivity", "alreadyDownloaded md5:" + md5 + " nmd5:" + cinfo.newMd5 + " dmd5" + cinfo.diffMd5);
            // patch decides which hash the stored file must match: true uses newMd5 and false uses
            // diffMd5.
            if (md5.equals(cinfo.patch ? cinfo.newMd5 : cinfo.diffMd5)) {
                return true;
            }
        }
        return false;
    }

    void startComponentThread(ComponentConfig cinfo) {
        new SwitchToUpdateThread(this, cinfo).start();
    }

    void restartApp() {
        // This is the same launch as in quitApp, but without the "quit" extra and without changing
        // preferences.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    void downloadComponent(ComponentConfig cinfo) {
        Log.d(TAG, "downloadComponent enter flag:" + cinfo.flag + ", savePath=" + cinfo.savePath);
        // Nothing happens when savePath is null.
        if (cinfo.savePath != null) {
            // The .cfg path replaces everything from "jar/" on. For example, "x/jar/a.jar" with
            // gameLib "g" gives "x/downloading/g.cfg". savePath must contain "jar/", or substring
            // throws.
            VersionManager.generateCfgFile(
                    cinfo.savePath.substring(0, cinfo.savePath.indexOf("jar/")) + "downloading/" + cinfo.gameLib + ".cfg", cinfo, true);
            // This is the action that BGService turns into message 1. setPackage limits delivery
            // to this app.
            Intent intent = new Intent("com.galtenor.open.action.gameverchk");
            intent.setPackage(getPackageName());
            intent.putExtra("gameid", cinfo.gameId);
            intent.putExtra("version", cinfo.version);
            intent.putExtra("level", cinfo.level);
            intent.putExtra("gamelib", cinfo.gameLib);
            intent.putExtra("gamename", cinfo.gameName);
            intent.putExtra("urlpath", cinfo.urlPath);
            intent.putExtra("savePath", cinfo.savePath);
            intent.putExtra("patch", cinfo.patch);
            intent.putExtra("omd5", cinfo.oldMd5);
            intent.putExtra("nmd5", cinfo.newMd5);
            intent.putExtra("dmd5", cinfo.diffMd5);
            // autodl and check are both false for downloads started from this prompt.
            intent.putExtra("autodl", false);
            intent.putExtra("flag", cinfo.flag);
            intent.putExtra("forceUpdate", cinfo.forceUpdate);
            if (cinfo.notifyTitle != null) {
                intent.putExtra("notifytitle", cinfo.notifyTitle);
            }
            if (cinfo.notifyMsg != null) {
                intent.putExtra("notifymsg", cinfo.notifyMsg);
            }
            intent.putExtra("check", false);
            startService(intent);
        }
    }
}
