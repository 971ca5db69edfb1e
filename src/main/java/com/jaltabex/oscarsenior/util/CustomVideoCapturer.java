package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.opentok.android.BaseVideoCapturer;

import java.io.IOException;

/**
 * Video source of the call publisher: preview frames of the front camera (else of the first
 * camera) in NV21, handed on with the rotation that makes them upright. Without a camera it only
 * keeps its started state.
 */
public class CustomVideoCapturer extends BaseVideoCapturer implements Camera.PreviewCallback {

	private Context context;
	private Camera camera;
	private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	/** The preview needs a target; this texture is never drawn. */
	private SurfaceTexture previewTexture;
	private int width, height;
	private boolean captureStarted = false;

	public CustomVideoCapturer(Context context) {
		this.context = context;
	}

	@Override
	public void init() {
		int cameraId = -1;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
			if (cameraId == -1) {
				cameraId = i;
			}
		}
		if (cameraId != -1) {
			Camera.getCameraInfo(cameraId, cameraInfo);
			camera = Camera.open(cameraId);
		}
	}

	@Override
	public int startCapture() {
		if (camera != null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			width = size.width;
			height = size.height;
			previewTexture = new SurfaceTexture(0);
			try {
				camera.setPreviewTexture(previewTexture);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
		}
		captureStarted = true;
		return 0;
	}

	@Override
	public int stopCapture() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
		captureStarted = false;
		return 0;
	}

	@Override
	public boolean isCaptureStarted() {
		return captureStarted;
	}

	@Override
	public void destroy() {
		if (captureStarted) {
			stopCapture();
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (previewTexture != null) {
			previewTexture.release();
			previewTexture = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		boolean front = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		provideByteArrayFrame(data, ImageFormat.NV21, width, height, getFrameRotation(front), front);
	}

	/**
	 * Degrees to turn a frame so it stands upright on the screen as it is rotated now.
	 */
	private int getFrameRotation(boolean front) {
		int displayRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (displayRotation) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (front) {
			return (cameraInfo.orientation + degrees) % 360;
		}
		return (cameraInfo.orientation - degrees + 360) % 360;
	}
}
