/*
 * View helpers for dp-to-pixel conversion, swallowing every touch, setting a background on any API
 * level while optionally keeping padding, and finding a descendant's bounds in an ancestor's
 * coordinates. Both setBackground overloads end in setBackgroundDrawable, which calls
 * View.setBackground on API 16 and above and the older method below it. getBoundsInAncestor checks
 * isDescendant before walking up the parent chain.
 */
package wsd.common.base.uti;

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
	/**
	 * converts dp to px
	 * 
	 * @param res
	 *            Resources from {@link android.content.Context#getResources()}
	 * @param dp
	 *            value in dp
	 * @return value in px
	 */
	public static int dpToPx(Resources res, int dp) {
		// applyDimension returns a float and the cast truncates it: 3 dp at density 1.5 is 4.5,
		// returned as 4, where Util.dip2px would round to 5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, res.getDisplayMetrics());
	}

	/**
	 * Eat off all touch event on that view
	 */
	public static void eatOffTouchEvent(View view) {
		// This replaces any touch listener the view already had.
		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true marks every event as consumed, so the view's own onTouchEvent,
				// and with it click handling, never runs.
				return true;
			}
		};
		view.setOnTouchListener(listener);
	}

	/**
	 * Compatible layer for {@link View#setBackgroundDrawable(Drawable)}
	 */
	@SuppressWarnings("deprecation")
	private static void setBackgroundDrawable(View v, Drawable bg) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			JellyBeanCompatLayer.setBackgroundDrawable(v, bg);
		else
			v.setBackgroundDrawable(bg);
	}

	/**
	 * Set view background, optionally keeping original paddings.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View v, int drawableId,
			boolean keepPaddings) {
		Drawable drawable = v.getResources().getDrawable(drawableId);
		setBackground(v, drawable, keepPaddings);
	}

	/**
	 * Set view background, optionally keeping original paddings.
	 * 
	 * @param keepPaddings
	 *            whether keep paddings
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View v, Drawable drawable,
			boolean keepPaddings) {
		if (keepPaddings) {
			int paddingLeft = v.getPaddingLeft();
			int paddingTop = v.getPaddingTop();
			int paddingRight = v.getPaddingRight();
			int paddingBottom = v.getPaddingBottom();
			// Setting a background can replace padding with the drawable's own, as a nine-patch
			// does, so the four values are saved first and restored afterwards.
			setBackgroundDrawable(v, drawable);
			v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		} else
			setBackgroundDrawable(v, drawable);
	}

	public static void getBoundsInAncestor(View ancestor, View descendant,
			Rect out) {
		if (!isDescendant(ancestor, descendant))
			out.set(0, 0, 0, 0);
		else {
			// Starts from the descendant's frame in its parent's coordinates, then adds each
			// intermediate parent's left and top, stopping at the ancestor without adding the
			// ancestor's own offset. Scroll offsets are ignored. Example: a child frame at (10,20)
			// in a parent placed at (5,5) gives left 15 and top 25.
			out.set(descendant.getLeft(), descendant.getTop(),
					descendant.getRight(), descendant.getBottom());
			for (View parent = (View) descendant.getParent(); parent != ancestor; parent = (View) parent
					.getParent()) {
				int leftOffset = parent.getLeft();
				int topOffset = parent.getTop();
				out.left += leftOffset;
				out.right += leftOffset;
				out.top += topOffset;
				out.bottom += topOffset;
			}
		}
	}

	public static boolean isDescendant(View ancestor, View descendant) {
		// A view is never its own descendant, and null on either side gives false; otherwise the
		// parent chain is walked up to the root.
		if ((descendant == null) || (ancestor == null)
				|| (ancestor == descendant))
			return false;
		else
			for (ViewParent vp = descendant.getParent(); vp != null; vp = vp
					.getParent())
				if (vp == ancestor)
					return true;
		return false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static class JellyBeanCompatLayer {
		static void setBackgroundDrawable(View v, Drawable bg) {
			v.setBackground(bg);
		}
	}
}
