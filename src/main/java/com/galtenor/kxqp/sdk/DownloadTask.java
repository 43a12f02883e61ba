package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Download thread
 *
 */

public final class DownloadTask extends Thread {

    private Context context = null;
    private static final Map downloadMap = new HashMap();// 记录正在下载的文件
    String fileName;
    String saveDir;
    String savePath;
    String type;
    String version;
    String url;
    String md5;
    boolean force;
    String size;

    public DownloadTask(Context context, String url, String fileName,
                        String saveDir, String md5, String type, String version, boolean force, String size) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.saveDir = saveDir;
        this.md5 = md5;
        this.savePath = saveDir + File.separator + fileName;
        this.type = type;
        this.version = version;
        this.force = force;
        this.size = size;
        Log.d("LBDJT", "url:" + url + " fileName:" + fileName + "  dir:" + saveDir + " md5" + md5 + " savePathOrigin" + savePath + " type" + type + " version" + version+ " force" + force+ " size" + size);
    }

    @Override
    public final void run() {
        // 已经在下载，放弃
        String downloadingKey = "";
        if (type.equals("zip")) {
            downloadingKey = "zipDownloading";
        } else if(type.equals("main")) {
            downloadingKey = "mainDownloading";
        }
        boolean downloading = context
                .getSharedPreferences("excl_lb_kxqp", Context.MODE_MULTI_PROCESS)
                .getBoolean(downloadingKey, false);
        Log.d("LBDJT", "downloading:" + downloading + " prefKey:" + downloadingKey);
        if (downloading) {
            return;
        }
        context.getSharedPreferences("excl_lb_kxqp", Context.MODE_PRIVATE)
                .edit().putBoolean(downloadingKey, true).commit();

        synchronized (downloadMap) {
            if (downloadMap.containsKey(fileName)) {
                Log.d("LBDJT", "already in map " + fileName);
                return;
            }

            UpdateInfo info = new UpdateInfo(this.type, this.force, this.url, this.version, this.size, this.md5);
            downloadMap.put(fileName, info);
            Log.d("LBDJT", "put into downloadMap " + fileName);
        }

        context
                .getSharedPreferences("excl_lb_kxqp", Context.MODE_PRIVATE)
                .edit().putString("apkDownloadStatus", "downloading").commit();

        int count;
        int downloaded = 0;
        byte[] buf = new byte[1024];
        String packageName = context.getPackageName();
        try {
            // dir
            File dir = new File(saveDir);
            dir.mkdirs();
            if (!dir.isDirectory()) {
                int errorResId = context.getResources().getIdentifier("ds_error_create_dir_failed", "string", packageName);
                String error = context.getResources().getString(errorResId);

                sendErrorBroadcast(error);
                return;
            }

            // 增加755权限
            try{
                String commandStr = "chmod 755 " + saveDir;

                Runtime.getRuntime().exec(commandStr);

            }catch (IOException e){
                e.printStackTrace();
                int errorResId = context.getResources().getIdentifier("ds_error_create_dir_failed", "string", packageName);
                String error = context.getResources().getString(errorResId);

                sendErrorBroadcast(error);
                return;
            }


            //动态库和主程序文件下载目的路径
            String path = savePath;

            if(type  != null ){
                if(type.equals("zip") || type.equals("main")) {
                    if (type.equals("zip")) {
                        path = saveDir + File.separator + "vm.zip" + ".dload";
                    } else if (type.equals("main")) {
                        path = saveDir + File.separator + "main.zip" + ".dload";
                    }
                }
            }

            File file = new File(path);

            URL _url = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("Accept-Encoding", "identity");
            // file
            if (file.exists()) {
                downloaded = (int) file.length();
                conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {// 文件发生变化 无法续传 直接从0开始下载
                    conn.disconnect();
                    conn = (HttpURLConnection) _url.openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    file.delete();
                    downloaded = 0;
                }
            }

            final int targetSize = conn.getContentLength() + downloaded;

            BufferedInputStream bis = new BufferedInputStream(conn
                    .getInputStream());
            RandomAccessFile fos = new RandomAccessFile(file, "rw");
            fos.seek(downloaded);
            int lastPercent = 0;
            while ((count = bis.read(buf)) != -1) {
                downloaded += count;
                fos.write(buf, 0, count);
                final int i = (int) (1f * downloaded / targetSize * 100);

                if (i != lastPercent) {
                    lastPercent = i;
                    if(i != 100){
                        Log.d("LBDJT", "publishProgress entered progress:" + i);
                        Intent result = new Intent("com.galtenor.kxqp.download.progress");
                        result.putExtra("progress", i);
                        context.sendBroadcast(result);
                    }
                }
            }
            conn.disconnect();

            bis.close();
            fos.close();

            // 校验md5，不一致的文件删除
            if (!md5.equalsIgnoreCase(GameUtilBuild.getIntance().computeFileMd5(path))) {
                file.delete();
                throw new IOException("md5 mismatch " + path);
            }

            final String commandStr = "chmod 755 " + path;
            Runtime.getRuntime().exec(commandStr);


            //下载完成，需要解压或重命名
            if (type  != null) {
                if (type.equals("zip") || type.equals("main")) {

                    //下载完成，解压
                    File hiddenDir = new File("/data/data/" + context.getPackageName() + "/.platformcache");
                    if (!hiddenDir.exists() || !hiddenDir.isDirectory()) {
                        hiddenDir.mkdir();  //创建目录
                    }

                    String tmpDirStr = "/data/data/" + context.getPackageName() + "/.platformcache" + "/tmp" + "/" + (type.equals("zip") ? "vm" : "main") ;
                    File tmpDir = new File(tmpDirStr);


                    if (!tmpDir.exists() || !tmpDir.isDirectory()) {
                        tmpDir.mkdir();
                    } else {
                        File[] files = tmpDir.listFiles();
                        for (File tmpFile : files) {
                            if (tmpFile.exists()) {
                                if (!tmpFile.isDirectory()) {
                                    tmpFile.delete();
                                }
                            }
                        }
                    }


                    try {
                        unzip(new File(path), tmpDirStr + "/");
                    } catch (ZipException e) {
                        e.printStackTrace();
                        File zipFile = new File(path);
                        zipFile.delete();
                        throw e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        File zipFile = new File(path);
                        zipFile.delete();
                        throw e;
                    }

                    tmpDir = new File(tmpDirStr);
                    if (tmpDir.exists() && tmpDir.isDirectory()) {
                        File[] files = tmpDir.listFiles();

                        String finalTargetDirStr = "/data/data/" + context.getPackageName() + "/.platformcache" + "/";

                        for (int i = 0; i < files.length; i++) {
                            File tmpFile = files[i];
                            File targetFile = new File(finalTargetDirStr + tmpFile.getName());
                            if(!files[i].getName().endsWith(".dex")){

                                String commandStrTmp = "chmod 755 " + files[i].getAbsolutePath();
                                Runtime.getRuntime().exec(commandStrTmp);

                            }
                            if(!files[i].isDirectory()){
                                if(!files[i].getName().endsWith(".dex") && !files[i].getName().endsWith(".jar")){
                                    if (targetFile.exists()) {
                                        targetFile.delete();
                                    }
                                    GameUtilBuild.getIntance().copyFile(files[i].getAbsoluteFile(), targetFile);

                                    String commandStrTmp = "chmod 755 " + finalTargetDirStr + tmpFile.getName();
                                    Runtime.getRuntime().exec(commandStrTmp);
                                }

                            }

                        }
                    }


                    GameUtilBuild util = GameUtilBuild.getIntance();
                    if (type.equals("zip")) {
                        util.saveCompVersionToFile(version);
                    } else {
                        util.saveMainVersionToFile(version);
                    }

                    String finalPath = path.substring(0, path.lastIndexOf(".dload"));
                    new File(finalPath).delete();
                    File n = new File(path);
                    n.renameTo(new File(finalPath));


                    //更新SharePreference
                    SharedPreferences prefs = context.getSharedPreferences("excl_lb_platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    String value = prefs.getString("update_info", "0");
                    int updateTypeNum = Integer.parseInt(value);
                    if (type.equals("main")) {
                        updateTypeNum |= 3;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("update_info", String.valueOf(updateTypeNum));
                    editor.commit();

                    //恢复前置条件
                    context.getSharedPreferences("excl_lb_kxqp", Context.MODE_PRIVATE).edit().remove(downloadingKey).commit();
                    GameSdk.queryUpdate(context, null, false);
                    return;
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            int errorResId = context.getResources().getIdentifier("ds_error_dload_failed", "string", packageName);
            String error = context.getResources().getString(errorResId);
            sendErrorBroadcast(error);

        } finally {
            synchronized (downloadMap) {
                downloadMap.remove(fileName);
            }
            context.getSharedPreferences("excl_lb_kxqp", Context.MODE_PRIVATE).edit().remove(downloadingKey).commit();
        }
    }

    private  static void unzip(File zipFile, String descDirStr) throws IOException {
        String tempDirStr = descDirStr;
        if (!tempDirStr.endsWith(File.separator)) {
            tempDirStr = tempDirStr + File.separator;
        }
        String canonicalDir = new File(tempDirStr).getCanonicalPath();
        ZipFile zip = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        OutputStream os = null;
        ZipEntry entry = null;
        InputStream is = null;
        int bufSize = 1024;
        byte[] buf = new byte[bufSize];
        int len = 0;
        while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            String entryPath = new File(tempDirStr + entry.getName()).getCanonicalPath();
            if (!entryPath.equals(canonicalDir) && !entryPath.startsWith(canonicalDir + File.separator)) {
                zip.close();
                throw new ZipException("Entry outside target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                String tmpStr = tempDirStr + entry.getName();
                File tmpFile = new File(tmpStr);
                tmpFile.mkdir();
            } else {
                File parent = new File(tempDirStr + entry.getName())
                        .getParentFile();
                parent.mkdirs();
                os = new BufferedOutputStream(new FileOutputStream(tempDirStr
                        + entry.getName()));
                is = new BufferedInputStream(zip.getInputStream(entry));

                while ((len = is.read(buf, 0, bufSize)) != -1) {
                    os.write(buf, 0, len);
                }

                os.flush();
                os.close();
                is.close();

            }
        }
        zip.close();


    }



    private void sendErrorBroadcast(String error){
        Intent err = new Intent("com.galtenor.kxqp.download.error");
        err.putExtra("error", error);
        context.sendBroadcast(err);
    }


}
