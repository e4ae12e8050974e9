/*
 * Captures the current camera preview frame as a JPEG in app-private storage and crops it to the
 * scan frame. captureAndSave converts the preview to a bitmap, rotates it 90 degrees and writes it
 * at full quality. cropAndSaveRegion then reads that same file back and overwrites it with the
 * frame region. If conversion throws, a placeholder drawable is saved instead.
 */
package com.syderix.qrcode.scanner.reader.pro.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.text.format.DateFormat;
import android.util.Log;

import com.logic.qrcode.barcode.reader.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CameraImageSaver {
    private Activity activity;
    private CameraFrameSource cameraSource;

    public CameraImageSaver(CameraFrameSource cameraSource, Activity activity) {
        this.cameraSource = cameraSource;
        this.activity = activity;
    }

    private static Bitmap convertPreviewToBitmap(byte[] preview, Camera camera) {
        Bitmap bitmap;
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPreviewSize();
        // Uses the camera's own preview format and size, with null strides for the default row
        // layout.
        YuvImage image = new YuvImage(preview, params.getPreviewFormat(),
                size.width, size.height, null);

        // convert to jpeg
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compressing to JPEG and decoding again is how the YUV frame becomes a Bitmap.
        image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
        byte[] imageBytes = stream.toByteArray();

        // decode the jpeg bytes into a bitmap
        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        return bitmap;
    }

    private void cropAndSaveRegion(String filePath, Bitmap capturedBitmap) {
        BitmapRegionDecoder decoder = null;
        try {
            // The region decoder reads the file already written, so saving has to come before
            // this.
            decoder = BitmapRegionDecoder.newInstance(filePath, true);
            int screenWidth = cameraSource.getPreviewWidth();
            int screenHeight = cameraSource.getPreviewHeight();
            Log.d("Www", "getFramingRectInPreview: previewWidth = " + screenWidth);
            Log.d("Hhh", "getFramingRectInPreview: previewHeight = " + screenHeight);
            float scaleX = (float) screenWidth / (float) capturedBitmap.getWidth();
            float scaleY = (float) screenHeight / (float) capturedBitmap.getHeight();
            // Maps preview coordinates onto the bitmap. With a 1080x1920 preview and a 720x1280
            // bitmap both ratios are 1.5, so a frame edge at 780 becomes 520.
            float scale = Math.max(scaleX, scaleY);
            // A copy: the scanner keeps using its own rect to find codes
            Rect rect = new Rect(cameraSource.getFramingRectInPreview(screenWidth, screenHeight));
            // Rect fields are ints, so each compound division truncates the result.
            rect.left /= scale;
            rect.right /= scale;
            rect.top /= scale;
            rect.bottom /= scale;
            Bitmap cropBitmap = decoder.decodeRegion(rect, null);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(filePath);
                // The cropped image replaces the full one at quality 80. If an IOException occurs
                // before this, the uncropped file stays.
                cropBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String saveToInternal(Bitmap finalBitmap) {
        // The hh pattern gives 12-hour clock hours.
        String date = DateFormat.format("dd_MM_yyyy_hh_mm_ss", new Date()).toString();
        // The id keeps photos taken within the same second apart
        File file = new File(activity.getFilesDir(), date + "_" + AppUtils.generateId() + ".jpg");
        String filePath = file.getAbsolutePath();
        Log.d("SAVED", "saveToInternal: filepath = " + filePath);
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned even if writing failed.
        return filePath;
    }

    public String captureAndSave() {
        // Fallback image used if the preview conversion below throws.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.qr_placehoder);
        try {
            bitmap = convertPreviewToBitmap(cameraSource.getImageData(), cameraSource.getCamera());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        Matrix matrix = new Matrix();
        // A positive angle rotates clockwise in Android's coordinate system.
        matrix.postRotate(90.0f);
        bitmap =  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        String filePath = saveToInternal(bitmap);
        cropAndSaveRegion(filePath,bitmap);
        return filePath;
    }
}
