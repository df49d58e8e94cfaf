/*
 * Clips drawing to a circle centred in the padded content area, with a radius of half its shorter
 * side, and then lets the network image view draw inside it.
 */
package wsd.card.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image drawn inside the largest circle that fits the view's content area.
 */
public class CircleNetworkImageView extends NetworkImageView {
	private final Path mClipPath = new Path();

	public CircleNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		mClipPath.reset();
		// For a 200 x 120 content area the radius is 60, and the centre is the left and top
		// padding plus (100, 60).
		mClipPath.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f,
				Path.Direction.CW);
		int saved = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
