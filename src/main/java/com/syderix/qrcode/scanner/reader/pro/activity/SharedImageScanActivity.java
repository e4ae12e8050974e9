package com.syderix.qrcode.scanner.reader.pro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.scanner.core.base.common.shared.data.history.HistoryStore;
import app.scanner.core.base.common.shared.data.preferences.AlarmPreference;

import com.syderix.qrcode.scanner.reader.pro.utility.AppUtils;
import com.syderix.qrcode.scanner.reader.pro.utility.ResultNavigator;
import com.syderix.qrcode.scanner.reader.pro.utility.ScannedImageSaver;
import com.logic.qrcode.barcode.reader.pro.R;

import e.c.b.a;
import e.c.b.k;
import e.c.b.m;
import e.c.b.o;
import e.c.b.p;
import e.c.b.r;
import e.c.b.z.j;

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
    private Bitmap bitmap;
    private String scannedText;
    private a barcodeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContext();
        setupView();
        processSharedImage();
    }

    private void initContext() {
        activity = this;
        context = getApplicationContext();
    }

    private void setupView() {
        if (AlarmPreference.getInstance(getApplicationContext()).getBoolean("dark", false))
            setTheme(R.style.DarkTheme);
        setContentView(R.layout.activity_shared_image_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        ImageView icon_toolbar = findViewById(R.id.qr_search_icon);
    }

    private void showResult(String id, String type, String resultStr, String imageFile, String isStoreImage, String color) {
        AlarmPreference.getInstance(context).getBoolean("open_url", false).booleanValue();
        if (AlarmPreference.getInstance(context).getBoolean("bulk_mode", false)) {
            String result = String.valueOf(AppUtils.formatResult(AppUtils.parseResult(resultStr, activity).getContent()));
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        } else {
            ResultNavigator.getInstance().openResult(activity,id, type, resultStr, imageFile, isStoreImage,color);
        }
    }

    private void showError() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.error_nothing_find)).setCancelable(false).
                    setPositiveButton(getResources().getString(R.string.zxing_button_ok),
                            new FinishOnClickListener(this));

            runOnUiThread(builder.create()::show);
        }, 1000);
    }

    private void processSharedImage() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        try {
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    InputStream imageStream, imageStream1;
                    try {
                        imageStream = activity.getContentResolver().openInputStream(imageUri);
                        imageStream1 = activity.getContentResolver().openInputStream(imageUri);
                    } catch (FileNotFoundException e) {
                        showError();
                        e.printStackTrace();
                        return;
                    }
                    try {
                        Bitmap bmp = BitmapFactory.decodeStream(imageStream);

                        final int IMAGINARY_SIZE = 500;
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inSampleSize = bmp.getWidth() / IMAGINARY_SIZE;
                        r result = null;
                        bitmap = BitmapFactory.decodeStream(imageStream1, null, bmOptions);

                        // convert bitmap to array byte
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        p reader = new k();
                        Map hints = new EnumMap(e.c.b.e_2.class);
                        hints.put(e.c.b.e_2.TRY_HARDER, Boolean.TRUE);
                        // try the image in 45 degree steps until a code is found
                        int i = 0;
                        while (i < 8) {
                            e.c.b.c_2 binaryBitmap = toBinaryBitmap(byteArray, i * 45);
                            try {
                                result = reader.a(binaryBitmap, hints);
                            } catch (m e) {
                                if (i == 7) showError();
                                i++;
                                continue;
                            }
                            break;
                        }
                        if (result == null) return;
                        barcodeFormat = result.b();
                        if (barcodeFormat == a.AZTEC || barcodeFormat == a.PDF_417 ||
                                barcodeFormat == a.DATA_MATRIX || barcodeFormat == a.QR_CODE)
                            scannedText = result.f();
                        else if (barcodeFormat == a.EAN_13 && AppUtils.isIsbn(result.f()))
                            scannedText = "isbn:" + result.f();
                        else
                            scannedText = "barcode:" + result.f();
                        String screenShotFile = "empty";
                        boolean isTakePhoto = AlarmPreference.getInstance(this.context).getBoolean("take_photo", true);
                        boolean isStoreImage = AlarmPreference.getInstance(this.context).getBoolean("store_images", true);
                        if (isTakePhoto && isStoreImage) {
                            try {
                                Rect rect = getCropRect(result);
                                ScannedImageSaver cImage = new ScannedImageSaver(bitmap, rect, scannedText, activity);
                                screenShotFile = cImage.saveCroppedImage();
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                        saveAndShowResult(scannedText, screenShotFile);
                    } catch (Exception e) {
                        showError();
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private Rect getCropRect(r result) {
        int top, bot, left, right;
        if (barcodeFormat == a.QR_CODE) {
            top = ((int) result.e()[0].d()) + 100;
            bot = ((int) result.e()[1].d()) - 100;
            left = ((int) result.e()[1].c()) - 100;
            right = ((int) result.e()[2].c()) + 100;
        } else {
            top = ((int) result.e()[0].d()) + 220;
            bot = ((int) result.e()[0].d()) - 220;
            left = ((int) result.e()[0].c()) - 70;
            right = ((int) result.e()[0].c()) + 440;
        }
        return new Rect(left, bot, right, top);
    }

    private e.c.b.c_2 toBinaryBitmap(byte[] byteArray, int rotation) {
        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        if (rotation != 0) bitmap = rotateBitmap(bitmap, rotation);

        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(data, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        o source = new o(bitmap.getWidth(), bitmap.getHeight(), data);
        return new e.c.b.c_2(new j(source));
    }

    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void saveAndShowResult(String scannedText, String screenShotFile) {
        boolean isCopy = AlarmPreference.getInstance(context).getBoolean("copy", false);
        boolean isBeep = AlarmPreference.getInstance(context).getBoolean("sound", false);
        boolean isVibrate = AlarmPreference.getInstance(context).getBoolean("vibrate", true);
        boolean isSave = AlarmPreference.getInstance(context).getBoolean("save_history", true);

        vibrate(isVibrate);
        playBeep(isBeep);
        copyResult(isCopy);

        String isStoreImage = String.valueOf(AlarmPreference.getInstance(activity.getApplicationContext()).getBoolean("store_images", true));
        String appColor = Integer.toString(-16777216);
        String title = barcodeFormat.toString().replace("_", " ");
        String currentID_ = AppUtils.generateId();

        if (isSave) {
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String date = dateFormat.format(Calendar.getInstance().getTime());
            if (Locale.getDefault().equals(Locale.US)) {
                dateFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm");
                date = dateFormat.format(Calendar.getInstance().getTime());
            }
            new HistoryStore(context, HistoryStore.HistoryType.SCANNED_HISTORY).insertHistory(
                    currentID_, title, scannedText, "empty", date, appColor, isStoreImage, "false", screenShotFile);
        }

        runOnUiThread(() -> {
            finish();
            showResult(currentID_, title, scannedText, screenShotFile, isStoreImage, appColor);
        });
    }

    private void playBeep(boolean isBeep) {
        if (isBeep) {
            MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
            mediaPlayer.start();
        }
    }

    private void vibrate(boolean isVibrate) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (isVibrate) vibrator.vibrate(100);
    }

    private void copyResult(boolean isCopy) {
        if (isCopy) {
            String copyText = AppUtils.parseResult(scannedText, activity).getContent().toString();
            AppUtils.copyToClipboard(context, copyText);
        }
    }

}
