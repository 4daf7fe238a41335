/*
 * Turns a shelf item into the ids of its books and applies download stops, download state clearing
 * and file deletion to each of those ids. The database, download manager and file tool are reached
 * only through these calls.
 */
package com.bravano.vvportal.worker.uiworker;

import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.FileTool;

import java.util.ArrayList;

/**
 * Downloads and files of shelf items; a series acts through each of its books.
 */
public class BookViewerWorker {

    private static BookViewerWorker instance;

    public static synchronized BookViewerWorker getInstance() {
        // Created lazily and shared by all callers. The synchronized method keeps two threads from
        // making two instances.
        if (instance == null) instance = new BookViewerWorker();
        return instance;
    }

    public static ArrayList<Integer> getBookIds(ShelfItem item) {
        // Any type other than 1 expects goods to be a Series.
        if (item.type != 1) return getBookIds((Series) item.goods);
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(item.goods.id);
        return ids;
    }

    public static ArrayList<Integer> getBookIds(Series series) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String id : series.bookIdStr.split(",")) {
            // "3, 5,7" gives [3, 5, 7]. An empty or non-numeric piece throws
            // NumberFormatException.
            ids.add(Integer.parseInt(id.trim()));
        }
        return ids;
    }

    public void stopDownloadByItem(ShelfItem item) {
        for (int id : getBookIds(item)) {
            DownloadManager.getInstance().stopBook(id);
        }
    }

    public void clearDownloadInfoByItem(ShelfItem item) {
        for (int id : getBookIds(item)) {
            // Each book's state is cleared under type 1, and then the item's own state under its
            // type. For a single book, that is the same row twice.
            DatabaseWorker.clearDownloadState(1, id);
        }
        DatabaseWorker.clearDownloadState(item.type, item.goods.id);
    }

    public void deleteFileByItem(ShelfItem item, boolean inQueue) {
        for (int id : getBookIds(item)) {
            // Both the downloaded course files and the decrypted media cache of each book are
            // removed.
            FileTool.deleteDir(FileTool.getCourseDir(id));
            FileTool.deleteDir(FileTool.getMediaCacheDir(id));
        }
    }
}
