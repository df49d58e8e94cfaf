package wsd.card;

import android.app.Activity;

/**
 * Base of the app's screens: a plain Activity under the theme's framework action bar.
 */
public class ActivityBase extends Activity {
}
