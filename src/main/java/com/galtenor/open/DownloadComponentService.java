/*
 * Runs game component downloads and update checks, driven by intents that handleIntent reads. A
 * request with a game id is recorded in the static downloadMap and handed to a new
 * ComponentDownloadTask thread, while a request without one starts a GameUpdateThread. Static
 * fields shared across threads and intents hold the download queue (downloadMap), the components
 * waiting to start (pendingMap), and the cancel and notification state carried from one intent to
 * the next. downloadFile streams a file with byte-range resume and reports through
 * publishProgress, which sends a package-local broadcast and updates one status-bar notification
 * with stop and pause buttons, and through statistics posted over HTTP. Repeating alarms
 * re-deliver the check action, checkPendingDownloads starts the next eligible queued component,
 * and a partial wake lock is held from the first queued download until the map is empty again.
 */
package com.galtenor.open;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.galtenor.open.notification.NotificationBuilder;

public class DownloadComponentService extends ContextHelper {

    static {
        // Loads the native library behind upgradeByPatch; if it is absent, System.loadLibrary
        // throws UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("applypatch");
    }

    private static final String TAG = "DownloadComponentService";

    /**
     * Static, so a cancel reaches whichever download thread is reading: downloadFile's loop stops
     * after the chunk it has just written, and publishProgress draws no notification while this is
     * true.
     */
    static boolean canceled = false;
    /**
     * Keyed by game id, with ComponentConfig values. A second request for a key already here only
     * refreshes flags and starts no thread. Insertion into an empty map takes the wake lock, and
     * this map also serves as the lock for the error and byte-count broadcasts.
     */
    static final Map downloadMap = new HashMap(); // 下载队列
    /**
     * Game id to ComponentConfig for components waiting to start. checkPendingDownloads starts
     * them one per call, and prepareDownload empties the map.
     */
    static final Map pendingMap = new HashMap(); 
    static final HashSet downloadingIds = new HashSet(); // 下载的apk列表
    /**
     * A partial wake lock taken when downloadMap goes from empty to one entry; releaseWakeLock
     * drops it.
     */
    static PowerManager.WakeLock wakeLock = null;
    /**
     * Preference file holding the "startDownload" marker, which is set when a download begins at
     * byte zero and removed when progress 100 is published.
     */
    static final String PREFES_GAMEINFO = "excl_lb_gameInfo";
    
    private static String cachedValue = null;
    
    private final int downloadTimeout = 5 * 60 * 1000;

    int bgCheckCount = 0;
    Context context2;
    /**
     * 1 for Wi-Fi, 2 for mobile, refreshed on each download request; with no connected network the
     * last value stays, starting at 1.
     */
    static int networkType = 1;
    static boolean notified = false;
    static boolean errorPublished = false;
    /**
     * -1 means no notification; any other value is passed to publishProgress as nt.
     * showNotification treats 2 as the paused state.
     */
    static int notificationType = -1;
    /**
     * While true, a pending cancel is neither overwritten by the next intent nor reset in
     * handleIntent's cancel branch.
     */
    static boolean inForeground = false;

    public DownloadComponentService(MessageCallback callback, Context context) {
        super(context);
        context2 = context;
        this.callback = callback;
    }

    /**
     * Records state on the calling thread and returns; the transfer or the check runs on a thread
     * this method starts.
     */
    public final void handleIntent(Intent intent) {

        String urlpath = intent.getStringExtra("urlpath");
        String savepath = intent.getStringExtra("savePath");
        String gameid = intent.getStringExtra("gameid");
        String gamelib = intent.getStringExtra("gamelib");
        String gamename = intent.getStringExtra("gamename");
        // patch
        boolean patch = intent.getBooleanExtra("patch", false);
        String oldMD5 = intent.getStringExtra("omd5");
        String newMD5 = intent.getStringExtra("nmd5");
        String deltaMD5 = intent.getStringExtra("dmd5");
        String version = intent.getStringExtra("version");
        String level = intent.getStringExtra("level");
        String forceUpd = intent.getStringExtra("forceUpdate");
        // True only for the exact string "1"; a null or any other value means no forced update.
        boolean forceUpdate = forceUpd != null && forceUpd.equals("1");
        int flag = intent.getIntExtra("flag", 0);
        String notifyTitle = intent.getStringExtra("notifytitle");
        String notifyMsg = intent.getStringExtra("notifymsg");
        boolean autodl = intent.getBooleanExtra("autodl", false);
        // Auto download needs the extra and a flag without bit 0x4. Example: flag 5 (binary 101)
        // has the bit, so autoDownload is false even when "autodl" is true.
        boolean autoDownload = autodl && !hasAutoFlag(flag);
        boolean check = intent.getBooleanExtra("check", false);
        // Once a cancel is set while in the foreground, later intents cannot clear it; otherwise
        // each intent replaces it with its own "canceldownloading" extra, which defaults to false.
        if (!canceled || !inForeground) {
        	canceled = intent.getBooleanExtra("canceldownloading", false);
        }
        boolean checkPeriod = intent.getBooleanExtra("checkPeriod", false);
        boolean queryUpdate = intent.getBooleanExtra("queryUpdate", false);
        boolean showDialog = intent.getBooleanExtra("showDialog", false);
        boolean alarmcheck = intent.getBooleanExtra("alarmcheck", false);
        int alarmid = intent.getIntExtra("alarmid", 0);
        int nd = intent.getIntExtra("notificationdownload", -1);
        // Only requests with a game id change the type. With nd -1, a forced or auto request gets
        // -1 (silent) and any other request gets 1.
        if (gameid != null) {
        	if (nd >= 0) {
            	notificationType = nd;
        	} else {
				notificationType = (forceUpdate || autodl) ? -1 : 1;
        	}
        }
        int pre_progress = intent.getIntExtra("downloadprogress", -1);

		// The cancel path queues and starts nothing. nd 3 comes from the notification's stop
		// button: it removes notification 99 and broadcasts -2. Any other non-negative nd, such as
		// 2 from the pause button, redraws the notification in the paused state and broadcasts -2.
		// A negative nd only returns.
		if (canceled) {
			Log.d(TAG, "gameId:" + gameid + " mCancel:" + canceled+", now = "+inForeground+", nd = "+nd);
			// Outside the foreground the cancel is used up here, so the next intent starts clear.
			if (!inForeground) canceled = false;
			if (nd == 3) {
				notified = false;
				NotificationManager notificationManager = (NotificationManager) context2
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(99);
				// nt -1 keeps publishProgress from redrawing the notification that was just
				// removed.
				publishProgress(gameid, -2, version, level, gamelib, -1,
						intent);
			} else if (nd >= 0) {
				showNotification(-1, 2, intent);
				notified = true;
				publishProgress(gameid, -2, version, level, gamelib, -1,
						intent);
			}
			return;
		}
        
        if (notificationType >= 0) {
        	notified = true;
        }
        
        GameUtil gameUtil = GameUtil.getIntance();
        VersionManager versionManager = VersionManager.getInstance();
        
        Log.d(TAG, "gameId:" + gameid +
                " check:" + check + 
                " gameLib:" + gamelib + 
                " url:" + urlpath + 
                "  savePath:" + savepath +
                " dmd5:" + deltaMD5 +
                " autodl:" + autodl +
                " alarmId:" + alarmid +
                " nt:"+notificationType);
        if(gameid != null) {
			synchronized (downloadMap) {
				// A duplicate keeps its queued entry. Only a non-auto or forced request copies in
				// the new autoDl, flag and forceUpdate, and one that is neither auto nor forced
				// also switches on notification type 1.
				if (downloadMap.containsKey(gameid)) {
	                Log.d(TAG, "already in map " + gameid);
					if (!autodl || forceUpdate) {
						ComponentConfig compConfig = (ComponentConfig) downloadMap.get(gameid);	            		
						compConfig.autoDl = autodl;
						compConfig.flag = flag;
						compConfig.forceUpdate = forceUpd;
	                    if (forceUpdate || autodl) {
	                        // nothing
	                    } else {
	                        notificationType = 1;
	                        notified = true;
	                    }
					}
	
					// A non-check duplicate whose id is in downloadingIds is announced again with
					// progress 99 and the current notification type.
					if (!check) {
						synchronized (downloadingIds) {
							if (downloadingIds.contains(gameid)) {
								publishProgress(gameid, 99, version, level,
										gamelib, notificationType, intent);
							}
						}
					}
					return;
				} else {  // 第一次加入
	                // Only the move from an empty map to one entry takes the wake lock and starts
	                // alarm 5, which repeats every 20 seconds. Any earlier lock reference is
	                // released first, so a single lock is tracked.
	                if (downloadMap.size() == 0) {
	                    // 应用第一次启动下载游戏获取wakelock,结束下载释放
	                    PowerManager pm = (PowerManager) getSystemServiceByName(Context.POWER_SERVICE);
	                    if (wakeLock != null) {
	    					wakeLock.release();
	                        wakeLock = null;
	                    }
	                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadComponentService");
	                    wakeLock.acquire();
	                    startAlarm(5);
	                }
	                ComponentConfig compConfig = new ComponentConfig(gameid, gamelib, gamename, urlpath, savepath, null, 0L,
	                		version, level, "1", forceUpd, patch, oldMD5, newMD5, deltaMD5, autodl, flag, notifyTitle, notifyMsg);
					downloadMap.put(gameid, compConfig);  // 加入到下载队列
					Log.d(TAG, "put into downloadMap "+gameid);
				}
			}
            ConnectivityManager connManager =
                (ConnectivityManager) getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // Without a connected network the earlier networkType is kept.
            if (networkInfo != null && networkInfo.isConnected()) {
            	if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            		networkType = 1;
            	} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            		networkType = 2;
            	}
            }
            // Strips old downloadstatus entries from userinfo.cfg before the new transfer begins.
            clearDownloadStatus();
            // The task gets this service and all the request data, so the transfer runs off the
            // thread that delivered the intent.
            Thread thread = new Thread(new ComponentDownloadTask(this,
                         savepath, gamelib, gameid, versionManager, pre_progress, intent, autoDownload, urlpath,
                         version, level, autodl,
                         patch, newMD5, deltaMD5, gameUtil, oldMD5, flag, notifyTitle, notifyMsg));
            thread.start();
        } else {

			// No game id means a version check; the thread carries the alarm id and the check,
			// period, query and dialog flags.
			new GameUpdateThread(this, versionManager, alarmcheck, alarmid, check,
					checkPeriod, queryUpdate, showDialog).start();
        }
    }

    /**
     * Tests bit 0x4. Example: 6 & 4 = 4, so true; 3 & 4 = 0, so false. On a mobile network
     * checkPendingDownloads keeps only entries with this bit.
     */
    static boolean hasAutoFlag(int flags) {
    	return (flags & 0x4) != 0;
    }
    
    /**
     * 判断是否为移动连接
     */
    final boolean isMobileConnected() {
        // Any exception while reading the network state is logged and counts as not mobile.
        try {
        	ConnectivityManager connManager =
	            (ConnectivityManager) getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		    if (networkInfo != null && networkInfo.isConnected() &&
		    		networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
		        return true;
		    }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return false;
    }
    

    // 更新消息处理
    final void publishProgress(String gameid, int progress, String version, 
    		String level, String gamelib, int nt, Intent intent) {
        // Progress values seen here: -2 on cancel, 0 to 90 while bytes arrive, 95 when the file on
        // disk is already complete, 99 for a duplicate request, and 100 at the end.
        Log.d(TAG, "publishProgress progress:" + progress + " gameId:" + gameid +
    		" version:" + version + " level:" + level + " pkg:"+gamelib + " nt:"+nt);
        Intent intent2 = new Intent("com.galtenor.open.action.downloadcomponent.progress");
        // Setting the package keeps the broadcast within this app.
        intent2.setPackage(context.getPackageName());
        intent2.putExtra("gameid", gameid);
        intent2.putExtra("progress", progress);
        intent2.putExtra("version", version);
        intent2.putExtra("level", level);
        intent2.putExtra("pkg", gamelib);
        sendIntent(intent2);
		if (progress == 100) {
			// MODE_MULTI_PROCESS does not exist before Honeycomb; on later versions it makes other
			// processes reread the file.
			SharedPreferences preferences = getPreferences(PREFES_GAMEINFO,
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
							: Context.MODE_MULTI_PROCESS);
			preferences.edit().remove("startDownload").commit();
		}
        // A late progress update during a cancel must not redraw a notification that was removed
        // or paused.
        if (nt >= 0 && !canceled) {
        	showNotification(progress, nt, intent);
        }
    }

    // 更新消息处理
    final void publishError(String gameid, String error) {
    	synchronized (downloadMap) {
		    Log.d(TAG, "publishError gameId:" + gameid + ", error="+error);
		    Intent intent = new Intent(context.getPackageName() + "com.galtenor.open.downloadcomponent.error");
		    intent.putExtra("gameid", gameid );
		    intent.putExtra("error", error);
		    sendIntent(intent);
		    // downloadFile clears this at its start, so it shows whether the current transfer has
		    // reported an error.
		    errorPublished = true;
    	}
    }

    private void publishDownloaded(String gameid, int downloaded) {
    	synchronized (downloadMap) {
		    // Sent after every chunk with the running byte count, including resumed bytes.
		    Intent intent = new Intent(context.getPackageName() + ".action.downloadcomponent.downloaded");
		    intent.putExtra("gameid", gameid);
		    intent.putExtra("downloaded", downloaded);
		    sendIntent(intent);
    	}
    }

    /** 区分的动作,状态信息 */
    final void sendStatistics(int flag, int code, String md5, boolean auto) {
    	// The flag is the action code. From the calls in this class, 1 marks a download started at
    	// byte zero, 2 a version report and 3 a progress milestone.
    	sendStatisticsData(flag, code, md5, auto, null);
    }
    
    /**
     * Builds a query of action=flag and data set to the URL-encoded Base64 of a JSON object, then
     * sends it as an HTTP POST. The code argument becomes "gver" for action 2 and "progress" for
     * action 3, and action 1 ignores it. The call blocks on the network, and every failure is
     * logged and swallowed, so callers never see an error.
     */
    final void sendStatisticsData(int flag, int code, String md5, boolean auto, Map params) {
    	try {
        	VersionManager mVeManager = VersionManager.getInstance();
        	
            String spare = GameUtil.getSpareDomain(context2);
            if (spare == null || spare.length() <= 0) {
            	spare = "http://stats.example";
            } else {
            	spare = "http://" + spare;
            }
            spare = spare + "/sdkstatistics.php";
			
			StringBuilder url = new StringBuilder(spare);
			url.append("?action=" + flag);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("chid", GameUtil.getIntance().getApkMainCh());
	    	jsonObj.put("md5", md5);
	    	String uid = mVeManager.getUid();
	    	if (uid != null) jsonObj.put("uid", uid);
	    	
			if (flag == 2) {
				jsonObj.put("auto", auto);
				jsonObj.put("gver", code);
				if (params != null) {
					jsonObj.put("pkg", params.get("pkg"));
					jsonObj.put("cpmeta", params.get("cpmeta"));
				}
			}
			
	    	if (flag == 3) {
	    		jsonObj.put("progress", code);
	    	}
	    	
			// Base64.DEFAULT wraps lines with newlines, and URL encoding turns those and the '+',
			// '/' and '=' characters into escapes that are valid in the query.
			String data = Base64.encodeToString(jsonObj.toString().getBytes(), Base64.DEFAULT);
			url.append("&data=" + URLEncoder.encode(data, "UTF-8"));
			HttpPost httpRequest = new HttpPost(url.toString());
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpRequest);
			// The body is read only for status 200, and then only logged; nothing is returned to
			// the caller.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "notifyDlResult result:"+result+", response = "+response);
			} else {
				Log.d(TAG, "notifyDlResult error getStatusCode:" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			Log.d(TAG, "notifyDlResult HttpPost Exception:");
			e.printStackTrace();
		}
    }

    final void sendVersionStatistics(int code, String md5, boolean auto, Map params) {
    	// Action 2 sends code as "gver" and copies "pkg" and "cpmeta" from params when params is
    	// given.
    	sendStatisticsData(2, code, md5, auto, params);
    }
        
    public native boolean upgradeByPatch(String source, String target,
            String patch, String sha_check, String tag_check, int patchtype);

    /**
     * Copies a component config from srcFile to dstFile and strips the last extension from its
     * savePath. Example: "/sd/3rd/a.jar.tmp" becomes "/sd/3rd/a.jar", or "/sd/3rd/ready/a.jar"
     * while that game runs. The source is deleted only if the destination exists after writing.
     * Any exception, such as a savePath with no '.', is logged and leaves the source in place.
     */
    static void updateCfgFile(String srcFile, String dstFile) {
		try {
			VersionManager mVeManager = VersionManager.getInstance();
			File dest = new File(dstFile);
			
			// An old destination is deleted so generateCfgFile writes from scratch; a missing one
			// gets its parent directories created.
			if (!dest.exists()) {
                dest.getParentFile().mkdirs();
		    } else {
				dest.delete();
            }
			
			ComponentConfig compConfig = VersionManager.parseLocalConfig(srcFile);
	    	compConfig.savePath = compConfig.savePath.substring(0, compConfig.savePath.lastIndexOf('.'));
	    	
	    	//是运行状态
	    	if (mVeManager.isGameRunning(compConfig.gameId)) {
	    		compConfig.savePath = compConfig.savePath.replace("/3rd/", "/3rd/ready/");
	    	}
	    	Log.d(TAG, "updateCfgFile dstFile = " + dstFile + ",savePath = " + compConfig.savePath);
	    	
	    	VersionManager.generateCfgFile(dstFile, compConfig, false);
	    	if (dest.exists()) new File(srcFile).delete();
        } catch (Exception e) {
            Log.e(TAG, "writeToFile Exception");
            e.printStackTrace();
        }
    }

    /**
     * Resumes from the length of any existing file and reports progress scaled to 90. A failure to
     * connect or read throws IOException, and a server that refuses the resume causes a
     * RuntimeException.
     */
    final void downloadFile(String urlPath, String savePath, String gameId, String version, String level,
            boolean autoDl, String gameLib, String md5, int nt, Intent intent) throws IOException {
        errorPublished = false;
        byte[] buffer = new byte[1024];
        int downloaded = 0;
        File file = new File(savePath);
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Accept-Encoding", "identity");
        // Asks for the remainder. Example: 4096 bytes on disk sends "bytes=4096-", and the server
        // is expected to answer 206.
        if (file.exists()) {
            // 断点续传
            downloaded = (int) file.length();
            conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
            int responseCode = conn.getResponseCode();
            // Without 206, a fresh request with no Range compares the full length with the length
            // on disk. If they are equal, the file is complete: 95 is published and nothing is
            // read.
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                conn.disconnect();
                HttpURLConnection conn2 = (HttpURLConnection) url.openConnection();
                conn2.setConnectTimeout(60000);
                conn2.setReadTimeout(60000);
                conn2.setRequestProperty("Accept-Encoding", "identity");
                if (downloaded == conn2.getContentLength()) {
                    publishProgress(gameId, 95, version, level, gameLib, nt, intent);
                    conn2.disconnect();
                    return;
                }
                // Except after 502, 503 or 504, the partial file is deleted so the next attempt
                // starts at zero. After those codes it is kept so a later attempt can resume.
                if (responseCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT && responseCode != HttpURLConnection.HTTP_UNAVAILABLE && responseCode != HttpURLConnection.HTTP_BAD_GATEWAY) {
                    file.delete();
                }
                int errorId = context.getResources().getIdentifier("lebian_Download_Error", "string",
                        context.getPackageName());
                publishError(gameId, context.getResources().getString(errorId));
                conn2.disconnect();
                throw new RuntimeException("Download failed, retCode=" + responseCode + ", " + downloaded
                        + ", total=" + conn2.getContentLength());
            }
        } else {
            file.getParentFile().mkdirs();
        }
        // Total length counts bytes already on disk. Example: 4096 on disk plus 6144 remaining
        // gives 10240.
        int total = conn.getContentLength() + downloaded;
        BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
        RandomAccessFile randomAccess = new RandomAccessFile(file, "rw");
        // Writing starts at the resume point so new bytes follow the kept part; for a new file
        // that point is 0.
        randomAccess.seek(downloaded);
        int lastProgress = 0;
        // Only a download that starts at byte zero sets the "startDownload" marker and sends
        // statistic 1; a resumed download does not.
        if (downloaded == 0) {
            getPreferences(PREFES_GAMEINFO, (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS).edit().putBoolean("startDownload", true).commit();
            sendStatistics(1, 0, md5, autoDl);
        }
        int length;
        while ((length = is.read(buffer)) != -1) {
            downloaded += length;
            randomAccess.write(buffer, 0, length);
            // The chunk is written before the check, so the bytes already read stay on disk for a
            // later resume. The loop exits and the method returns normally.
            if (canceled) {
                Log.d(TAG, "downloadFile canceled gameId " + gameId);
                break;
            }
            // 下载占总进度的90%
            int progress = (int) ((float) downloaded / total * 100.0F * 0.9F);
            if (progress != lastProgress) {
                // One milestone at most per change, checked from the highest. A jump from 15 to 45
                // sends only 40, and 20 is never sent.
                if (lastProgress < 80 && progress >= 80) {
                    sendStatistics(3, 80, md5, autoDl);
                } else if (lastProgress < 60 && progress >= 60) {
                    sendStatistics(3, 60, md5, autoDl);
                } else if (lastProgress < 40 && progress >= 40) {
                    sendStatistics(3, 40, md5, autoDl);
                } else if (lastProgress < 20 && progress >= 20) {
                    sendStatistics(3, 20, md5, autoDl);
                }
                lastProgress = progress;
                publishProgress(gameId, progress, version, level, gameLib, nt, intent);
            }
            // Sent for every chunk, even when the percentage has not changed.
            publishDownloaded(gameId, downloaded);
        }
        conn.disconnect();
        is.close();
        randomAccess.close();
    }

    /**
     * Releases only a lock that is still held, then drops the reference.
     */
    static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * In one pass, removes entries that cannot run now: on a mobile network any entry without bit
     * 0x4, any entry larger than the free space, and any id already in downloadMap. The first
     * survivor in HashMap iteration order, which is not insertion order, is started and removed.
     * Other survivors wait for the next call, and with none left, alarm 5 is cancelled.
     */
    final void checkPendingDownloads() {
        Log.d(TAG, "pendingMap.size=" + pendingMap.size());
        synchronized (pendingMap) {
            boolean mobile = isMobileConnected();
            ComponentConfig next = null;
            Iterator iterator = pendingMap.entrySet().iterator();
            while (iterator.hasNext()) {
                ComponentConfig value = (ComponentConfig) ((Map.Entry) iterator.next()).getValue();
                // On a mobile network these entries are dropped from the map, not deferred.
                if (mobile && !hasAutoFlag(value.flag)) {
                    iterator.remove();
                    continue;
                }
                File parentFile = new File(value.savePath).getParentFile();
                // The directory is created first, so free space is measured on a path that exists.
                parentFile.mkdirs();
                if (GameUtil.getFreeSpace(parentFile) < value.size) {
                    Log.d(TAG, "left=" + GameUtil.getFreeSpace(parentFile) + ", value.size=" + value.size);
                    iterator.remove();
                    continue;
                }
                synchronized (downloadMap) {
                    if (downloadMap.containsKey(value.gameId)) {
                        iterator.remove();
                        continue;
                    }
                }
                if (next == null) {
                    next = value;
                }
            }
            if (next != null) {
                // Example: savePath "/sd/g/jar/a.jar" with gameLib "a" gives
                // "/sd/g/downloading/a.cfg".
                String cfgPath = next.savePath.substring(0, next.savePath.indexOf("jar/")) + "downloading/"
                        + next.gameLib + ".cfg";
                // An existing cfg is kept, so state written earlier is reused.
                if (!new File(cfgPath).exists()) {
                    VersionManager.generateCfgFile(cfgPath, next, true);
                }
                // The component re-enters through the service's check action, so handleIntent
                // treats it like any other request; the extras use handleIntent's keys.
                Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                intent.setPackage(context.getPackageName());
                intent.putExtra("gameid", next.gameId);
                intent.putExtra("version", next.version);
                intent.putExtra("level", next.level);
                intent.putExtra("forceUpdate", next.forceUpdate);
                intent.putExtra("gamename", next.gameName);
                intent.putExtra("gamelib", next.gameLib);
                intent.putExtra("urlpath", next.urlPath);
                intent.putExtra("savePath", next.savePath);
                intent.putExtra("patch", next.patch);
                intent.putExtra("omd5", next.oldMd5);
                intent.putExtra("nmd5", next.newMd5);
                intent.putExtra("dmd5", next.diffMd5);
                intent.putExtra("autodl", next.autoDl);
                intent.putExtra("flag", next.flag);
                if (next.notifyTitle != null) {
                    intent.putExtra("notifytitle", next.notifyTitle);
                }
                if (next.notifyMsg != null) {
                    intent.putExtra("notifymsg", next.notifyMsg);
                }
                Log.d(TAG, "start an autodownload " + next.gameId + ", dmd5=" + next.diffMd5);
                context.startService(intent);
                pendingMap.remove(next.gameId);
            } else {
                // Cancelling matches the alarm from startAlarm(5) through the same request code
                // and an intent equal in action and package; PendingIntent matching ignores
                // extras.
                Log.d(TAG, "cancelAlarm 5");
                Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                intent.setPackage(context.getPackageName());
                intent.putExtra("alarmcheck", true);
                PendingIntent pi = PendingIntent.getService(context2, 5, intent, 0);
                ((AlarmManager) context2.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            }
        }
    }

    final void startPeriodicAlarm() {
        startAlarm(6);
    }

    final long getNextTimeOpen() {
        // -1 when the value was never stored.
        return getPreferences("excl_lb_soUpdate", Context.MODE_PRIVATE).getLong("NextTimeOpen", -1L);
    }
    
	/**
	 * Writes a <info downloadstatus="N"/> line just before the last </userinfo> in userinfo.cfg,
	 * or at the end if that tag is missing or at index 0. The text goes to a .tmp file that is
	 * then renamed over the config. Example: "<userinfo>\n</userinfo>" with status 2 gains the new
	 * line before the closing tag. Earlier status lines stay until clearDownloadStatus removes
	 * them, and any exception is silently dropped.
	 */
	final void saveDownloadStatus(int status) {
	    String storageDir = getStorageDir();
	    String destFile = storageDir + "game_res/userinfo.cfg";
	    File dest = new File(destFile);
	    
	    Log.d(TAG, "saveDownloadStatus status = " + status);
	    
	    try {
	    	String tmpDest = destFile.replace(".cfg", ".tmp");
	    	File tmp = new File(tmpDest);
	    	
	    	StringBuilder content = new StringBuilder();
	    	if (tmp.exists()) {
	    		tmp.delete(); 
	    		tmp.createNewFile();
	    		
			} else tmp.createNewFile();
			
			if (dest.exists()) {
				InputStream is = null; 
				try {
					is = new FileInputStream(dest);
					int length = 0; byte[] buffer = new byte[1024];
					while ((length = is.read(buffer)) > 0) {
						content.append(new String(buffer, 0, length, "UTF-8"));	    				
					}
				} finally  {
					if (is != null) is.close();
				}
				
				int lastIndex = content.toString().lastIndexOf("</userinfo>");
				if (lastIndex > 0) content.insert(lastIndex, "<info downloadstatus=\""+status+"\"/>\n");
				else content.append("<info downloadstatus=\""+status+"\"/>\n");
			} else {
				content.append("<info downloadstatus=\""+status+"\"/>\n");
			}
			
			OutputStream os = null;
			try {
				os = new FileOutputStream(tmp); 
				RandomAccessFile randomAccess = new RandomAccessFile(tmp,"rw");  
				randomAccess.write(content.toString().getBytes());
				randomAccess.close();
			} finally {
				if (os != null) os.close();
			}
			
			tmp.renameTo(dest);
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Deletes each <info downloadstatus=...> element and the character after its '>'. Example: for
	 * '<info downloadstatus="2"/>\n' the deletion runs from '<' through the newline. The search
	 * resumes at the same index because the remaining text has shifted left. A missing file is
	 * left alone.
	 */
	private void clearDownloadStatus() {
	    String storageDir = getStorageDir();
	    String destFile = storageDir + "game_res/userinfo.cfg";
	    File dest = new File(destFile);
	    
	    Log.d(TAG, "clearDownloadStatus");
	    
	    try {
	    	if (dest.exists()) {
	    		String tmpDest = destFile.replace(".cfg", ".tmp");
	        	File tmp = new File(tmpDest);
	        	
		    	StringBuilder content = new StringBuilder();
		    	if (tmp.exists()) {
		    		tmp.delete(); 
		    		tmp.createNewFile();
		    		
				} else tmp.createNewFile();
				
				InputStream is = null; 
				try {
					is = new FileInputStream(dest);
					int length = 0; byte[] buffer = new byte[1024];
					while ((length = is.read(buffer)) > 0) {
						content.append(new String(buffer, 0, length, "UTF-8"));	    				
					}
				} finally  {
					if (is != null) is.close();
				}
				int index = content.indexOf("<info downloadstatus=");
				while (index  >= 0) {
					int index2 = content.indexOf(">", index+1);
					content.delete(index, index2 + 2);
					index = content.indexOf("<info downloadstatus=", index);
				}
				
				OutputStream os = null;
				try {
					os = new FileOutputStream(tmp); 
					RandomAccessFile randomAccess = new RandomAccessFile(tmp,"rw");  
					randomAccess.write(content.toString().getBytes());
					randomAccess.close();
				} finally {
					if (os != null) os.close();
				}
				
				tmp.renameTo(dest);
	    	}
	    } catch (Exception e) {
	    }
	}

	/**
	 * Uses a hidden "/.<package>/" directory on external storage when it is mounted. It falls back
	 * to /data/data/<package>/ when storage is unmounted, or when external free space is under 10
	 * MiB and the partition of Environment.getRootDirectory() has more than 20 MiB free. The
	 * trailing slash matters because callers append "game_res/...".
	 */
	private String getStorageDir() {
	    String dir = null;
	    String pkgName = context.getPackageName();
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	dir = Environment.getExternalStorageDirectory().toString() + "/."+pkgName+"/";
	        File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();
	        // The product is computed in long. Example: 4096 × 2048 = 8 MiB, which is below 10 MiB
	        // and triggers the fallback check.
	        long availableSize = blockSize * availableBlocks;
	        if (availableSize < 10 * 1024 * 1024) {
	        	File path2 = Environment.getRootDirectory();
		        StatFs stat2 = new StatFs(path2.getPath());
		        long blockSize2 = stat2.getBlockSize();
		        long availableBlocks2 = stat2.getAvailableBlocks();
		        long availableSize2 = blockSize2 * availableBlocks2;
		        if (availableSize2 > 20 * 1024 * 1024) {
		        	dir = "/data/data/"+pkgName+"/";
		        }
	        }
	    } else {
	    	dir = "/data/data/"+pkgName+"/";
	    }
	    return dir;
	}    

	/**
	 * Intervals: id 5 repeats every 20 seconds, id 6 every 8 hours, and any other id every 10
	 * minutes. The alarm id doubles as the request code, so each id is a separate alarm, and
	 * cancelling first means a second call replaces the schedule instead of adding one. The
	 * delivered intent has no game id, so handleIntent passes alarmid to a GameUpdateThread.
	 */
	final void startAlarm(int alarmId) {
        Log.d(TAG, "startAlarm " + alarmId);
        int min = 10 * 60 * 1000;
        if (alarmId == 5) min = 20 * 1000;	
        else if(alarmId == 6) min = 8 * 60 * 60 * 1000;
        
        long interval = min;
        Intent intent = new Intent("com.galtenor.open.action.gameverchk");
        intent.setPackage(context.getPackageName());
        intent.putExtra("alarmcheck", true);
        intent.putExtra("alarmid", alarmId);
        PendingIntent pi = PendingIntent.getService(context2, alarmId, intent, 0);
        AlarmManager am = (AlarmManager) context2.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
    }
	
	/**
	 * Built once from the layout and reused, so click intents set on it persist between updates.
	 */
	RemoteViews notificationView;

	/**
	 * Keeps one notification under id 99. The stop button sends the original request with a cancel
	 * and nd 3. The type button toggles: when nt is 2 a click resumes (no cancel, nd 1), and
	 * otherwise it pauses (cancel, nd 2). At progress 100 the notification is cancelled; before
	 * that it is posted as ongoing and silent.
	 */
	void showNotification(int progress, int nt, Intent intent) {
		String pkg = context2.getPackageName();
		if (notificationView == null) {
			int notifyViewId = context2.getResources()
					.getIdentifier("lebian_dl_notification", "layout", pkg);
			// Without the custom layout, only the start and end states are shown.
			if (notifyViewId == 0 && progress > 0 && progress < 100) {
				return;
			}
			if (notifyViewId > 0) {
				notificationView = new RemoteViews(pkg, notifyViewId);
				// A copy of the original request, so a click re-delivers the same download extras
				// to the service.
				Intent stopIntent = new Intent(intent);
				stopIntent.putExtra("canceldownloading", true);
				stopIntent.putExtra("notificationdownload", 3);
				// Request codes 2 and 1 keep the stop and type intents apart, and
				// FLAG_UPDATE_CURRENT replaces their extras on each update.
				PendingIntent stopPendingIntent = PendingIntent.getService(context2, 2,
						stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				int stopId = context2.getResources().getIdentifier("lebian_note_down_stop",
						"id", pkg);
				if (stopId > 0) {
					notificationView.setOnClickPendingIntent(stopId, stopPendingIntent);
				}
			}
		}

		Intent typeIntent = new Intent(intent);
		typeIntent.putExtra("canceldownloading", nt != 2);
		typeIntent.putExtra("notificationdownload", nt == 2 ? 1 : 2);
		if (progress >= 0) {
			// Sent back as "downloadprogress", which handleIntent gives the task as pre_progress
			// when the download resumes.
			typeIntent.putExtra("downloadprogress", progress);
		}
		PendingIntent typePendingIntent = PendingIntent.getService(context2, 1,
				typeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int typeId = context2.getResources().getIdentifier("lebian_note_down_type",
				"id", pkg);
		if (typeId > 0) {
			if (notificationView != null) {
				notificationView.setOnClickPendingIntent(typeId, typePendingIntent);
			}
		}
		String title = null;
		PackageManager pm = null;
		ApplicationInfo info = null;
		try {
			pm = context2.getPackageManager();
			info = pm.getApplicationInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		title = (String) pm.getApplicationLabel(info);
		int icon = 0;
		try {
			icon = info.icon;
		} catch (Exception e) {
		}
		
        String notifyTitle = intent != null ? intent.getStringExtra("notifytitle") : null;
        String notifyMsg = intent != null ? intent.getStringExtra("notifymsg") : null;
		
		NotificationManager manager = (NotificationManager) context2
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationBuilder builder = new NotificationBuilder(context2);
	    // Falls back to a string resource when the request's "notifymsg" is missing or empty; the
	    // title likewise falls back to the app label.
	    String msg = notifyMsg != null && notifyMsg.length() > 0 ? notifyMsg : 
	    	context2.getString(context2.getResources().getIdentifier("lebian_dl_status_downloaded", "string", pkg));
	    String tit = notifyTitle != null && notifyTitle.length() > 0 ? notifyTitle : title;
	    builder.contentText = msg;
	    builder.contentTitle = tit;
	    builder.setSmallIcon(icon).setAutoCancel();
	    // The Notification object is reused across updates and rebuilt only at 100, so the final
	    // state starts from fresh builder settings.
	    if (notification == null || progress == 100) {
	    	notification = builder.build();
	    }
	    if (notificationView != null && progress != 100) {
	    	int noteId = context2.getResources().getIdentifier("lebian_note_image",
					"id", pkg);
			if (noteId > 0) {
				notificationView.setImageViewResource(noteId, icon);
			}
			int pbId = context2.getResources().getIdentifier(
					"lebian_note_download_pb", "id", pkg);
			// In the paused state, or with a negative progress, the bar and percentage keep their
			// last drawn values.
			if (pbId > 0 && nt != 2 && progress >= 0) {
				notificationView.setProgressBar(pbId, 100, progress, false);
			}
			int tvId = context2.getResources().getIdentifier(
					"lebian_note_down_tv", "id", pkg);
			if (tvId > 0 && nt != 2 && progress >= 0) {
				notificationView.setTextViewText(tvId, progress + "%");
			}
			int stopId = context2.getResources().getIdentifier("lebian_note_down_stop", "id", pkg);
	    	if (stopId > 0) {
	    		int stopDrawableId = context2.getResources().getIdentifier("lebian_download_cancel", "drawable", pkg);
	    		notificationView.setImageViewResource(stopId, stopDrawableId);
	    	}
	    	// Shows the pause icon while downloading and the resume icon while paused.
	    	int typeDrawableId = context2.getResources().getIdentifier(nt == 2 ? "lebian_download_resume" : "lebian_download_pause", "drawable", pkg);
			if (typeId > 0 && typeDrawableId > 0) {
				notificationView.setImageViewResource(typeId, typeDrawableId);
			}
	    	notification.contentView = notificationView;
	    }
		if (progress == 100) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			int flag = intent == null ? 0 : intent.getIntExtra("flag", 0);
			// With bit 0x4000 set in the request's flag, the built defaults are left untouched.
			if ((flag & 0x4000) != 0x4000) {
				if (GameUtil.isForwardground(context2))
					notification.defaults = 0;
				else
					notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
							| Notification.DEFAULT_LIGHTS;
			}
			manager.cancel(99);
		} else {
			// Ongoing, so the user cannot swipe it away during the transfer.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.defaults = 0;
			manager.notify(99, notification);
		}
	}
	
	// A check queues anew what the server offers now; what an earlier check queued goes.
	static void prepareDownload(DownloadComponentService service) {
		synchronized (pendingMap) {
			// Holding the same lock as checkPendingDownloads keeps a running pass from seeing a
			// half-cleared map.
			pendingMap.clear();
		}
	}

	// A finished query hands its queued components on.
	static void finishCheck(DownloadComponentService service) {
		// Starts at most one queued component; if none can start, alarm 5 is cancelled.
		service.checkPendingDownloads();
	}

	// The first check ever starts the periodic check.
	static void resetCheckState(DownloadComponentService service) {
		// startAlarm cancels before scheduling, so repeated calls keep a single 8-hour alarm.
		service.startPeriodicAlarm();
	}

	// With the app on top the count of background checks starts again.
	static void updateTopState(DownloadComponentService service) {
		service.bgCheckCount = 0;
	}

	// Once no download is left, the wake lock taken for the first one goes.
	static void stopForegroundCompat() {
		// Releases only when the map is already empty, and releaseWakeLock ignores a lock that is
		// no longer held.
		if (downloadMap.size() == 0) {
			releaseWakeLock();
		}
	}

	// The cancel request has been served.
	static void onDownloadCancelled() {
		// After this reset, the next intent's "canceldownloading" extra decides again, even in the
		// foreground, where handleIntent would otherwise keep the old value.
		canceled = false;
	}

	// The download threads are kept nowhere: there is none to forget.
	static void removeNewThread() {
	}

	// A pause that came too late to stop this download ends with it.
	static void removeDownloadingPauseMark() {
		canceled = false;
	}

	// An ended download task hands on to the components still queued.
	final void saveForUnFinishDownloadTask() {
		// Runs the same single-step pass as finishCheck.
		checkPendingDownloads();
	}

	Handler handler = new MessageHandler(this);

	final Runnable updateTask = new UpdateCallbackTask(this);

	/**
	 * Set by the constructor.
	 */
	MessageCallback callback;

	/**
	 * Created at the first display and rebuilt at 100 by showNotification; it carries
	 * notificationView as its content view.
	 */
	Notification notification;
}
