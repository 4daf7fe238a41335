/*
 * Base adapter for bookshelf grids. It tracks which row shows its long-press overlay and lets
 * subclasses map book ids to positions and positions to bound holders. Cover, shadow and group
 * sizes are computed once in the constructor from UIWorker for subclasses to pass to their
 * holders. setLongClickFlag writes the flag and position together under the adapter's lock. When
 * the flag is set, getIsShowAndHideWhileIsShow hides the overlay on the holder stored for
 * longClickPosition.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;

import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.worker.UIWorker;

import java.util.HashMap;

/**
 * 书架长按
 */
public abstract class BookshelfLongClickAdapter extends RecyclerView.Adapter implements OnBSLongClickListener {

    /**
     * Bound body holders keyed by adapter position, filled by subclasses through putHolderMap.
     */
    protected HashMap<Integer, BookshelfBodyHolder> mHolderMap;

    protected final BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener;
    // 记录bookid对应的position
    protected SparseIntArray mBookArray;
    private boolean longClickIsShow;
    private int longClickPosition;
    protected final LayoutInflater mInflater;
    protected   final Handler mLongClickHandler;


    // 封面宽高、阴影尺寸、书组尺寸
    protected int originalWidth, originalHeight, shadowH, groupW, groupH, shadowV;

    public BookshelfLongClickAdapter(Context context, Handler handler, BookshelfBodyHolder.OnBSItemClickListener onBSItemClickListener) {


        // initSize runs before the other fields are assigned, so an override must not depend on
        // them.
        initSize();

        mHolderMap = new HashMap<>();
        mInflater = LayoutInflater.from(context);
        mBookArray = new SparseIntArray();

        this.mLongClickHandler = handler;
        mOnBSItemClickListener = onBSItemClickListener;
    }

    protected void initSize() {

        // Array order is cover width, cover height, vertical shadow, horizontal shadow, group
        // width, group height.
        int[] shelfSize = UIWorker.calculateBookshelfSize();
        originalWidth  = shelfSize[0];
        originalHeight = shelfSize[1];
        shadowV        = shelfSize[2];
        shadowH        = shelfSize[3];
        groupW         = shelfSize[4];
        groupH         = shelfSize[5];
    }

    @Override
    public boolean getLongClickIsShow() {

        synchronized (this) {
            return longClickIsShow;
        }
    }

    @Override
    public void setLongClickFlag(boolean longClickIsShow, int longClickPosition) {

        synchronized (this) {
            this.longClickIsShow = longClickIsShow;
            this.longClickPosition = longClickPosition;
        }
    }

    @Override
    public boolean getIsShowAndHideWhileIsShow() {

        // 如果有点击现象
        if (getLongClickIsShow()) {
            hideLongClick();
            return true;
        }
        return false;
    }

    public void hideLongClick() {

        // A position of -1 means no row, and a position with no stored holder is skipped; the flag
        // itself is left as it is.
        if (longClickPosition != -1) {

            BookshelfBodyHolder bookshelfBodyHolder = mHolderMap.get(longClickPosition);
            if (bookshelfBodyHolder != null) {
                bookshelfBodyHolder.hideLongClick();
            }
        }
    }

    protected int getBookPosition(int bookId) {

        // Returns -1 for a book id never recorded.
        return mBookArray.get(bookId, -1);
    }

    protected void putBookPosition(int bookId, int position) {

        mBookArray.put(bookId, position);
    }

    protected void clearBookPosition() {

        mBookArray.clear();
    }

    protected void deletedBookPosition(int bookId) {

        mBookArray.delete(bookId);
    }

    protected void putHolderMap(int position, BookshelfBodyHolder bookshelfBodyHolder) {

        mHolderMap.put(position, bookshelfBodyHolder);
    }

    protected BookshelfBodyHolder getHolderMap(int position) {

        return mHolderMap.get(position);
    }
}
