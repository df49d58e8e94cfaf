/*
 * Forwards each candidate point zxing reports while decoding to the ViewScannerIndicator, which
 * keeps only a short list of recent ones.
 */
package wsd.card.barcode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderResultPointCallback implements ResultPointCallback {

	private final ViewScannerIndicator viewfinderView;

	public ViewfinderResultPointCallback(ViewScannerIndicator viewfinderView) {
		this.viewfinderView = viewfinderView;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		viewfinderView.addPossibleResultPoint(point);
	}

}
