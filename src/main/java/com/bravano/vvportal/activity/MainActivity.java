/*
 * Shows the bookshelf as a grid whose first cell, the reading-record header, spans the whole row.
 * The adapter is filled from the database on the main thread by loadShelf. A local receiver then
 * keeps it current. Book download broadcasts update single items by book id, a purchase marks
 * goods bought, and any other action reloads the whole shelf. A click on a book opens it, while a
 * click on a series clears its new-book count and opens SeriesActivity. The receiver is registered
 * in onCreate and must be unregistered in onDestroy.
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
import android.view.Menu;
import android.view.MenuItem;

import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

/**
 * The bookshelf, the launcher screen: the reading records in the header, then the collected
 * courses and series.
 */
public class MainActivity extends Activity implements BookshelfBodyHolder.OnBSItemClickListener, BookshelfHeadHolder.OnRecordClickListener {

    private BookshelfAdapter adapter;
    private BroadcastReceiver mReceiver;

    // what 0: a series row (obj, its position) whose download state changed
    private final Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any other what value is taken and ignored. Returning true means the Handler's own
            // handleMessage is not called.
            if (msg.what == 0) adapter.notifyItemChanged((Integer) msg.obj);
            return true;
        }
    });

    /**
     * Every message, whatever its what, goes to the adapter's getIsShowAndHideWhileIsShow. Both
     * handlers are created on the main thread, so their callbacks run there.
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
        setContentView(R.layout.activity_main);
        RecyclerView rv = findViewById(R.id.rv_bookshelf);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, DimensionTool.isPad() ? 5 : 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the header and takes the full span count, so it fills a row by
                // itself. Every other item takes one cell, for example three per row on a phone.
                return position == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
        rv.setLayoutManager(layoutManager);
        // This activity is passed as both click listeners, the shelf item listener and the record
        // listener.
        adapter = new BookshelfAdapter(this, longClickHandler, progressHandler, this, this);
        rv.setAdapter(adapter);

        // The book download filter is widened with the shelf-level actions. The receiver's default
        // branch handles those by reloading.
        IntentFilter filter = BroadcastTool.getDownloadFilter("book");
        filter.addAction(BroadcastTool.ACTION_BS_REFRESH);
        filter.addAction(BroadcastTool.ACTION_ADD_DEL_COLLECTION);
        filter.addAction(BroadcastTool.ACTION_QUIT_VIEWER);
        filter.addAction(BroadcastTool.ACTION_BUY_SUCCESS);
        mReceiver = new BookshelfReceiver();
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
        loadShelf();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate. The receiver refers to this activity's adapter.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    /**
     * Reads the shelf on the main thread, where the download broadcasts arrive, so that none of
     * them falls between the read and the refresh.
     */
    private void loadShelf() {
        adapter.refreshShelfData(DatabaseWorker.getShelfItems(), DatabaseWorker.getRecords());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_purchases) {
            startActivity(new Intent(this, PurchaseActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBSItemClick(ShelfItem item, int position, int from) {
        // Type 1 is a book. Any other type is handled as a series.
        if (item.type == 1) {
            BookshelfWorker.openBook(this, item.goods.id);
        } else {
            // Resets the series' new-book count through the adapter before the series screen
            // opens.
            adapter.setAddCountDef(item.goods.id);
            startActivity(new Intent(this, SeriesActivity.class).putExtra(SeriesActivity.KEY_SERIES_ID, item.goods.id));
        }
    }

    @Override
    public void onBSDeleteClick(ShelfItem item, int position, int from) {
        // The adapter removes the item by goods id and type, not by position.
        adapter.remove(item.goods.id, item.type);
    }

    @Override
    public void onRecordClick(Book book) {
        BookshelfWorker.openBook(this, book.id);
    }

    class BookshelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is -1 when the intent carries no book id, as with the non-download actions.
            int id = intent.getIntExtra("KEY_PARAM_BOOK_ID", -1);
            switch (intent.getAction()) {
                case BroadcastTool.ACTION_BUY_SUCCESS:
                    // Goods id and type are read from the intent and default to -1 when absent.
                    adapter.buySuccess(intent.getIntExtra("KEY_PARAM_GOODS_ID", -1), intent.getIntExtra("KEY_PARAM_GOODS_TYPE", -1));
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
                case "book_download_stop":
                // A stop and an error both leave the book stopped on the shelf.
                case "book_download_error":
                    adapter.downloadStop(id);
                    break;
                default:
                    // Every other action, including the refresh, collection and viewer-quit
                    // actions added in onCreate, rereads the whole shelf from the database.
                    loadShelf();
            }
        }
    }
}
