/*
 * Runs one update check on a background thread for DownloadComponentService. It calls markBusy at
 * the start and releaseBusy before each return. It records a first check time, may exit early
 * while downloads are active, and then, when check is false, asks VersionManager for a component
 * list. Each component is then either handed to a prompt service or queued in the service's static
 * pending map. alarmCheck with alarmId decides the early exit or the time refresh. checkPeriod
 * requires mounted external storage and selects query type 0, and queryUpdate picks query type 1
 * or 2 and limits prompting to when showDialog is set.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.util.List;

final class GameUpdateThread extends Thread {

    /**
     * When true, alarmId decides between skipping the check while downloads run (any id except 6)
     * and refreshing lastCheckTime (id 6).
     */
    final boolean alarmCheck;
    final int alarmId;
    final VersionManager versionManager;
    /**
     * When true, run only records the first check time and handles the alarm logic, then releases
     * the busy mark without querying.
     */
    final boolean check;
    /**
     * Periodic mode: calls EnvironmentCheck.check first, needs mounted external storage, uses
     * query type 0 and never marks a component as prompted.
     */
    final boolean checkPeriod;
    /**
     * Selects query type 1 instead of 2 when checkPeriod is false; when set, prompting also needs
     * showDialog.
     */
    final boolean queryUpdate;
    final boolean showDialog;
    final DownloadComponentService service;
    GameUpdateThread(DownloadComponentService service,
                        VersionManager versionManager, boolean alarmCheck,
                        int alarmId,
                        boolean check, boolean checkPeriod,
                        boolean queryUpdate, boolean showDialog) {
        this.service = service;
        this.versionManager = versionManager;
        this.alarmCheck = alarmCheck;
        this.alarmId = alarmId;
        this.check = check;
        this.checkPeriod = checkPeriod;
        this.queryUpdate = queryUpdate;
        this.showDialog = showDialog;
    }

    @Override
    public final void run() {
        service.callback.markBusy(this);
        SharedPreferences updatePreferences = service.getPreferences("excl_lb_updateInfo",
                Context.MODE_PRIVATE);
        // A stored value of 0, which is also the default when the key is absent, means no check
        // was recorded, so the check state is reset once and the current time saved.
        if (updatePreferences.getLong("lastCheckTime",
                        0L) == 0L) {
            DownloadComponentService.resetCheckState(service);
            updatePreferences.edit().putLong("lastCheckTime",
                    System.currentTimeMillis()).commit();
        }
        // Read once; the same value goes into every prompt intent and gates automatic queueing
        // below.
        boolean mobileConnected = service.isMobileConnected();
        this.versionManager.conveyAll();
        if (alarmCheck) {
            // Id 6 always proceeds and refreshes lastCheckTime; any other alarm id returns early,
            // after releasing the busy mark, while downloadMap is non-empty.
            if (alarmId != 6) {
                // Skip this check while downloads are still running
                synchronized (DownloadComponentService.downloadMap) {
                    if (DownloadComponentService.downloadMap.size() > 0) {
                        Log.d("DownloadComponentService", "still alive");
                        service.callback.releaseBusy(this);
                        return;
                    }
                }
            } else {
                updatePreferences.edit().putLong("lastCheckTime",
                        System.currentTimeMillis()).commit();
            }
        }
        if (!check) {
            DownloadComponentService.prepareDownload(service);
            if (checkPeriod) {
                EnvironmentCheck.check();
            }
            // Without checkPeriod the storage state is not consulted; with it, the query runs only
            // when the state string is mounted.
            if ((!checkPeriod) || (Environment.getExternalStorageState().equals("mounted"))) {
                if (GameSdk.sdkReady(service.context2)) {
                    int cpuType = EnvironmentCheck.check() ? 3 : 1;
                    // Example: checkPeriod false with queryUpdate true gives query type 1,
                    // checkPeriod true gives 0 whatever queryUpdate is.
                    int queryType;
                    if (!checkPeriod) {
                        if (queryUpdate) {
                            queryType = 1;
                        } else {
                            queryType = 2;
                        }
                    } else {
                        queryType = 0;
                    }
                    List downloadList = this.versionManager.queryDownloadList(cpuType, queryType);
                    // A null or empty result clears queryUpdating and queryUpdateResult; below
                    // Honeycomb plain private mode is used because MODE_MULTI_PROCESS only exists
                    // from that API level.
                    if ((downloadList == null) || (downloadList.size() == 0)) {
                        SharedPreferences gameInfoPreferences = service.context2.getSharedPreferences("excl_lb_gameInfo",
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        gameInfoPreferences.edit().remove("queryUpdating").commit();
                        gameInfoPreferences = service.context2.getSharedPreferences("excl_lb_gameInfo",
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        gameInfoPreferences.edit().remove("queryUpdateResult").commit();
                    }
                    if (downloadList != null) {
                        for (ComponentConfig componentInfo : (List<ComponentConfig>) downloadList) {
                            // Components without update info are neither prompted nor queued.
                            if (componentInfo.updateInfo == null) {
                                continue;
                            }
                            boolean prompted = false;
                            // Equivalent to !queryUpdate || showDialog.
                            if ((!queryUpdate) || ((queryUpdate) && (showDialog))) {
                                boolean promptOff = service.getPreferences("excl_lb_prompt",
                                        Context.MODE_PRIVATE).getBoolean("gameUpdate", false);
                                String topActivity = GameUtil.getTopActivity(service.context2);
                                // If the top activity already looks like a prompt or NextChapter
                                // screen, the component still counts as prompted but no intent is
                                // sent, so it is not queued either.
                                boolean next_chapter_show = topActivity.contains(
                                        "PromptActivity") || topActivity.contains(
                                        "NextChapter");
                                Log.d("DownloadComponentService",
                                        "showed:" + next_chapter_show);
                                // gameUpdate set to true in excl_lb_prompt turns prompting off,
                                // which sends the component down the queueing path instead.
                                if (GameUtil.isForwardground(service.context2)
                                        && (!promptOff) && (!checkPeriod)) {
                                    prompted = true;
                                    if (!next_chapter_show) {
                                        // Scoped to this app's package with setPackage and started
                                        // as a service rather than broadcast.
                                        Intent intent = new Intent(
                                                "com.galtenor.open.action.fw");
                                        intent.setPackage(service.context2.getPackageName());
                                        intent.putExtra("detail",
                                                componentInfo);
                                        intent.putExtra("dataConnection",
                                                mobileConnected);
                                        service.context2.startService(intent);
                                    }
                                }
                            }
                            synchronized (DownloadComponentService.downloadMap) {
                                DownloadComponentService.downloadMap.containsKey(componentInfo.gameId);
                            }
                            boolean startDownload = service.getPreferences("excl_lb_gameInfo",
                                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getBoolean("startDownload",
                                    false);
                            Log.d("DownloadComponentService",
                                    "startDownload:" + startDownload);
                            // Queue the component when no prompt was taken for it
                            if (!prompted) {
                                // On mobile data only components whose flag passes hasAutoFlag are
                                // queued; on other connections every unprompted component is.
                                if (mobileConnected && !DownloadComponentService.hasAutoFlag(
                                        componentInfo.flag)) {
                                    continue;
                                }
                                // Locks are taken pendingMap first, then downloadMap. A component
                                // already in downloadMap is not queued, and a second entry with
                                // the same gameId replaces the first in pendingMap.
                                synchronized (DownloadComponentService.pendingMap) {
                                    synchronized (DownloadComponentService.downloadMap) {
                                        if (!DownloadComponentService.downloadMap.containsKey(
                                                componentInfo.gameId)) {
                                            DownloadComponentService.pendingMap.put(
                                                    componentInfo.gameId,
                                                    componentInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs after every query path, including when the SDK is not ready or storage is not
            // mounted.
            DownloadComponentService.finishCheck(service);
        }
        service.callback.releaseBusy(this);
    }
}
