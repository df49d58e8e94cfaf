package wsd.card.barcode.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks camera sizes and sets the camera parameters used for scanning. Sizes are given and
 * returned as the camera reports them (landscape); ratios compare the short side to the long side.
 */
public final class CameraConfigurationUtils {

	/**
	 * Sizes whose short/long ratio differs from the view's by more than this are passed over.
	 */
	private static final float MAX_ASPECT_DISTORTION = 0.15f;
	/**
	 * Central area (in the camera's -1000..1000 coordinates) used for focus and metering.
	 */
	private static final int AREA_HALF_SIZE = 400;

	/**
	 * The picture size closest in area to target among those with the view's ratio (any size when
	 * none has it); the current picture size when the camera lists none.
	 */
	public static Point findBestCapPicSizeValue(Camera.Parameters parameters, float ratioWH, Point target) {
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		Camera.Size best = pickClosestArea(filterByRatio(sizes, ratioWH), (long) target.x * target.y);
		if (best == null) {
			best = pickClosestArea(sizes, (long) target.x * target.y);
		}
		if (best == null) {
			best = parameters.getPictureSize();
		}
		return new Point(best.width, best.height);
	}

	/**
	 * The largest preview size with the view's ratio; else the size with the nearest ratio; else
	 * the current preview size. Never null.
	 */
	public static Point findBestPreviewSizeValue(Camera.Parameters parameters, float ratioWH) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size best = null;
		for (Camera.Size size : filterByRatio(sizes, ratioWH)) {
			if (best == null || (long) size.width * size.height > (long) best.width * best.height) {
				best = size;
			}
		}
		if (best == null && sizes != null) {
			float wanted = shortToLong(ratioWH);
			for (Camera.Size size : sizes) {
				if (best == null || Math.abs(shortToLong(size) - wanted) < Math.abs(shortToLong(best) - wanted)) {
					best = size;
				}
			}
		}
		if (best == null) {
			best = parameters.getPreviewSize();
		}
		return new Point(best.width, best.height);
	}

	public static void setFocusArea(Camera.Parameters parameters) {
		if (parameters.getMaxNumFocusAreas() > 0) {
			parameters.setFocusAreas(centerArea());
		}
	}

	public static void setMetering(Camera.Parameters parameters) {
		if (parameters.getMaxNumMeteringAreas() > 0) {
			parameters.setMeteringAreas(centerArea());
		}
	}

	/**
	 * The supported frame rate range with the highest maximum (then the highest minimum).
	 */
	public static void setBestPreviewFPS(Camera.Parameters parameters) {
		List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
		if (ranges == null || ranges.isEmpty()) {
			return;
		}
		int[] best = null;
		for (int[] range : ranges) {
			int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
			int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
			if (best == null || max > best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
					|| (max == best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
							&& min > best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
				best = range;
			}
		}
		parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
				best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
	}

	public static void setBarcodeSceneMode(Camera.Parameters parameters) {
		List<String> modes = parameters.getSupportedSceneModes();
		if (modes != null && modes.contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
			parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
		}
	}

	public static void setPreviewFormatYV12(Camera.Parameters parameters) {
		List<Integer> formats = parameters.getSupportedPreviewFormats();
		if (formats != null && formats.contains(ImageFormat.YV12)) {
			parameters.setPreviewFormat(ImageFormat.YV12);
		}
	}

	private static List<Camera.Area> centerArea() {
		List<Camera.Area> areas = new ArrayList<Camera.Area>(1);
		areas.add(new Camera.Area(new Rect(-AREA_HALF_SIZE, -AREA_HALF_SIZE, AREA_HALF_SIZE, AREA_HALF_SIZE), 1000));
		return areas;
	}

	private static List<Camera.Size> filterByRatio(List<Camera.Size> sizes, float ratioWH) {
		List<Camera.Size> res = new ArrayList<Camera.Size>();
		if (sizes != null) {
			float wanted = shortToLong(ratioWH);
			for (Camera.Size size : sizes) {
				if (Math.abs(shortToLong(size) - wanted) <= MAX_ASPECT_DISTORTION) {
					res.add(size);
				}
			}
		}
		return res;
	}

	private static Camera.Size pickClosestArea(List<Camera.Size> sizes, long area) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (best == null || Math.abs((long) size.width * size.height - area)
						< Math.abs((long) best.width * best.height - area)) {
					best = size;
				}
			}
		}
		return best;
	}

	private static float shortToLong(Camera.Size size) {
		return (float) Math.min(size.width, size.height) / Math.max(size.width, size.height);
	}

	private static float shortToLong(float ratio) {
		return ratio > 1f ? 1f / ratio : ratio;
	}
}
