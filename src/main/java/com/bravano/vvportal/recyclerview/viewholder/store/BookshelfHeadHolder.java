/*
 * Shows the reading records in the shelf's header and keeps header taps from opening anything
 * while a delete overlay is up. bindModel rebuilds one TextView per record; every tap, on the
 * header or on a record, first asks the shared long-click listener to hide any overlay, and a
 * record click is reported only when none was showing.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;

import java.util.ArrayList;

/**
 * The shelf's header: the reading records, last read first. A tap while a delete overlay shows
 * only hides it.
 */
public class BookshelfHeadHolder extends RecyclerView.ViewHolder {

    private final LinearLayout llRecords;
    private final OnBSLongClickListener longClickListener;
    private OnRecordClickListener onRecordClickListener;

    public BookshelfHeadHolder(View itemView, OnBSLongClickListener longClickListener) {
        super(itemView);
        this.longClickListener = longClickListener;
        llRecords = itemView.findViewById(R.id.ll_bs_records);
        // A tap on the header's empty area only dismisses an overlay; there is nothing else to
        // open.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookshelfHeadHolder.this.longClickListener.getIsShowAndHideWhileIsShow();
            }
        });
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        this.onRecordClickListener = listener;
    }

    public void bindModel(ArrayList<Book> records) {
        // Cleared first so that rebinding replaces the rows instead of adding duplicates; an empty
        // list leaves the header empty.
        llRecords.removeAllViews();
        // final so the click listener below can capture this record.
        for (final Book book : records) {
            TextView tv = new TextView(itemView.getContext());
            tv.setText(book.name);
            // Plain pixels, 8 on top and bottom, not scaled for density.
            tv.setPadding(0, 8, 0, 8);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Short-circuit: a showing overlay is hidden and swallows the tap, so the
                    // record opens only on a tap when nothing is showing.
                    if (!longClickListener.getIsShowAndHideWhileIsShow() && onRecordClickListener != null) {
                        onRecordClickListener.onRecordClick(book);
                    }
                }
            });
            llRecords.addView(tv);
        }
    }

    public void setBg(Bitmap bm) {
        itemView.setBackground(new BitmapDrawable(itemView.getResources(), bm));
    }

    public interface OnRecordClickListener {
        void onRecordClick(Book book);
    }
}
