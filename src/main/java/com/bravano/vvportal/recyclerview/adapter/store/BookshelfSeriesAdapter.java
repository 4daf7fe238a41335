/*
 * Shows a list of books as shelf items in a RecyclerView and updates each row's download and
 * purchase state in place. Binding records each book's id against its position and caches the
 * bound holder. The download callbacks look up a position by book id, check that the book there
 * still has that id, change dStatus or dProgress and refresh only that row. refreshData replaces
 * the list and clears the id-to-position records.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.adapter.BookshelfLongClickAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;

public class BookshelfSeriesAdapter extends BookshelfLongClickAdapter {

    /**
     * Held by reference: refreshData clears and refills this same list, so the list given to the
     * constructor changes with it.
     */
    private ArrayList<Book> mBooks;

    public BookshelfSeriesAdapter(Context context, Handler longClickHandler, ArrayList<Book> books, BookshelfBodyHolder.OnBSItemClickListener onBSItemClickListener) {
        super(context, longClickHandler, onBSItemClickListener);
        this.mBooks = books;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holderView = mInflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);

        BookshelfBodyHolder holder = new BookshelfBodyHolder(holderView, this, mLongClickHandler, originalWidth, originalHeight, shadowV, shadowH, groupW, groupH);
        holder.setOnBSItemClickListener(mOnBSItemClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Book book = mBooks.get(position);
        ShelfItem shelfItem = new ShelfItem(1, -1L, -1, book);
        // The download methods can only find a book after its row has been bound here.
        putBookPosition(book.id, position);
        putHolderMap(position, (BookshelfBodyHolder) holder);
        ((BookshelfBodyHolder) holder).bindModel(shelfItem, position, 1);
    }

    public void downloadStop(int bid) {

        int pos = getBookPosition(bid);

        if (pos >= 0) {
            Book book = getItem(pos);
            // The stored position may hold a different book once the list has changed, so the id
            // is compared before anything is written.
            if (book != null && book.id == bid) {
                book.dStatus = 2;
                notifyItemChanged(pos);
            }
        }
    }

    public void downloadFinish(int bid) {

        int pos = getBookPosition(bid);

        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null && book.id == bid) {
                book.dStatus = 3;
                notifyItemChanged(pos);
            }
        }

    }

    public void downloadStart(int bid) {

        int pos = getBookPosition(bid);


        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null && book.id == bid) {
                // A zero progress is raised to 3 before the row is shown as started. A book at 0
                // is drawn at 3, while one at 40 keeps 40.
                if (book.dProgress == 0) book.dProgress = 3;
                book.dStatus = 1;
                notifyItemChanged(pos);
            }
        }
    }

    public void downloadWait(int bid) {
        int pos = getBookPosition(bid);
        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null && book.id == bid) {
                if (book.dProgress == 0) book.dProgress = 3;
                book.dStatus = 4;
                notifyItemChanged(pos);
            }
        }
    }

    public void updateProgress(int bid, int progress) {

        int pos = getBookPosition(bid);

        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null && book.id == bid && BookshelfWorker.whetherChangeProgress(book)) {
                book.dProgress = progress;
                BookshelfBodyHolder holder = getHolderMap(pos);
                // The bar is set directly on the cached holder. A full notifyItemChanged follows
                // only when the status must flip to 1, so repeated updates redraw only the bar.
                // With no cached holder, the book keeps the new progress but its status is
                // unchanged.
                if (holder != null) {
                    holder.pb.setProgress(progress);
                    if (book.dStatus != 1) {
                        book.dStatus = 1;
                        notifyItemChanged(pos);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    public void refreshData(ArrayList<Book> books) {
        mBooks.clear();
        clearBookPosition();
        if (books != null && !books.isEmpty()) {
            mBooks.addAll(books);
        }
        notifyDataSetChanged();
    }

    public Book getItem(int pos) {
        Book book = null;

        // Positions at or past the end return null. A negative pos is not checked here, so callers
        // test pos >= 0 first.
        if (pos < mBooks.size()) {
            book = mBooks.get(pos);
        }

        return book;
    }

    /**
     * Takes an adapter position rather than a book id and marks that book payed = 2.
     */
    public void buySuccess(int pos) {
        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null) {
                book.payed = 2;
                notifyItemChanged(pos);
            }
        }
    }

}
