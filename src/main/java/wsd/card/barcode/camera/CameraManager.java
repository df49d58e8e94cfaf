/*
 * Wraps one android.hardware.Camera for a portrait scanner: openDriver opens it and binds the
 * preview surface, updateViewDimesion picks picture and preview sizes for the view's aspect ratio,
 * startPreview starts frames, and requestPreviewFrame sends one frame to a decode Handler. Sizing
 * is refused while closed or previewing, and frames flow only while previewing, so calls must come
 * in that order. Sizes are stored in portrait order and swapped to the camera's landscape order
 * when applied. FOCUS mode takes each frame only after a successful autofocus; NORMAL mode runs an
 * AutoFocusManager and takes frames at once.
 */
package wsd.card.barcode.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

import wsd.card.barcode.camera.open.OpenCameraInterface;
import wsd.common.base.uti.MyDebug;
import wsd.funny.card.R;

/**
 * This object wraps the Camera service object. It opens the camera, picks
 * preview and picture sizes and delivers preview frames for decoding.
 * 
 */
public final class CameraManager {

	private static final String TAG = "CameraManager";

	/**
	 * Picture and preview sizes in portrait order (x = width, y = height), set by
	 * updateViewDimesion.
	 */
	private Point resolutionPicCap;
	private Point resolutionPreview;
	/**
	 * Scan rectangles in preview coordinates, computed on the first delivered frame and reused for
	 * every later frame.
	 */
	private Rect barcodeFrameInPreview;
	private Rect aSheetFrameInPreview;

	private Camera camera;
	private AutoFocusManager autoFocusManager;

	/**
	 * True between startPreview and stopPreview or takePictrue; it gates frame requests and blocks
	 * a second startPreview.
	 */
	private boolean previewing;

	private Context context;
	/**
	 * Target of the next preview frame; stopPreview clears it so a late callback drops its frame.
	 */
	private Handler handlerDecode;

	private int requestedCameraId = -1;
	/**
	 * Mode chosen at startPreview; decides whether requestPreviewFrame asks for a frame directly
	 * or after autofocus.
	 */
	private FrameShotType frameType;

	public enum FrameShotType {
		NORMAL, FOCUS
	}

	public CameraManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Does nothing unless the camera is open and previewing. The frame arrives later through
	 * previewCallBack; in FOCUS mode focusCallBack first waits for focus and calls this method
	 * again on failure, so it keeps retrying until focus succeeds or preview stops.
	 */
	public synchronized void requestPreviewFrame(Handler handlerDecode) {
		Camera theCamera = camera;
		if (theCamera != null && previewing) {
			this.handlerDecode = handlerDecode;
			if (frameType == FrameShotType.NORMAL) {
				theCamera.setOneShotPreviewCallback(previewCallBack);
			} else {
				camera.autoFocus(focusCallBack);
			}
		}
	}

	@SuppressLint("NewApi")
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// A second call while open does nothing, so the surface is bound only once; a null from
		// OpenCameraInterface.open becomes an IOException.
		if (!isOpen()) {
			Camera theCamera = camera;
			if (theCamera == null) {
				theCamera = OpenCameraInterface.open(requestedCameraId);
				if (theCamera == null) {
					throw new IOException();
				}
				camera = theCamera;
			}
			theCamera.setPreviewDisplay(holder);
		}
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			// Clearing the field makes isOpen false, so openDriver will open a fresh camera next
			// time.
			camera = null;
		}
	}

	public synchronized void updateViewDimesion(int width, int height) {
		if (!isOpen()) {
			Log.d(TAG, "Please open camera befor updateViewDimesion");
		} else if (isPreviewing()) {
			Log.d(TAG, "Please updateViewDimesion before preview");
		} else {
			Camera.Parameters parameters = camera.getParameters();
			// Example: a 1080x1920 view gives ratioWH 0.5625, which both size searches match
			// against.
			float ratioWH = ((float) width) / height;
			resolutionPicCap = CameraConfigurationUtils.findBestCapPicSizeValue(parameters, ratioWH,
					ScannerFrameUtil.TARGET_ASHEET_RESOLUTION);
			// 如果是竖屏，摄像头参数集中像素是横屏的
			if(resolutionPicCap != null && resolutionPicCap.x > resolutionPicCap.y) {
				resolutionPicCap = new Point(resolutionPicCap.y, resolutionPicCap.x);
			}
			Log.i(TAG, "Camera cap pic resolution: " + resolutionPicCap);
			
			// Same swap as the picture size: a 1920x1080 preview is stored as 1080x1920.
			resolutionPreview = CameraConfigurationUtils.findBestPreviewSizeValue(parameters, ratioWH);
			if(resolutionPreview != null && resolutionPreview.x > resolutionPreview.y) {
				resolutionPreview = new Point(resolutionPreview.y, resolutionPreview.x);
			}
			Log.i(TAG, "Camera preview resolution: " + resolutionPreview);
			// Needs both sizes chosen above, because it writes them into the camera parameters.
			setDesiredCameraParameters();
		}
	}

	/**
	 * Applies the focus, metering, fps, scene and YV12 helpers, then the sizes swapped back to
	 * landscape order and a 90-degree portrait rotation, all in one setParameters call.
	 */
	private void setDesiredCameraParameters() {
		Camera.Parameters parameters = camera.getParameters();

		CameraConfigurationUtils.setFocusArea(parameters);
		CameraConfigurationUtils.setMetering(parameters);
		CameraConfigurationUtils.setBestPreviewFPS(parameters);
		CameraConfigurationUtils.setBarcodeSceneMode(parameters);
		CameraConfigurationUtils.setPreviewFormatYV12(parameters);

		Log.i(TAG, "Final camera parameters: " + parameters.flatten());
		parameters.setPreviewSize(resolutionPreview.y, resolutionPreview.x); // 竖屏，摄像头参数集中像素是横屏的
		parameters.setPictureSize(resolutionPicCap.y, resolutionPicCap.x); // 竖屏，摄像头参数集中像素是横屏的

		 camera.setDisplayOrientation(90);
		 parameters.set("rotation", 90);
		 parameters.set("orientation", "portrait");
		camera.setParameters(parameters);

		// Reads back what the camera accepted; if the preview size differs, the stored size is
		// replaced, with landscape width and height put into portrait y and x, so frame geometry
		// matches the real frames.
		Camera.Parameters afterParameters = camera.getParameters();
		Camera.Size afterSize = afterParameters.getPreviewSize();
		if (afterSize != null 
				&& (resolutionPreview.y != afterSize.width || resolutionPreview.x != afterSize.height)) {
			Log.w(TAG, "Camera said it supported preview size " + resolutionPreview.x + 'x' + resolutionPreview.y 
					+ ", but after setting it, preview size is " + afterSize.width + 'x' + afterSize.height);
			resolutionPreview.y = afterSize.width;
			resolutionPreview.x = afterSize.height;
		}
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	public boolean isPreviewing() {
		return previewing;
	}

	/**
	 * Ignored when closed or already previewing. NORMAL mode starts an AutoFocusManager; FOCUS
	 * mode relies on the per-frame autoFocus in requestPreviewFrame.
	 */
	public synchronized void startPreview(FrameShotType frameType) {
		Camera theCamera = camera;
		if (theCamera != null && !previewing) {
			this.frameType = frameType;
			theCamera.startPreview();
			previewing = true;
			if (frameType == FrameShotType.NORMAL) {
				autoFocusManager = new AutoFocusManager(context, camera);
			} else {
				enableAutoFocus();
			}
		}
	}

	/**
	 * Stops focus and clears the handler and the one-shot callback before stopping the camera, so
	 * no queued frame reaches the decoder afterwards.
	 */
	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			if (autoFocusManager != null) {
				autoFocusManager.stop();
				autoFocusManager = null;
			}
			handlerDecode = null;
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	public void setTorch(boolean newSetting) {
		MyDebug.ntImp();
	}

	private void enableAutoFocus() {
		MyDebug.ntImp();
	}

	public Point getCameraPreviewResolution() {
		return resolutionPreview;
	}

	public Point getCameraCapPicResolution() {
		return resolutionPicCap;
	}

	/**
	 * Acts only while previewing; it marks preview stopped and ends AutoFocusManager first, so a
	 * later startPreview is accepted.
	 */
	public void takePictrue(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if(!isPreviewing()) {
			Log.i(TAG, "takePictrue before startPreview ");
		}
		else {
			previewing = false;
			if (autoFocusManager != null) {
				autoFocusManager.stop();
				autoFocusManager = null;
			}
			camera.takePicture(shutter, raw, jpeg);
		}
	}

	/**
	 * Builds one decode message per frame: what is R.id.decode, arg1 and arg2 are the portrait
	 * preview width and height, obj is the frame bytes, and a Bundle holds both scan rectangles
	 * flattened to strings under barcode_str and pic_cap_str.
	 */
	private final Camera.PreviewCallback previewCallBack = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			MyDebug.invoked();
			MyDebug.i(String.format("onPreviewFrame data.length: %d", data.length));
			Handler theHandler = handlerDecode;
			if (theHandler == null) {
				MyDebug.d("onPreviewFrame can not work, As 'handlerDecode' is null");
			}
			else if (null != resolutionPreview) {
				if(null == barcodeFrameInPreview) {
					barcodeFrameInPreview = ScannerFrameUtil.getFrameBarcodeWithBounds(resolutionPreview);
				}
				if(null == aSheetFrameInPreview) {
					aSheetFrameInPreview = ScannerFrameUtil.getFrameASheetWithBounds(resolutionPreview);
				}
				
				Message message = theHandler.obtainMessage(R.id.decode, resolutionPreview.x, resolutionPreview.y,
						data);
				Bundle bd = new Bundle();
				bd.putString("barcode_str", barcodeFrameInPreview.flattenToString());
				bd.putString("pic_cap_str", aSheetFrameInPreview.flattenToString());
				message.setData(bd);
				
				message.sendToTarget();
			} else {
				Log.d(TAG, "Got preview callback, but no handler or resolution available");
			}
		}
	};

	/**
	 * On success takes the next frame; on failure calls requestPreviewFrame again, which re-runs
	 * autoFocus in FOCUS mode.
	 */
	private final Camera.AutoFocusCallback focusCallBack = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			MyDebug.invoked();;
			if (success) {
				camera.setOneShotPreviewCallback(previewCallBack);
			} else {
				requestPreviewFrame(handlerDecode);
			}
		}
	};
}
