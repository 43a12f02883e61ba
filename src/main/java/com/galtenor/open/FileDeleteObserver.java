/*
 * Watches one directory for deletions and reacts only when the deleted name equals the target file
 * given at construction. The target type chooses the reaction: type 1 calls killThirdProcesses
 * unless VersionManager.isGameRunning returns true for the stored package name, type 2 calls
 * killAllProcesses, and any other type does nothing.
 */
package com.galtenor.open;

import android.os.FileObserver;
import android.util.Log;

public final class FileDeleteObserver extends FileObserver {

    private String targetFile = null;
    private int targetType = 0;
    private String packageName = null;

    public FileDeleteObserver(String dir, String targetFile, int targetType, String packageName) {
        super(dir, FileObserver.DELETE);
        this.targetFile = targetFile;
        this.targetType = targetType;
        this.packageName = packageName;
        Log.d("FileListener", "path=" + dir + " file:" + targetFile + " type:" + targetType);
    }

    @Override
    public final void onEvent(int event, String path) {
        // Masking with ALL_EVENTS strips extra flag bits the system may set, so a plain DELETE
        // still matches the case below.
        event &= FileObserver.ALL_EVENTS;
        Log.d("FileListener", "onEvent event:" + event + " path:" + path);
        switch (event) {
            case FileObserver.DELETE: {
                Log.d("FileListener", "FileObserver.DELETE path=" + path);
                // path is relative to the watched directory, so targetFile must be a bare name
                // rather than a full path to ever match.
                if (path.equals(targetFile)) {
                    Log.d("FileListener", "FileObserver.DELETE targetFile deleted");
                    switch (targetType) {
                        case 1:
                            if (!VersionManager.getInstance().isGameRunning(packageName)) {
                                GameUtil.getIntance().killThirdProcesses();
                            }
                            break;
                        case 2:
                            GameUtil.getIntance().killAllProcesses();
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
