/*
 * Holds one game component as plain public fields: what a component cfg file holds, what the
 * update server offers and what is put into the download intents. Because it implements
 * Serializable, a whole instance can be put into an intent as one extra, and serializing it also
 * serializes the object held in updateInfo.
 */
package com.galtenor.open;

import java.io.Serializable;

/**
 * One game component: what a component cfg file holds, what the update server offers and what
 * travels in the download intents.
 */
public class ComponentConfig implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable after compatible changes to this
     * class. Changing it makes earlier serialized forms fail to read back.
     */
    private static final long serialVersionUID = 1L;

    public String gameId;
    public String gameLib;
    public String gameName;
    public String urlPath;
    public String savePath;
    public UpdateInfo updateInfo;
    public long size;
    public String version;
    public String level;
    public String type;
    public String forceUpdate;
    public boolean patch;
    public String oldMd5;
    public String newMd5;
    public String diffMd5;
    public boolean autoDl;
    public int flag;
    public String notifyTitle;
    public String notifyMsg;
    public String md5;
    public String configPath;

    /**
     * Copies each argument into the field of the same name without checks, so null strings, a zero
     * size and a zero flag are kept exactly as given.
     */
    public ComponentConfig(String gameId, String gameLib, String gameName, String urlPath, String savePath,
            UpdateInfo updateInfo, long size, String version, String level, String type, String forceUpdate,
            boolean patch, String oldMd5, String newMd5, String diffMd5, boolean autoDl, int flag,
            String notifyTitle, String notifyMsg) {
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.gameName = gameName;
        this.urlPath = urlPath;
        this.savePath = savePath;
        this.updateInfo = updateInfo;
        this.size = size;
        this.version = version;
        this.level = level;
        this.type = type;
        this.forceUpdate = forceUpdate;
        this.patch = patch;
        this.oldMd5 = oldMd5;
        this.newMd5 = newMd5;
        this.diffMd5 = diffMd5;
        this.autoDl = autoDl;
        this.flag = flag;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
    }
}
