/*
 * Maps a typeface name to a Typeface: empty names and the three built-in family names map to
 * system faces, and any other name is loaded once from assets under fonts/ and kept in a static
 * map for later calls.
 */
package wsd.card.engine;

import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import wsd.card.CustomerApp;

public class TypefaceFactory {
	private static Map<String, Typeface> mTypefaceList = new HashMap<String, Typeface>();
	
	public static Typeface getTypeFace(String typefaceName) {
		Typeface tfRes = null;
		if (TextUtils.isEmpty(typefaceName)) {
			tfRes = Typeface.DEFAULT;
		} else if (TextUtils.equals(typefaceName, "sans")) {
			tfRes = Typeface.SANS_SERIF;
		} else if (TextUtils.equals(typefaceName, "serif")) {
			tfRes = Typeface.SERIF;
		} else if (TextUtils.equals(typefaceName, "monospace")) {
			tfRes = Typeface.MONOSPACE;
		} else {
			tfRes = mTypefaceList.get(typefaceName);
			if (null == tfRes) {
				tfRes = loadFromAsset(typefaceName);
				// The loaded face is stored under its name, so each font asset is read only once
				// per process.
				mTypefaceList.put(typefaceName, tfRes);
			}
		}
		return tfRes;
	}
	
	private static Typeface loadFromAsset(String typefaceName) {
		// The asset is looked up as fonts/<name>.jpg, so a font file has to be stored under that
		// name.
		return Typeface.createFromAsset(
				CustomerApp.sGlobalContext.getAssets(), "fonts/" + typefaceName
						+ ".jpg");
	}
}
