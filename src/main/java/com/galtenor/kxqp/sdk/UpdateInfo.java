package com.galtenor.kxqp.sdk;

/**
 * A platform update that chksdkupdate.php offers: type, force flag, url, version, size and md5.
 */
public class UpdateInfo {

    public String type;
    public boolean force;
    public String url;
    public String version;
    public String size;
    public String md5;

    public UpdateInfo(String type, boolean force, String url, String version, String size, String md5) {
        this.type = type;
        this.force = force;
        this.url = url;
        this.version = version;
        this.size = size;
        this.md5 = md5;
    }
}
