package com.mirorio.mobile.android;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * File helpers. Relative paths are resolved against one base directory, the app's folder on
 * external storage (getExternalFilesDir(null)), which needs no storage permission and is removed
 * with the app.
 */
public class Storage {

    /**
     * Writes data to the relative path, creating missing folders, and returns the file, or null
     * when writing failed.
     */
    public static File saveFile(Activity activity, String relativePath, byte[] data) {
        String path = resolveRelativePath(activity, relativePath);
        try {
            return writeDataToFile(data, path) ? new File(path) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the file at the relative path. Returns false when nothing was deleted.
     */
    public static boolean deleteRelativePath(Activity activity, String relativePath) {
        return new File(resolveRelativePath(activity, relativePath)).delete();
    }

    /**
     * Reads the whole body into a file of that name in the base directory and returns the file,
     * or null when reading or writing failed.
     */
    public static File writeResponseBodyToFile(Context context, ResponseBody body, String fileName) {
        String path = resolveRelativePath(context, fileName);
        try {
            return writeDataToFile(body.bytes(), path) ? new File(path) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes data to the absolute path, replacing any existing file and creating missing
     * folders. Returns false when the folder could not be created.
     */
    public static boolean writeDataToFile(byte[] data, String absolutePath) throws IOException {
        File file = new File(absolutePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return true;
    }

    /**
     * Returns the absolute path of the relative one, which may start with a separator or not.
     * For "" this is the base directory with a trailing separator, so a file name can be
     * appended.
     */
    public static String resolveRelativePath(Context context, String relativePath) {
        String basePath = context.getExternalFilesDir(null).getAbsolutePath();
        if (!relativePath.startsWith(File.separator)) {
            basePath += File.separator;
        }
        return basePath + relativePath;
    }
}
