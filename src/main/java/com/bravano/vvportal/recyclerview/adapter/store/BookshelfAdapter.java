/*
 * Drives the bookshelf grid. Position 0 is a header row showing reading records, and mShelfItems
 * fill the rows after it, so item i sits at position i + 1. Binding records each book's and
 * series' position, and the download callbacks use these positions to find an item, change its
 * goods status and refresh its row. Each callback also queues a background pass that recomputes
 * bought series containing the book and posts changed rows to mProgressHandler. refreshShelfData
 * and updateShelfData merge fresh items and stop downloads that no longer apply, and remove
 * deletes an item with its files, records and member books.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.BookshelfLongClickAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;
import java.util.Arrays;

public class BookshelfAdapter extends BookshelfLongClickAdapter {

    public static final int TYPE_HEAD = 0;
    public static final int TYPE_BODY = 1;

    // 记录当前页面的item
    private ArrayList<ShelfItem> mShelfItems;
    /**
     * Reading records shown in the header; remove returns this same list after its changes.
     */
    private ArrayList<Book> mRecords;
    /**
     * Last header holder bound, used by changeHeaderBg; null until position 0 is first bound.
     */
    private BookshelfHeadHolder headHolder;
    private BookshelfHeadHolder.OnRecordClickListener mOnRecordClickListener;
    private final Handler mProgressHandler;
    // 记录seriesId对应的position
    private SparseIntArray mSeriesArray;

    public BookshelfAdapter(Context context, Handler longClickHandler, Handler progressHandler, BookshelfBodyHolder.OnBSItemClickListener onBSItemClickListener, BookshelfHeadHolder.OnRecordClickListener onRecordClickListener) {

        super(context, longClickHandler, onBSItemClickListener);
        this.mOnRecordClickListener = onRecordClickListener;
        this.mProgressHandler = progressHandler;
        this.mSeriesArray = new SparseIntArray();
        this.mShelfItems = new ArrayList<>();
        this.mRecords = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_HEAD) {
            View itemView = mInflater.inflate(R.layout.holder_book_shelf_header, parent, false);
            holder = new BookshelfHeadHolder(itemView, this);
            ((BookshelfHeadHolder) holder).setOnRecordClickListener(mOnRecordClickListener);

        } else {
            View itemView = mInflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
            holder = new BookshelfBodyHolder(itemView, this, mLongClickHandler, originalWidth, originalHeight, shadowV, shadowH, groupW, groupH);
            ((BookshelfBodyHolder) holder).setOnBSItemClickListener(mOnBSItemClickListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BookshelfHeadHolder) {
            ((BookshelfHeadHolder) holder).bindModel(mRecords);
            headHolder = (BookshelfHeadHolder) holder;
        } else if (holder instanceof BookshelfBodyHolder) {
            // Body rows are offset by one for the header, e.g. position 3 shows mShelfItems index
            // 2.
            ShelfItem shelfItem = mShelfItems.get(position - 1);

            // type 1 is a book and goes in the base book map; any other type is keyed by goods id
            // in mSeriesArray.
            if (shelfItem.type == 1) {
                putBookPosition(shelfItem.goods.id, position);
            } else {
                mSeriesArray.put(shelfItem.goods.id, position);
            }

            // Stores the holder by position so hideLongClick and updateProgress can reach it
            // without a rebind.
            putHolderMap(position, (BookshelfBodyHolder) holder);
            ((BookshelfBodyHolder) holder).bindModel(shelfItem, position, 2);
        }
    }

    public void changeHeaderBg(Bitmap bm) {
        if (headHolder != null) {
            headHolder.setBg(bm);
        }
    }

    public void downloadStop(int goodsId) {

        // 系列相关
        updateSeriesProgressWithStatus(goodsId, 2);

        // The position comes from the last bind; 0 and -1 (unknown id) are rejected, and the id
        // check skips a map entry that no longer matches the list.
        int position = getBookPosition(goodsId);
        if (position <= 0) return;
        ShelfItem item = getItem(position);
        if (item == null || item.goods.id != goodsId) return;

        // dStatus follows the callback: 1 start, 2 stop, 3 finish, 4 wait.
        item.goods.dStatus = 2;
        notifyItemChanged(position);
    }

    public void downloadFinish(int goodsId) {

        updateSeriesProgressWithStatus(goodsId, 3);

        int position = getBookPosition(goodsId);
        if (position <= 0) return;

        ShelfItem item = getItem(position);
        if (item == null || item.goods.id != goodsId) return;

        item.goods.dStatus = 3;
        notifyItemChanged(position);
    }

    public void downloadStart(int goodsId) {

        updateSeriesProgressWithStatus(goodsId, 1);

        int position = getBookPosition(goodsId);
        if (position <= 0) return;

        ShelfItem item = getItem(position);
        // Unlike the other callbacks, a mismatched or missing item still refreshes the recorded
        // row.
        if (item == null || item.goods.id != goodsId) { notifyItemChanged(position); return; }

        // A book at progress 0 is shown at 3 instead of an empty bar; downloadWait does the same.
        if (item.goods.dProgress == 0) {
            item.goods.dProgress = 3;
        }
        item.goods.dStatus = 1;

        notifyItemChanged(position);
    }

    public void downloadWait(int goodsId) {

        updateSeriesProgressWithStatus(goodsId, 4);

        int position = getBookPosition(goodsId);
        if (position <= 0) return;

        ShelfItem item = getItem(position);
        if (item == null || item.goods.id != goodsId) return;

        if (item.goods.dProgress == 0) {
            item.goods.dProgress = 3;
        }
        item.goods.dStatus = 4;

        notifyItemChanged(position);
    }



    public void updateProgress(int goodsId, int progress) {

        // 系列相关
        updateSeriesProgressWithStatus(goodsId, 0);

        int position = getBookPosition(goodsId);
        if (position <= 0) return;

        ShelfItem item = getItem(position);
        // Items BookshelfWorker.whetherChangeProgress rejects are skipped; otherwise dProgress is
        // stored even when no holder is bound.
        if (item == null || item.goods.id != goodsId || !BookshelfWorker.whetherChangeProgress(item)) return;

        item.goods.dProgress = progress;

        BookshelfBodyHolder holder = getHolderMap(position);

        // The bar is set in place, and the row is rebound only when dStatus was not already 1, so
        // repeated ticks need no rebind.
        if (holder != null) {

            holder.pb.setProgress(progress);
            if (item.goods.dStatus != 1) {
                item.goods.dStatus = 1;
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemCount() {

        return mShelfItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        return position == 0 ? TYPE_HEAD : TYPE_BODY;
    }

    public void refreshShelfData(ArrayList<ShelfItem> shelfItems, ArrayList<Book> records) {

        if (records != null) {
            mRecords.clear();
            mRecords.addAll(records);
        }
        // Merging runs first so items still present are reconciled and vanished ones stop
        // downloading before the list is replaced.
        checkItemsWithNewItems(shelfItems);

        // A null or empty list leaves the current items and position maps untouched; clear() is
        // what empties the shelf.
        if (shelfItems != null && !shelfItems.isEmpty()) {
            clearBookPosition();
            mShelfItems.clear();
            mSeriesArray.clear();
            mShelfItems.addAll(shelfItems);
        }

        notifyDataSetChanged();
    }

    private ShelfItem getItem(int position) {
        ShelfItem item = null;
        // Turns a position into a list index; callers reject position <= 0 first, since position 0
        // would give index -1.
        if ((position - 1) < mShelfItems.size()) {
            item = mShelfItems.get(position - 1);
        }

        return item;
    }

    public void buySuccess(int goodsId, int type) {

        int position = getPositionByTypeAndId(goodsId, type);

        if (position <= 0) return;

        ShelfItem item = getItem(position);
        if (item == null || item.goods.id != goodsId) return;

        // payed 2 marks the goods as bought; updateSeriesProgressWithStatus only processes series
        // in this state.
        item.goods.payed = 2;
        notifyItemChanged(position);
    }

    public ArrayList<Book> remove(int goodsId, int type) {

        int position = getPositionByTypeAndId(goodsId, type);

        ArrayList<Book> records = null;

        // When no item is found the list is still rebound and null is returned, so callers must
        // handle a null record list.
        if (position > 0) {
            ShelfItem removeItem = getItem(position);
            if (removeItem != null) {
                handleRemoveItem(removeItem);
                records = removeRecord(removeItem);
            }
        }

        notifyDataSetChanged();
        return records;
    }

    private void handleRemoveItem(final ShelfItem removeItem) {

        // File and download cleanup is queued on the executor, while the list and maps change now
        // on the caller's thread.
        deleteItemDataAndDownload(removeItem);

        mShelfItems.remove(removeItem);

        // Drops the id from the matching position map and broadcasts the book or series removal.
        if (removeItem.type == 1) {
            deletedBookPosition(removeItem.goods.id);
            BroadcastTool.sendBookDelCollToDetail(removeItem.goods.id);
        } else {
            mSeriesArray.delete(removeItem.goods.id);
            BroadcastTool.sendSeriesDelCollToDetail(removeItem.goods.id);
        }
    }

    private void deleteItemDataAndDownload(final ShelfItem item) {

        // inQueue is read before the download is stopped, so deleteFileByItem learns whether the
        // item was still queued at removal.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // true 从下载队列中判断
                // false 从下载字典中判断
                boolean inQueue = DownloadManager.getInstance().itemIsInQueue(item);
                // 取消下载任务
                BookViewerWorker.getInstance().stopDownloadByItem(item);
                // 清除下载相关信息
                BookViewerWorker.getInstance().clearDownloadInfoByItem(item);
                // 删除文件
                BookViewerWorker.getInstance().deleteFileByItem(item, inQueue);
                // 发送相关收藏广播
                BroadcastTool.sendAddDelCollectionToBS();
            }
        });
    }

    /**
     * For a series, member books also on the shelf are removed first; then a refresh broadcast
     * goes out and the database record is deleted. The list returned is mRecords itself.
     */
    private ArrayList<Book> removeRecord(ShelfItem removeItem) {

        // 如果要删除的是一个系列
        if (removeItem.type != 1) {
            // 取出多册图书ID，确定他们是不是也在收藏列表里面，如果也在，则删除
            String bookIds = ((Series) removeItem.goods).bookIdStr;
            checkRemoveBookWhenRemoveSeries(bookIds);
        }
        // 发送给主页面刷新
        BroadcastTool.sendBSRefresh();
        // 删除数据库内的持有信息
        DatabaseWorker.removeRecordByItem(removeItem);

        return mRecords;
    }

    private void checkRemoveBookWhenRemoveSeries(String bookIds) {

        ArrayList<ShelfItem> items = new ArrayList<>();
        // 找到系列中的图书ID
        for (ShelfItem item : mShelfItems) {
            // bookIdStr is a comma-separated id list compared as strings, e.g. "12,40" matches
            // book 40 but not book 4.
            if (item.type == 1 && Arrays.asList(bookIds.split(",")).contains(String.valueOf(item.goods.id))) {
                items.add(item);
            }
        }

        // Matches are collected first because handleRemoveItem removes from mShelfItems, which the
        // loop above iterates; their database rows go in one call.
        DatabaseWorker.delCollBookFromList(items);

        for (ShelfItem item : items) {
            handleRemoveItem(item);
        }

    }

    /**
     * Resets a series' added-book count in its row if bound, and in the database in every case.
     */
    public void setAddCountDef(int goodsId) {

        int position = getPositionByTypeAndId(goodsId, 2);

        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null && item.goods.id == goodsId) {
                ((Series) item.goods).addBookCount = 0;
                notifyItemChanged(position);
            }
        }

        DatabaseWorker.setAddCountDef(goodsId);
    }

    private int getPositionByTypeAndId(int goodsId, int type) {

        int position = -1;

        if (type == 1) {
            position = getBookPosition(goodsId);
        } else if (type == 2){
            position = getSeriesPosition(goodsId);
        }
        return position;
    }


    /**
     * Unknown series ids return 0, which the callers' position > 0 checks treat as not found,
     * unlike book lookups that return -1.
     */
    private int getSeriesPosition(int seriesId) {

        return mSeriesArray.get(seriesId);
    }

    /**
     * Returns the live list, so callers see and affect later changes.
     */
    public ArrayList<ShelfItem> getItems() {

        return mShelfItems;
    }

    public void clear() {

        //记录bookid对应的position
        clearBookPosition();
        mShelfItems.clear();
        mRecords.clear();
        mSeriesArray.clear();
        notifyDataSetChanged();
    }


    /**
     * Replaces each current item with its fresh counterpart matched on type and goods id, keeping
     * its slot. Current items with no match stop downloading but stay until the caller replaces
     * the list, and fresh items not yet present are not added here.
     */
    private void checkItemsWithNewItems(ArrayList<ShelfItem> shelfItems) {

        if (shelfItems != null && !shelfItems.isEmpty()) {
            //临时list方便做删除
            ArrayList<ShelfItem> temp = new ArrayList<>();
            temp.addAll(mShelfItems);

            // temp starts as a copy of the current list and loses each matched item, leaving only
            // the vanished ones.
            for (int i = 0, c = mShelfItems.size(); i < c; i++) {
                ShelfItem item = mShelfItems.get(i);
                for (ShelfItem rItem : shelfItems) {
                    if (rItem.type == item.type && rItem.goods.id == item.goods.id) {
                        whetherStopDownloadWhenChargeChange(item, rItem);

                        mShelfItems.set(i, rItem);
                        temp.remove(item);
                        break;
                    }
                }
            }

            for (ShelfItem item : temp) {
                BookViewerWorker.getInstance().stopDownloadByItem(item);
            }
        }
    }

    /**
     * Acts only when the old and fresh charge differ, with series counted as 3. For example, old 1
     * and new 3 stops the download unless the goods are bought (payed 2), while new 2 stops it
     * only for a member of type 2.
     */
    private void whetherStopDownloadWhenChargeChange(ShelfItem item, ShelfItem rItem) {

        int rCharge = 3;
        int charge = 3;

        if (rItem.type == 1) {
            rCharge = ((Book) rItem.goods).charge;
        }

        if (item.type == 1) {
            charge = ((Book) item.goods).charge;
        }

        if (rCharge == charge) return;

        if (rCharge == 3) {
            if (rItem.goods.payed == 2) return;
            changeItemDownloadStatusAndStop(rItem);
        } else if (rCharge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
            changeItemDownloadStatusAndStop(rItem);
        }

    }

    private void changeItemDownloadStatusAndStop(ShelfItem rItem) {

        // A finished download (dStatus 3) is left alone; otherwise it is marked 2 and its task
        // stopped.
        if (rItem.goods.dStatus == 3) return;
        rItem.goods.dStatus = 2;
        BookViewerWorker.getInstance().stopDownloadByItem(rItem);
    }

    /**
     * Only records already held are replaced in place by id, and new records are not appended.
     * Shelf items are merged, but unlike refreshShelfData the list is never swapped and no rebind
     * is requested.
     */
    public void updateShelfData(ArrayList<ShelfItem> shelfItems, ArrayList<Book> records) {

        if (records != null) {
            for (int i = 0, c = mRecords.size(); i < c; i++) {
                Book item = mRecords.get(i);
                for (Book rItem : records) {
                    if (rItem.id == item.id) {
                        mRecords.set(i, rItem);
                        break;
                    }
                }
            }
        }

        checkItemsWithNewItems(shelfItems);
    }

    public ArrayList<Book> getRecords() {

        return mRecords;
    }

    /**
     * Runs on the executor, reading and changing mShelfItems and their goods off the main thread.
     * Only bought series (payed 2, as buySuccess sets) whose bookIdStr lists bookId are
     * checked.
     */
    public void updateSeriesProgressWithStatus(final int bookId, final int status) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < mShelfItems.size(); i++) {
                        ShelfItem item = mShelfItems.get(i);
                        if (item.type != 2) continue;
                        if (item.goods.payed != 2) continue;

                        Series series = (Series) item.goods;

                        if (!Arrays.asList(series.bookIdStr.split(",")).contains(String.valueOf(bookId))) continue;

                        // sInfo holds the series' new status and progress; null leaves the series
                        // unchanged.
                        int[] sInfo = UIWorker.getSeriesDownloadStatus(series, bookId, status, item.goods.dStatus);

                        if (sInfo == null) continue;

                        int oStatus = item.goods.dStatus;
                        int oPro = item.goods.dProgress;

                        item.goods.dStatus = sInfo[0];
                        item.goods.dProgress = sInfo[1];

                        int position = getSeriesPosition(item.goods.id);

                        // Only a bound series whose status or progress changed is reported: the
                        // message has what 0 and the position as obj, and the rebind happens on
                        // the handler's thread.
                        if (position > 0 && (oStatus != sInfo[0] || oPro != sInfo[1])) {
                            if (mProgressHandler != null) {
                                Message msg = mProgressHandler.obtainMessage(0, position);
                                mProgressHandler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the pass and is only logged, and with LogTool's flag off
                    // nothing is printed.
                    LogTool.error(e);
                }
            }
        });
    }
}
