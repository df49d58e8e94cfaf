/*
 * Shows toasts through one reused Toast, so a new message replaces the text and duration of the
 * current one instead of queueing another. The singleton holds the application context and creates
 * the Toast on the first show call. Every overload follows the same pattern: create the Toast or
 * update it, then show it.
 */
package wsd.card.util;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {
	private Context mContext;
	private static ToastManager sInstance = null;
	private Toast mToast = null;

	private ToastManager(Context tContext) {
		mContext = tContext.getApplicationContext();
	}

	/**
	 * Use Application Context
	 * */
	public static ToastManager getInstance(Context tContext) {
		// Not synchronised; the first context passed decides which application context is kept.
		if (sInstance == null) {
			sInstance = new ToastManager(tContext);
		}
		return sInstance;
	}

	/**
	 * Show text with the given Toast duration
	 * */
	public void show(int resId, int duration) {
		// setText on the existing Toast swaps its text in place; resId is resolved as a string
		// resource.
		if (mToast != null) {
			mToast.setText(resId);
			mToast.setDuration(duration);
		} else {
			mToast = Toast.makeText(mContext, resId, duration);
		}
		mToast.show();
	}

	public void show(CharSequence text, int duration) {
		if (mToast != null) {
			mToast.setText(text);
			mToast.setDuration(duration);
		} else {
			mToast = Toast.makeText(mContext, text, duration);
		}
		mToast.show();
	}

	/**
	 * A String argument selects this overload over the CharSequence one; both behave the same.
	 */
	public void show(String text, int duration) {
		if (mToast != null) {
			mToast.setText(text);
			mToast.setDuration(duration);
		} else {
			mToast = Toast.makeText(mContext, text, duration);
		}
		mToast.show();
	}

	/**
	 * Show text and duration defaults to Toast.LENGTH_SHORT.
	 * */
	public void show(String text) {
		if (mToast != null) {
			mToast.setText(text);
			// Duration is reset to LENGTH_SHORT so an earlier long duration does not carry over.
			mToast.setDuration(Toast.LENGTH_SHORT);
		} else {
			mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	public void show(int resId) {
		if (mToast != null) {
			mToast.setText(resId);
			mToast.setDuration(Toast.LENGTH_SHORT);
		} else {
			mToast = Toast.makeText(mContext, resId, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
}
