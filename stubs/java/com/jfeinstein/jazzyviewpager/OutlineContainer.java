// A stand-in for JazzyViewPager's OutlineContainer, written for this app's calls: a FrameLayout
// that may wrap a page (the app's adapter looks through it to its first child).
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OutlineContainer extends FrameLayout {

    public OutlineContainer(Context context) {
        super(context);
    }

    public OutlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
