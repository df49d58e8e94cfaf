/*
 * Callback contract through which decode outcomes, thumbnails and decode start times reach the
 * screen.
 */
package wsd.card.barcode;

import android.graphics.Bitmap;

import com.google.zxing.Result;

public interface CaptureActivity {

	public boolean handleDecodeFailed(Bitmap barcode, long nTme) ;
	public boolean handleDecodeOK(Result rawResult, Bitmap barcode,
			float scaleFactor, long nTme) ;
}
