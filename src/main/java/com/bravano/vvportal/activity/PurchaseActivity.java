/*
 * Lists the user's store purchases, each with its local download status. The list is fetched on
 * the application's pool and handed to the adapter on the UI thread. A download click first marks
 * the row waiting. It then fetches the book or series JSON on the pool, adds it to the collection,
 * asks the shelf to reload and queues it with DownloadManager. A receiver for book download
 * broadcasts maps each action to a row status. Store or parse failures on either path end in
 * BookshelfWorker.showStoreError.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.StoreWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's purchases from the store. Download puts an item on the shelf and downloads it; the
 * cover opens it.
 */
public class PurchaseActivity extends Activity implements PurchaseHolder.PurchaseClickListener {

    private PurchaseAdapter adapter;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        RecyclerView rv = findViewById(R.id.rv_purchase);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PurchaseAdapter(this, this);
        rv.setAdapter(adapter);
        mReceiver = new PurchaseReceiver();
        BroadcastTool.registerLocalReceiver(mReceiver, BroadcastTool.getDownloadFilter("book"));
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<Purchase> purchases = StoreWorker.getPurchases();
                    for (Purchase p : purchases) {
                        // Element 0 of getDownloadState is the status, and the progress is not
                        // used here. The purchase type selects the book (1) or series (2) state,
                        // and a purchase never downloaded gets 0.
                        p.dStatus = DatabaseWorker.getDownloadState(p.type, p.id)[0];
                    }
                    // The adapter is only touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshData(purchases);
                        }
                    });
                } catch (Exception e) {
                    // Any failure of the store fetch or of the database reads ends here, still on
                    // the pool thread.
                    BookshelfWorker.showStoreError(PurchaseActivity.this);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onDownloadClick(View v, final Purchase p, int pos) {
        // 4 is the waiting status, as in the download table. It is shown at once, before any
        // network work starts.
        p.dStatus = 4;
        adapter.notifyItemChanged(pos);
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (p.type == 1) {
                        String json = StoreWorker.getBookJson(p.id);
                        // addCount is 0 because a single book has no new-book count.
                        DatabaseWorker.addCollection(1, p.id, json, 0);
                        // Sent before the download is queued, so the shelf's reload is requested
                        // before any of the item's download broadcasts are sent.
                        BroadcastTool.sendAddDelCollectionToBS();
                        DownloadManager.getInstance().downloadBook(StoreWorker.parseBook(new JSONObject(json)));
                    } else {
                        String json = StoreWorker.getSeriesJson(p.id);
                        Series series = StoreWorker.parseSeries(new JSONObject(json));
                        // Every book of a newly collected series is new.
                        DatabaseWorker.addCollection(2, p.id, json, series.bookIdStr.split(",").length);
                        BroadcastTool.sendAddDelCollectionToBS();
                        DownloadManager.getInstance().downloadSeries(series);
                    }
                } catch (Exception e) {
                    // Failures of the fetch, the parse or the queueing all end here on the pool
                    // thread.
                    BookshelfWorker.showStoreError(PurchaseActivity.this);
                }
            }
        });
    }

    @Override
    public void onCoverClick(View v, Purchase p, int pos) {
        // Type 1 opens the book directly. Anything else opens the series screen.
        if (p.type == 1) {
            BookshelfWorker.openBook(this, p.id);
        } else {
            startActivity(new Intent(this, SeriesActivity.class).putExtra(SeriesActivity.KEY_SERIES_ID, p.id));
        }
    }

    class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Maps the action's ending to a row status: _ok gives 3, _stop or _error gives 2, and
            // every other action gives 1. For example, book_download_update_progress and
            // book_download_wait both give 1.
            int status = action.endsWith("_ok") ? 3 : action.endsWith("_stop") || action.endsWith("_error") ? 2 : 1;
            // The book id defaults to -1 when the intent carries none.
            adapter.setBookStatus(intent.getIntExtra("KEY_PARAM_BOOK_ID", -1), status);
        }
    }
}
