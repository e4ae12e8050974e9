package com.syderix.qrcode.scanner.reader.pro.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the part of a scanned image that holds the code, for the history and the result screen.
 */
public class ScannedImageSaver {
    private Bitmap bitmap;
    private Rect rect;
    private Activity activity;

    /**
     * @param bitmap   Image the code was read from
     * @param rect     Area around the code in bitmap coordinates; it may reach past the edges
     * @param text     Text of the code (the file does not need it)
     * @param activity Activity whose files dir receives the image
     */
    public ScannedImageSaver(Bitmap bitmap, Rect rect, String text, Activity activity) {
        this.bitmap = bitmap;
        this.rect = rect;
        this.activity = activity;
    }

    /**
     * Crops the bitmap to the rect, kept inside the bitmap, and saves it as a JPEG in the app's
     * files dir.
     *
     * @return Path of the saved file
     */
    public String saveImage() throws IOException {
        int left = Math.max(0, rect.left);
        int top = Math.max(0, rect.top);
        int right = Math.min(bitmap.getWidth(), rect.right);
        int bottom = Math.min(bitmap.getHeight(), rect.bottom);
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);

        File file = new File(activity.getFilesDir(), "scan_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
