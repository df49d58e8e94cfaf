/*
 * Turns decode-result messages into calls on a CaptureActivity, running on the looper of the
 * thread that creates it. For each message it reads the JPEG thumbnail bytes from the message
 * bundle, rebuilds a mutable bitmap from them and passes it on with the decode time. A success
 * also carries the zxing Result from the message object and the thumbnail scale factor.
 */
package wsd.card.barcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;

import wsd.funny.card.R;

/**
 * Passes decode results and their thumbnails on to the capture activity.
 *
 */
public final class CaptureActivityHandler extends Handler {

	private final CaptureActivity activity;
	public CaptureActivityHandler(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		Bitmap barCode = null;
		switch (message.what) {
		case R.id.decode_failed:
			Bundle bdFailed = message.getData();
			if (bdFailed != null) {
				byte[] compressedBitmapFailed = bdFailed.getByteArray("barcode_bitmap");
				if (compressedBitmapFailed != null) {
					// The thumbnail stays null when the bundle holds no bitmap bytes, and the
					// callback still runs with a null bitmap.
					barCode = BitmapFactory.decodeByteArray(compressedBitmapFailed, 0, compressedBitmapFailed.length, null);
					// Mutable copy:  
					barCode = barCode.copy(Bitmap.Config.ARGB_8888, true);  
				}
			}
			activity.handleDecodeFailed(barCode, bdFailed.getLong("decode_pic_time"));
			break;
		case R.id.decode_succeeded:
			Bundle bdSuccess = message.getData();
			// Keeps 1.0 unless the bundle supplies a factor.
			float scaleFactor = 1.0f;
			if (bdSuccess != null) {
				byte[] compressedBitmapSucc = bdSuccess.getByteArray("barcode_bitmap");
				if (compressedBitmapSucc != null) {
					barCode = BitmapFactory.decodeByteArray(compressedBitmapSucc, 0, compressedBitmapSucc.length, null);
					// Mutable copy:  
					barCode = barCode.copy(Bitmap.Config.ARGB_8888, true);  
				}
				// Ratio of thumbnail width to cropped source width, as computed by
				// DecodeHandler.bundleThumbnail.
				scaleFactor = bdSuccess.getFloat("barcode_scaled_factor");  
			}
			activity.handleDecodeOK((Result) message.obj, barCode,
					scaleFactor, bdSuccess.getLong("decode_pic_time"));
			break;
		}
	}
}
