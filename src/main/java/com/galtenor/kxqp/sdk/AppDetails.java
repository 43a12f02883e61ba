package com.galtenor.kxqp.sdk;

/**
 * One app of the platform's local, server or full list, as GameSdk hands it to its callers.
 */
public class AppDetails {

    public String id;
    public String pkgName;
    public String gameName;
    public String downloadUrl;
    public int gameType;
    public int netType;
    public String localPath;
    public String cfgPath;
    public long size;
    public String version;
    public String level;
    public String forceUpdate;
    public String iconUrl;
    public int cid;
    public boolean patch;
    public String omd5;
    public String nmd5;
    public String dmd5;
    public boolean autoDownload;
    public int flag;
    public String updateMsg;
    public String downloadMsg;
    public int type;
    public int downloadStatus;
    public int downloadProress;
    public int sortId;
    public int gameTime;

    public AppDetails(String id, String pkgName, String gameName, String downloadUrl, int gameType, int netType,
            String localPath, String cfgPath, long size, String version, String level, String forceUpdate,
            String iconUrl, int cid, boolean patch, String omd5, String nmd5, String dmd5, boolean autoDownload,
            int flag, String updateMsg, String downloadMsg) {
        this.id = id;
        this.pkgName = pkgName;
        this.gameName = gameName;
        this.downloadUrl = downloadUrl;
        this.gameType = gameType;
        this.netType = netType;
        this.localPath = localPath;
        this.cfgPath = cfgPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.forceUpdate = forceUpdate;
        this.iconUrl = iconUrl;
        this.cid = cid;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.autoDownload = autoDownload;
        this.flag = flag;
        this.updateMsg = updateMsg;
        this.downloadMsg = downloadMsg;
    }
}
