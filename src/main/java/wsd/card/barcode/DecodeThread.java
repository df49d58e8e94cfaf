package wsd.card.barcode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Thread that decodes preview frames: its looper runs the DecodeHandler, which posts results to
 * the activity's handler.
 */
public final class DecodeThread extends Thread {

	public enum ScanType {
		BARCODE, BOTH
	}

	private final Handler activityHandler;
	private final Map<DecodeHintType, Object> hints;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private DecodeHandler handler;

	public DecodeThread(Handler activityHandler, ResultPointCallback resultPointCallback) {
		this.activityHandler = activityHandler;
		hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	/**
	 * Waits until run() has made the handler.
	 */
	public DecodeHandler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activityHandler, hints);
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
