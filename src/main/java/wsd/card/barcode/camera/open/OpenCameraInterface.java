package wsd.card.barcode.camera.open;

import android.hardware.Camera;
import android.util.Log;

/**
 * Opens a camera by id; -1 means the first back-facing camera (or camera 0 when there is none).
 */
public final class OpenCameraInterface {

	private static final String TAG = "OpenCameraInterface";

	/**
	 * @return the opened camera, or null when there is no camera or it can't be opened
	 */
	public static Camera open(int id) {
		int numCameras = Camera.getNumberOfCameras();
		if (numCameras == 0) {
			Log.w(TAG, "No cameras!");
			return null;
		}
		int cameraId = id;
		if (cameraId < 0) {
			cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < numCameras; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
					break;
				}
			}
		}
		if (cameraId >= numCameras) {
			Log.w(TAG, "Requested camera does not exist: " + id);
			return null;
		}
		try {
			return Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.w(TAG, "Can not open camera " + cameraId, e);
			return null;
		}
	}
}
