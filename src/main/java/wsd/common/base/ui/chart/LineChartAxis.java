/*
 * Draws one chart axis: up to four edge drawables (left, top, right, bottom), a mark drawable
 * repeated at each tick, and evenly spaced text labels. initCoordLabels builds the labels from max
 * and step, through the generator or two-decimal formatting, and records the widest and tallest
 * label so onMeasure can size the view. On each size change, initDimention places the edge
 * drawables and fills two rects: mAxisDrawableRect for the marks and mLabelsRect for the labels,
 * and onDraw reads both. A left or right drawable makes the labels and marks run vertically;
 * otherwise they run horizontally. The rects are null until onSizeChanged has run.
 */
package wsd.common.base.ui.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import wsd.common.base.R;

public class LineChartAxis extends View {

	/**
	 * These defaults give ceil(1 / 1) = 1 label until setCoordRange is called.
	 */
	private static final double DEFAULT_MAX = 1f;
	private static final double DEFAULT_STEP = 1f;

	private static final float DEFAULT_STEP_WIDTH = 10; // 默认坐标间最小步长 (也就是
														// x的单位步长，而不是坐标轴的刻度长度)
	private static final float DEFAULT_AXIS_SPACE = 5f;// 坐标单位与坐标轴的默认距离

	/**
	 * Supplies label strings and per-index highlight flags; when null, labels come from
	 * getReadableCoorString and none are highlighted.
	 */
	private LineChartView.ReadableCoorGenerator mCoorGenerator;

	private double mMax = DEFAULT_MAX;
	private double mStep = DEFAULT_STEP;
	/**
	 * Pixels per step along the axis, used by onMeasure as the minimum axis length; for example,
	 * max 10, step 2 and 10 px give 50 px.
	 */
	private float mStepLength = DEFAULT_STEP_WIDTH;
	private float mLableSpaceApartFromAxis = DEFAULT_AXIS_SPACE;

	/**
	 * Both rects are rebuilt by initDimention on every size change.
	 */
	private RectF mAxisDrawableRect, mLabelsRect;
	private String[] mLabels;
	private TextPaint mLabelPaint;
	private Drawable mMarkDrawable;

	/**
	 * Largest measured label width and height, reset and recomputed on each initCoordLabels call.
	 */
	private float mLabelSingleWidth, mLabelSingleHeight;
	private boolean mIgnoreFirstLabel = true;
	private boolean mStartFromZero = false;

	private int mHighLabelColor = Color.RED;
	private int mNormalLabelColor = Color.BLACK;

	/**
	 * Index 0 is left, 1 top, 2 right and 3 bottom, matching the switch in initDimention and the
	 * checks in onMeasure and onDraw.
	 */
	private final Drawable[] mAxisDrawables = new Drawable[4];

	public LineChartAxis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doInit(context, attrs);
	}

	public LineChartAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit(context, attrs);
	}

	public LineChartAxis(Context context) {
		super(context);
		doInit(context, null);
	}

	// attrs 可能为空；
	private void doInit(Context context, AttributeSet attrs) {
		mLabelPaint = new TextPaint();
		mLabelPaint.setTextAlign(Paint.Align.CENTER);// 对坐标而言，居中对比较合适；

		if (attrs != null) {
			// Reads the LineChartView styleable and walks only the attributes actually present, so
			// an absent attribute keeps its field default.
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineChartView);
			int attrCount = typedArray.getIndexCount();
			int attr;
			for (int i = 0; i < attrCount; ++i) {
				attr = typedArray.getIndex(i);
				if (attr == R.styleable.LineChartView_lcvLabelTextColor) {
					mNormalLabelColor = typedArray.getColor(attr, mNormalLabelColor);
				} else if (attr == R.styleable.LineChartView_lcvLabelTextSize) {
					mLabelPaint.setTextSize(typedArray.getDimensionPixelSize(attr, (int) mLabelPaint.getTextSize()));
				} else if (attr == R.styleable.LineChartView_lcvAxisStepMin) {
					// Dimension values are truncated to whole pixels.
					mStepLength = typedArray.getDimensionPixelSize(attr, (int) mStepLength);
				} else if (attr == R.styleable.LineChartView_lcvAxisSpace) {
					mLableSpaceApartFromAxis = typedArray.getDimensionPixelSize(attr,
							(int) mLableSpaceApartFromAxis);
				} else if (attr == R.styleable.LineChartView_lcvAxisMark) {
					mMarkDrawable = typedArray.getDrawable(attr);
				} else if (attr == R.styleable.LineChartView_lcvAxisLeft) {
					mAxisDrawables[0] = typedArray.getDrawable(attr);
				} else if (attr == R.styleable.LineChartView_lcvAxisTop) {
					mAxisDrawables[1] = typedArray.getDrawable(attr);
				} else if (attr == R.styleable.LineChartView_lcvAxisRight) {
					mAxisDrawables[2] = typedArray.getDrawable(attr);
				} else if (attr == R.styleable.LineChartView_lcvAxisBottom) {
					mAxisDrawables[3] = typedArray.getDrawable(attr);
				} else if (attr == R.styleable.LineChartView_lcvIgnoreFirstLabel) {
					mIgnoreFirstLabel = typedArray.getBoolean(attr, mIgnoreFirstLabel);
				}
			}
			typedArray.recycle();
		}

		// Falls back to the library's own mark drawable when the attributes give none.
		if (mMarkDrawable == null) {
			mMarkDrawable = getResources().getDrawable(R.drawable.wsd_line_chart_axis_mark);
		}

		// Runs after the text size is read from the attributes, so the first label measurements
		// use the final paint size.
		initCoordLabels(mMax, mStep);
	}

	/**
	 * Only changes the label count on the next initCoordLabels call, which setCoordRange or
	 * setCoorGenerator triggers; nothing is redrawn here.
	 */
	public void setStartFromZero(boolean startFromZero) {
		mStartFromZero = startFromZero;
	}

	public void setCoordRange(double tMax, double tStep) {
		mMax = tMax;
		mStep = tStep;
		// The label count and label sizes feed onMeasure, so the labels are rebuilt before the
		// relayout request.
		initCoordLabels(mMax, mStep);
		requestLayout();
	}

	/**
	 * Sets the drawable used as the mark on the axis.
	 */
	public void setSelectorDrawable(Drawable selectorDrawable) {
		this.mMarkDrawable = selectorDrawable;
		// The mark size does not enter measurement, so a redraw is enough.
		invalidate();
	}

	public void setSelectorDrawable(int drawableID) {
		setSelectorDrawable(getResources().getDrawable(drawableID));
	}

	public void setCoorGenerator(LineChartView.ReadableCoorGenerator tCoorGenerator) {
		mCoorGenerator = tCoorGenerator;
		// The generator produces the label strings, so the labels are rebuilt with it before
		// relayout.
		initCoordLabels(mMax, mStep);
		requestLayout();
	}

	public void setLableTextColor(int color) {
		// Takes effect on the next draw; no invalidate is issued.
		mNormalLabelColor = color;
	}

	public void setLableHighLightColor(int color) {
		mHighLabelColor = color;
	}

	public LineChartView.ReadableCoorGenerator getReadableCoorGenerator() {
		return mCoorGenerator;
	}

	public void setAxesSpace(float tAxesSpace) {
		// Negative spacing is clamped to 0. The new value is used at the next measure and size
		// change.
		if (tAxesSpace < 0) {
			mLableSpaceApartFromAxis = 0;
		} else {
			mLableSpaceApartFromAxis = tAxesSpace;
		}
	}

	public float getStepLength() {
		return mStepLength;
	}

	public void setIgnoreFist(boolean ignore) {
		this.mIgnoreFirstLabel = ignore;
		invalidate();
	}

	/**
	 * Each drawable that is present shrinks mLabelsRect from its own side by its intrinsic size
	 * plus the spacing, and replaces mAxisDrawableRect, so with several drawables the last one in
	 * index order wins. Example: w=100, h=200, a left drawable 10x6, spacing 5 give drawable
	 * bounds (0,0,10,200), mark rect (0,6,10,200) and label rect (15,6,100,200).
	 */
	private void initDimention(int w, int h) {
		mAxisDrawableRect = new RectF(0, 0, w, h);
		mLabelsRect = new RectF(0, 0, w, h);

		int minW, minH;
		for (int i = 0; i < mAxisDrawables.length; i++) {
			if (mAxisDrawables[i] == null) {
				continue;
			}
			minW = mAxisDrawables[i].getIntrinsicWidth();
			minH = mAxisDrawables[i].getIntrinsicHeight();

			switch (i) {
			case 0: // Left
				mAxisDrawables[i].setBounds(0, 0, minW, h);
				mAxisDrawableRect = new RectF(0, minH, minW, h); // 不能保证Drawable大于文字的高度
																	// ，所以用粗放的方式处理都一样；一旦要添加数轴，则同时在数轴的哪个控制位置添加数轴label frame
				mLabelsRect.left += minW;
				mLabelsRect.left += mLableSpaceApartFromAxis;
				mLabelsRect.top += minH;

				break;
			case 1: // TOP

				mAxisDrawables[i].setBounds(0, 0, w, minH);
				mAxisDrawableRect = new RectF(0, 0, w - minW, minH);
				mLabelsRect.top += minH;
				mLabelsRect.top += mLableSpaceApartFromAxis;
				mLabelsRect.right -= minW; // 这个地方不能减半了，因为不能保证在at_most的情况下两边的Drawable一定一样宽，何况是右边的要大于左边的，然后减半
				break;

			case 2: // RIGHT
				mAxisDrawables[i].setBounds(w - minW, 0, w, h);
				mAxisDrawableRect = new RectF(w - minW, minH, w, h); // 左边宽度的道理，与上右的同理
				mLabelsRect.right -= minW;
				mLabelsRect.right -= mLableSpaceApartFromAxis;
				mLabelsRect.top += minH;
				break;

			case 3: // BOTTOM

				mAxisDrawables[i].setBounds(0, h - minH, w, h);
				mAxisDrawableRect = new RectF(0, h - minH, w - minW, h);
				mLabelsRect.bottom -= minH;
				mLabelsRect.bottom -= mLableSpaceApartFromAxis;
				mLabelsRect.right -= minW; // 这个地方不能减半了，因为不能保证在at_most的情况下两边的Drawable一定一样宽，何况是右边的要大于左边的，然后减半

			default:
				break;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The edge drawables are painted first, so the marks and labels appear on top of them.
		for (int i = 0; i < mAxisDrawables.length; i++) {
			if (mAxisDrawables[i] != null) {
				mAxisDrawables[i].draw(canvas);
			}
		}

		drawAxisMark(canvas);
		drawCoordLabel(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A given size is kept only in EXACTLY mode and only when it is larger than the computed
		// minimum; in any other mode the minimum is used as is.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		/**
		 * 在 MeasureSpec.AT_MOST 模式下，为了能尽可能的显示更多的 label, 以达到数据的有效表现时，就必须重新计算控件的实际宽高，以保证 label
		 * 不被挤没；没有选择字段替代 LabelsRect 相关的逻辑处理；
		 */
		if (mAxisDrawables[0] != null || mAxisDrawables[2] != null) { // 处理数量轴的情况
			// Axis length is stepLength times the number of steps; a negative result, from a
			// negative max or step, becomes 0. Example: stepLength 10, max 5, step 1, widest label
			// 30, drawable 4 px wide with minimum height 6, spacing 5 give minH=56 and minW=39.
			int minH = (int) (mStepLength * (mMax / mStep));
			if (minH < 0) {
				minH = 0;
			}

			int minW = (int) mLabelSingleWidth;

			// When both side drawables exist, only the left one is counted.
			if (mAxisDrawables[0] != null) { // need to add left Drawable
				minH += mAxisDrawables[0].getMinimumHeight(); // 还是以drawable大于文字的高度为前提
				minW += mAxisDrawables[0].getIntrinsicWidth(); // 粗放处理 取最宽的
			} else { // Add right Drawable
				minH += mAxisDrawables[2].getMinimumHeight(); // 还是以drawable大于文字的高度为前提
				minW += mAxisDrawables[2].getIntrinsicWidth(); // 粗放处理 取最宽的
			}
			minW += mLableSpaceApartFromAxis;

			if (widthSpecMode != MeasureSpec.EXACTLY || !(w > minW)) {
				w = minW;
			}
			if (heightSpecMode != MeasureSpec.EXACTLY || !(h > minH)) {
				h = minH;
			}

		} else if (mAxisDrawables[1] != null || mAxisDrawables[3] != null) { // 处理时间轴的情况
			int minW = (int) (mStepLength * (mMax / mStep));
			if (minW < 0) {
				minW = 0;
			}

			int minH = (int) mLabelSingleHeight;

			if (mAxisDrawables[1] != null) { // need to add top Drawable
				minW += mAxisDrawables[1].getIntrinsicWidth();
				minH += mAxisDrawables[1].getMinimumHeight(); // 还是以drawable大于文字的高度为前提
			} else { // Add bottom Drawable
				minW += mAxisDrawables[3].getIntrinsicWidth();
				minH += mAxisDrawables[3].getMinimumHeight(); // 还是以drawable大于文字的高度为前提
			}
			minH += mLableSpaceApartFromAxis;

			if (widthSpecMode != MeasureSpec.EXACTLY || !(w > minW)) {
				w = minW;
			}
			if (heightSpecMode != MeasureSpec.EXACTLY || !(h > minH)) {
				h = minH;
			}
		} else {
			// No edge drawables: the view is just large enough for one label.
			int minW = (int) mLabelSingleWidth;
			int minH = (int) mLabelSingleHeight;

			if (widthSpecMode != MeasureSpec.EXACTLY || !(w > minW)) {
				w = minW;
			}
			if (heightSpecMode != MeasureSpec.EXACTLY || !(h > minH)) {
				h = minH;
			}
		}

		setMeasuredDimension(w, h);
	}

	private void drawAxisMark(Canvas canvas) {
		if (mMarkDrawable != null) {
			// Uses the same left/right test as drawCoordLabel, so the marks and labels share an
			// orientation.
			if (mAxisDrawables[0] == null && mAxisDrawables[2] == null) {
				drawMarkHori(canvas);
			} else {
				drawMarkVerti(canvas);
			}
		}
	}

	private void drawCoordLabel(Canvas canvas) {
		// A count of zero, for example max 0 without mStartFromZero, leaves an empty array and
		// nothing is drawn.
		if (mLabels == null || mLabels.length < 1) {
			return;
		}
		if (mAxisDrawables[0] == null && mAxisDrawables[2] == null) {
			drawLabelHori(canvas);
		} else {
			drawLabelVerti(canvas);
		}
	}

	// 横坐标 时间坐标
	private void drawLabelHori(Canvas canvas) {

		// Labels are spread evenly across the label rect, the first at its left edge and the last
		// at its right. The baseline sits at the bottom minus the descent, so descenders stay
		// inside. Example: width 90 and 4 labels give x at left, +30, +60 and +90.
		float labelPosX = mLabelsRect.left;
		float labelPosY = mLabelsRect.bottom - mLabelPaint.getFontMetrics().descent;

		float tStep = 0;// Pixel // chart draw rect
		if (mLabels.length >= 2) {
			tStep = (mLabelsRect.right - mLabelsRect.left) / (mLabels.length - 1);
		}

		boolean highLight;
		for (int i = 0; i < mLabels.length; i++) {
			highLight = false;

			if (mCoorGenerator != null) {
				highLight = mCoorGenerator.shouldHighLight(i);
			}

			if (highLight) {
				mLabelPaint.setColor(mHighLabelColor);
			} else {
				mLabelPaint.setColor(mNormalLabelColor);
			}

			if (i == 0) {
				if (!mIgnoreFirstLabel) {
					// Text is center-aligned, so the first label is pushed right by half the
					// widest label to keep it inside the rect.
					canvas.drawText(mLabels[i], labelPosX + mLabelSingleWidth / 2, labelPosY, mLabelPaint);
				}
			} else {
				canvas.drawText(mLabels[i], labelPosX, labelPosY, mLabelPaint);
			}

			labelPosX += tStep;
		}
	}

	// 纵坐标 数量坐标
	private void drawLabelVerti(Canvas canvas) {

		// Labels are centered horizontally and run from the rect's bottom upward, tStep apart.
		float labelPosX = mLabelsRect.left + mLabelsRect.width() / 2;
		float labelPosY = mLabelsRect.bottom + mLabelSingleHeight / 2;

		float tStep = 0;// Pixel
		if (mLabels.length >= 2) {
			tStep = (mLabelsRect.bottom - mLabelsRect.top) / (mLabels.length - 1);
		}

		boolean highLight;
		for (int i = 0; i < mLabels.length; i++) {
			highLight = false;

			if (mCoorGenerator != null) {
				highLight = mCoorGenerator.shouldHighLight(i);
			}

			if (highLight) {
				mLabelPaint.setColor(mHighLabelColor);
			} else {
				mLabelPaint.setColor(mNormalLabelColor);
			}

			if (i == 0) {
				if (!mIgnoreFirstLabel) {
					// The first label is lifted one label height so it sits above the bottom
					// instead of straddling it.
					canvas.drawText(mLabels[i], labelPosX, labelPosY - mLabelSingleHeight, mLabelPaint);
				}
			} else {
				canvas.drawText(mLabels[i], labelPosX, labelPosY, mLabelPaint);
			}

			labelPosY -= tStep;
		}
	}

	// 画坐标轴上比Drawable上的那个标记
	private void drawMarkHori(Canvas canvas) {
		// Draws one mark per label, centered on each tick along the mark rect's width and centered
		// vertically in the rect. The spacing formula matches drawLabelHori.
		float minW = mMarkDrawable.getIntrinsicWidth();
		float minH = mMarkDrawable.getIntrinsicHeight();
		float selectorLeft = mAxisDrawableRect.left - minW / 2;
		float selectorTop = (mAxisDrawableRect.top + mAxisDrawableRect.bottom) / 2 - minH / 2;

		float tStep = 0;
		if (mLabels.length >= 2) {
			tStep = (mAxisDrawableRect.right - mAxisDrawableRect.left) / (mLabels.length - 1);
		}

		for (int i = 0; i < mLabels.length; i++) {
			mMarkDrawable.setBounds((int) selectorLeft, (int) selectorTop, (int) (selectorLeft + minW),
					(int) (selectorTop + minH));
			mMarkDrawable.draw(canvas);
			selectorLeft += tStep;
		}
	}

	// 画坐标轴上比Drawable上的那个标记
	private void drawMarkVerti(Canvas canvas) {
		// Marks are centered horizontally in the mark rect and start centered on its bottom,
		// moving up by tStep per label.
		int minW = mMarkDrawable.getIntrinsicWidth();
		int minH = mMarkDrawable.getIntrinsicHeight();
		int selectorLeft = (int) ((mAxisDrawableRect.left + mAxisDrawableRect.right) / 2 - minW / 2f);
		float selectorTop = mAxisDrawableRect.bottom - minH / 2f;

		float tStep = 0;
		if (mLabels.length >= 2) {
			tStep = (mAxisDrawableRect.bottom - mAxisDrawableRect.top) / (mLabels.length - 1);
		}

		for (int i = 0; i < mLabels.length; i++) {
			mMarkDrawable.setBounds(selectorLeft, (int) selectorTop, selectorLeft + minW, (int) selectorTop + minH);
			mMarkDrawable.draw(canvas);
			selectorTop -= tStep;
		}
	}

	private void initCoordLabels(double tMax, double tStep) {
		// Count is ceil(max / step), plus one when starting from zero. Example: max 10, step 3
		// give 4 labels for 0, 3, 6 and 9, or 5 labels up to 12. Label i gets the value i * step,
		// so the first label always stands for 0.
		int tCount = (int) Math.ceil(tMax / tStep);
		if (mStartFromZero) {
			tCount++;
		}

		mLabels = new String[tCount];
		mLabelSingleHeight = 0;
		mLabelSingleWidth = 0;

		float fTemp;
		for (int i = 0; i < mLabels.length; i++) {
			if (mCoorGenerator != null) {
				mLabels[i] = mCoorGenerator.getReadableAxisLabelString(i * tStep);
			} else {
				mLabels[i] = getReadableCoorString(i * tStep); // 保留2位小数
			}

			// Height comes from font metrics alone, so every label gives the same value for a
			// given text size.
			fTemp = getStringHeight(mLabels[i]);
			if (fTemp > mLabelSingleHeight) {
				mLabelSingleHeight = fTemp;
			}

			fTemp = getStringWidth(mLabels[i]);
			if (fTemp > mLabelSingleWidth) {
				mLabelSingleWidth = fTemp;
			}
		}
	}

	private float getStringWidth(String strInput) {
		return mLabelPaint.measureText(strInput);
	}

	private float getStringHeight(String strInput) {
		Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
		return fm.descent - fm.ascent;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recomputes the drawable bounds and both rects for the new size before the next draw.
		initDimention(w, h);
	}

	public String getReadableCoorString(double tValue) {
		// Locale.ENGLISH keeps a dot as the decimal separator on any device locale; for example,
		// 2.5 becomes "2.50".
		return String.format(Locale.ENGLISH, "%.2f", tValue);
	}

}
