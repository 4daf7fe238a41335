/*
 * Shows the books of one series in a grid, each with its download status and progress. The series
 * id comes from the intent. On the application's pool the books are fetched from the store and
 * given their stored state, then passed to the adapter on the UI thread. A receiver updates single
 * books from the download broadcasts and marks bought books. A click opens the book. A delete
 * stops and clears that book's download on the pool, then resets its row on the UI thread.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfSeriesAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.StoreWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;

/**
 * The books of one series, with their download states.
 */
public class SeriesActivity extends Activity implements BookshelfBodyHolder.OnBSItemClickListener {

    /**
     * Intent extra that carries the series id. onCreate reads it with -1 as the default.
     */
    public static final String KEY_SERIES_ID = "KEY_SERIES_ID";

    private BookshelfSeriesAdapter adapter;
    private BroadcastReceiver mReceiver;

    /**
     * Every message goes to the adapter's getIsShowAndHideWhileIsShow. The handler is created on
     * the main thread, so the callback runs there.
     */
    private final Handler longClickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            adapter.getIsShowAndHideWhileIsShow();
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        RecyclerView rv = findViewById(R.id.rv_series);
        // Five columns on a pad, three otherwise. Unlike the shelf, there is no full-width header,
        // so every book takes one cell.
        rv.setLayoutManager(new GridLayoutManager(this, DimensionTool.isPad() ? 5 : 3));
        // Starts with an empty list until the store fetch below completes.
        adapter = new BookshelfSeriesAdapter(this, longClickHandler, new ArrayList<Book>(), this);
        rv.setAdapter(adapter);
        // Book download actions plus purchase success. Every other action in the filter reaches
        // the receiver's default branch.
        IntentFilter filter = BroadcastTool.getDownloadFilter("book");
        filter.addAction(BroadcastTool.ACTION_BUY_SUCCESS);
        mReceiver = new SeriesReceiver();
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
        // Read on the main thread and captured for the pool task. A missing extra passes -1 to the
        // store.
        final int seriesId = getIntent().getIntExtra(KEY_SERIES_ID, -1);
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<Book> books = StoreWorker.getSeriesBooks(seriesId);
                    for (Book book : books) {
                        // Type 1 selects the book state. A book never downloaded reads {0, 0}.
                        int[] state = DatabaseWorker.getDownloadState(1, book.id);
                        book.dStatus = state[0];
                        book.dProgress = state[1];
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshData(books);
                        }
                    });
                } catch (Exception e) {
                    // Called from the pool thread when the store fetch or a database read fails.
                    BookshelfWorker.showStoreError(SeriesActivity.this);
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
    public void onBSItemClick(ShelfItem item, int position, int from) {
        // The item's goods id is passed as the book id to open.
        BookshelfWorker.openBook(this, item.goods.id);
    }

    /**
     * Removes the book's download and files; it stays in the series, undownloaded.
     */
    @Override
    public void onBSDeleteClick(final ShelfItem item, final int position, int from) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The download is stopped before its recorded state and files are cleared, all off
                // the main thread.
                BookViewerWorker worker = BookViewerWorker.getInstance();
                worker.stopDownloadByItem(item);
                worker.clearDownloadInfoByItem(item);
                worker.deleteFileByItem(item, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 0 and progress 0 are what getDownloadState returns for a book
                        // with no stored state.
                        item.goods.dStatus = 0;
                        item.goods.dProgress = 0;
                        // The row is refreshed by the position captured at click time.
                        adapter.notifyItemChanged(position);
                    }
                });
            }
        });
    }

    class SeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("KEY_PARAM_BOOK_ID", -1);
            switch (intent.getAction()) {
                case BroadcastTool.ACTION_BUY_SUCCESS:
                    // The broadcast carries a goods id, while the adapter is reached by position.
                    // So every row is scanned, and each row whose id matches is marked bought.
                    for (int pos = 0; pos < adapter.getItemCount(); pos++) {
                        if (adapter.getItem(pos).id == intent.getIntExtra("KEY_PARAM_GOODS_ID", -1)) adapter.buySuccess(pos);
                    }
                    break;
                case "book_download_start":
                    adapter.downloadStart(id);
                    break;
                case "book_download_wait":
                    adapter.downloadWait(id);
                    break;
                case "book_download_update_progress":
                    adapter.updateProgress(id, intent.getIntExtra("KEY_PARAM_BOOK_PROGRESS", 0));
                    break;
                case "book_download_ok":
                    adapter.downloadFinish(id);
                    break;
                default:
                    // Every other action, including stop and error, marks the book stopped. There
                    // is no reload branch here.
                    adapter.downloadStop(id);
            }
        }
    }
}
