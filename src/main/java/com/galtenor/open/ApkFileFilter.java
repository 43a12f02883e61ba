/*
 * Accepts file names ending in .apk, ignoring case; the held LBMain isn't used by accept.
 */
package com.galtenor.open;

import java.io.File;
import java.io.FilenameFilter;

final class ApkFileFilter implements FilenameFilter {
    final LBMain lbMain;

    ApkFileFilter(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    public final boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".apk");
    }
}
