/*
 * Decodes a barcode from an image shared to the app and hands the text on as a scan result.
 * onCreate reads the shared stream, downsamples it, and tries ZXing at eight rotations until a
 * code is found. On success saveAndShowResult gives vibrate, beep and clipboard feedback, may
 * write a history entry and then opens the result screen or shows a toast. The fields bitmap,
 * scannedText and barcodeFormat are filled during decoding and read afterwards by getCropRect,
 * saveAndShowResult and copyResult, so decoding must finish first. Each failure path ends in a
 * delayed dialog whose button finishes the activity.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;
import app.data.constants.BarcodeConstants;
import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

import com.syderix.qrcode.scanner.reader.pro.utility.AppUtils;
import com.syderix.qrcode.scanner.reader.pro.utility.ParsedResult;
import com.syderix.qrcode.scanner.reader.pro.utility.ResultNavigator;
import com.syderix.qrcode.scanner.reader.pro.utility.ScannedImageSaver;
import com.logic.qrcode.barcode.reader.pro.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class SharedImageScanActivity extends AppCompatActivity {
    private Activity activity;
    private Context context;
    /**
     * Replaced by every toBinaryBitmap call, so after a successful decode it holds the rotated
     * frame the code was found in.
     */
    private Bitmap bitmap;
    private String scannedText;
    /**
     * Set in processSharedImage before getCropRect and saveAndShowResult read it.
     */
    private BarcodeFormat barcodeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first because later steps use activity and context.
        initContext();
        setupView();
        processSharedImage();
    }

    private void initContext() {
        activity = this;
        context = getApplicationContext();
    }

    private void setupView() {
        // The theme has to be set before setContentView inflates the layout, or it would not
        // apply.
        if (AppPrefs.getInstance(getApplicationContext()).getBoolean("dark", false))
            setTheme(R.style.DarkTheme);
        setContentView(R.layout.activity_shared_image_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
    }

    private void showResult(String id, String type, String resultStr, String imageFile, String isStoreImage, String color) {
        boolean openUrl = AppPrefs.getInstance(context).getBoolean("open_url", false).booleanValue();
        // Bulk mode only toasts the parsed content and does not open the result screen.
        if (AppPrefs.getInstance(context).getBoolean("bulk_mode", false)) {
            String result = String.valueOf(AppUtils.formatText(AppUtils.parseResult(resultStr, activity).getContent()));
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        } else {
            ResultNavigator.getInstance().openResult(activity,id, type, resultStr, imageFile, isStoreImage,color);
        }
        // Open URL instantly after scanning
        ParsedResult parsedResult = AppUtils.parseResult(resultStr, activity);
        // URL opening happens after either branch, so a URL is opened even in bulk mode when
        // open_url is set.
        if (openUrl && parsedResult.getType() == BarcodeConstants.TYPE_URL)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parsedResult.getContent())));
    }

    private void showError() {
        // The Handler is created on the calling thread, and the dialog appears one second after
        // the error.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.error_nothing_find)).setCancelable(false).
                    setPositiveButton(getResources().getString(R.string.zxing_button_ok),
                            new FinishOnClickListener(this));

            // The dialog cannot be cancelled, so its OK button, which finishes the activity, is
            // the only way out.
            runOnUiThread(builder.create()::show);
        }, 1000);
    }

    private void processSharedImage() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        try {
            // Only a SEND intent with an image MIME type is decoded. Any other intent does nothing
            // here and shows no error.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    InputStream imageStream, secondImageStream;
                    try {
                        imageStream = activity.getContentResolver().openInputStream(imageUri);
                        // Two streams are opened because the first is used up by the full-size
                        // decode that measures the width, and the second is decoded again with
                        // sampling.
                        secondImageStream = activity.getContentResolver().openInputStream(imageUri);
                    } catch (FileNotFoundException e) {
                        showError();
                        e.printStackTrace();
                        return;
                    }
                    try {
                        Bitmap bmp = BitmapFactory.decodeStream(imageStream);

                        final int TARGET_WIDTH = 500;
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // Integer division by the target width. A 2000 px wide image gives 4, and
                        // the decoded copy is about 500 px wide. An image narrower than 500 px
                        // gives 0, which BitmapFactory treats as 1.
                        bmOptions.inSampleSize = bmp.getWidth() / TARGET_WIDTH;
                        Result result = null;
                        bitmap = BitmapFactory.decodeStream(secondImageStream, null, bmOptions);

                        // convert bitmap to array byte
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Lossless PNG bytes act as a fixed source, so each rotation attempt
                        // starts from the same unrotated pixels.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        Reader reader = new MultiFormatReader();
                        // TRY_HARDER makes ZXing search more thoroughly and slowly. The same
                        // reader and hints are reused for every angle.
                        Map hints = new EnumMap(DecodeHintType.class);
                        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                        // try the image in 45 degree steps until a code is found
                        int i = 0;
                        // Angles are i * 45, so 0, 45 and so on up to 315. Only NotFoundException
                        // moves on to the next angle. Other decode exceptions reach the outer
                        // catch, which shows the error.
                        while (i < 8) {
                            BinaryBitmap binaryBitmap = toBinaryBitmap(byteArray, i * 45);
                            try {
                                result = reader.decode(binaryBitmap, hints);
                            } catch (NotFoundException e) {
                                // The error is shown once, on the last angle. Then i becomes 8,
                                // the loop ends, and result stays null.
                                if (i == 7) showError();
                                i++;
                                continue;
                            }
                            break;
                        }
                        // A null result means all eight angles failed, and the error has already
                        // been shown.
                        if (result == null) return;
                        barcodeFormat = result.getBarcodeFormat();
                        // The 2D formats keep the raw text. An EAN-13 that AppUtils accepts as an
                        // ISBN gets the "isbn:" prefix, and every other format gets "barcode:".
                        // BarcodeBitmapTask.setData strips both prefixes again.
                        if (barcodeFormat == BarcodeFormat.AZTEC || barcodeFormat == BarcodeFormat.PDF_417 ||
                                barcodeFormat == BarcodeFormat.DATA_MATRIX || barcodeFormat == BarcodeFormat.QR_CODE)
                            scannedText = result.getText();
                        else if (barcodeFormat == BarcodeFormat.EAN_13 && AppUtils.isIsbn(result.getText()))
                            scannedText = "isbn:" + result.getText();
                        else
                            scannedText = "barcode:" + result.getText();
                        // This value is kept when no image is saved or saving fails, and it is
                        // passed on to history and the result screen.
                        String screenShotFile = "empty";
                        boolean isTakePhoto = AppPrefs.getInstance(this.context).getBoolean("take_photo", true);
                        boolean isStoreImage = AppPrefs.getInstance(this.context).getBoolean("store_images", true);
                        // A failed save is only logged, so the scan result is still shown.
                        if (isTakePhoto && isStoreImage) {
                            try {
                                // The result points are coordinates in the rotated bitmap the code
                                // was found in, which is what the bitmap field holds now.
                                Rect rect = getCropRect(result);
                                ScannedImageSaver imageSaver = new ScannedImageSaver(bitmap, rect, scannedText, activity);
                                screenShotFile = imageSaver.saveImage();
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                        saveAndShowResult(scannedText, screenShotFile);
                    } catch (Exception e) {
                        showError();
                        e.printStackTrace();
                    } finally {
                        try {
                            // If closing the first stream throws, the second close is skipped.
                            imageStream.close();
                            secondImageStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) { showError(); e.printStackTrace(); }
    }

    /**
     * Builds a padded crop box around the code. Its left/right come from X and its top/bottom from
     * Y in image coordinates, and edges can fall outside the image, including below zero.
     */
    private Rect getCropRect(Result result) {
        int top, bot, left, right;
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            // bounds of the three finder patterns, which a turned code puts in other corners
            ResultPoint[] p = result.getResultPoints();
            // Y grows downwards, so the variable named top is really the lower edge. It is passed
            // to Rect as bottom, and bot as top.
            top = ((int) Math.max(p[0].getY(), Math.max(p[1].getY(), p[2].getY()))) + 100;
            bot = ((int) Math.min(p[0].getY(), Math.min(p[1].getY(), p[2].getY()))) - 100;
            left = ((int) Math.min(p[0].getX(), Math.min(p[1].getX(), p[2].getX()))) - 100;
            right = ((int) Math.max(p[0].getX(), Math.max(p[1].getX(), p[2].getX()))) + 100;
        } else {
            // Only the first result point is used. For a point at (100, 300) the box is Rect(30,
            // 80, 540, 520), which reaches much further right than left.
            top = ((int) result.getResultPoints()[0].getY()) + 220;
            bot = ((int) result.getResultPoints()[0].getY()) - 220;
            left = ((int) result.getResultPoints()[0].getX()) - 70;
            right = ((int) result.getResultPoints()[0].getX()) + 440;
        }
        return new Rect(left, bot, right, top);
    }

    private BinaryBitmap toBinaryBitmap(byte[] byteArray, int rotation) {
        // Decodes a fresh copy from the PNG bytes so rotations do not build on each other.
        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        if (rotation != 0) bitmap = rotateBitmap(bitmap, rotation);

        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(data, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), data);
        return new BinaryBitmap(new HybridBinarizer(source));
    }

    /**
     * createBitmap with a rotation matrix sizes the output to the rotated bounds, so a 45 degree
     * turn gives a larger bitmap than the source. The last argument turns on filtering.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void saveAndShowResult(String scannedText, String screenShotFile) {
        boolean isCopy = AppPrefs.getInstance(context).getBoolean("copy", false);
        boolean isBeep = AppPrefs.getInstance(context).getBoolean("sound", false);
        boolean isVibrate = AppPrefs.getInstance(context).getBoolean("vibrate", true);
        boolean isSave = AppPrefs.getInstance(context).getBoolean("save_history", true);

        vibrate(isVibrate);
        playBeep(isBeep);
        copyResult(isCopy);

        String isStoreImage = String.valueOf(AppPrefs.getInstance(activity.getApplicationContext()).getBoolean("store_images", true));
        String appColor = Integer.toString(Color.BLACK);
        // For example, QR_CODE is stored and shown as "QR CODE".
        String format = barcodeFormat.toString().replace("_", " ");
        String currentID_ = AppUtils.generateId();

        if (isSave) {
            // Day-first format unless the default locale is exactly en_US, which gets month-first.
            // The date is formatted again in that case.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String date = dateFormat.format(Calendar.getInstance().getTime());
            if (Locale.getDefault().equals(Locale.US)) {
                dateFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm");
                date = dateFormat.format(Calendar.getInstance().getTime());
            }
            // The history entry and the result screen share the same generated id, format, colour
            // and image path.
            new HistoryStore(context, HistoryStore.HistoryType.SCANNED_HISTORY).addItem(
                    currentID_, format, scannedText, "empty", date, appColor, isStoreImage, "false", screenShotFile);
        }

        // finish runs before the result screen is started. Finishing does not stop the new
        // activity, and this screen leaves the back stack.
        runOnUiThread(() -> {
            finish();
            showResult(currentID_, format, scannedText, screenShotFile, isStoreImage, appColor);
        });
    }

    private void playBeep(boolean isBeep) {
        if (isBeep) {
            MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
            // Each beep gets its own player, which is freed when playback ends.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
    }

    private void vibrate(boolean isVibrate) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator service is looked up even when vibration is off. It vibrates for 100 ms.
        if (isVibrate) vibrator.vibrate(100);
    }

    private void copyResult(boolean isCopy) {
        if (isCopy) {
            // Copies the parsed content, not the raw scanned text with its "isbn:" or "barcode:"
            // prefix.
            String copyText = AppUtils.parseResult(scannedText, activity).getContent().toString();
            AppUtils.copyToClipboard(context, copyText);
        }
    }

}
