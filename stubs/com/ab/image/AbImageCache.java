// Stand-in for the AndBase framework's AbImageCache: the in-memory bitmap cache (an LruCache of an eighth of the heap),
// which clearBitmap empties.
package com.ab.image;

import android.graphics.Bitmap;
import android.util.LruCache;

public class AbImageCache {

	private static AbImageCache sInstance;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static synchronized AbImageCache getInstance() {
		if (sInstance == null) {
			sInstance = new AbImageCache();
		}
		return sInstance;
	}

	public void clearBitmap() {
		mCache.evictAll();
	}
}
