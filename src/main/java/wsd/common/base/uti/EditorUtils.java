/*
 * Saves SharedPreferences edits, using apply() on API level 9 and above and commit() on older
 * platforms.
 */
package wsd.common.base.uti;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

public class EditorUtils
{

    /**
     * Fast commit if possible
     */
    public static void fastCommit(SharedPreferences.Editor editor)
    {
        // apply() writes to disk in the background and returns nothing, whereas commit() blocks
        // until the write ends; its boolean result is dropped here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) GingerbreadCompatLayer.fastCommit(editor);
        else editor.commit();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static class GingerbreadCompatLayer
    {

        public static void fastCommit(SharedPreferences.Editor editor)
        {
            editor.apply();
        }

    }

}
