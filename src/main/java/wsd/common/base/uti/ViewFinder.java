package wsd.common.base.uti;

import android.app.Activity;
import android.view.View;

/**
 * Looks views up by id in an activity or under a view.
 */
public class ViewFinder {
	public static View findViewById(Activity act, int id) {
		return act.findViewById(id);
	}

	public static View findViewById(View view, int id) {
		return view.findViewById(id);
	}
}
