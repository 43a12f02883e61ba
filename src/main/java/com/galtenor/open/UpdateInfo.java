package com.galtenor.open;

import java.io.Serializable;

/**
 * An update the server offers for the apk or the shell: type, force flag, url, version, size and md5.
 */
public class UpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String type;
    public boolean forced;
    public String url;
    public String version;
    public String size;
    public String md5;
    public String level = "0";
    public String description;

    public UpdateInfo(String type, boolean force, String url, String version, String size, String md5) {
        this.type = type;
        this.forced = force;
        this.url = url;
        this.version = version;
        this.size = size;
        this.md5 = md5;
    }
}
