/*
 * Holds one lazily created instance with a Volley request queue and an ImageLoader. The loader
 * reads and writes decoded bitmaps through an in-memory LRU cache, keyed by the string the loader
 * passes.
 */
package wsd.card.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the app, and an image loader over it with a memory cache.
 */
public class VolleyInstance {
	/**
	 * Memory cache size, in bytes of bitmap data.
	 */
	private static final int IMAGE_CACHE_SIZE = 4 * 1024 * 1024;

	private static VolleyInstance sInstance = null;

	private RequestQueue mQueue;
	private ImageLoader mImageLoader;

	public static synchronized VolleyInstance getInstance(Context context) {
		if (sInstance == null) {
			// Only the application context is kept, so the singleton does not hold on to an
			// activity.
			sInstance = new VolleyInstance(context.getApplicationContext());
		}
		return sInstance;
	}

	private VolleyInstance(Context context) {
		mQueue = Volley.newRequestQueue(context);
		mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Sizes entries in bytes, so the limit counts bitmap memory rather than
					// entries. A 512 x 512 ARGB_8888 bitmap costs 1 MB, so about four fit.
					return value.getByteCount();
				}
			};

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}
		});
	}

	public RequestQueue getQueue() {
		return mQueue;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
