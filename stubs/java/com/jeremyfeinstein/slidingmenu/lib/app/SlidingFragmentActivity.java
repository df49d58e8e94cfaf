// A stand-in for the SlidingMenu library's SlidingFragmentActivity, written for this app's calls:
// its window holds a SlidingMenu with the behind view under the content view.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;
    private boolean mSlidingActionBarEnabled = true;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            super.setContentView(mSlidingMenu);
        }
        return mSlidingMenu;
    }

    public void setBehindContentView(int layoutResID) {
        SlidingMenu sm = getSlidingMenu();
        sm.setMenu(getLayoutInflater().inflate(layoutResID, sm, false));
    }

    @Override
    public void setContentView(int layoutResID) {
        SlidingMenu sm = getSlidingMenu();
        setContentView(getLayoutInflater().inflate(layoutResID, sm, false));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
    }

    /** Kept; here the framework action bar stays above the sliding frame and does not slide. */
    public void setSlidingActionBarEnabled(boolean enabled) {
        mSlidingActionBarEnabled = enabled;
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    @Override
    public void onBackPressed() {
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent();
        } else {
            super.onBackPressed();
        }
    }
}
