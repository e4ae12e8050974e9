package com.syderix.qrcode.scanner.reader.pro.utility;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.PlanarYUVLuminanceSource;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The camera scanner view. It keeps the last preview frame and the camera that delivered it, so
 * CameraImageSaver can save the frame that held the code once the result arrives.
 */
public class CameraFrameSource extends ZXingScannerView {
    private byte[] imageData;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;

    public CameraFrameSource(Context context) {
        super(context);
    }

    /**
     * Keeps the camera as soon as it is open, so the zoom bar works before the first frame.
     */
    @Override
    public void setupCameraPreview(CameraWrapper cameraWrapper) {
        if (cameraWrapper != null) {
            this.camera = cameraWrapper.mCamera;
        }
        super.setupCameraPreview(cameraWrapper);
    }

    /**
     * Keeps the raw frame (as the camera delivered it, not rotated) and its camera, then scans it.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        this.imageData = data;
        this.camera = camera;
        super.onPreviewFrame(data, camera);
    }

    /**
     * Notes the frame size the scanner works with (width and height swapped when the frame is
     * turned for portrait), which is the size getFramingRectInPreview is asked for.
     */
    @Override
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        previewWidth = width;
        previewHeight = height;
        return super.buildLuminanceSource(data, width, height);
    }

    public byte[] getImageData() {
        return imageData;
    }

    public Camera getCamera() {
        return camera;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Sets the camera zoom from the zoom bar: progress 0 to 100 maps to 0 to the camera's maximum
     * zoom. Does nothing before the camera is open or when the camera has no zoom.
     */
    public void setCameraZoom(int progress) {
        if (camera == null) return;
        try {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                params.setZoom(progress * params.getMaxZoom() / 100);
                camera.setParameters(params);
            }
        } catch (RuntimeException e) {
            // The camera was released by a restart; the restart brings the new one
            e.printStackTrace();
        }
    }
}
