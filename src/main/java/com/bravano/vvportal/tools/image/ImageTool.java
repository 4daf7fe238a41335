/*
 * Builds cover URLs through StoreWorker.getUrl and loads them into NetworkImageViews through one
 * shared Volley ImageLoader. The loader is made lazily on first use, with a request queue bound to
 * the application and an in-memory LruCache keyed by URL.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.worker.StoreWorker;

/**
 * Covers come from the store: cover/&lt;companyIdentifier&gt;/&lt;identifier&gt;/&lt;cover&gt;.
 */
public class ImageTool {

    private static ImageLoader imageLoader;

    private static String getCoverUrl(String companyIdentifier, String identifier, String cover) {
        return StoreWorker.getUrl("cover/" + companyIdentifier + "/" + identifier + "/" + cover);
    }

    /**
     * widthType 1 asks for a phone's width, 2 for a pad's.
     */
    public static String getBookCoverUrl(int goodsType, String companyIdentifier, String identifier, String cover, int widthType) {
        // Width type 2 appends "?w=2" to the cover URL.
        return getCoverUrl(companyIdentifier, identifier, cover) + "?w=" + widthType;
    }

    public static String getSeriesCoverUrl(String companyIdentifier, String identifier, String cover) {
        // Series covers carry no width parameter.
        return getCoverUrl(companyIdentifier, identifier, cover);
    }

    /**
     * synchronized so that two threads calling at once cannot build two loaders and queues.
     */
    private static synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // With LruCache's default sizing each entry counts as one, so this holds up to 40
            // bitmaps whatever their size.
            final LruCache<String, Bitmap> cache = new LruCache<>(40);
            imageLoader = new ImageLoader(Volley.newRequestQueue(MyApplication.instance), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public static void setImageUrl(NetworkImageView imageView, String url, boolean isCover, int goodsType) {
        imageView.setImageUrl(url, getImageLoader());
    }
}
