/*
 * Computes centered scan rectangles inside a portrait preview size: a tall sheet frame near a
 * 1:1.414 ratio and a square barcode frame.
 */
package wsd.card.barcode.camera;

import android.graphics.Point;
import android.graphics.Rect;

public class ScannerFrameUtil {

	public static final float SHRINGK_BOUNDS = 0.1f;

	public static final float BARCODE_RATE_SCREEN_W = 0.4f;

	public static final float PIC_W_H_RATIO = 0.75f;
	public static final float ASHEET_W_H_RATIO = 0.7070707f;

	public static final Point TARGET_ASHEET_RESOLUTION = new Point(1200, 1600);

	/**
	 * Example 1080x1920: padX 192, w 888, h 1255, which fits under 1728, giving Rect(96, 332, 984,
	 * 1588).
	 */
	public static Rect getFrameASheetWithBounds(Point pt) {
		int padX = (int) (pt.y * SHRINGK_BOUNDS);
		int w = pt.x - padX;
		int h = (int) (w * 1.4142857f);

		if (h > pt.y - padX) {
			padX = (int) (pt.x * SHRINGK_BOUNDS);
			h = pt.y - padX;
			w = (int) (h * ASHEET_W_H_RATIO);
		}
		int margin_w = (int) ((pt.x - w) / 2.0f);
		int margin_h = (int) ((pt.y - h) / 2.0f);
		Rect res = new Rect(margin_w, margin_h, pt.x - margin_w, pt.y - margin_h);
		return res;
	}

	/**
	 * The side is 40% of the smaller dimension; 1080x1920 gives side 432 and Rect(324, 744, 756,
	 * 1176).
	 */
	public static Rect getFrameBarcodeWithBounds(Point pt) {
		int w, h;
		h = w = (int) (pt.x * BARCODE_RATE_SCREEN_W);
		if (h > (int) (pt.y * BARCODE_RATE_SCREEN_W)) {
			h = w = (int) (pt.y * BARCODE_RATE_SCREEN_W);
		}
		int margin_w = (int) ((pt.x - w) / 2.0f);
		int margin_h = (int) ((pt.y - h) / 2.0f);
		Rect res = new Rect(margin_w, margin_h, pt.x - margin_w, pt.y - margin_h);
		return res;
	}
}
