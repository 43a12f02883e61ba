package com.galtenor.open;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.params.HttpParams;

/**
 * Keeps the game components: their cfg files, the folders they live in, the update queries to the
 * server and the hand-over ("convey") of components that were downloaded while the game ran.
 */
public class VersionManager {

    private static VersionManager instance = null;

    Context context;

    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    private VersionManager() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // SKELETON: every body below is a placeholder
    public boolean isConveying() {
        return false;
    }

    public void clearConveying() {
    }

    public void conveyGame(String gameId) {
    }

    public void conveyAll() {
    }

    public String getNewVersionPath() {
        return null;
    }

    public static ComponentConfig parseLocalConfig(String path) {
        return null;
    }

    public static void generateCfgFile(String path, ComponentConfig config, boolean overwrite) {
    }

    public Map<String, ComponentConfig> getLocalGameConfigs() {
        return new HashMap<String, ComponentConfig>();
    }

    public String getDownloadDir(long size) {
        return null;
    }

    public String getDefaultDir() {
        return null;
    }

    public boolean isGameRunning(String gameId) {
        return false;
    }

    public boolean isPackageOnTop(String packageName) {
        return false;
    }

    public void removeOldVersion(String dir, String gameLib) {
    }

    public String getUid() {
        return null;
    }

    public List<UpdateInfo> queryUpdateInfo(HttpParams params) {
        return new ArrayList<UpdateInfo>();
    }

    public List<ComponentConfig> queryDownloadList(int cpuType, int queryType) {
        return new ArrayList<ComponentConfig>();
    }

    public void querySpareDomain(HttpParams params) {
    }
}
