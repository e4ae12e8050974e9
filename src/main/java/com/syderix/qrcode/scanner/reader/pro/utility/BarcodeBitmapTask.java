/*
 * Renders barcode content into a bitmap off the main thread and hands it to a listener on the main
 * thread. Callers call setData and optionally setOnBitmapReadyListener before execute.
 * doInBackground sends the 2D formats to a square matrix render and all others to a one-row linear
 * render, and both use encodeBarcode. The static fields maxSize and barcodeColor are shared by
 * every task.
 */
package com.syderix.qrcode.scanner.reader.pro.utility;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import app.data.constants.BarcodeConstants;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.Hashtable;

public class BarcodeBitmapTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Side length for 2D encodes. It is static and public, and renderMatrixBitmap can raise it,
     * which changes all later 2D encodes.
     */
    public static int maxSize = 1080;
    private String content;
    private String format;
    private OnBitmapReadyListener listener;
    /**
     * Static, so a colour set for one render applies to every task created after it.
     */
    private static int barcodeColor = Color.BLACK;

    public static void setBarcodeColor(int barcodeColor) {
        BarcodeBitmapTask.barcodeColor = barcodeColor;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            // Any exception or failed encode leads to a null bitmap, and onPostExecute passes that
            // null to the listener.
            if(BarcodeConstants.FORMAT_QR_CODE.equals(format)|| BarcodeConstants.FORMAT_DATA_MATRIX.equals(format)||BarcodeConstants.FORMAT_PDF_417.equals(format)
                    ||BarcodeConstants.FORMAT_AZTEC.equals(format)) return renderMatrixBitmap();
            return renderLinearBitmap();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    public void setData(String content, String format) {
        // Removes the prefixes SharedImageScanActivity adds to linear and ISBN scans, so only the
        // code's own text is encoded.
        this.content = content.replace("barcode:", "").replace("isbn:","");
        this.format = format;
    }

    /**
     * Returns null when encoding throws, for example when the content breaks the chosen format's
     * rules.
     */
    public BitMatrix encodeBarcode(String isFormat, String content) {
        BitMatrix bMatrix = null;
        MultiFormatWriter wr = new MultiFormatWriter();
        try {
            if (BarcodeConstants.FORMAT_QR_CODE.equals(isFormat) || BarcodeConstants.FORMAT_DATA_MATRIX.equals(isFormat) ||
                    BarcodeConstants.FORMAT_PDF_417.equals(isFormat) || BarcodeConstants.FORMAT_AZTEC.equals(isFormat)) {
                // This default is always replaced, since the outer check ensures one of the four
                // branches matches.
                BarcodeFormat format = BarcodeFormat.QR_CODE;
                if (isFormat.equals(BarcodeConstants.FORMAT_QR_CODE)) {
                    format = BarcodeFormat.QR_CODE;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_DATA_MATRIX)) {
                    format = BarcodeFormat.DATA_MATRIX;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_AZTEC)) {
                    format = BarcodeFormat.AZTEC;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_PDF_417)) {
                    format = BarcodeFormat.PDF_417;
                }
                Hashtable hints = new Hashtable();
                // UTF-8 is set so non-ASCII text is encoded as UTF-8 bytes.
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                bMatrix = wr.encode(content, format, maxSize, maxSize, hints);
            } else {
                // Any format name not matched below is encoded as CODE_128.
                BarcodeFormat format = BarcodeFormat.CODE_128;
                if (isFormat.equals(BarcodeConstants.FORMAT_EAN_13)) {
                    format = BarcodeFormat.EAN_13;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_CODE_39)) {
                    format = BarcodeFormat.CODE_39;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_CODE_93)) {
                    format = BarcodeFormat.CODE_93;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_ITF)) {
                    format = BarcodeFormat.ITF;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_CODABAR)) {
                    format = BarcodeFormat.CODABAR;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_EAN_8)) {
                    format = BarcodeFormat.EAN_8;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_UPC_A)) {
                    format = BarcodeFormat.UPC_A;
                } else if (isFormat.equals(BarcodeConstants.FORMAT_UPC_E)) {
                    format = BarcodeFormat.UPC_E;
                }
                // Height 1 gives a single module row. renderLinearBitmap stretches it to full
                // height.
                bMatrix = wr.encode(content, format, 1080, 1);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return bMatrix;
    }

    private Bitmap renderMatrixBitmap() {
        // MATRIX TYPE
        BitMatrix bm = encodeBarcode(format, content);

        if (bm == null) return null;

        int width = bm.getWidth();
        int height = bm.getHeight();
        // Row-major layout: with width 1080, pixel (3, 2) is at index 2 * 1080 + 3 = 2163.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bm.get(x, y) ? barcodeColor : Color.WHITE;
            }
        }

        // If ZXing returns a matrix wider than requested, maxSize grows to match for later
        // encodes.
        if (width > maxSize) maxSize = width;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private Bitmap renderLinearBitmap() {
        BitMatrix matrix = encodeBarcode(format, content);

        if (matrix == null) return null;

        int width = matrix.getWidth();
        int height = 640;
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < width; i++) {
            int[] pixels = new int[height];
            // Each column is filled from row 0 of the matrix and drawn as a strip 640 px tall.
            Arrays.fill(pixels, matrix.get(i, 0) ? barcodeColor : Color.WHITE);
            mBitmap.setPixels(pixels, 0, 1, i, 0, 1, height);
        }
        return mBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (listener != null) {
            // Called on the main thread, and the bitmap may be null.
            listener.onBitmapReady(bitmap);
        }
    }

    public void setOnBitmapReadyListener(OnBitmapReadyListener listener) {
        this.listener = listener;
    }

    public interface OnBitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }
}
