/*
 * A custom view that draws one animation frame bitmap stretched to fill its bounds. setAnimBitmap
 * swaps the frame and requests a redraw.
 */
package wsd.card.pop.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 用于显示动画单帧
 *
 */
public class AnimView extends View {
	private Paint mPaint = new Paint();
	Bitmap mAnimBitmap;
	public AnimView(Context context) {
		super(context);
		doInitial(context);
	}

	public AnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInitial(context);
	}

	public AnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doInitial(context);
	}

	void doInitial(Context context) {
	}

	public void setAnimBitmap(Bitmap bitmap) {
		mAnimBitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAnimBitmap == null) return;
		// auto scale if there is a differnet in res size versus canvas
		int aWidth = getWidth();
		if (aWidth > 0) {
			int aHeight = getHeight();
			if (aHeight > 0) {
				// Each axis scales on its own, so the aspect ratio is not kept: a 50x50 frame in a
				// 200x100 view scales by 4 and 2. Nothing draws until the view has a nonzero width
				// and height.
				float tXTimes = ((float)aWidth)/mAnimBitmap.getWidth();
				float tYTimes = ((float)aHeight)/mAnimBitmap.getHeight();
				canvas.scale(tXTimes, tYTimes);
				canvas.drawBitmap(mAnimBitmap,0,0,mPaint);
			}
		}

	}
}
