/*
 * Tests the bookshelf and series screens of MainActivity against collections written straight into
 * the database. shelf builds the shelf from (type, id) pairs and lays out the list once the
 * adapter holds one row more than the stored items; that extra row sits at position 0, so item
 * rows start at 1. Other tests call BookshelfAdapter methods directly to check that download
 * state, purchase and count changes reach the right item even when positions shift or a reload is
 * pending.
 */
package com.bravano.vvportal;

import static com.bravano.vvportal.TestStore.layout;
import static com.bravano.vvportal.TestStore.text;
import static com.bravano.vvportal.TestStore.view;
import static com.bravano.vvportal.TestStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.activity.MainActivity;
import com.bravano.vvportal.activity.SeriesActivity;
import com.bravano.vvportal.billing.BillingStandIn;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.worker.StoreWorker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestStore.start();
    }

    /** Collects the books (type 1) and the series (type 2) in this order, newest last. */
    private static RecyclerView shelf(int... items) throws Exception {
        for (int i = 0; i < items.length; i += 2) {
            // Each pair is (type, id): type 1 stores the book's JSON and type 2 the series' JSON,
            // and the last argument is 2 for every entry.
            DatabaseWorker.addCollection(items[i], items[i + 1], items[i] == 1 ? StoreWorker.getBookJson(items[i + 1])
                    : StoreWorker.getSeriesJson(items[i + 1]), 2);
            // The 2 ms pause gives each entry a later time than the one before, which fixes the
            // shelf's order as newest first.
            Thread.sleep(2);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_bookshelf);
        waitFor(() -> rv.getAdapter().getItemCount() == DatabaseWorker.getShelfItems().size() + 1);
        layout(rv);
        return rv;
    }

    @Test
    public void shelfShowsItemsAndRemovingSeriesRemovesItsBooks() throws Exception {
        // Book 302 is saved as downloading at 40, so its row reads Downloading.
        DatabaseWorker.saveDownloadState(1, 302, 1, 40);
        // book 30 is not in the series' "302,303", though its id is part of that text
        DatabaseWorker.addCollection(1, 30, new JSONObject(StoreWorker.getBookJson(201)).put("id", 30).toString(), 2);
        Thread.sleep(2);
        // Newest first puts series 301 at row 1 with "2 new" and book 302 at row 2.
        RecyclerView rv = shelf(1, 302, 2, 301);
        assertEquals("Home Garden Series", text(rv, 1, R.id.tv_bs_name));
        assertEquals("2 new", text(rv, 1, R.id.tv_bs_count));
        assertEquals("Downloading", text(rv, 2, R.id.tv_bs_state));

        // A long press shows the delete button; deleting the series also removes book 302, leaving
        // only the extra row and book 30.
        assertTrue(view(rv, 1, R.id.iv_bs_cover).performLongClick());
        assertEquals(View.VISIBLE, view(rv, 1, R.id.btn_bs_delete).getVisibility());
        view(rv, 1, R.id.btn_bs_delete).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(30, DatabaseWorker.getShelfItems().get(0).goods.id);
    }

    @Test
    public void tapOpensSeriesAndResetsItsCount() throws Exception {
        RecyclerView rv = shelf(2, 301);
        // The tap opens SeriesActivity and sets the series' addBookCount in the database back to
        // 0.
        view(rv, 1, R.id.iv_bs_cover).performClick();
        Intent next = shadowOf(MyApplication.instance).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, ((Series) DatabaseWorker.getShelfItems().get(0).goods).addBookCount);

        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, next).setup().get();
        RecyclerView books = series.findViewById(R.id.rv_series);
        // The series screen lists its two books, and tapping the first opens the video viewer.
        waitFor(() -> books.getAdapter().getItemCount() == 2);
        layout(books);
        assertEquals("Seed Starting Video Course", text(books, 0, R.id.tv_bs_name));
        view(books, 0, R.id.iv_bs_cover).performClick();
        waitFor(() -> shadowOf(series).peekNextStartedActivity() != null);
        assertEquals(ContentVideoActivity.class.getName(), shadowOf(series).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seriesStateIsSummedFromItsBooks() throws Exception {
        BillingStandIn.setPayForTest(true);
        // With 302 at state 3 and progress 100 and 303 at state 1 and progress 20, the series
        // shows their average, (100 + 20) / 2 = 60, with state 1; once 303 finishes, the series
        // reaches state 3.
        BillingStandIn.pay(301);
        DatabaseWorker.saveDownloadState(1, 302, 3, 100);
        RecyclerView rv = shelf(2, 301);
        BookshelfAdapter adapter = (BookshelfAdapter) rv.getAdapter();
        DatabaseWorker.saveDownloadState(1, 303, 1, 20);
        adapter.updateProgress(303, 20);
        waitFor(() -> adapter.getItems().get(0).goods.dProgress == 60);
        assertEquals(1, adapter.getItems().get(0).goods.dStatus);
        adapter.downloadFinish(303);
        waitFor(() -> adapter.getItems().get(0).goods.dStatus == 3);
    }

    @Test
    public void downloadEndingWhileTheShelfReloadsKeepsItsState() throws Exception {
        DatabaseWorker.saveDownloadState(1, 201, 4, 0);
        RecyclerView rv = shelf(1, 201);
        BroadcastTool.sendAddDelCollectionToBS();
        shadowOf(Looper.getMainLooper()).idle();
        // a reload that reads the database elsewhere posts its result by now
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        DatabaseWorker.saveDownloadState(1, 201, 3, 100);
        // sendBroadcastSync delivers ok before the queued reload runs, so the reload's older state
        // must not overwrite the Downloaded state saved just above.
        LocalBroadcastManager.getInstance(MyApplication.instance)
                .sendBroadcastSync(new Intent("book_download_ok").putExtra("KEY_PARAM_BOOK_ID", 201));
        waitFor(() -> true);
        layout(rv);
        assertEquals("Downloaded", text(rv, 1, R.id.tv_bs_state));
    }

    @Test
    public void stalePositionLeavesTheRowAloneAndChargeChangeStopsDownload() throws Exception {
        RecyclerView rv = shelf(1, 201, 1, 101, 2, 301, 1, 302);
        BookshelfAdapter adapter = (BookshelfAdapter) rv.getAdapter();
        ArrayList<ShelfItem> items = new ArrayList<>(adapter.getItems());
        // [302, 301, 101, 201]: 301 sits at 2 and 101 at 3; once 302 leaves, 101 and 201 sit there
        // until the rows bind again
        adapter.remove(302, 1);
        // These calls name 101 and 301 while the rows have shifted; the old entry for 201 must
        // keep status 0 and payed 1.
        adapter.downloadFinish(101);
        adapter.buySuccess(101, 1);
        adapter.setAddCountDef(301);
        assertEquals(0, items.get(3).goods.dStatus);
        assertEquals(1, items.get(3).goods.payed);

        // [301, 101, 201]: 201 turns paid and 101 turns free; only the unpaid one stops
        ArrayList<ShelfItem> fresh = DatabaseWorker.getShelfItems();
        ((Book) fresh.get(2).goods).charge = 3;
        ((Book) fresh.get(1).goods).charge = 1;
        fresh.get(1).goods.dStatus = 1;
        fresh.get(2).goods.dStatus = 1;
        // After the refresh the stopped book has status 2, and the other keeps status 1.
        adapter.refreshShelfData(fresh, null);
        assertEquals(2, fresh.get(2).goods.dStatus);
        assertEquals(1, fresh.get(1).goods.dStatus);
    }
}
