/*
 * Represents one card page: a background bitmap with input items drawn over it. setBgStr loads the
 * bitmap, addInputItemInfo collects items, setScaleFactor pushes a scale to the items and fits the
 * bitmap to a target size, setPageValue fills item values, and draw paints background then items.
 * setScaleFactor affects only the items and bitmap present when it is called, so they need to be
 * set first.
 */
package wsd.card.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wsd.card.CustomerApp;
import wsd.card.engine.input.InputItemInfo;

public class PageTemplate {
	private float mScaleFactor = CardTemplate.S_SCALE_FACTOR; // 卡片的放大倍数
	private String mBg;
	private List<InputItemInfo> mInputList;
	private Bitmap mBitmapBG;
	/**
	 * Stays the identity until setScaleFactor runs with a background loaded.
	 */
	private Matrix mScaleMatrix = new Matrix();

	public float getScaleFactor() {
		return mScaleFactor;
	}

	public void setBgStr(String bgStr) {
		mBg = bgStr;

		// 从文件中加载图片资源
		mBitmapBG = ResourceManager.getInstance(CustomerApp.sGlobalContext)
				.getBitmapFromURI(mBg);
	}

	public List<InputItemInfo> getInputItemList() {
		return mInputList;
	}

	/**
	 * The list is created on the first call, null items are ignored, and getInputItemList returns
	 * null until then.
	 */
	public void addInputItemInfo(InputItemInfo inputItem) {
		if (mInputList == null) {
			mInputList = new ArrayList<InputItemInfo>();
		}
		if (inputItem != null) {
			mInputList.add(inputItem);
		}
	}

	/** 卡片中每个input项的缩放倍率由外部自己控制 **/
	public void setScaleFactor(float w, float h, float tScaleFactor) {
		mScaleFactor = tScaleFactor;
		if (mInputList != null) {
			for (InputItemInfo iii : mInputList) {
				iii.setScaleFactor(mScaleFactor);
			}
		}

		if (mBitmapBG != null) {
			// Each axis is fitted separately: a 400x300 bitmap with w=800, h=300 gives sX=2, sY=1,
			// so the aspect ratio can change.
			float sX = w / mBitmapBG.getWidth();
			float sY = h / mBitmapBG.getHeight();
			mScaleMatrix.setScale(sX, sY);
		}
	}

	public void setPageValue(Map<String, String> pageValue, String uri) {
		String inputValue;
		if (mInputList != null) {
			for (InputItemInfo iii : mInputList) {
				// The item named "uri" takes the uri argument; others look up their name, and a
				// missing key or null map sets null.
				if (TextUtils.equals(iii.mIDName, "uri")) {
					iii.setTextValue(uri);
				} else {
					inputValue = null;
					if (pageValue != null) {
						inputValue = pageValue.get(iii.mIDName);
					}
					iii.setTextValue(inputValue);
				}
			}
		}
	}

	public void draw(Canvas tCanvas) {
		// Background first, so the input items appear on top.
		if (mBitmapBG != null) {
			tCanvas.drawBitmap(mBitmapBG, mScaleMatrix, null);
		}
		if (mInputList != null) {
			for (InputItemInfo iii : mInputList) {
				iii.draw(tCanvas);
			}
		}
	}
}
