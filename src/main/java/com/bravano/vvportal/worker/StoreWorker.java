/*
 * Every request goes through open, which resolves the path against the store address and throws
 * IOException for any status other than 200. getJson buffers a whole response into a string, while
 * download streams a response into a file. Both use copy, which can report progress. The parse
 * methods turn JSON into Purchase, Book, Series and Course objects, and getBook, getSeriesBooks
 * and getCourse fetch and parse in a single call. Books and series share their common fields
 * through parseGoods.
 */
package com.bravano.vvportal.worker;

import android.preference.PreferenceManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.billing.BillingStandIn;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads the store: purchases.json, book/&lt;id&gt;.json, series/&lt;id&gt;.json (with its books),
 * course/&lt;id&gt;.json (with its lessons), and the files these name. Runs off the main thread.
 */
public class StoreWorker {

    /**
     * Gets the download's progress (0..100); returns false to stop it.
     */
    public interface OnProgressListener {
        boolean onProgress(int progress);
    }

    /**
     * The store's address: the "store_url" preference, else the string resource.
     */
    public static String getStoreUrl() {
        MyApplication app = MyApplication.instance;
        // Uses the "store_url" default preference when one is set, and falls back to the store_url
        // string resource.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("store_url", app.getString(R.string.store_url));
    }

    public static String getUrl(String path) {
        // Paths that begin with "http", including https, are used as they are. Other paths are
        // appended to the store address with no separator added.
        return path.startsWith("http") ? path : getStoreUrl() + path;
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getUrl(path)).openConnection();
        // Connecting and reading each give up after 10 seconds.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // Asking for the response code sends the request.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
        }
        return conn;
    }

    public static String getJson(String path) throws IOException {
        HttpURLConnection conn = open(path);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With length -1 and no listener, progress is never reported.
            copy(in, out, -1, null);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads into dest through a partial file that is renamed when complete. Returns false when
     * the listener stopped it.
     */
    public static boolean download(String path, File dest, OnProgressListener listener) throws IOException {
        // dest only appears once the whole body is written, because the file is written as dest
        // plus ".part" first.
        File part = new File(dest.getPath() + ".part");
        dest.getParentFile().mkdirs();
        HttpURLConnection conn = open(path);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            // A false return here means the listener stopped the copy.
            if (!copy(in, out, conn.getContentLength(), listener)) return false;
        } finally {
            conn.disconnect();
        }
        // A failed rename is reported as IOException.
        if (!part.renameTo(dest)) throw new IOException("cannot write " + dest);
        return true;
    }

    private static boolean copy(InputStream in, OutputStream out, long length, OnProgressListener listener) throws IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            done += n;
            // The listener is called after every chunk. Long arithmetic keeps done*100 from
            // overflowing: 50000 bytes of 200000 gives 25. When the length is unknown (0 or
            // below), it reports 0.
            if (listener != null && !listener.onProgress(length > 0 ? (int) (done * 100 / length) : 0)) {
                return false;
            }
        }
        return true;
    }

    public static ArrayList<Purchase> getPurchases() throws IOException, JSONException {
        // id and type are required and throw JSONException when missing. The other fields fall
        // back to 0 or "".
        JSONArray array = new JSONArray(getJson("purchases.json"));
        ArrayList<Purchase> purchases = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Purchase p = new Purchase();
            p.id = o.getInt("id");
            p.type = o.getInt("type");
            p.goodsType = o.optInt("goodsType");
            p.companyIdentifier = o.optString("companyIdentifier");
            p.identifier = o.optString("identifier");
            p.cover = o.optString("cover");
            p.name = o.optString("name");
            p.author = o.optString("author");
            p.category = o.optString("category");
            purchases.add(p);
        }
        return purchases;
    }

    public static String getBookJson(int id) throws IOException {
        return getJson("book/" + id + ".json");
    }

    public static String getSeriesJson(int id) throws IOException {
        return getJson("series/" + id + ".json");
    }

    private static void parseGoods(JSONObject o, Goods goods) {
        // Missing fields become 0 or "".
        goods.id = o.optInt("id");
        goods.payed = o.optInt("payed");
        goods.name = o.optString("name");
        goods.cover = o.optString("cover");
        goods.companyIdentifier = o.optString("companyIdentifier");
        goods.identifier = o.optString("identifier");
        // The store's own record of a purchase made through billing.
        if (BillingStandIn.isBought(goods.id)) goods.payed = 2;
    }

    public static Book parseBook(JSONObject o) {
        Book book = new Book();
        parseGoods(o, book);
        book.charge = o.optInt("charge");
        book.companyId = o.optInt("companyId");
        book.type = o.optInt("type");
        return book;
    }

    public static Series parseSeries(JSONObject o) {
        Series series = new Series();
        parseGoods(o, series);
        // A comma-separated id list, which BookViewerWorker.getBookIds later splits.
        series.bookIdStr = o.optString("bookIdStr");
        return series;
    }

    public static Book getBook(int id) throws IOException, JSONException {
        return parseBook(new JSONObject(getBookJson(id)));
    }

    public static ArrayList<Book> getSeriesBooks(int seriesId) throws IOException, JSONException {
        // Throws JSONException when the "books" array is missing.
        JSONArray array = new JSONObject(getSeriesJson(seriesId)).getJSONArray("books");
        ArrayList<Book> books = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            books.add(parseBook(array.getJSONObject(i)));
        }
        return books;
    }

    public static Course getCourse(int id) throws IOException, JSONException {
        JSONObject o = new JSONObject(getJson("course/" + id + ".json"));
        Course course = new Course();
        // Course ids, type and trial count are required, as are each lesson's lessonNo and
        // lessonFileUrl.
        course.courseId = o.getInt("courseId");
        course.courseType = o.getInt("courseType");
        course.courseTrial = o.getInt("courseTrial");
        JSONArray array = o.getJSONArray("lessons");
        for (int i = 0; i < array.length(); i++) {
            JSONObject l = array.getJSONObject(i);
            Lesson lesson = new Lesson();
            lesson.lessonNo = l.getInt("lessonNo");
            lesson.lessonName = l.optString("lessonName");
            lesson.lessonDuration = l.optInt("lessonDuration");
            // Each lesson takes the course's id instead of reading one from its own JSON.
            lesson.lessonCourseId = course.courseId;
            lesson.lessonFileUrl = l.getString("lessonFileUrl");
            lesson.lessonHasSubtitle = l.optInt("lessonHasSubtitle");
            lesson.lessonSubtitleUrl = l.optString("lessonSubtitleUrl");
            course.mLessons.add(lesson);
        }
        // The count comes from the lessons actually parsed.
        course.courseLessonCount = course.mLessons.size();
        return course;
    }
}
