/*
 * Static start-up, error, resume and pause hooks whose bodies are all empty, so calls do nothing.
 */
package wsd.card.util;

import android.app.Activity;
import android.content.Context;

public class AnayzerUtility {
	public static void doInitial(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onResume(Activity act) {
	}

	public static void onPause(Activity act) {
	}
}
