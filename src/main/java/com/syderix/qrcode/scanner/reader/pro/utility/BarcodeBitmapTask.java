package com.syderix.qrcode.scanner.reader.pro.utility;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import app.scanner.core.base.common.shared.data.constants.BarcodeTypes;

import e.c.b.a;
import e.c.b.g_2;
import e.c.b.l;
import e.c.b.z.b;

import java.util.Arrays;
import java.util.Hashtable;

public class BarcodeBitmapTask extends AsyncTask<Void, Void, Bitmap> {

    public static int maxSize = 1080;
    private String content;
    private String format;
    private OnBitmapReadyListener listener;
    private static int barcodeColor = Color.BLACK;

    public static void setBarcodeColor(int barcodeColor) {
        BarcodeBitmapTask.barcodeColor = barcodeColor;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            if(BarcodeTypes.QR_CODE.equals(format)|| BarcodeTypes.DATA_MATRIX.equals(format)||BarcodeTypes.PDF_417.equals(format)
                    ||BarcodeTypes.AZTEC.equals(format)) return renderMatrixBitmap();
            return renderLinearBitmap();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    public void setData(String content, String format) {
        this.content = content.replace("barcode:", "").replace("isbn:","");
        this.format = format;
    }

    public b encodeBarcode(String isFormat, String content) {
        b bMatrix = null;
        l wr = new l();
        try {
            if (BarcodeTypes.QR_CODE.equals(isFormat) || BarcodeTypes.DATA_MATRIX.equals(isFormat) ||
                    BarcodeTypes.PDF_417.equals(isFormat) || BarcodeTypes.AZTEC.equals(isFormat)) {
                a format = a.QR_CODE;
                if (isFormat.equals(BarcodeTypes.QR_CODE)) {
                    format = a.QR_CODE;
                } else if (isFormat.equals(BarcodeTypes.DATA_MATRIX)) {
                    format = a.DATA_MATRIX;
                } else if (isFormat.equals(BarcodeTypes.AZTEC)) {
                    format = a.AZTEC;
                } else if (isFormat.equals(BarcodeTypes.PDF_417)) {
                    format = a.PDF_417;
                }
                Hashtable hints = new Hashtable();
                hints.put(g_2.CHARACTER_SET, "utf-8");
                bMatrix = wr.a(content, format, maxSize, maxSize, hints);
            } else {
                a format = a.CODE_128;
                if (isFormat.equals(BarcodeTypes.EAN_13)) {
                    format = a.EAN_13;
                } else if (isFormat.equals(BarcodeTypes.CODE_39)) {
                    format = a.CODE_39;
                } else if (isFormat.equals(BarcodeTypes.CODE_93)) {
                    format = a.CODE_93;
                } else if (isFormat.equals(BarcodeTypes.ITF)) {
                    format = a.ITF;
                } else if (isFormat.equals(BarcodeTypes.CODABAR)) {
                    format = a.CODABAR;
                } else if (isFormat.equals(BarcodeTypes.EAN_8)) {
                    format = a.EAN_8;
                } else if (isFormat.equals(BarcodeTypes.UPC_A)) {
                    format = a.UPC_A;
                } else if (isFormat.equals(BarcodeTypes.UPC_E)) {
                    format = a.UPC_E;
                }
                bMatrix = wr.b(Uri.encode(content), format, 1080, 1);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return bMatrix;
    }

    private Bitmap renderMatrixBitmap() {
        // MATRIX TYPE
        b bm = encodeBarcode(format, content);

        if (bm == null) return null;

        int width = bm.n();
        int height = bm.j();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bm.e(x, y) ? barcodeColor : Color.WHITE;
            }
        }

        if (width > maxSize) maxSize = width;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, maxSize, 0, 0, width, height);
        return bitmap;
    }

    private Bitmap renderLinearBitmap() {
        b matrix = encodeBarcode(format, content);

        if (matrix == null) return null;

        int width = matrix.n();
        int height = 640;
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < width; i++) {
            int[] pixels = new int[height];
            Arrays.fill(pixels, matrix.e(i, 0) ? barcodeColor : Color.WHITE);
            mBitmap.setPixels(pixels, 0, 1, i, 0, 1, height);
        }
        return mBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (listener != null) {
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
