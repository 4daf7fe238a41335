package com.bravano.vvportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.util.SparseBooleanArray;
import android.widget.TextView;

import com.bravano.vvportal.billing.BillingStandIn;
import com.bravano.vvportal.billing.SignInStandIn;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Serves stubs/store on 127.0.0.1 for a test, and points the app's store setting at it. */
public class TestStore {
    /** Paths that answer 404. */
    public static final Set<String> missing = ConcurrentHashMap.newKeySet();
    /** While set, lesson files wait for it before they are sent. */
    public static volatile CountDownLatch gate;
    private static HttpServer server;

    public static void start() throws Exception {
        reset("com.bravano.vvportal.database.DatabaseWorker", "helper");
        reset("com.bravano.vvportal.download.DownloadManager", "instance");
        // or the receivers of earlier tests' screens and services would get this test's broadcasts
        reset("android.support.v4.content.LocalBroadcastManager", "mInstance");
        missing.clear();
        gate = null;
        BillingStandIn.setPayForTest(false);
        SignInStandIn.setMemberForTest(null);
        Field bought = BillingStandIn.class.getDeclaredField("bought");
        bought.setAccessible(true);
        ((SparseBooleanArray) bought.get(null)).clear();
        // as on a device, where subtitles are kept
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath().substring(1);
                File f = new File("stubs/store", path);
                try {
                    CountDownLatch g = gate;
                    if (g != null && path.startsWith("lesson/")) g.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                if (missing.contains(path) || !f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    byte[] data = Files.readAllBytes(f.toPath());
                    ex.sendResponseHeaders(200, data.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(data);
                    }
                }
                ex.close();
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit()
                .putString("store_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    /** Singletons outlive Robolectric's application; each test starts them anew. */
    private static void reset(String cls, String field) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lays out a list so that its rows are bound. */
    public static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
    }

    /** The row's view with this id. */
    public static <T extends View> T view(RecyclerView rv, int pos, int id) {
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    public static String text(RecyclerView rv, int pos, int id) {
        return ((TextView) view(rv, pos, id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
