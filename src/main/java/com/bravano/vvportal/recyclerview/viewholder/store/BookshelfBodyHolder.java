/*
 * Binds one ShelfItem into a cover cell and handles its taps and long presses. bindModel sizes the
 * cover by item type, loads it, and fills the name, new-book count, state text and progress bar. A
 * long press shows the delete button, tells the shared OnBSLongClickListener which position is
 * showing, and queues MSG_HIDE_LONG_CLICK on the handler it was given. item, position and from are
 * saved at bind time so that every callback reports the row as it was bound.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.UIWorker;

/**
 * One book or series on the shelf (from 2) or in a series (from 1). A long press shows the delete
 * overlay, which the handler hides again after LONG_CLICK_HIDE_TIME; a tap while an overlay shows
 * only hides it.
 */
public class BookshelfBodyHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The what value queued on the handler; whoever owns that handler must match on it to hide the
     * overlay.
     */
    public static final int MSG_HIDE_LONG_CLICK = 1;
    /**
     * Milliseconds: the overlay stays up three seconds after the last long press.
     */
    private static final long LONG_CLICK_HIDE_TIME = 3000;

    private final NetworkImageView ivCover;
    private final TextView tvName;
    private final TextView tvState;
    private final TextView tvCount;
    private final TextView btnDelete;
    public BookDownloadProgressBar pb;

    private final OnBSLongClickListener longClickListener;
    private final Handler longClickHandler;
    private OnBSItemClickListener onBSItemClickListener;
    /**
     * Book covers use w and h, series covers groupW and groupH; shadowH pads left and right and
     * shadowV top and bottom.
     */
    private final int w, h, shadowV, shadowH, groupW, groupH;

    private ShelfItem item;
    private int position;
    private int from;

    public BookshelfBodyHolder(View itemView, OnBSLongClickListener longClickListener, Handler handler, int w, int h, int shadowV, int shadowH, int groupW, int groupH) {
        super(itemView);
        this.longClickListener = longClickListener;
        this.longClickHandler = handler;
        this.w = w;
        this.h = h;
        this.shadowV = shadowV;
        this.shadowH = shadowH;
        this.groupW = groupW;
        this.groupH = groupH;
        ivCover = itemView.findViewById(R.id.iv_bs_cover);
        tvName = itemView.findViewById(R.id.tv_bs_name);
        tvState = itemView.findViewById(R.id.tv_bs_state);
        tvCount = itemView.findViewById(R.id.tv_bs_count);
        btnDelete = itemView.findViewById(R.id.btn_bs_delete);
        pb = itemView.findViewById(R.id.pb_bs);
        ivCover.setOnClickListener(this);
        ivCover.setOnLongClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    public void setOnBSItemClickListener(OnBSItemClickListener listener) {
        this.onBSItemClickListener = listener;
    }

    public void bindModel(ShelfItem item, int position, int from) {
        this.item = item;
        this.position = position;
        this.from = from;
        // Hidden on every bind so a recycled row does not carry over another item's delete
        // overlay.
        btnDelete.setVisibility(View.GONE);

        ViewGroup.LayoutParams lp = ivCover.getLayoutParams();
        String url;
        if (item.type == 1) {
            Book book = (Book) item.goods;
            lp.width = w;
            // When UIWorker.isMedia holds for the book type the cover is square, w by w; otherwise
            // it is w by h.
            lp.height = UIWorker.isMedia(1, book.type) ? w : h;
            // Pads ask for width type 2, phones for 1.
            url = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, DimensionTool.isPad() ? 2 : 1);
        } else {
            lp.width = groupW;
            lp.height = groupH;
            url = ImageTool.getSeriesCoverUrl(item.goods.companyIdentifier, item.goods.identifier, item.goods.cover);
        }
        ivCover.setPadding(shadowH, shadowV, shadowH, shadowV);
        ivCover.setLayoutParams(lp);
        // Series pass goods type 0; only books pass their own type.
        ImageTool.setImageUrl(ivCover, url, true, item.type == 1 ? ((Book) item.goods).type : 0);
        TextTool.setText(tvName, item.goods.name);

        // Books always count 0, which hides the badge; a series with addBookCount 3 shows it.
        int count = item.type == 2 ? ((Series) item.goods).addBookCount : 0;
        tvCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        Resources res = MyApplication.instance.getResources();
        // Text is set even when the badge is hidden, so it is current if the view shows later.
        tvCount.setText(res.getString(R.string.new_books, count));

        int status = item.goods.dStatus;
        // Maps the Goods download codes to labels; 0 or any unknown code gives an empty string.
        String state = status == 1 ? res.getString(R.string.downloading) : status == 2 ? res.getString(R.string.stopped)
                : status == 3 ? res.getString(R.string.downloaded) : status == 4 ? res.getString(R.string.waiting)
                : status == 5 ? res.getString(R.string.failed) : "";
        // Bought goods add a tag: status 3 gives "downloaded · bought", status 0 gives just
        // "bought", with no leading separator.
        if (item.goods.payed == 2) state += (state.isEmpty() ? "" : " · ") + res.getString(R.string.bought);
        TextTool.setText(tvState, state);
        // The bar hides when there is nothing to show, for none and done, and shows for the other
        // states.
        pb.setVisibility(status == 0 || status == 3 ? View.INVISIBLE : View.VISIBLE);
        pb.setProgressColor(res.getColor(status == 1 ? R.color.blue : R.color.video_playlist_dark));
        pb.setProgress(item.goods.dProgress);
    }

    public void hideLongClick() {
        btnDelete.setVisibility(View.GONE);
        // -1 marks that no position holds the overlay.
        longClickListener.setLongClickFlag(false, -1);
    }

    @Override
    public boolean onLongClick(View v) {
        // Hides any overlay already showing, possibly on another row, before this one shows; the
        // result is not needed here.
        longClickListener.getIsShowAndHideWhileIsShow();
        btnDelete.setVisibility(View.VISIBLE);
        longClickListener.setLongClickFlag(true, position);
        // Removing first restarts the timer, so a second long press gets a full three seconds.
        longClickHandler.removeMessages(MSG_HIDE_LONG_CLICK);
        longClickHandler.sendEmptyMessageDelayed(MSG_HIDE_LONG_CLICK, LONG_CLICK_HIDE_TIME);
        // Returning true consumes the press, so Android does not follow it with a click on the
        // cover.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == btnDelete) {
            // The overlay is hidden and the flag cleared before the delete is reported, so the
            // listener sees no overlay.
            hideLongClick();
            if (onBSItemClickListener != null) onBSItemClickListener.onBSDeleteClick(item, position, from);
        } else if (!longClickListener.getIsShowAndHideWhileIsShow() && onBSItemClickListener != null) {
            onBSItemClickListener.onBSItemClick(item, position, from);
        }
    }

    public interface OnBSItemClickListener {
        void onBSItemClick(ShelfItem item, int position, int from);

        void onBSDeleteClick(ShelfItem item, int position, int from);
    }
}
