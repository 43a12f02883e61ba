/*
 * Downloads one file over HTTP on a worker thread and resumes a partial file when the server
 * honours a byte range. It then either reports the file to DownloadService or, for a shell
 * package, checks its md5, unpacks it and copies its files into the app's .platformcache
 * directory. The type field picks each branch. Null or "apk" is the visible case, with a status
 * preference, progress, finish and error callbacks. "shell" runs silently. Any other type gets
 * only a finish callback on success. run marks the task busy in the service's taskTracker before
 * anything else. Its finally block frees the fileName in DownloadService.downloadMap and releases
 * the tracker on every exit from the try block.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipException;

final class DownloadTask implements Runnable {

    final DownloadService downloadService;
    final String url;
    /**
     * The file written for every type but shell, which writes to shell.zip.dload inside saveDir
     * instead.
     */
    final String filePath;
    /**
     * Only the shell branch compares this checksum; the other types just pass it on with
     * sendFinished.
     */
    final String md5;
    final String fileName;
    final String type;
    final String saveDir;
    final String version;

    DownloadTask(DownloadService downloadService, String type, String saveDir, String filePath,
                                    String url, String fileName, String md5,
                                    String version) {
        this.downloadService = downloadService;
        this.type = type;
        this.saveDir = saveDir;
        this.filePath = filePath;
        this.url = url;
        this.fileName = fileName;
        this.md5 = md5;
        this.version = version;
    }

    public final void run() {
        downloadService.taskTracker.markBusy(this);
        // Records the apk download as in progress under apkDownloadStatusOpen in excl_lb_kxqp.
        // commit writes it synchronously before the network work starts.
        if ((type == null) || (type.equals("apk"))) {
            SharedPreferences statusPreferences = downloadService.getPreferences("excl_lb_kxqp",
                    Context.MODE_PRIVATE);
            statusPreferences.edit().putString("apkDownloadStatusOpen",
                    "downloading").commit();
        }
        // downloaded counts the bytes on disk plus the bytes read so far. It is both the resume
        // offset and the numerator of the progress percentage.
        byte[] buffer = new byte[1024];
        int downloaded = 0;
        String pkg = downloadService.context.getPackageName();
        try {
            File saveDirFile = new File(saveDir);
            // The result of mkdirs is ignored and isDirectory decides, so a directory that already
            // existed passes too. Only null or apk types report the failure, with a string
            // resource looked up by name.
            saveDirFile.mkdirs();
            if (!saveDirFile.isDirectory()) {
                if ((type != null) && (!type.equals("apk"))) {
                    return;
                }
                int error_create_dir = downloadService.context.getResources().getIdentifier(
                        "lebian_ds_error_create_dir_failed", "string", pkg);
                DownloadService.sendError(downloadService,
                        downloadService.context.getResources().getString(error_create_dir));
                return;
            }
            try {
                // The chmod runs as a separate process whose exit status is not awaited. Only a
                // failure to start it leads to the error path.
                String command = "chmod 755 " + saveDir;
                Runtime.getRuntime().exec(command);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                if ((type != null) && (!type.equals("apk"))) {
                    return;
                }
                int error_create_dir = downloadService.context.getResources().getIdentifier(
                        "lebian_ds_error_create_dir_failed", "string", pkg);
                DownloadService.sendError(downloadService,
                        downloadService.context.getResources().getString(error_create_dir));
                return;
            }
            String downloadPath = filePath;
            if ((type != null) && (type.equals("shell"))) {
                downloadPath = saveDir + File.separator + "shell.zip.dload";
            }
            File downloadFile = new File(downloadPath);
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            // Both timeouts are 60 seconds. Identity encoding keeps getContentLength equal to the
            // bytes actually stored, and the resume check and the progress math rely on that.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Resume from the partial file when the server answers with 206
            if (downloadFile.exists()) {
                // The length of the partial file becomes the start offset: 3,000 bytes on disk
                // request "bytes=3000-".
                downloaded = (int) downloadFile.length();
                connection.setRequestProperty("Range",
                        "bytes=" + downloaded + "-");
                // getResponseCode sends the request. Any answer but 206 means the range was not
                // honoured, so a fresh connection without a Range header is opened to learn the
                // full length.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    connection.disconnect();
                    connection = (HttpURLConnection) downloadUrl.openConnection();
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                    connection.setRequestProperty("Accept-Encoding",
                            "identity");
                    // If the file on disk already has the full length, the download counts as done
                    // and nothing is read. For example, 5,000,000 bytes on disk against a
                    // Content-Length of 5,000,000 returns here, with a finished callback for null
                    // or apk types only.
                    if (downloaded == connection.getContentLength()) {
                        if ((type == null) || (type.equals("apk"))) {
                            DownloadService.sendFinished(downloadService, saveDir, fileName,
                                    this.url, md5, type, version);
                        }
                        connection.disconnect();
                        return;
                    }
                    // the partial file can't be resumed: download again from the start
                    downloadFile.delete();
                    downloaded = 0;
                }
            }
            // After a 206 the content length covers only the rest, so adding downloaded gives the
            // full size: 3,000 bytes on disk plus 7,000 remaining make 10,000.
            int totalLength = downloaded + connection.getContentLength();
            BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
            RandomAccessFile outputFile = new RandomAccessFile(downloadFile, "rw");
            // "rw" mode keeps the existing bytes. Seeking to downloaded appends after the partial
            // data, or starts at 0 after a restart.
            outputFile.seek(downloaded);
            int lastPostProgress = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                downloaded += read;
                outputFile.write(buffer, 0, read);
                // Percentage from the running totals: 2,500 of 10,000 bytes gives 25. A callback
                // goes out only when the whole percent changes, and 100 is left to the finished
                // callback.
                int progress = (int) ((float) downloaded / totalLength * 100.0F);
                if (progress != lastPostProgress) {
                    lastPostProgress = progress;
                    if ((progress != 100) && ((type == null) || (type.equals("apk")))) {
                        DownloadService.publishProgress(downloadService, progress);
                    }
                }
            }
            connection.disconnect();
            inputStream.close();
            outputFile.close();
            String chmodCommand = "chmod 755 " + downloadPath;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(chmodCommand);
            // Shell packages are unpacked and copied into the platform cache, once their md5 is checked
            if ((type != null) && (type.equals("shell"))) {
                // The md5 is compared case-insensitively with the downloaded archive. A mismatch
                // deletes the archive, so the next attempt downloads from the start instead of
                // resuming.
                if (!md5.equalsIgnoreCase(GameUtil.getIntance().computeFileMd5(downloadPath))) {
                    new File(downloadPath).delete();
                    return;
                }
                // mkdir creates this one level only, inside the app's data directory.
                String cacheDir = "/data/data/" + downloadService.context.getPackageName() + "/.platformcache";
                File cacheFile = new File(cacheDir);
                if ((!cacheFile.exists()) || (!cacheFile.isDirectory())) {
                    cacheFile.mkdir();
                }
                String shellDir = cacheDir + "/tmp/shell";
                File shellFile = new File(shellDir);
                // Only plain files left from an earlier unpack are removed; subdirectories inside
                // tmp/shell are kept.
                if ((shellFile.exists()) && (shellFile.isDirectory())) {
                    File[] oldFiles = shellFile.listFiles();
                    int count = oldFiles.length;
                    int i = 0;
                    while (i < count) {
                        File f = oldFiles[i];
                        if ((f.exists()) && (!f.isDirectory())) {
                            f.delete();
                        }
                        i++;
                    }
                } else {
                    shellFile.mkdir();
                }
                try {
                    // A bad or unreadable archive is deleted and the task ends without any
                    // callback.
                    DownloadService.unzip(new File(downloadPath), shellDir + "/");
                } catch (ZipException zipException) {
                    new File(downloadPath).delete();
                    return;
                } catch (IOException ioException) {
                    new File(downloadPath).delete();
                    return;
                }
                File extractedDir = new File(shellDir);
                if ((extractedDir.exists()) && (extractedDir.isDirectory())) {
                    File[] shellFiles = extractedDir.listFiles();
                    int count = shellFiles.length;
                    String cachePath = cacheDir + "/";
                    int i = 0;
                    while (i < count) {
                        String targetPath = cachePath + shellFiles[i].getName();
                        File targetFile = new File(targetPath);
                        // Each extracted entry except .dex files is made executable where it lies.
                        if (!shellFiles[i].getName().endsWith(".dex")) {
                            runtime.exec(
                                    "chmod 755 " + shellFiles[i].getAbsolutePath());
                        }
                        // Only plain files other than .dex and .jar are copied into
                        // .platformcache, replacing any file of the same name. .dex and .jar files
                        // stay in tmp/shell.
                        if ((!shellFiles[i].isDirectory()) && (!shellFiles[i].getName().endsWith(
                                ".dex")) && (!shellFiles[i].getName().endsWith(".jar"))) {
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            GameUtil.getIntance().copyFile(shellFiles[i].getAbsoluteFile(),
                                    targetFile);
                            runtime.exec(
                                    "chmod 755 " + targetPath);
                        }
                        i++;
                    }
                }
                // The context is set first because saveShellVersionToFile builds its path from the
                // package name of GameUtil's context.
                GameUtil.getIntance().setContext(this.downloadService.context3);
                GameUtil.getIntance().saveShellVersionToFile(version);
                new File(downloadPath).delete();
                // Sets updating in excl_lb_shell. From Honeycomb on, MODE_MULTI_PROCESS lets the
                // app's other processes reread the flag.
                SharedPreferences.Editor editor = this.downloadService.getPreferences("excl_lb_shell",
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("updating", true);
                editor.commit();
            }
            // Shell downloads never send a finished callback, whether they succeed or not.
            if ((type != null) && (type.equals("shell"))) {
                return;
            }
            DownloadService.sendFinished(downloadService, saveDir, fileName, url, md5, type, version);
        } catch (Exception exception) {
            // Any failure, such as a bad URL, a network error or an I/O error, reports a generic
            // download error for null or apk types only. The partial file is not deleted here, so
            // a later run can resume from it.
            if ((type != null) && (!type.equals("apk"))) {
                return;
            }
            int dload_failed = this.downloadService.context.getResources().getIdentifier(
                    "lebian_ds_error_dload_failed", "string", pkg);
            DownloadService.sendError(this.downloadService,
                    this.downloadService.context.getResources().getString(dload_failed));
        } finally {
            // Removing fileName under the map's lock frees the name for a new task, and the
            // tracker is released after that.
            synchronized (DownloadService.downloadMap) {
                DownloadService.downloadMap.remove(this.fileName);
            }
            this.downloadService.taskTracker.releaseBusy(this);
        }
    }
}
