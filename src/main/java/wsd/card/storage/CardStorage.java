/*
 * Singleton access to a private SharedPreferences file named card_storage. Helpers build keys from
 * a prefix and IDs, and read or write single string values. Writing a null or empty value deletes
 * the key, so a later read returns null.
 */
package wsd.card.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import wsd.common.base.uti.EditorUtils;

public class CardStorage {
	private static final String PREF_NAME = "card_storage";
	private static CardStorage sInstance = null;

	private static final String P_KEY_BUDY_LIST = "buddy_list";

	private Context mContext;

	/**
	 * The first caller's context creates the instance; contexts passed later are ignored.
	 */
	public static CardStorage getInstance(Context tContext) {
		if (sInstance != null) {
			return sInstance;
		} else {
			synchronized (CardStorage.class) {
				if (sInstance == null)// double check
				{
					sInstance = new CardStorage(tContext);
				}
			}
		}
		return sInstance;
	}

	private CardStorage(Context tContext) {
		// Keeps the application context so a passed Activity is not held by the singleton.
		mContext = tContext.getApplicationContext();
	}

	/**
	 * Joins parts with underscores, e.g. prefix buddy_list and uid u7 give buddy_list_u7; the
	 * three-part form appends the farm ID the same way.
	 */
	private String getPrefKey(String frefix, String uid) {
		return String.format("%s_%s", frefix, uid);
	}

	private String getPrefKey(String frefix, String uid, String farmID) {
		return String.format("%s_%s_%s", frefix, uid, farmID);
	}

	private String getPrefValueString(String key) {
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	private void updatePref(String prefKey, String value) {
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		if (TextUtils.isEmpty(value)) {
			ed.remove(prefKey);
		} else {
			ed.putString(prefKey, value);
		}
		EditorUtils.fastCommit(ed);
	}

}
