/*
 * Binds one purchased item into a row with a cover, name, author, category and download button,
 * and reports cover and download taps to a PurchaseClickListener. bindModel stores the purchase
 * and its position and sizes the cover from the fixed w and h. It then loads a cover URL chosen by
 * purchase type, fills the texts and sets the button's look and btnType from the download status.
 * onClick reads btnType, the stored purchase and the stored position, so taps refer to the last
 * bind.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.UIWorker;

public class PurchaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final static int DOWNLOADED = 1;
    public final static int DOWNLOADING = 2;
    public final static int DOWNLOAD = 3;

    /**
     * Set by setBtnDownload on each bind. onClick passes a download tap on only when this is
     * DOWNLOAD.
     */
    private int btnType;

    private NetworkImageView cover;
    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvCategory;
    private TextView btnDownload;

    private Purchase purchase;
    /**
     * Set on each bind and handed back in every listener call.
     */
    public int position;

    private final int w,h;

    private PurchaseClickListener purchaseClickListener;

    public PurchaseHolder(View itemView, int w, int h) {
        super(itemView);
        getViews(itemView);
        this.w = w;
        this.h = h;
        setListeners();
    }

    private void setListeners() {
        btnDownload.setOnClickListener(this);
        cover.setOnClickListener(this);
        setBtnClickable(true);
    }

    private void getViews(View v) {
        cover = v.findViewById(R.id.purchase_cover);
        tvName = v.findViewById(R.id.tv_purchase_book_name);
        tvAuthor = v.findViewById(R.id.tv_purchase_book_author);
        tvCategory = v.findViewById(R.id.tv_purchase_book_category);
        btnDownload = v.findViewById(R.id.btn_purchase_download);
    }

    private void setIVSize() {
        // Media items get a square w by w cover, and other items get w by h. For example, with w
        // 200 and h 280, a media cover is 200 by 200 and a book cover is 200 by 280. The layout
        // params object is changed in place.
        boolean isMedia = UIWorker.isMedia(purchase.type,purchase.goodsType);
        ViewGroup.LayoutParams ivLp = cover.getLayoutParams();
        if(isMedia){
            ivLp.height = w;
        }else {
            ivLp.height = h;
        }
        ivLp.width = w;
    }

    public void bindModel(Purchase purchase, int position) {
        this.purchase = purchase;
        this.position = position;

        setIVSize();

        String coverUrl;

        // Pads request width type 2 and other devices type 1. This is used only for book cover
        // URLs; series covers take no width type.
        int targetWidthType = DimensionTool.isPad() ? 2 : 1;

        if(purchase.type == 1) {
            coverUrl = ImageTool.getBookCoverUrl(purchase.goodsType,purchase.companyIdentifier,purchase.identifier,purchase.cover, targetWidthType);
        }else {
            coverUrl = ImageTool.getSeriesCoverUrl(purchase.companyIdentifier,purchase.identifier,purchase.cover);
        }

        ImageTool.setImageUrl(cover, coverUrl,true,purchase.goodsType);

        TextTool.setText(tvName,purchase.name);

        Resources res = MyApplication.instance.getResources();

        // The author and category labels are prefixed only when a value exists. An empty or null
        // value clears the text instead of showing a bare label.
        if(!TextUtils.isEmpty(purchase.author)){
            TextTool.setText(tvAuthor, res.getString(R.string.book_detail_book_author) + purchase.author);
        } else {
            TextTool.setText(tvAuthor, null);
        }

        if(!TextUtils.isEmpty(purchase.category)){
            TextTool.setText(tvCategory, res.getString(R.string.book_detail_book_category) + purchase.category);
        }else {
            TextTool.setText(tvCategory, null);
        }

        setBtnDownload(purchase,res);
    }

    private void setBtnDownload(Purchase purchase,Resources res) {
        // Status 3 gives a non-clickable downloaded button, and 1 or 4 give the downloading look.
        // Every other value, including 2, gives a tappable download button.
        if(purchase.dStatus == 3){
            btnType = DOWNLOADED;
            btnDownload.setClickable(false);
            btnDownload.setTextColor(res.getColor(R.color.book_detail_book_mark_border));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_downloaded));
            btnDownload.setText(res.getString(R.string.downloaded));

        }else if (purchase.dStatus == 1 || purchase.dStatus == 4) {
            btnType = DOWNLOADING;
            btnDownload.setClickable(true);
            btnDownload.setTextColor(res.getColor(R.color.white));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_downloading));
            btnDownload.setText(res.getString(R.string.downloading));
        } else {
            btnType = DOWNLOAD;
            btnDownload.setClickable(true);
            btnDownload.setTextColor(res.getColor(R.color.white));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_download));
            btnDownload.setText(res.getString(R.string.download));
        }
    }

    public void setOnPurchaseAddCollClickListener(PurchaseClickListener purchaseClickListener) {
        this.purchaseClickListener = purchaseClickListener;
    }

    private void setBtnClickable(boolean isClickable){
        btnDownload.setClickable(isClickable);
        cover.setClickable(isClickable);
    }

    @Override
    public void onClick(View v) {
        // Taps that UITool.quickClick flags are dropped before any dispatch.
        if(UITool.quickClick()) return;

        switch (v.getId()){
            // The listener is called without a null check, so setOnPurchaseAddCollClickListener
            // must run before the first tap.
            case R.id.btn_purchase_download:
                if(btnType == DOWNLOAD){
                    purchaseClickListener.onDownloadClick(v,purchase,position);
                }
                break;
            case R.id.purchase_cover:
                // Cover taps are forwarded whatever the download state.
                purchaseClickListener.onCoverClick(v,purchase, position);
                break;
        }
    }

    public interface PurchaseClickListener {
        void onDownloadClick(View v,Purchase p,int pos);
        void onCoverClick(View v,Purchase p,int pos);
    }
}
