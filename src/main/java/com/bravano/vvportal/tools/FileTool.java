/*
 * Names the files and folders of course content without creating them; only deleteDir touches the
 * disk. Every course path hangs off getRoot, which prefers external app storage and otherwise uses
 * internal storage, while media caches live under the app cache.
 */
package com.bravano.vvportal.tools;

import android.net.Uri;
import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.SdCardNotMountException;

import java.io.File;

/**
 * Lessons and subtitles are kept per course under the app's files; decrypted copies go to the
 * course's media cache.
 */
public class FileTool {

    private static File getRoot() {
        File root = MyApplication.instance.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so paths fall back
        // to internal files.
        return root != null ? root : MyApplication.instance.getFilesDir();
    }

    private static String getFileName(String url) {
        // Only the last path segment is kept, so any query string is dropped and two URLs ending
        // in the same name map to the same file.
        return Uri.parse(url).getLastPathSegment();
    }

    public static File getCourseDir(int courseId) {
        return new File(getRoot(), "course/" + courseId);
    }

    public static File getLocalFileByUrl(int courseId, String url) {
        return new File(getCourseDir(courseId), getFileName(url));
    }

    public static File getSubtitleFile(int courseId, String url) throws SdCardNotMountException {
        // Unlike the other paths, this one refuses outright when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new SdCardNotMountException();
        }
        return new File(getCourseDir(courseId), "subtitle/" + getFileName(url));
    }

    public static File getMediaCacheDir(int courseId) {
        return new File(MyApplication.instance.getCacheDir(), "media/" + courseId);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteDir(File file) {
        // listFiles returns null for a plain file, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Runs after the children because File.delete cannot remove a folder that still holds
        // anything.
        file.delete();
    }
}
