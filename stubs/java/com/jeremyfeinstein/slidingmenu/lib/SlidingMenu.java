// A stand-in for the SlidingMenu library's SlidingMenu, written for this app's calls: a frame that
// holds the menu (behind) under the content (above); showing the menu shifts the content aside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    private View mBehind;
    private View mAbove;
    private boolean mMenuShowing = false;
    private Drawable mShadow;
    private int mShadowWidth;
    private int mBehindOffset;
    private float mFadeDegree;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;

    public SlidingMenu(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** Puts the menu view behind the content; it stays in the window, hidden while the content shows. */
    public void setMenu(View behind) {
        if (mBehind != null) {
            removeView(mBehind);
        }
        mBehind = behind;
        mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
        addView(mBehind, 0);
    }

    /** Puts the content view above the menu. */
    public void setContent(View above) {
        if (mAbove != null) {
            removeView(mAbove);
        }
        mAbove = above;
        if (mAbove.getBackground() == null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
            mAbove.setBackground(a.getDrawable(0));
            a.recycle();
        }
        addView(mAbove);
        placeAbove();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** The width of the content that stays in sight while the menu shows. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        placeAbove();
    }

    /** Kept for the slide; the menu shows at once here, fully opened, where no fade applies. */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        mMenuShowing = true;
        placeAbove();
    }

    public void showContent() {
        mMenuShowing = false;
        placeAbove();
    }

    private void placeAbove() {
        if (mBehind != null) {
            mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
        }
        if (mAbove != null) {
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            mAbove.setTranslationX(mMenuShowing ? Math.max(0, width - mBehindOffset) : 0);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeAbove();
    }

    /** While the menu shows, a touch on the part of the content still in sight closes it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mMenuShowing && mAbove != null && ev.getX() >= mAbove.getLeft() + mAbove.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mMenuShowing) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMenuShowing && mShadow != null && mAbove != null && mShadowWidth > 0) {
            int left = (int) (mAbove.getLeft() + mAbove.getTranslationX());
            mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadow.draw(canvas);
        }
    }
}
