package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.activity.MainActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.worker.StoreWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestStore.start();
    }

    private static String text(RecyclerView rv, int pos, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void shelfShowsItemsAndRemovingSeriesRemovesItsBooks() throws Exception {
        DatabaseWorker.addCollection(1, 302, StoreWorker.getBookJson(302), 0);
        Thread.sleep(5);
        DatabaseWorker.addCollection(2, 301, StoreWorker.getSeriesJson(301), 2);
        DatabaseWorker.saveDownloadState(1, 302, 1, 40);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView rv = activity.findViewById(R.id.rv_bookshelf);
        TestStore.waitFor(() -> rv.getAdapter().getItemCount() == 3);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        assertEquals("Home Garden Series", text(rv, 1, R.id.tv_bs_name));
        assertEquals("2 new", text(rv, 1, R.id.tv_bs_count));
        assertEquals("Downloading", text(rv, 2, R.id.tv_bs_state));

        View series = rv.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(series.findViewById(R.id.iv_bs_cover).performLongClick());
        assertEquals(View.VISIBLE, series.findViewById(R.id.btn_bs_delete).getVisibility());
        series.findViewById(R.id.btn_bs_delete).performClick();
        TestStore.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(0, DatabaseWorker.getShelfItems().size());
    }
}
