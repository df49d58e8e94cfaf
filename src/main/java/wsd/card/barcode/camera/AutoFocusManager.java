/*
 * Runs a focus cycle. The constructor starts the first autoFocus, and each completion callback
 * clears the focusing flag and posts the next attempt two seconds later on the main looper. stop()
 * ends the cycle. The stopped and focusing flags are touched only inside synchronized methods, so
 * at most one focus request is outstanding.
 */
package wsd.card.barcode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the camera to focus again and again while the preview runs, until stop().
 */
final class AutoFocusManager implements Camera.AutoFocusCallback {

	private static final String TAG = "AutoFocusManager";
	private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

	private final Camera camera;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean stopped;
	/**
	 * True from a successful autoFocus call until its callback or stop(); focus() does nothing
	 * while it is set.
	 */
	private boolean focusing;

	private final Runnable focusTask = new Runnable() {
		@Override
		public void run() {
			focus();
		}
	};

	AutoFocusManager(Context context, Camera camera) {
		this.camera = camera;
		focus();
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera theCamera) {
		focusing = false;
		if (!stopped) {
			handler.postDelayed(focusTask, AUTO_FOCUS_INTERVAL_MS);
		}
	}

	private synchronized void focus() {
		if (stopped || focusing) {
			return;
		}
		try {
			camera.autoFocus(this);
			focusing = true;
		} catch (RuntimeException re) {
			// The camera refuses while it is busy; try again later.
			Log.w(TAG, "Unexpected exception while focusing", re);
			handler.postDelayed(focusTask, AUTO_FOCUS_INTERVAL_MS);
		}
	}

	synchronized void stop() {
		stopped = true;
		// Drops any pending retry so no new focus starts after stop().
		handler.removeCallbacks(focusTask);
		if (focusing) {
			try {
				camera.cancelAutoFocus();
			} catch (RuntimeException re) {
				Log.w(TAG, "Unexpected exception while cancelling focusing", re);
			}
			focusing = false;
		}
	}
}
