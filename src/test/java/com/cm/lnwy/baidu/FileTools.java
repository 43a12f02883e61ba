/*
 * Static helpers that tests use to create, zip, delete and hash real files by path; none keeps
 * state.
 */
package com.cm.lnwy.baidu;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The file helpers the tests share. */
public final class FileTools {
    private FileTools() {
    }

    public static File write(String path, byte[] data) throws Exception {
        File f = new File(path);
        // Creates missing parent folders; the path must have a parent, or getParentFile returns
        // null.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** A zip of the named entries, each holding its own name. */
    public static File zip(File f, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so an entry "main.jar" holds 8 bytes.
                out.write(name.getBytes());
            }
        }
        return f;
    }

    public static void delete(File f) {
        // listFiles is null for a plain file, so recursion stops there; children are deleted first
        // because a folder must be empty to delete.
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }

    public static String md5(String path) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()));
        // Signum 1 reads the digest as positive, and %032x keeps leading zeros, giving 32
        // lowercase hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
