/*
 * Accepts file names ending in .cfg; unlike the APK filter the match is case-sensitive, so a name
 * ending in .CFG is rejected.
 */
package com.galtenor.open;

import java.io.File;
import java.io.FilenameFilter;

final class CfgFileFilter implements FilenameFilter {
    final ResumeThread resumeThread;

    CfgFileFilter(ResumeThread resumeThread) {
        this.resumeThread = resumeThread;
    }

    public final boolean accept(File dir, String name) {
        return name.endsWith(".cfg");
    }
}
