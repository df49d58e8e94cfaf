/*
 * Static helpers for Android views: dp-to-pixel conversion, a view that swallows every touch,
 * background swaps that can keep padding, and a view's rectangle measured inside one of its
 * ancestors. getBoundsInAncestor uses isDescendant to decide whether to walk the parent chain, and
 * both background setters go through the private API-level switch.
 */
package wsd.card.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class ViewUtils {
	// 根据Dp 计算出Px
	public static int dpToPx(Resources res, int dp) {
		// The float result is truncated, so at density 1.5 a value of 3 dp gives 4.5 and returns
		// 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, res.getDisplayMetrics());
	}

	/**
	 * onTouch returns true for every event, so the view's own touch and click handling never sees
	 * them.
	 */
	public static void eatOffTouchEvent(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@SuppressWarnings("deprecation")
	private static void setBackgroundDrawable(View v, Drawable bg) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			JellyBeanCompatLayer.setBackgroundDrawable(v, bg);
		} else {
			v.setBackgroundDrawable(bg);
		}
	}

	public static void setBackground(View v, int drawableId,
			boolean keepPaddings) {
		Drawable drawable = v.getResources().getDrawable(drawableId);
		setBackground(v, drawable, keepPaddings);
	}

	public static void setBackground(View v, Drawable drawable,
			boolean keepPaddings) {
		if (keepPaddings) {
			// Setting a background can replace the view's padding with the drawable's own, so the
			// four values are saved first and restored afterwards.
			int paddingLeft = v.getPaddingLeft();
			int paddingTop = v.getPaddingTop();
			int paddingRight = v.getPaddingRight();
			int paddingBottom = v.getPaddingBottom();

			setBackgroundDrawable(v, drawable);

			v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		} else {
			setBackgroundDrawable(v, drawable);
		}
	}

	public static void getBoundsInAncestor(View ancestor, View descendant,
			Rect out) {
		if (!isDescendant(ancestor, descendant)) {
			// A view that is not a descendant yields an empty rectangle. This includes the
			// ancestor itself and null.
			out.set(0, 0, 0, 0);
		} else {
			// Starts from the frame in the direct parent, then adds each parent's left and top
			// until the ancestor is reached; e.g. left 10 inside a parent at left 20 gives 30.
			out.set(descendant.getLeft(), descendant.getTop(),
					descendant.getRight(), descendant.getBottom());
			View parent = (View) descendant.getParent();
			while (parent != ancestor) {
				int leftOffset = parent.getLeft();
				int topOffset = parent.getTop();
				out.left += leftOffset;
				out.right += leftOffset;
				out.top += topOffset;
				out.bottom += topOffset;
				parent = (View) parent.getParent();
			}
		}
	}

	public static boolean isDescendant(View ancestor, View descendant) {
		boolean result = false;

		if (descendant != null && ancestor != null && (ancestor != descendant)) {
			ViewParent vp = descendant.getParent();
			while (vp != null) {
				if (vp == ancestor) {
					return true;
				}
				vp = vp.getParent();
			}
		}

		return result;
	}

	/**
	 * Kept in its own class so the API-16 call is only reached after the version check.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static class JellyBeanCompatLayer {

		static void setBackgroundDrawable(View v, Drawable bg) {
			v.setBackground(bg);
		}
	}
}
