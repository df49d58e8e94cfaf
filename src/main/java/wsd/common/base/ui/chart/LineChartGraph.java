/*
 * Draws a value series as a polyline across the padded area, then a two-layer dot and the integer
 * value above every point after the first. A value v sits at y = height - v * validH / mMaxY -
 * paddingBottom, and points are spaced evenly from the left padding. setData and setMax redraw at
 * once when the view already has a size; otherwise they request layout. In the layout editor,
 * random demo data is shown.
 */
package wsd.common.base.ui.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

import wsd.common.base.R;

/**
 * 圆点与线的关系？
 * 
 * 线穿过圆，无所谓，就是要穿过去，显示圆与直线的交叉点 圆圈有个底层
 * 所有点的连接成线的颜色是一致的(这个样式要求可以避免在圆圈重叠的地方曲线不平滑的问题 )
 * 
 */

public class LineChartGraph extends View {

	private static final float DEFAULT_MAX_Y = 1f;
	private static final float LINE_WIDTH = 8f;
	private static final float LINE_ADJUST = 5f;

	/**
	 * Null or fewer than two values draws nothing.
	 */
	private double[] mLineValue;
	private double mMaxY = DEFAULT_MAX_Y;

	private Paint mPtLine, mPtShadow;
	private int mColorPole1, mColorPole2;
	/**
	 * The mPoleRadiu2 circle is drawn first in mColorPole2, with the mPoleRadiu1 circle in
	 * mColorPole1 painted over it.
	 */
	private float mPoleRadiu1, mPoleRadiu2;
	private float mLineWidth = LINE_WIDTH;

	public LineChartGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doInit(context);
	}

	public LineChartGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit(context);
	}

	public LineChartGraph(Context context) {
		super(context);
		doInit(context);
	}

	private void doInit(Context context) {
		mPtLine = new Paint();
		mPtShadow = new Paint();

		// The dimension resource replaces the LINE_WIDTH default.
		mLineWidth = context.getResources().getDimension(R.dimen.v5_chart_line_width);

		mPtLine.setAntiAlias(true);
		mPtLine.setStrokeWidth(mLineWidth);
		mPtLine.setStyle(Paint.Style.STROKE);
		mPtLine.setColor(this.getResources().getColor(R.color.v5_chart_line_sold));

		mPtShadow.setAntiAlias(true);
		mPtShadow.setStyle(Paint.Style.FILL);
		// Center alignment matters because this paint also draws the value text over each dot.
		mPtShadow.setTextAlign(Paint.Align.CENTER);// 对坐标而言，居中对比较合适；
		mPtShadow.setColor(this.getResources().getColor(R.color.v5_chart_line_pole_1));

		mPoleRadiu1 = context.getResources().getDimension(R.dimen.v5_chart_line_pole_radius_1);
		mPoleRadiu2 = context.getResources().getDimension(R.dimen.v5_chart_line_pole_radius_2);
		mColorPole1 = this.getResources().getColor(R.color.v5_chart_line_pole_1);
		mColorPole2 = this.getResources().getColor(R.color.v5_chart_line_pole_2);

		if (this.isInEditMode()) {
			mLineValue = demoData();
		}

	}

	public void setLineWidth(float newWidth) {
		// Widths below 1 px are raised to 1.
		if (newWidth < 1) {
			mLineWidth = 1;
		} else {
			mLineWidth = newWidth;
		}
		mPtLine.setStrokeWidth(mLineWidth);
		invalidate();
	}

	/**
	 * A max of zero or below becomes the default max so the scale divisor stays positive.
	 */
	public void setMax(double newMax) {
		mMaxY = newMax;
		// The fallback keeps the pixel scale validH / mMaxY finite and positive.
		if (mMaxY <= 0) {
			mMaxY = DEFAULT_MAX_Y;
		}

		int w = this.getWidth();
		int h = this.getHeight();

		if (w > 0 && h > 0) {
			invalidate();
		} else {
			this.requestLayout();
		}
	}

	public void setLineColor(int color) {
		if (mPtLine != null) {
			mPtLine.setColor(color);
		}
	}

	public void setPtLargeColor(int color) {
		this.mColorPole2 = color;
	}

	public void setPtSmallColor(int color) {
		this.mColorPole1 = color;
	}

	public void setData(double[] newData) {
		this.mLineValue = newData;

		int w = this.getWidth();
		int h = this.getHeight();

		if (w > 0 && h > 0) {
			invalidate();
		} else {
			this.requestLayout();
		}
	}

	private double[] demoData() {
		Random rdm = new Random();
		double demoRes[] = new double[10];
		for (int i = 0; i < 10; i++) {
			// Demo values fall in [0, 1/1.5).
			demoRes[i] = rdm.nextDouble() / 1.5;
		}
		return demoRes;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawPath(canvas);
	}

	private void drawPath(Canvas canvas) {
		float w, h;
		h = this.getHeight();
		w = this.getWidth();

		if (mLineValue == null || mLineValue.length < 2 || h < 0 || w < 0) {
			return;
		}

		float validW = w - this.getPaddingLeft() - this.getPaddingRight();
		float validH = h - this.getPaddingTop() - this.getPaddingBottom();

		// Dividing by count minus one puts the last point on the right padding edge; for example,
		// width 200, padding 10 on each side and 5 values give x = 10, 55, 100, 145, 190.
		float step = validW / (mLineValue.length - 1); // 使曲线在题染过右端与顶端
		float paddingBottom = this.getPaddingBottom();
		// Pixels per unit value; for example, validH 100 and max 2 place a value of 1 at 50 px
		// above the bottom padding.
		double hRate = validH / mMaxY;

		float lastX = this.getPaddingLeft();
		float lastY = h - (float) (mLineValue[0] * hRate) - paddingBottom;

		float currX, currY;
		for (int i = 1; i < mLineValue.length; i++) {
			currX = lastX + step;
			currY = h - (float) (mLineValue[i] * hRate) - paddingBottom;
			canvas.drawLine(lastX, lastY, currX, currY, mPtLine);

			lastX = currX;
			lastY = currY;
		}

		// 画园点
		lastX = this.getPaddingLeft();
		lastY = h - (float) (mLineValue[0] * hRate) - paddingBottom;
		for (int i = 1; i < mLineValue.length; i++) {
			currX = lastX + step;

			currY = h - (float) (mLineValue[i] * hRate) - paddingBottom;

			mPtShadow.setColor(mColorPole2);
			canvas.drawCircle(currX, currY, mPoleRadiu2, mPtShadow);

			mPtShadow.setColor(mColorPole1);
			canvas.drawCircle(currX, currY, mPoleRadiu1, mPtShadow);

			// The text takes mColorPole1, set just before, and shows the value truncated to int,
			// 10 px above the dot's center.
			canvas.drawText(String.format("%d", (int) mLineValue[i]), currX, currY - 10, mPtShadow);

			lastX = currX;
		}
	}
}
