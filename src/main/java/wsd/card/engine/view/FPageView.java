package wsd.card.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import wsd.card.engine.PageTemplate;
import wsd.card.engine.input.InputItemInfo;

/**
 * One page of a card: draws its PageTemplate fitted and centred in the view. While the card is
 * editable a tap on an input item asks the father card view for its input; otherwise touches are
 * left to the parents.
 */
public class FPageView extends View {

	private FCardView mFatherCardView;
	private PageTemplate mPageTemplate;
	private float mScaledWidth;
	private float mScaledHeight;
	private boolean mEditable = false;

	/** Page to view: view = page * mZoom + shift. */
	private float mZoom = 1.0f;
	private float mShiftX = 0;
	private float mShiftY = 0;

	public FPageView(Context context) {
		super(context);
	}

	public void setFatherCardView(FCardView father) {
		mFatherCardView = father;
	}

	/**
	 * @param scaledW
	 *            width of the page in the units it draws in
	 * @param scaledH
	 *            height of the page in the units it draws in
	 */
	public void setPageTemplateInfo(PageTemplate pageTemplate, float scaledW, float scaledH) {
		mPageTemplate = pageTemplate;
		mScaledWidth = scaledW;
		mScaledHeight = scaledH;
		reCalcZoom();
		invalidate();
	}

	public void setCardEditable(boolean editable) {
		mEditable = editable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reCalcZoom();
	}

	private void reCalcZoom() {
		mZoom = 1.0f;
		mShiftX = 0;
		mShiftY = 0;
		if (mScaledWidth <= 0 || mScaledHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		float zoomX = getWidth() / mScaledWidth;
		float zoomY = getHeight() / mScaledHeight;
		mZoom = Math.min(zoomX, zoomY);
		mShiftX = (getWidth() - mScaledWidth * mZoom) / 2;
		mShiftY = (getHeight() - mScaledHeight * mZoom) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPageTemplate != null) {
			canvas.save();
			canvas.translate(mShiftX, mShiftY);
			canvas.scale(mZoom, mZoom);
			mPageTemplate.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEditable || mPageTemplate == null) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			InputItemInfo item = findInputItem((event.getX() - mShiftX) / mZoom, (event.getY() - mShiftY) / mZoom);
			if (item != null && mFatherCardView != null) {
				mFatherCardView.requestPageValueInput(item);
			}
		}
		return true;
	}

	/**
	 * The last drawn (topmost) item whose scaled box holds the page point, or null.
	 */
	private InputItemInfo findInputItem(float x, float y) {
		List<InputItemInfo> items = mPageTemplate.getInputItemList();
		if (items != null) {
			for (int i = items.size() - 1; i >= 0; i--) {
				InputItemInfo iii = items.get(i);
				if (x >= iii.mScaledPosX && x <= iii.mScaledPosX + iii.mScaledWidth && y >= iii.mScaledPosY
						&& y <= iii.mScaledPosY + iii.mScaledHeight) {
					return iii;
				}
			}
		}
		return null;
	}
}
