/*
 * Stores the app's local data in one SQLite database, reached through a lazily created helper.
 * There are three tables: collection keyed by (type, goods_id), record keyed by book_id, and
 * download keyed by (type, goods_id). Shelf items and reading records are kept as store JSON and
 * parsed back with StoreWorker on read, and each shelf item is joined with its download state.
 * Every write to a keyed row either replaces the row or updates it in place before inserting, so
 * repeating a write never adds a duplicate row. All methods are static and open the database on
 * first use.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.worker.StoreWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The collection (the shelf's items, kept as the store's JSON), the reading records and the
 * download states of books and series.
 */
public class DatabaseWorker {

    private static DBHelper helper;

    /**
     * Synchronized so that concurrent first calls from the pool and the main thread create one
     * helper. The helper's getWritableDatabase keeps returning the database it opened.
     */
    private static synchronized SQLiteDatabase db() {
        if (helper == null) helper = new DBHelper();
        return helper.getWritableDatabase();
    }

    static class DBHelper extends SQLiteOpenHelper {

        DBHelper() {
            // Uses MyApplication.instance as the context, so it must not run before the
            // application's onCreate.
            super(MyApplication.instance, "vvportal.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Keying by type and id lets a book and a series with the same id both be collected.
            db.execSQL("CREATE TABLE collection (type INTEGER, goods_id INTEGER, json TEXT, collect_time INTEGER,"
                    + " add_count INTEGER, PRIMARY KEY (type, goods_id))");
            db.execSQL("CREATE TABLE record (book_id INTEGER PRIMARY KEY, last_lesson INTEGER, last_position INTEGER,"
                    + " time INTEGER, json TEXT)");
            db.execSQL("CREATE TABLE download (type INTEGER, goods_id INTEGER, status INTEGER, progress INTEGER,"
                    + " PRIMARY KEY (type, goods_id))");
        }

        /**
         * Runs once a process: downloads do not outlive it, so what was downloading (1) or
         * waiting (4) is now stopped (2).
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            db.execSQL("UPDATE download SET status = 2 WHERE status IN (1, 4)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Turns each value into its string form for selection arguments. For example, (2, 17) becomes
     * {"2", "17"}.
     */
    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = String.valueOf(values[i]);
        return a;
    }

    /**
     * type 1 book, 2 series; addCount is a series' count of new books.
     */
    public static void addCollection(int type, int goodsId, String json, int addCount) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("goods_id", goodsId);
        values.put("json", json);
        values.put("collect_time", System.currentTimeMillis());
        values.put("add_count", addCount);
        // Collecting an item again replaces its row. That gives it a new collect_time, which moves
        // it to the top of the shelf, and resets add_count to the value given.
        db().insertWithOnConflict("collection", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The shelf, newest first, with each item's download state.
     */
    public static ArrayList<ShelfItem> getShelfItems() {
        ArrayList<ShelfItem> items = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT type, json, collect_time, add_count FROM collection ORDER BY collect_time DESC", null)) {
            while (c.moveToNext()) {
                int type = c.getInt(0);
                JSONObject o = new JSONObject(c.getString(1));
                Goods goods;
                // Type 1 is parsed as a book. Anything else is parsed as a series carrying its
                // stored new-book count.
                if (type == 1) {
                    goods = StoreWorker.parseBook(o);
                } else {
                    Series series = StoreWorker.parseSeries(o);
                    series.addBookCount = c.getInt(3);
                    goods = series;
                }
                // One download-state query per shelf item. Items never downloaded get status 0 and
                // progress 0.
                int[] state = getDownloadState(type, goods.id);
                goods.dStatus = state[0];
                goods.dProgress = state[1];
                // c.getPosition() is the row's 0-based index in the newest-first order.
                items.add(new ShelfItem(type, c.getLong(2), c.getPosition(), goods));
            }
        } catch (JSONException e) {
            // A stored JSON that fails to parse becomes an unchecked exception, so one broken row
            // fails the whole read.
            throw new IllegalStateException(e);
        }
        return items;
    }

    /**
     * The item leaves the collection.
     */
    public static void removeRecordByItem(ShelfItem item) {
        // Only the collection row is deleted. The item's record and download rows stay.
        db().delete("collection", "type = ? AND goods_id = ?", args(item.type, item.goods.id));
    }

    public static void delCollBookFromList(ArrayList<ShelfItem> items) {
        for (ShelfItem item : items) {
            removeRecordByItem(item);
        }
    }

    public static void setAddCountDef(int seriesId) {
        ContentValues values = new ContentValues();
        values.put("add_count", 0);
        // The type = 2 condition limits the reset to series.
        db().update("collection", values, "type = 2 AND goods_id = ?", args(seriesId));
    }

    /**
     * Keeps the opened book for the reading records.
     */
    public static void saveRecordBook(int bookId, String json) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        values.put("time", System.currentTimeMillis());
        // Updates first. A book that already has a record only changes json and time, keeping its
        // lesson and position. Otherwise a new record starts at lesson 1, position 0.
        if (db().update("record", values, "book_id = ?", args(bookId)) == 0) {
            values.put("book_id", bookId);
            values.put("last_lesson", 1);
            values.put("last_position", 0);
            db().insert("record", null, values);
        }
    }

    public static void insertRecord(int bookId, int lessonNo, int position) {
        ContentValues values = new ContentValues();
        values.put("last_lesson", lessonNo);
        values.put("last_position", position);
        values.put("time", System.currentTimeMillis());
        // A record created here has no json, so getRecords leaves it out until saveRecordBook adds
        // one.
        if (db().update("record", values, "book_id = ?", args(bookId)) == 0) {
            values.put("book_id", bookId);
            db().insert("record", null, values);
        }
    }

    /**
     * {last lesson, its position}, or null when the book has no record.
     */
    public static int[] getRecord(int bookId) {
        try (Cursor c = db().rawQuery("SELECT last_lesson, last_position FROM record WHERE book_id = ?", args(bookId))) {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        }
    }

    /**
     * The books read, last read first.
     */
    public static ArrayList<Book> getRecords() {
        ArrayList<Book> books = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT json FROM record WHERE json IS NOT NULL ORDER BY time DESC", null)) {
            while (c.moveToNext()) {
                books.add(StoreWorker.parseBook(new JSONObject(c.getString(0))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return books;
    }

    public static void saveDownloadState(int type, int goodsId, int status, int progress) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("goods_id", goodsId);
        values.put("status", status);
        values.put("progress", progress);
        // Replaces any earlier state of the same type and id.
        db().insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * {status, progress}; {0, 0} when nothing was downloaded.
     */
    public static int[] getDownloadState(int type, int goodsId) {
        try (Cursor c = db().rawQuery("SELECT status, progress FROM download WHERE type = ? AND goods_id = ?", args(type, goodsId))) {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : new int[]{0, 0};
        }
    }

    public static void clearDownloadState(int type, int goodsId) {
        db().delete("download", "type = ? AND goods_id = ?", args(type, goodsId));
    }
}
