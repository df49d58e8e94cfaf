/*
 * Decodes camera frames on the looper of the thread that creates it and reports each outcome to
 * the activity handler. A decode message carries the YUV frame in obj, the rotated width and
 * height in arg1 and arg2, and flattened crop rectangles in its bundle. The frame's luminance
 * plane is rotated clockwise, cropped to the barcode rectangle and run through a MultiFormatReader
 * when the scan type allows barcodes. Success or failure goes back as a message holding a JPEG
 * thumbnail, its scale factor and the decode start time, and a quit message stops all later work.
 */
package wsd.card.barcode;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import wsd.common.base.uti.MyDebug;
import wsd.funny.card.R;

/**
 * Class to decode image data to zxing result
 *
 */
public final class DecodeHandler extends Handler {

	/**
	 * Cleared on quit so that messages still queued are ignored.
	 */
	private boolean running = true;
	private byte[] picTempStorage = null;
	private DecodeThread.ScanType scanType = DecodeThread.ScanType.BOTH;
	/**
	 * Start time of the latest decode, sent back with every result.
	 */
	private long decodeTime = 0 ;
	private final Handler activityHandler;
	private final MultiFormatReader multiFormatReader;

	DecodeHandler(Handler activityHandler, Map<DecodeHintType, Object> hints) {
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
		this.activityHandler = activityHandler;
	}

	public void setScanType(DecodeThread.ScanType scanType) {
		this.scanType = scanType;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		switch (message.what) {
		case R.id.decode:
			Bundle bd = message.getData();
			// Both rectangles arrive in the bundle as strings made by Rect.flattenToString.
			Rect rBarcode = Rect.unflattenFromString(bd.getString("barcode_str")) ;
			Rect rAsheet = Rect.unflattenFromString(bd.getString("pic_cap_str")) ;
			MyDebug.i(String.format("(%d,%d)->rBarcode:%s || rAsheet:%s", 
					message.arg1, message.arg2, 
					rBarcode.flattenToString(), rAsheet.flattenToString()));
			decode((byte[]) message.obj, message.arg1, message.arg2, rBarcode, rAsheet);
			break;
		case R.id.quit:
			running = false;
			if (picTempStorage != null) {
				picTempStorage = null;
			}
			// Makes Looper.loop return, which ends this thread's message loop.
			Looper.myLooper().quit();
			break;
		}
	}

	/**
	 * origW and origH are the dimensions after rotation, so the raw frame is rotated as an
	 * origH-wide, origW-tall image.
	 */
	private void decode(byte[] datas, int origW, int origH, Rect barcodeRect, Rect asRect) {

		// data 是 rotate 90 的， 坐标系都不同了，，，
		byte[] data = rotateYV12(datas, origH, origW);
		
		Result rawResult = null;

		// Taken before decoding, so it marks when the decode started, not when it ended.
		decodeTime = System.currentTimeMillis();
		// The barcode rectangle must lie inside the rotated origW by origH image, or zxing rejects
		// the crop with an IllegalArgumentException.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				origW, origH, barcodeRect.left, barcodeRect.top,
				barcodeRect.width(), barcodeRect.height(), false);

		// For any other scan type rawResult stays null and a failure is reported, still with a
		// thumbnail.
		if (scanType == DecodeThread.ScanType.BARCODE || scanType == DecodeThread.ScanType.BOTH) {
			if (source != null) {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
						source));
				try {
					// A ReaderException means no code was found in the crop, which leaves
					// rawResult null; reset in finally clears reader state before the next frame.
					rawResult = multiFormatReader.decodeWithState(bitmap);
				} catch (ReaderException re) {
					// continue
				} finally {
					multiFormatReader.reset();
				}
			}
		}
		MyDebug.i("decode rawResult:" + rawResult);
		Handler handler = activityHandler;
		Message message = null;
		Bundle bundle = new Bundle();
		if (rawResult != null) {
			if (handler != null) {
				message = Message
						.obtain(handler, R.id.decode_succeeded, rawResult);
				bundleThumbnail(source, bundle);
			}
		}else {
			if (handler != null) {
				message = Message.obtain(handler, R.id.decode_failed);
				bundleThumbnail(source, bundle);
			}
		}
		// message is null only when there is no activity handler, and then nothing is sent.
		if(message != null){
			bundle.putLong("decode_pic_time", decodeTime);
			message.setData(bundle);
			message.sendToTarget();
		}
	}
	
    // 顺时针旋转90度  
	private byte[] rotateYV12(byte[] src, int origW, int origH) {
		// Only the first origW*origH bytes, the luminance plane, are written; the rest of dst
		// stays zero, which is enough because the luminance source reads only that plane. Example
		// with a 3-wide, 2-tall source: pixel r=0, c=0 lands at dst[0*2+2-0-1] = dst[1], row 0
		// column 1 of the 2-wide result, so top-left becomes top-right.
		byte[] dst = new byte[src.length] ;
		for (int r = 0; r < origH; r++)
			for (int c = 0; c < origW; c++)
				dst[c * origH + origH - r - 1] = src[r * origW + c];
		return dst;
	}
	
	private static void bundleThumbnail(PlanarYUVLuminanceSource source,
			Bundle bundle) {
		int[] pixels = source.renderThumbnail();
		int width = source.getThumbnailWidth();
		int height = source.getThumbnailHeight();
		Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height,
				Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 50 keeps the byte array small enough to travel in a Bundle.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		bundle.putByteArray("barcode_bitmap", out.toByteArray());
		// Lets the receiver map thumbnail pixels back to crop pixels; for example a 150-pixel-wide
		// thumbnail of a 300-pixel crop gives 0.5.
		bundle.putFloat("barcode_scaled_factor", (float) width / source.getWidth());
	}

}
