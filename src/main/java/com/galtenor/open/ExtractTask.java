/*
 * Background thread that unpacks an APK in one of two ways. In "overlay" mode, selected asset
 * entries are repacked, together with a generated manifest and resource table, into
 * overlay_res.zip. In any other mode, entries under extract/3rd/ are copied out, with apk entries
 * renamed to jar files. Both paths record their outcome in shared preferences. They then clear a
 * busy flag on GameUtil and call notifyAll on a GameUtil lock (overlaySync or extractSync) so
 * waiting threads can go on. Whatever the outcome, run ends by creating an empty private file
 * named "extracted".
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.os.Process;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ExtractTask extends Thread {
    /**
     * Only the exact value "overlay" selects the overlay path; any other value extracts
     * components.
     */
    private String mode;
    private String apkPath;
    private String outputDir;
    /**
     * When true, progress messages to the GameUtil handler are skipped; the copying itself carries
     * on.
     */
    private boolean cancelled;
    final GameUtil gameUtil;

    public ExtractTask(final GameUtil gameUtil, final String mode, final String apkPath, final String outputDir) {
        super();
        this.gameUtil = gameUtil;
        this.mode = mode;
        this.apkPath = apkPath;
        this.outputDir = outputDir;
        this.cancelled = false;
    }

    @Override
    public final void run() {
        // Background priority keeps the file copying from competing with the app's foreground
        // work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            final File file = new File(this.apkPath);
            if (!this.mode.equals("overlay")) {
                this.extractComponents(file, this.outputDir);
                return;
            }
            this.extractOverlay(file, this.outputDir);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                // This runs in finally, so the empty "extracted" file marks that a run ended, not
                // that it succeeded.
                this.gameUtil.mContext.openFileOutput("extracted", Context.MODE_PRIVATE).close();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Holds overlaySync for the whole pass, so only one overlay repack runs at a time. The inner
     * finally clears assetsing and wakes waiters even when the APK cannot be opened as a zip.
     * Returns 0 whenever it does not throw.
     */
    private int extractOverlay(final File file, final String targetDir) throws IOException {
        final Object overlaySync = GameUtil.overlaySync;
        synchronized (overlaySync) {
            // Timestamp of the last reserved asset seen, which becomes overlay_id and goes into
            // the generated manifest. It stays 0 when no entry starts with either of the first two
            // reserve prefixes.
            long lastTime = 0L;
            final File targetFolder = new File(targetDir);
            if (!targetFolder.exists()) {
                targetFolder.mkdirs();
            }
            try {
                final ZipFile zipFile = new ZipFile(file);
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                final byte[] buffer = new byte[1024];
                int packedCount = 0;
                // The output path is joined with no separator, so targetDir must end with '/'.
                final String overlayResPath = targetDir + "overlay_res.zip";
                final ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(overlayResPath)), 1024));
                while (entries.hasMoreElements()) {
                    final ZipEntry zipEntry = entries.nextElement();
                    final String name = zipEntry.getName();
                    // Only entry names that contain "assets" somewhere are looked at; every other
                    // APK entry is left out.
                    if (!name.contains("assets")) {
                        continue;
                    }
                    // Only the first two reserve prefixes feed lastTime. When several entries
                    // match, the last one in zip order wins.
                    if (name.startsWith(GameUtil.reserve[0]) || name.startsWith(GameUtil.reserve[1])) {
                        lastTime = zipEntry.getTime();
                    }
                    final String[] reserve = GameUtil.reserve;
                    boolean reserved = false;
                    for (final String prefix : reserve) {
                        if (name.startsWith(prefix)) {
                            reserved = true;
                            break;
                        }
                    }
                    // only non-reserved assets listed in the overlay map are packed
                    if (reserved || GameUtil.mOverlayAssetsMap.get(name) == null) {
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    // the entry is compressed anew, so its old compressed size does not hold
                    zipEntry.setCompressedSize(-1L);
                    // The original entry metadata is reused, so name and time carry over into the
                    // new archive.
                    zipOutputStream.putNextEntry(zipEntry);
                    final BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    int read;
                    while ((read = bufferedInputStream.read(buffer)) != -1) {
                        zipOutputStream.write(buffer, 0, read);
                    }
                    // packedCount counts copied file entries. With none, overlay_res is not
                    // recorded, even though the archive still gets the manifest and the resource
                    // table.
                    ++packedCount;
                    bufferedInputStream.close();
                    zipOutputStream.flush();
                    zipOutputStream.closeEntry();
                }
                zipFile.close();
                final File manifestFile = new File(targetDir, "AndroidManifest.xml");
                // The manifest holds nothing but lastTime; for lastTime 1500 it reads
                // <lastTime>1500</lastTime> after the XML header.
                final String manifestContent = "<?xml version=\"1.0\" encoding=\"utf-8\"?><lastTime>" + lastTime + "</lastTime>";
                if (!manifestFile.exists()) {
                    manifestFile.createNewFile();
                }
                final FileOutputStream fileOutputStream = new FileOutputStream(manifestFile);
                fileOutputStream.write(manifestContent.getBytes());
                fileOutputStream.close();
                // GameUtil.zipFile writes into the still-open output stream, so the manifest and
                // the resource table must be added before the close below.
                GameUtil.zipFile(manifestFile, zipOutputStream, "");
                final byte[] emptyResourceTable = { 2, 0, 12, 0, 40, 0, 0, 0, 0, 0, 0, 0, 1, 0, 28, 0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                final File resourcesFile = new File(targetDir, "resources.arsc");
                if (!resourcesFile.exists()) {
                    resourcesFile.createNewFile();
                }
                final FileOutputStream resourcesOutputStream = new FileOutputStream(resourcesFile);
                // The fixed byte table is written unchanged as resources.arsc on every run.
                resourcesOutputStream.write(emptyResourceTable, 0, emptyResourceTable.length);
                resourcesOutputStream.close();
                GameUtil.zipFile(resourcesFile, zipOutputStream, "");
                // Closing writes the zip's central directory; the archive is not complete until
                // this point.
                zipOutputStream.close();
                // From Honeycomb on, MODE_MULTI_PROCESS lets other processes of the app see these
                // values; older releases get MODE_PRIVATE.
                final SharedPreferences sharedPreferences = this.gameUtil.mContext.getSharedPreferences("extractInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                // overlay_id is rewritten on every successful pass. overlay_res keeps its old
                // value when nothing was packed.
                sharedPreferences.edit().putString("overlay_id", String.valueOf(lastTime)).commit();
                if (packedCount > 0) {
                    sharedPreferences.edit().putString("overlay_res", overlayResPath).commit();
                }
            }
            finally {
                // The flag is cleared before notifyAll so a woken waiter finds the work already
                // marked finished.
                this.gameUtil.assetsing = false;
                GameUtil.overlaySync.notifyAll();
            }
        }
        return 0;
    }

    /**
     * Compares canonical paths, with .. and symlinks resolved, against the base plus a trailing
     * separator. For base /a/b, /a/b/c is inside while /a/bc/x is outside. The base itself also
     * counts as outside. Throws IOException when a path cannot be resolved.
     */
    static boolean isInsideDir(final String baseDir, final String path) throws IOException {
        final String base = new File(baseDir).getCanonicalPath();
        final String target = new File(path).getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Sets extractdone to 1 before copying and to 2 after, whether or not the copy succeeded. A
     * reader that sees 1 knows a run started but has not ended. Every output path is built by
     * plain concatenation, so targetDir must end with a separator.
     */
    private int extractComponents(final File file, final String targetDir) throws IOException {
        new File(targetDir).mkdirs();
        this.gameUtil.mContext.getSharedPreferences("excl_lb_extractInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putInt("extractdone", 1).commit();
        final ZipFile zipFile = new ZipFile(file);
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        final byte[] buffer = new byte[1024];
        String configName = null;
        String jarPath = null;
        try {
            while (entries.hasMoreElements()) {
                final ZipEntry zipEntry = entries.nextElement();
                // The marker may sit at any depth in the entry name. index + 8 skips "extract/",
                // so assets/extract/3rd/config/a.cfg becomes 3rd/config/a.cfg.
                final int index = zipEntry.getName().indexOf("extract/3rd/");
                if (index == -1) {
                    continue;
                }
                // path below "extract/", starting with "3rd/"
                final String relativePath = zipEntry.getName().substring(index + 8);
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // Entries whose path would resolve outside targetDir, for example through ..
                // segments, are skipped.
                if (!isInsideDir(targetDir, targetDir + relativePath)) {
                    continue;
                }
                // Space is checked per entry against its uncompressed size, plus 20971520 bytes
                // (20 MiB) when the target is under /data. A 5 MiB entry there needs 25 MiB free.
                // On shortfall the handler gets message 20 with the required bytes, and the
                // RuntimeException ends the loop in the catch below.
                final long freeSpace = GameUtil.getFreeSpace(targetDir);
                long requiredSpace = zipEntry.getSize();
                if (targetDir.startsWith("/data")) {
                    requiredSpace += 20971520L;
                }
                if (requiredSpace > freeSpace) {
                    final Message msg = Message.obtain();
                    msg.what = 20;
                    msg.obj = requiredSpace;
                    GameUtil.getIntance().sendMessage(msg);
                    throw new RuntimeException("Space not enough to start this app");
                }
                long copied = -1L;
                final String targetPath = targetDir + relativePath;
                String outputPath;
                // Config entries go to a .tmp file and are renamed only in the publishing block,
                // so the config appears after the components. If several exist, configName keeps
                // the last one.
                if (zipEntry.getName().indexOf("/config/") != -1) {
                    outputPath = targetPath + ".tmp";
                    configName = zipEntry.getName().substring(zipEntry.getName().lastIndexOf('/') + 1);
                }
                else {
                    // Component entries get their extension replaced by .jar and /apk/ replaced by
                    // /jar/; for example, 3rd/apk/game.apk becomes 3rd/jar/game.jar.
                    outputPath = (targetPath.substring(0, targetPath.lastIndexOf('.')) + ".jar").replace("/apk/", "/jar/");
                    // A copied value of 0 turns on progress reporting for components; -1 marks a
                    // config copy, which reports nothing.
                    copied = 0L;
                }
                new File(outputPath).getParentFile().mkdirs();
                final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputPath));
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                int progress = 0;
                int read;
                while ((read = bufferedInputStream.read(buffer, 0, 1024)) != -1) {
                    if (copied != -1L) {
                        copied += read;
                        // Progress is scaled to 0–90 of the current entry and sent only when the
                        // integer changes; 512 KiB of a 1 MiB entry gives 45. The value 100 is
                        // sent once the file is closed.
                        final int current = (int)(90.0 * copied / zipEntry.getSize());
                        if (progress != current) {
                            progress = current;
                            if (!this.cancelled) {
                                final Message msg = Message.obtain();
                                msg.what = 22;
                                msg.arg1 = progress;
                                GameUtil.getIntance().sendMessage(msg);
                            }
                        }
                    }
                    bufferedOutputStream.write(buffer, 0, read);
                }
                bufferedInputStream.close();
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                if (copied != -1L) {
                    // jarPath keeps the last component written; it is used for copyMetaInfo after
                    // the loop.
                    jarPath = outputPath;
                    if (this.gameUtil.firstStart) {
                        // The plugin name is the jar name without its extension, so game.jar gets
                        // /data/data/<package>/gameplugins/game with a lib subfolder before
                        // makeCache runs.
                        final String pluginName = outputPath.substring(outputPath.lastIndexOf('/') + 1, outputPath.lastIndexOf('.'));
                        final String pluginDir = "/data/data/" + this.gameUtil.mContext.getPackageName() + "/gameplugins/" + pluginName;
                        final String libDir = pluginDir + "/lib";
                        new File(libDir).mkdirs();
                        GameSdk.getInstance().makeCache(outputPath, pluginDir, libDir);
                    }
                    if (!this.cancelled) {
                        final Message msg = Message.obtain();
                        msg.what = 22;
                        msg.arg1 = 100;
                        GameUtil.getIntance().sendMessage(msg);
                    }
                }
            }
            // The config is renamed into place and its name, targetDir and game id are committed
            // before extracting is cleared and waiters are woken. A waiter therefore always finds
            // the preferences already written.
            synchronized (GameUtil.extractSync) {
                new File(targetDir + "3rd/config/" + configName + ".tmp").renameTo(new File(targetDir + "3rd/config/" + configName));
                final SharedPreferences.Editor editor = this.gameUtil.mContext.getSharedPreferences("excl_lb_extractInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
                editor.putString("components", configName);
                editor.putString("resExtracted", targetDir);
                final ComponentConfig config = VersionManager.parseLocalConfig(targetDir + "3rd/config/" + configName);
                // gid is stored only when the parsed config carries a game id; if putString fails,
                // 20000 is stored instead.
                if (config != null && config.gameId != null) {
                    try {
                        editor.putString("gid", config.gameId);
                    }
                    catch (Exception ex) {
                        editor.putString("gid", "20000");
                    }
                }
                editor.commit();
                this.gameUtil.saveChId();
                this.gameUtil.extracting = false;
                GameUtil.extractSync.notifyAll();
            }
            zipFile.close();
        }
        catch (Exception ex) {
            // Failures before or during publishing, the space check included, end up here. The
            // config then stays a .tmp file and the preferences keep their earlier values.
            ex.printStackTrace();
            // waiters go on without the component
            synchronized (GameUtil.extractSync) {
                this.gameUtil.extracting = false;
                GameUtil.extractSync.notifyAll();
            }
            zipFile.close();
        }
        try {
            // copyMetaInfo runs after the native library loads, and only when at least one
            // component jar was written; it receives the source APK path and that jar's path.
            System.loadLibrary("applypatch");
            if (jarPath != null) {
                this.gameUtil.copyMetaInfo(file.getPath(), jarPath);
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        // The value read back is whatever is stored now: 1 from the start of this run, unless
        // another writer changed it in the meantime.
        final int extractDone = this.gameUtil.mContext.getSharedPreferences("excl_lb_extractInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getInt("extractdone", 0);
        this.gameUtil.mContext.getSharedPreferences("excl_lb_extractInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putInt("extractdone", 2).commit();
        // bit 4 of "extractdone" asks for this process to end after extraction
        if ((extractDone & 0x4) == 0x4) {
            // The process is ended only after extractdone has been committed as 2.
            Process.killProcess(Process.myPid());
        }
        return 0;
    }
}
