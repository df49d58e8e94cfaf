package wsd.card.util;

import android.os.Bundle;

/**
 * Helpers for push messages.
 */
public class JPushUtil {
	/**
	 * Lists the bundle's entries, one "key:value" per line, for the log.
	 */
	public static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				sb.append("\nkey:").append(key).append(", value:").append(bundle.get(key));
			}
		}
		return sb.toString();
	}
}
