/*
 * Checks the purchase screen under Robolectric. setUp starts the local store through TestStore,
 * opens the activity, waits until its list holds three rows and lays the list out so each row can
 * be read. One test reads a row's texts, then taps Download on two rows and waits for the download
 * state and button text to change. The other swaps in three hand-made purchases and checks cover
 * heights, button texts, and that a tap on a downloading row puts nothing on the shelf. Every wait
 * runs the main looper through TestStore.waitFor and fails after ten seconds.
 */
package com.bravano.vvportal;

import static com.bravano.vvportal.TestStore.layout;
import static com.bravano.vvportal.TestStore.text;
import static com.bravano.vvportal.TestStore.view;
import static com.bravano.vvportal.TestStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.activity.PurchaseActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.worker.UIWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /**
     * Set anew in setUp for each test, since each test builds its own activity.
     */
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        TestStore.start();
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        rv = activity.findViewById(R.id.rv_purchase);
        // The adapter fills in after the activity starts, so the count is polled while the main
        // looper runs; rows read earlier could number fewer than three.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        // Without a layout pass no view holder is bound, and view() would get null from
        // findViewHolderForAdapterPosition.
        layout(rv);
    }

    @Test
    public void listsPurchasesAndDownloadPutsOneOnTheShelf() throws Exception {
        assertEquals("Knife Skills Video Course", text(rv, 0, R.id.tv_purchase_book_name));
        assertEquals("Author: Anna Baker", text(rv, 0, R.id.tv_purchase_book_author));
        assertEquals("Category: Cooking", text(rv, 0, R.id.tv_purchase_book_category));
        assertEquals("Download", text(rv, 1, R.id.btn_purchase_download));
        view(rv, 1, R.id.btn_purchase_download).performClick();
        // Polls until the first element of this row's download state reaches 3, and only then
        // checks the shelf.
        waitFor(() -> DatabaseWorker.getDownloadState(1, 201)[0] == 3);
        assertEquals(201, DatabaseWorker.getShelfItems().get(0).goods.id);
        waitFor(() -> "Downloaded".equals(text(rv, 1, R.id.btn_purchase_download)));

        // a series row follows the state that its books add up to; a second later, as a tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(rv, 2, R.id.btn_purchase_download).performClick();
        waitFor(() -> DatabaseWorker.getDownloadState(2, 301)[0] == 3);
        waitFor(() -> "Downloaded".equals(text(rv, 2, R.id.btn_purchase_download)));
    }

    @Test
    public void coverSizeAndButtonFollowTheRow() throws Exception {
        ArrayList<Purchase> list = new ArrayList<>();
        // Each triple is type, goodsType and dStatus in that order; the checks below expect
        // Downloaded, Downloading and Download for dStatus 3, 1 and 2.
        for (int[] p : new int[][]{{1, 3, 3}, {2, 0, 1}, {1, 2, 2}}) {
            Purchase purchase = new Purchase();
            purchase.type = p[0];
            purchase.goodsType = p[1];
            purchase.dStatus = p[2];
            purchase.name = "n";
            list.add(purchase);
        }
        ((PurchaseAdapter) rv.getAdapter()).refreshData(list);
        layout(rv);
        // Index 0 is the height expected on the first row, index 1 on the second.
        int[] size = UIWorker.calculateBookshelfSize();
        // a video course is square, a series is not
        assertEquals(size[0], view(rv, 0, R.id.purchase_cover).getLayoutParams().height);
        assertEquals(size[1], view(rv, 1, R.id.purchase_cover).getLayoutParams().height);
        assertEquals("Downloaded", text(rv, 0, R.id.btn_purchase_download));
        assertFalse(view(rv, 0, R.id.btn_purchase_download).isClickable());
        assertEquals("Downloading", text(rv, 1, R.id.btn_purchase_download));
        // a stopped download may start again
        assertEquals("Download", text(rv, 2, R.id.btn_purchase_download));

        View downloading = view(rv, 1, R.id.btn_purchase_download);
        // Idles a second before the tap, as the other test does, then taps the row whose button
        // reads Downloading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        downloading.performClick();
        // An always-true condition makes waitFor run the main looper just once, so the tap's
        // posted work finishes before the check.
        waitFor(() -> true);
        // The tap must leave the shelf empty.
        assertEquals(0, DatabaseWorker.getShelfItems().size());
    }
}
