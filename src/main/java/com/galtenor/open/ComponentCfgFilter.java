/*
 * Accepts any file whose name ends in the exact lowercase suffix .cfg; the directory is not
 * checked.
 */
package com.galtenor.open;

import java.io.File;
import java.io.FilenameFilter;

final class ComponentCfgFilter implements FilenameFilter {
	final VersionManager manager;

    ComponentCfgFilter(VersionManager versionManager) {
        this.manager = versionManager;
    }
	@Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(".cfg");
	}
}
