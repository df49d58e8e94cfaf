/*
 * Static hooks for app initialization, errors and activity resume and pause; every method returns
 * immediately without doing anything.
 */
package wsd.common.base.uti;

import android.app.Activity;
import android.content.Context;

public class AnayzerUtility {

    public static void doInitial(Context context) {
    }

    public static void onError(Context context) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
