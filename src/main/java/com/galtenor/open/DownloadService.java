/*
 * Starts downloads that are described by intent extras. Each request is recorded in a static map
 * keyed by file name, so a later request for the same name is dropped, and the work runs on a new
 * thread. Static helpers broadcast error, progress and finished intents through the service's
 * context, and the finished helper also stores a status preference first. unzip extracts an
 * archive into a directory and rejects any entry for which ExtractTask.isInsideDir returns false.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class DownloadService extends ContextHelper {

    /**
     * Shared by all instances and guarded by synchronizing on the map itself; keys are file names
     * and values are UpdateInfo records.
     */
    final static Map downloadMap = new HashMap<Object,Object>();
    MessageCallback taskTracker;

    Context context3;

    public DownloadService(MessageCallback taskTracker, Context context) {
        super(context);
        this.context3 = context;
        this.taskTracker = taskTracker;
    }

    public final void startDownload(Intent intent) {
        String url = intent.getStringExtra("urlpath");
        String fileName = intent.getStringExtra("filename");
        String dir = intent.getStringExtra("filepath");
        String md5 = intent.getStringExtra("md5");
        // Joined with the platform separator, so dir /sdcard/a and fileName b.apk give
        // /sdcard/a/b.apk.
        String filePath = dir + File.separator + fileName;
        String type = intent.getStringExtra("type");
        String ver = intent.getStringExtra("version");
        boolean force = intent.getBooleanExtra("force", false);
        String size = intent.getStringExtra("size");
        Log.d("DownloadService",
                "url:" + url + " fileName:" + fileName + "  dir:" + dir);
        // The containsKey test and the put sit in one synchronized block, so two concurrent
        // requests for the same file name cannot both pass the test.
        synchronized (DownloadService.downloadMap) {
            if (DownloadService.downloadMap.containsKey(fileName)) {
                Log.d("DownloadService",
                        "already in map " + fileName);
                return;
            }
            UpdateInfo info = new UpdateInfo(type, force, url, ver, size, md5);
            DownloadService.downloadMap.put(fileName, info);
            Log.d("DownloadService",
                    "put into downloadMap " + fileName);
        }
        // Started outside the lock; the task gets both the joined path and the bare file name.
        new Thread(new DownloadTask(this, type, dir, filePath, url, fileName, md5,ver)).start();
    }

    static void sendError(DownloadService service, String error) {
        Intent intent = new Intent("com.galtenor.open.download.error");
        intent.putExtra("error", error);
        service.sendIntent(intent);
    }

    static void sendFinished(DownloadService service, String dir, String fileName, String url,
                             String md5, String type, String version) {
        // commit() writes synchronously, so the finished status is stored before the broadcast
        // goes out.
        service.getPreferences("excl_lb_kxqp", Context.MODE_PRIVATE).edit().putString(
                "apkDownloadStatusOpen", "finished").commit();
        Intent intent = new Intent("com.galtenor.open.download.finished");
        intent.putExtra("filepath", dir);
        intent.putExtra("filename", fileName);
        intent.putExtra("urlpath", url);
        intent.putExtra("md5", md5);
        intent.putExtra("type", type);
        intent.putExtra("version", version);
        service.sendIntent(intent);
    }

    static void publishProgress(DownloadService service, int progress) {
        Log.d("DownloadService",
                "publishProgress entered progress:" + progress);
        Intent intent = new Intent("com.galtenor.open.download.progress");
        intent.putExtra("progress", progress);
        service.sendIntent(intent);
    }

    static void unzip(File zipFile, String targetDir) throws IOException {
        // A trailing separator is appended so joins and the inside-directory check treat out and
        // out/ alike, e.g. out plus entry a.txt becomes out/a.txt.
        if (!targetDir.endsWith(File.separator)) {
            targetDir = targetDir + File.separator;
        }
        ZipFile zip = new ZipFile(zipFile);
        Enumeration entries = zip.entries();
        byte[] buffer = new byte[1024];
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // Checked before anything is written for the entry; on the first failing entry the
            // archive is closed and a ZipException thrown, and files from earlier entries stay on
            // disk.
            if (!ExtractTask.isInsideDir(targetDir, targetDir + entry.getName())) {
                zip.close();
                throw new ZipException("Entry outside target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                new File(targetDir + entry.getName()).mkdir();
                continue;
            }
            // Parent folders are created first because a file entry can come before its directory
            // entry, or have none.
            new File(targetDir + entry.getName()).getParentFile().mkdirs();
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(targetDir + entry.getName()));
            InputStream inputStream = new BufferedInputStream(zip.getInputStream(entry));
            int read;
            // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
            while ((read = inputStream.read(buffer, 0, 1024)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        }
        zip.close();
    }

}
