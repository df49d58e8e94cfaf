/*
 * Each call builds a new Handler on the main looper and queues the runnable there, at once or
 * after delayMillis.
 */
package wsd.card.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread.
 */
public class ThreadUtils {
	public static void postOnUiThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void postOnUiThreadDelayed(Runnable r, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
	}
}
