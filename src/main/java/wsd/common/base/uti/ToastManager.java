/*
 * Lazy singleton that shows toasts through one reused Toast built from the application context.
 * The first show() creates the Toast. Later calls change its text and duration and show it again,
 * so a new message takes the place of the previous one instead of queuing behind it. Every
 * overload follows the same create-or-update path.
 */
package wsd.common.base.uti;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {
    private        Context  mContext;
    private static ToastManager sInstance = null;
    private        Toast        mToast    = null;

    private ToastManager(Context tContext) {
        // Keeping the application context rather than the caller's keeps the singleton from
        // holding an Activity for as long as the process lives.
        mContext = tContext.getApplicationContext();
    }

    public static ToastManager getInstance(Context tContext) {
        // Only the context passed on the very first call is used; later arguments are ignored.
        if (sInstance == null) sInstance = new ToastManager(tContext);
        return sInstance;
    }

    public void show(int resId, int duration) {
        if (mToast != null) {
            // resId is a string resource id, resolved to text by setText and makeText.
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

    public void show(String text, int duration) {
        if (mToast != null) {
            mToast.setText(text);
            mToast.setDuration(duration);
        } else {
            mToast = Toast.makeText(mContext, text, duration);
        }
        mToast.show();
    }

    public void show(String text) {
        if (mToast != null) {
            mToast.setText(text);
            // Without a duration argument, both the update path and the create path use
            // Toast.LENGTH_SHORT.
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
