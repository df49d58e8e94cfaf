/*
 * An ImageView that tints its image with one color when the layout sets the wsdFilterColor
 * attribute. The three constructors all run the same attribute read. Without the attribute, no
 * filter is applied and the image draws unchanged.
 */
package wsd.common.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import wsd.common.base.R;

/**
 * 可以对图像进行颜色过滤的ImageView对象
 * 
 */
public class ColorfulmageView extends ImageView {

	int mFilterColor;
	ColorFilter mColorFilter;

	public ColorfulmageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doInit(context, attrs);
	}

	public ColorfulmageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit(context, attrs);
	}

	public ColorfulmageView(Context context) {
		super(context);
		doInit(context, null);
	}

	private void doInit(Context context, AttributeSet attrs) {

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.WsdFilterColor);
		// Checking hasValue first means a missing attribute leaves the view untinted instead of
		// falling back to the black default.
		boolean hasFilter = a
				.hasValue(R.styleable.WsdFilterColor_wsdFilterColor);

		if (hasFilter) {
			mFilterColor = a.getColor(R.styleable.WsdFilterColor_wsdFilterColor, Color.BLACK);
			// SRC_IN keeps the image's alpha but replaces its colors with the filter color, so an
			// icon becomes a solid shape in that color.
			mColorFilter = new PorterDuffColorFilter(mFilterColor,
					PorterDuff.Mode.SRC_IN);
		} else {
			mColorFilter = null;
		}

		// The TypedArray goes back to the pool once the color is read and must not be touched
		// after this.
		a.recycle();

		if (mColorFilter != null)
			setColorFilter(mColorFilter);
	}
}
