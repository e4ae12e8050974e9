package com.syderix.qrcode.scanner.reader.pro.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

import java.io.OutputStream;

/**
 * Gives the host a working YuvImage.compressToJpeg for NV21 frames (the host's one writes
 * nothing): each pixel of the rectangle is turned to RGB and the Bitmap compressed as JPEG.
 * Test-only; used through @Config(shadows = {JpegYuvImageShadow.class, ...RegionDecoder.class}).
 */
@Implements(YuvImage.class)
public class JpegYuvImageShadow {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth();
        int chroma = width * image.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int uv = chroma + (y / 2) * width + (x & ~1);
                float lum = nv21[y * width + x] & 0xff;
                float v = (nv21[uv] & 0xff) - 128;
                float u = (nv21[uv + 1] & 0xff) - 128;
                argb[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(clamp(lum + 1.402f * v),
                        clamp(lum - 0.344f * u - 0.714f * v), clamp(lum + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The host's region decoder fails on null options, which Android takes as the defaults. */
    @Implements(BitmapRegionDecoder.class)
    public static class RegionDecoder extends ShadowBitmapRegionDecoder {
        @Implementation
        @Override
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
        }
    }
}
