/*
 * Whole-file helpers over java.io streams. readFile sizes a buffer from the file's length and
 * fills it. writeFile and saveBitmap create a missing parent folder, then overwrite the file.
 * clearDirectory empties a folder by deleting it recursively and creating it again. Every stream
 * is closed in a finally block, so an exception still releases it.
 */
package com.welrodor.eumatchcenter.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading and writing of the app's cached text files and badge images. Text is UTF-8.
 */
public class FileUtils {

    public static String readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            // The buffer holds the length the file had at this moment, and bytes added later are
            // not read.
            byte[] buffer = new byte[(int) new File(path).length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                // -1 means end of file. If the file shrank, only the bytes actually read are
                // decoded below.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static void writeFile(String path, String content) throws IOException {
        writeFile(new File(path), content);
    }

    /**
     * Creates the parent folder when it is missing, then replaces the file's content.
     */
    public static void writeFile(File file, String content) throws IOException {
        makeParentDir(file);
        // FileOutputStream truncates any existing content before the write.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Saves the bitmap as PNG, creating the parent folder when it is missing.
     */
    public static void saveBitmap(File file, Bitmap bitmap) throws IOException {
        makeParentDir(file);
        OutputStream out = new FileOutputStream(file);
        try {
            // compress returns false when encoding fails. The quality of 100 has no effect on
            // lossless PNG.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not encode " + file);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Deletes the directory with everything in it and creates it again, empty.
     */
    public static void clearDirectory(File dir) {
        delete(dir);
        dir.mkdirs();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first, because File.delete removes a directory only when it is
                // empty.
                delete(child);
            }
        }
        file.delete();
    }

    private static void makeParentDir(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // An existing folder skips mkdirs. A failed mkdirs on a missing folder becomes an
        // IOException before any stream is opened.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
    }
}
