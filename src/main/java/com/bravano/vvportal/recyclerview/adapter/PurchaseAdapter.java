/*
 * Feeds purchases into PurchaseHolder rows whose covers use the shelf's cover size. refreshData
 * swaps in a whole new list and redraws everything, while setBookStatus patches download states in
 * place and redraws only the rows it touches. The adapter keeps its own ArrayList, so adding to or
 * removing from the caller's list later changes nothing here, but the Purchase objects themselves
 * are shared with the caller.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.worker.UIWorker;

import java.util.ArrayList;

public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseHolder> {

    private final LayoutInflater layoutInflater;
    private final PurchaseHolder.PurchaseClickListener listener;
    private final ArrayList<Purchase> purchases = new ArrayList<>();
    // cover size, as on the shelf
    private final int w, h;

    public PurchaseAdapter(Context context, PurchaseHolder.PurchaseClickListener listener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
        // The first element is taken as the cover width and the second as its height.
        int[] size = UIWorker.calculateBookshelfSize();
        this.w = size[0];
        this.h = size[1];
    }

    @Override
    public PurchaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PurchaseHolder holder = new PurchaseHolder(layoutInflater.inflate(R.layout.holder_purchase, parent, false), w, h);
        // Every holder gets the same listener, so the listener must tell rows apart by what the
        // holder passes it.
        holder.setOnPurchaseAddCollClickListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(PurchaseHolder holder, int position) {
        holder.bindModel(purchases.get(position), position);
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }

    public void refreshData(ArrayList<Purchase> list) {
        purchases.clear();
        purchases.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Sets the state of the book purchase with this id; a series takes the state that its books
     * add up to, as DownloadManager saved it.
     */
    public void setBookStatus(int bookId, int dStatus) {
        // All rows are visited on each call: book rows change only on an id match, and each series
        // row re-reads its summed state from the database whatever book changed.
        for (int i = 0; i < purchases.size(); i++) {
            Purchase p = purchases.get(i);
            if (p.type == 1 && p.id == bookId) {
                p.dStatus = dStatus;
                // A matching book row is redrawn even when its status was already this value.
                notifyItemChanged(i);
            } else if (p.type == 2) {
                int seriesStatus = DatabaseWorker.getDownloadState(2, p.id)[0];
                // Skips the redraw when the stored series state has not moved, so unaffected
                // series rows stay put.
                if (seriesStatus == p.dStatus) continue;
                p.dStatus = seriesStatus;
                notifyItemChanged(i);
            }
        }
    }
}
