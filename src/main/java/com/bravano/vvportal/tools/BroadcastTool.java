/*
 * Wraps LocalBroadcastManager tied to the application instance, so every send and registration
 * here stays inside this app's process. Senders build action names by joining a prefix,
 * "_download_" and a suffix, and getDownloadFilter builds its actions from the same
 * DOWNLOAD_SUFFIXES, so a receiver registered with getDownloadFilter("lesson") hears any
 * sendLessonDownload call that uses one of those six suffixes. The other senders carry goods ids
 * and types under fixed extra keys that receivers must read by the same names.
 */
package com.bravano.vvportal.tools;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.MyApplication;

/**
 * Broadcasts inside the app. Lesson downloads send "lesson_download_*" with KEY_PARAM_COURSE_ID,
 * KEY_PARAM_LESSON_NO and KEY_PARAM_LESSON_PROGRESS; book downloads send "book_download_*" with
 * KEY_PARAM_BOOK_ID and KEY_PARAM_BOOK_PROGRESS. The suffixes are start, stop, update_progress,
 * ok, wait and error.
 */
public class BroadcastTool {

    public static final String ACTION_BS_REFRESH = "bs_refresh";
    public static final String ACTION_ADD_DEL_COLLECTION = "add_del_collection";
    public static final String ACTION_QUIT_VIEWER = "quit_viewer";
    public static final String ACTION_BUY_SUCCESS = "buy_success";
    public static final String ACTION_BOOK_DEL_COLL = "book_del_coll";
    public static final String ACTION_SERIES_DEL_COLL = "series_del_coll";
    /**
     * Shared by the filter and the senders; a suffix sent that is not in this array reaches no
     * receiver built from getDownloadFilter.
     */
    public static final String[] DOWNLOAD_SUFFIXES = {"start", "stop", "update_progress", "ok", "wait", "error"};

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(MyApplication.instance).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        // Null is accepted so callers can unregister a receiver that was never created.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.instance).unregisterReceiver(receiver);
        }
    }

    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    /**
     * A filter for the six "prefix_download_*" actions.
     */
    public static IntentFilter getDownloadFilter(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String suffix : DOWNLOAD_SUFFIXES) {
            // Prefix "book" yields "book_download_start" through "book_download_error".
            filter.addAction(prefix + "_download_" + suffix);
        }
        return filter;
    }

    /**
     * Progress goes out as given; receivers decide what range it means.
     */
    public static void sendLessonDownload(String suffix, int courseId, int lessonNo, int progress) {
        sendLocalBroadcast(new Intent("lesson_download_" + suffix).putExtra("KEY_PARAM_COURSE_ID", courseId)
                .putExtra("KEY_PARAM_LESSON_NO", lessonNo).putExtra("KEY_PARAM_LESSON_PROGRESS", progress));
    }

    public static void sendBookDownload(String suffix, int bookId, int progress) {
        sendLocalBroadcast(new Intent("book_download_" + suffix).putExtra("KEY_PARAM_BOOK_ID", bookId)
                .putExtra("KEY_PARAM_BOOK_PROGRESS", progress));
    }

    /**
     * type 1 book, 2 series
     */
    public static void sendBuySuccess(int goodsId, int type) {
        // Receivers read the id from "KEY_PARAM_GOODS_ID" and the type from
        // "KEY_PARAM_GOODS_TYPE".
        sendLocalBroadcast(new Intent(ACTION_BUY_SUCCESS).putExtra("KEY_PARAM_GOODS_ID", goodsId)
                .putExtra("KEY_PARAM_GOODS_TYPE", type));
    }

    public static void sendBSRefresh() {
        sendLocalBroadcast(new Intent(ACTION_BS_REFRESH));
    }

    public static void sendAddDelCollectionToBS() {
        sendLocalBroadcast(new Intent(ACTION_ADD_DEL_COLLECTION));
    }

    /**
     * Books and series share the id key; only the action tells them apart.
     */
    public static void sendBookDelCollToDetail(int bookId) {
        sendLocalBroadcast(new Intent(ACTION_BOOK_DEL_COLL).putExtra("KEY_PARAM_GOODS_ID", bookId));
    }

    public static void sendSeriesDelCollToDetail(int seriesId) {
        sendLocalBroadcast(new Intent(ACTION_SERIES_DEL_COLL).putExtra("KEY_PARAM_GOODS_ID", seriesId));
    }
}
