/*
 * Describes a card layout: an unscaled size, an ordered list of page templates, the current page
 * and the bound CardInfo. setScaleFactor turns the size into pixels with Util.mapUnit and passes
 * it to every page, so it must run after pages are added and before createBitmap, since the scaled
 * size is 0 until then. setCardInfo hands page i the values stored under index i plus the card
 * URI, and createBitmap draws only the current page onto a transparent bitmap.
 */
package wsd.card.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wsd.common.base.uti.MyDebug;
import wsd.common.base.uti.Util;

/*
 * 卡片模板，包含页模板、以及静态、动态参数信息
 */
public class CardTemplate {

	public static final float S_SCALE_FACTOR = 15.0f;

	public enum DispatchType {
		NONE(0), SPECIFY(1), ALL(2);

		private int mIndex;

		private DispatchType(int index) {
			mIndex = index;
		}

		public int getValueIndex() {
			return mIndex;
		}
	}
	
	public String mName;
	public String mCardType;
	/* template info */
	public float mWidth;
	public float mHeight;
	
	private float mScaleFactor = S_SCALE_FACTOR;
	private float mScaledWidth;
	private float mScaledHeight;
	private int mCurrPageIndex = 0;
	private List<PageTemplate> mPageList;
	private CardInfo mCardInfo;
	public DispatchType mDispatchType;
	public String mLiveAnimID;

	public float getScaleFactor() {
		return mScaleFactor;
	}

	public void setScaleFactor(float tScaleFactor) {
		mScaleFactor = tScaleFactor;
		mScaledWidth = Util.mapUnit(mWidth, mScaleFactor);
		mScaledHeight = Util.mapUnit(mHeight, mScaleFactor);
		if (mPageList != null) {
			for (PageTemplate pti : mPageList) {
				pti.setScaleFactor(mScaledWidth, mScaledHeight, mScaleFactor);
			}
		}
	}

	public float getScaledWidth() {
		return mScaledWidth;
	}

	public float getScaledHeight() {
		return mScaledHeight;
	}

	public int getPageCount() {
		int res = 0;
		if (mPageList != null) {
			res = mPageList.size();
		}
		return res;
	}

	public int getCurrPageIndex() {
		return mCurrPageIndex;
	}

	/**
	 * Out-of-range indexes are ignored, leaving the current page as it was.
	 */
	public void setCurrPageIndex(int currPageIndex) {
		if (currPageIndex >= 0 && currPageIndex < getPageCount()) {
			mCurrPageIndex = currPageIndex;
		}
	}

	public CardInfo getCardInfo() {
		return mCardInfo;
	}

	/**
	 * Passing the same instance again does nothing; after editing that instance, updatePageInfo
	 * refreshes the pages.
	 */
	public void setCardInfo(CardInfo cardInfo) {
		if (mCardInfo != cardInfo) {
			mCardInfo = cardInfo;
			updatePageInfo();
		}
	}

	/**
	 * Needs a non-null CardInfo; an out-of-range current page is only logged, every page is still
	 * updated, and pages with no stored values get a null map.
	 */
	public void updatePageInfo() {
		if (mPageList == null || mPageList.size() <= mCurrPageIndex) {
			MyDebug.e("updatePageInfo ERROR, pageIndex out of range:" + mCurrPageIndex + "/" + (mPageList == null ? 0 : mPageList.size()));
		}
		int pageCount = mPageList == null ? 0 : mPageList.size();
		for (int i = 0; i < pageCount; i++) {
			PageTemplate pti = mPageList.get(i);
			Map<String, String> pageValues = mCardInfo.getPageValue(i);
			pti.setPageValue(pageValues, mCardInfo.getUriStr());
		}
	}

	public PageTemplate getPageTemplateByIndex(int index) {
		return index >= 0 && index < getPageCount() ? mPageList.get(index) : null;
	}

	public void addPageTemplate(PageTemplate pti) {
		if (mPageList == null) {
			mPageList = new ArrayList<PageTemplate>();
		}
		mPageList.add(pti);
	}
	
	public Bitmap createBitmap() {
		int w = (int) getScaledWidth();
		int h = (int) getScaledHeight();
		Bitmap bt = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bt);
		canvas.drawColor(Color.TRANSPARENT);
		PageTemplate pt = getPageTemplateByIndex(mCurrPageIndex);
		pt.draw(canvas);
		return bt;
	}
}
