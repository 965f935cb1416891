/*
 * An LruCache keyed by URL that serves as the memory cache for Volley's ImageLoader. getBitmap and
 * putBitmap simply forward to LruCache's get and put.
 */
package util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley の ImageLoader が使う画像のメモリキャッシュ (ChatApplication.imageCache).
 * 画像のバイト数の合計で 8MB まで持ち, あふれると古いものから捨てる.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapCache() {
        super(8 * 1024 * 1024);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Each entry counts as its byte size, so the limit is a byte budget rather than an entry
        // count. A 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes, so two fit in 8,388,608 and a
        // third evicts the oldest.
        return bitmap.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
