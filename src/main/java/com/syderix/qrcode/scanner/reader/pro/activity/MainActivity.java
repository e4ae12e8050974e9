/*
 * Runs the main scanning screen: a live camera preview decodes QR and other barcodes through
 * ZXing, and a picked gallery image is decoded by trying it at eight rotations. Both paths set the
 * shared barcodeFormat and resultText fields, prefix linear-code text, optionally save an image,
 * then meet in processScanResult, which vibrates, beeps, copies, writes history on a background
 * thread and hands the result to handleScanResult. Nearly every behaviour is switched by AppPrefs
 * flags that are re-read at each use, so settings changes apply to the next scan. onCreate must
 * run initScanner before initViews, because the context and scanner view it creates are used
 * there, while the camera itself is only started from onResume through restartScanner.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.syderix.qrcode.scanner.reader.pro.utility.AppUtils;
import com.syderix.qrcode.scanner.reader.pro.utility.CameraFrameSource;
import com.syderix.qrcode.scanner.reader.pro.utility.CameraImageSaver;
import com.syderix.qrcode.scanner.reader.pro.utility.ParsedResult;
import com.syderix.qrcode.scanner.reader.pro.utility.ResultNavigator;
import com.syderix.qrcode.scanner.reader.pro.utility.ScannedImageSaver;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.logic.qrcode.barcode.reader.pro.R;

import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;
import app.data.constants.BarcodeConstants;
import scan.engine.core.shared.common.base.data.prefs.AppPrefs;
import scan.engine.core.shared.common.base.data.store.StoreSetup;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ZXingScannerView.ResultHandler {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Camera preview and decoder; it is created once and re-parented into contentContainer on each
     * restartScanner.
     */
    private CameraFrameSource scannerView;
    private ImageView flashButton, imageScanButton, cameraToggleButton;
    /**
     * Mirrors the "flash" preference; the flash button icon and the camera flash are both driven
     * from it.
     */
    private boolean flashOn = false;
    private Context context;
    private Activity activity;
    /**
     * First front-facing and first back-facing camera indexes found by detectCameraIds; -1 while
     * none has been found.
     */
    private int frontCameraId = -1;
    private int backCameraId = -1;
    /**
     * Camera index passed to startCamera; starts as the back camera and is swapped by
     * switchCamera.
     */
    private int cameraId;
    public static Activity activeInstance;
    /**
     * Indexes into ZXingScannerView.ALL_FORMATS; only updateBarcodeFormats assigns it, filling it
     * with every index when it is null or empty.
     */
    private ArrayList<Integer> selectedFormatIndices;
    /**
     * Holds the player of the most recent beep; each player releases itself when it finishes.
     */
    MediaPlayer beepPlayer;


    private ViewGroup contentContainer;
    private SeekBar zoomBar;
    /**
     * Gates handleResult: false from onPause until onResume has rebuilt the preview, so decodes
     * arriving while paused are dropped.
     */
    private boolean isResumed = true;
    private TextView bulkModeLabel;
    /**
     * Format and text of the latest decode, shared by handleResult, onActivityResult,
     * processScanResult and copyResultIfEnabled, so both must be set before processScanResult
     * runs.
     */
    private BarcodeFormat barcodeFormat;
    private String resultText;
    /**
     * Bitmap from the gallery path; buildBinaryBitmap replaces it on each rotation attempt, so
     * after decoding it holds the rotated image whose coordinates the result points use.
     */
    private Bitmap scanBitmap;


    /**
     * Initialize scanner view (camera preview)
     */
    private void initScanner() {

        // Static reference to the current instance, replaced on each onCreate and cleared when
        // that instance is destroyed.
        activeInstance = this;

        activity = this;

        context = getApplicationContext();
        // Read here so updateFlashIcon in initViews can show the stored state; restartScanner
        // later resets it to off.
        flashOn = AppPrefs.getInstance(context).getBoolean("flash", false);

        // Create scanner view
        scannerView = new CameraFrameSource(activity);
        scannerView.setSquareViewFinder(true);

        // Detect camera ids (front and back, if they exist)
        detectCameraIds();

        // Set current camera id
        cameraId = backCameraId;
    }

    /**
     * Initialize views
     */
    private void initViews() {
        // Theme and locale are applied before setContentView inflates the layout, because setTheme
        // and the resource configuration only affect views inflated afterwards.
        applyTheme();
        applyLanguage();
        setContentView(R.layout.activity_main);

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);

        // Set viewfinder border color for dark theme
        if (AppPrefs.getInstance(context).getBoolean("dark", false)) {
            // Only the dark case is set here; otherwise the view keeps its own default border
            // color.
            scannerView.setBorderColor(context.getResources().getColor(R.color.viewfinder_border_DARK));
        }

        // Set navigation drawer toggle
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState draws the drawer icon to match the drawer's current open or closed state.
        toggle.syncState();

        // Set barcode formats
        updateBarcodeFormats();

        // Set navigation view listener
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the scanner entry as current, since this activity is the scanner screen.
        navigationView.setCheckedItem(R.id.nav_camera);

        // Set navigation other title to white
        try {
            // Wrapped in try because findItem returns null when the menu has no such item, which
            // makes getTitle throw; the title then keeps its default color.
            MenuItem navTitle = navigationView.getMenu().findItem(R.id.navigation_other_title);
            SpannableString s = new SpannableString(navTitle.getTitle().toString());
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
            navTitle.setTitle(s);
        } catch (Exception ignored) {
        }

        // Find views
        flashButton = findViewById(R.id.flash_toggle_button);
        imageScanButton = findViewById(R.id.image_scan_button);
        cameraToggleButton = findViewById(R.id.camera_toggle_button);
        zoomBar = findViewById(R.id.seekBar);
        contentContainer = findViewById(R.id.content_frame);
        bulkModeLabel = findViewById(R.id.bulk_scan_mode_is_on);

        // Set zoom color
        if (AppPrefs.getInstance(context).getBoolean("dark", false)) {
            zoomBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.colorAccent_DARK), PorterDuff.Mode.SRC_ATOP);
        } else {
            zoomBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }

        // Check, if bulk mode is enabled
        if (AppPrefs.getInstance(context).getBoolean("bulk_mode", false)) {
            // Only shows the label here; onResume also hides it again when bulk mode has been
            // switched off.
            bulkModeLabel.setVisibility(View.VISIBLE);
        }

        // Update flash toggle icon
        updateFlashIcon();
    }

    /**
     * Walks every camera reported by the legacy Camera API and keeps the first front and first
     * back index; later cameras with the same facing are skipped by the -1 checks. Example:
     * facings back, front, back give backCameraId 0 and frontCameraId 1. If no back camera exists,
     * backCameraId stays -1 and that value is what gets stored.
     */
    private void detectCameraIds() {
        int numberOfCameras = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT && frontCameraId == -1) {
                frontCameraId = i;
            } else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK && backCameraId == -1) {
                backCameraId = i;
            }
        }

        // The chosen back camera index is stored under "cam_id" for other code to read.
        AppPrefs.getInstance(context).setInt("cam_id", backCameraId);
    }

    /**
     * Tears down and rebuilds the preview: stops the camera, detaches the view from any parent,
     * clears the container, re-adds the view and starts the camera with cameraId, then resets
     * flash and zoom. Called from onResume and switchCamera, so each resume or camera switch
     * starts with flash off and zoom 0.
     */
    private void restartScanner() {
        try {
            // Stopping first releases the current camera before startCamera opens a possibly
            // different one; failures are ignored so a camera that never started does not stop the
            // rebuild.
            scannerView.stopCamera();
        } catch (Exception ignored) {
        }
        try {
            if (scannerView != null) {
                // A view can have only one parent, so it must be removed before addView, or
                // addView throws.
                if (scannerView.getParent() != null) {
                    ((ViewGroup) scannerView.getParent()).removeView(scannerView);
                }

                try {
                    // Clearing the layout transition makes removeAllViews take effect immediately
                    // instead of animating the old children out.
                    contentContainer.setLayoutTransition(null);
                    contentContainer.removeAllViews();
                } catch (Exception ignored) {
                }

                contentContainer.addView(scannerView);
                try {
                    // Autofocus is re-read from preferences on each restart, defaulting to on.
                    scannerView.setAutoFocus(AppPrefs.getInstance(context).getBoolean("autofocus", true));
                    scannerView.startCamera(cameraId);
                    // Registers this activity as the result handler so decoded frames reach
                    // handleResult.
                    scannerView.resumeCameraPreview(this);

                    // Default flash state is OFF
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                    AppPrefs.getInstance(context).setBoolean("flash", false);
                    flashOn = false;
                    // The view remembers its last flash state and would set it on the new camera
                    scannerView.setFlash(false);

                    // Setting progress to 0 fires the seek bar listener, which passes zoom 0 to
                    // the new camera when the progress actually changes.
                    zoomBar.setProgress(0);
                } catch (Exception ignored) {
                    // Any failure while starting the camera shows a toast asking to restart the
                    // app; the view stays in the container.
                    Toast.makeText(context, getResources().getString(R.string.error_restart_app), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides what the user sees: in bulk mode only a short toast of the formatted content appears
     * and scanning continues on this screen; otherwise ResultNavigator opens the result with the
     * id, format, text, image path, store flag and color. In both modes a URL result may also be
     * opened in the browser.
     */
    private void handleScanResult(String id, String formatName, String resultText, String imgPath, String store, String color) {
        boolean openUrl = AppPrefs.getInstance(context).getBoolean("open_url", false);
        boolean bulkMode = AppPrefs.getInstance(context).getBoolean("bulk_mode", false);

        if (bulkMode) {
            ParsedResult parsedResult = AppUtils.parseResult(resultText, activity);
            String resultToShow = String.valueOf(AppUtils.formatText(parsedResult.getContent()));
            Toast.makeText(context, resultToShow, Toast.LENGTH_SHORT).show();
        } else {
            ResultNavigator.getInstance().openResult(activity, id, formatName, resultText, imgPath, store, color);
        }

        // Open URL instantly after scanning
        openUrlIfEnabled(openUrl, resultText);
    }

    private void openUrlIfEnabled(boolean openUrl, String resultText) {
        // The text is parsed again here; only results that AppUtils classifies as TYPE_URL are
        // opened, and only when the "open_url" setting is on.
        ParsedResult parsedResult = AppUtils.parseResult(resultText, activity);
        if (parsedResult.getType() == BarcodeConstants.TYPE_URL) {
            if (openUrl) {
                // Open URL in default browser
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                // Opens the parsed content, not the raw text, in whatever app handles ACTION_VIEW
                // for that URI.
                browserIntent.setData(Uri.parse(parsedResult.getContent()));
                startActivity(browserIntent);
            }
        }
    }

    /**
     * Returns true when camera permission is already granted; otherwise it starts the system
     * permission request with code 445 and returns false at once, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 445);
            return false;
        }
        return true;
    }

    /**
     * Called only for its side effect of requesting permission; the returned flag is not used.
     */
    private void requestCameraPermission() {
        hasCameraPermission();
    }

    /**
     * Must run after initViews, since the buttons and seek bar it wires are found there.
     */
    private void setupListeners() {
        // Toggle flash listener
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash();
            }
        });

        // Select image from image gallery
        imageScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });

        // Switch camera listener
        cameraToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });

        // Set result handler (QR & Barcode scanner)
        scannerView.setResultHandler(this);

        // Zoom seek bar listener
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar progress is passed unchanged as the zoom value, so the bar's range
                // is the zoom range used.
                scannerView.setCameraZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Process barcode result
     *
     * @param result Barcode result
     */
    @Override
    public void handleResult(Result result) {
        // Results delivered after onPause are ignored, and the preview is then not resumed here.
        if (isResumed) {

            barcodeFormat = result.getBarcodeFormat();

            // Linear barcodes get a prefix, 2D codes keep their raw text
            if (barcodeFormat != BarcodeFormat.AZTEC && barcodeFormat != BarcodeFormat.PDF_417 && barcodeFormat != BarcodeFormat.DATA_MATRIX && barcodeFormat != BarcodeFormat.QR_CODE) {
                // Example: a CODE_128 text A1 becomes barcode:A1, an EAN_13 text that
                // AppUtils.isIsbn accepts becomes isbn: followed by the digits, and QR text is
                // kept as is.
                if (barcodeFormat == BarcodeFormat.EAN_13 && AppUtils.isIsbn(result.getText())) {
                    resultText = "isbn:" + result.getText();
                } else {
                    resultText = "barcode:" + result.getText();
                }
            } else {
                resultText = result.getText();
            }

            boolean takePhoto = AppPrefs.getInstance(context).getBoolean("take_photo", true);
            boolean storeImages = AppPrefs.getInstance(context).getBoolean("store_images", true);
            // "empty" is the marker stored and passed on when no image is saved.
            String takenImgPath = "empty";

            if (takePhoto && storeImages) {
                CameraImageSaver cameraImageSaver = new CameraImageSaver(scannerView, activity);
                // The photo is captured from the live view before the preview is resumed below.
                takenImgPath = cameraImageSaver.captureAndSave();
            }

            Log.d("DFDF", resultText);

            // processScanResult also reads the barcodeFormat field, which was set above to this
            // decode's format.
            processScanResult(resultText, takenImgPath);

            // The scanner view hands over one result and then waits, so this re-arms it for the
            // next code; without it scanning would stop after the first result.
            scannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Process scanned result
     *
     * @param resultText Result text
     * @param imgPath    Image path, can taken photo or empty
     */
    private void processScanResult(String resultText, String imgPath) {
        // Every setting is read fresh on each result, so changes made in settings apply to the
        // next scan.
        boolean share = AppPrefs.getInstance(context).getBoolean("copy", false);
        boolean makeSound = AppPrefs.getInstance(context).getBoolean("sound", false);
        boolean vibrate = AppPrefs.getInstance(context).getBoolean("vibrate", true);
        boolean storeHistory = AppPrefs.getInstance(context).getBoolean("save_history", true);

        // Vibrate on result
        vibrate(vibrate);

        // Beep when scan success
        playBeep(makeSound);

        // Save to clipboard
        copyResultIfEnabled(share);

        // Holds the "store_images" setting as the text "true" or "false"; it is saved in history
        // and passed as the store argument of handleScanResult.
        String takePhoto = String.valueOf(AppPrefs.getInstance(activity.getApplicationContext()).getBoolean("store_images", true));
        String isFavorite = "false";
        String barColor = Integer.toString(Color.BLACK);
        // Example: QR_CODE becomes "QR CODE" and EAN_13 becomes "EAN 13"; this text is both stored
        // in history and passed to the result screen.
        String barFormat = barcodeFormat.toString().replace("_", " ");
        // Value from AppUtils.generateId, used as the item id both in history and in the result
        // screen.
        String barDate = AppUtils.generateId();

        if (storeHistory) {
            // History is written on a background thread and handleScanResult runs without waiting
            // for it; the task uses only parameters and locals captured here, so a later scan
            // changing the fields does not alter what it stores.
            AsyncTask.execute(() -> {
                Date date = Calendar.getInstance().getTime();
                SimpleDateFormat defaultDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                SimpleDateFormat usaDateFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm");

                String barTime = defaultDateFormat.format(date);

                // Only the exact US locale gets month-first times; every other locale, including
                // other English ones, gets day-first.
                if (Locale.getDefault().equals(Locale.US)) {
                    barTime = usaDateFormat.format(date);
                }

                HistoryStore historyStore = new HistoryStore(context, HistoryStore.HistoryType.SCANNED_HISTORY);
                // The fourth value passed is always the "empty" marker here.
                historyStore.addItem(barDate, barFormat, resultText, "empty", barTime, barColor, takePhoto, isFavorite, imgPath);
            });
        }

        handleScanResult(barDate, barFormat, resultText, imgPath, takePhoto, barColor);
    }

    /**
     * Copy result to clipboard
     *
     * @param share Do nothing, if copy to clipboard option is disabled in settings
     */
    private void copyResultIfEnabled(boolean share) {
        // Reads the resultText field rather than a parameter, so it copies the current scan's text
        // only because both decode paths set that field before processScanResult.
        if (share) {
            ParsedResult parsedResult = AppUtils.parseResult(resultText, activity);
            CharSequence text = parsedResult.getContent();
            String formattedText = text.toString();
            AppUtils.copyToClipboard(context, formattedText);
        }
    }

    /**
     * Intent to pick image from storage
     */
    private void openImagePicker() {
        // Request code 1 used below must match the check in onActivityResult.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Process intent with picked image
     *
     * @param requestCode 1
     * @param resultCode  Image picked, or not
     * @param data        Data from intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from openImagePicker is handled; a cancelled pick leaves the
        // screen unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            InputStream imageStream;
            InputStream secondImageStream;
            try {
                // Two streams are opened on the same URI because the first is consumed by a full
                // decode used only to learn the width, and the second is decoded again
                // downsampled.
                imageStream = activity.getContentResolver().openInputStream(selectedImage);
                secondImageStream = activity.getContentResolver().openInputStream(selectedImage);
            } catch (FileNotFoundException e) {
                Toast.makeText(context, getResources().getString(R.string.error_file), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Downsamples toward about 500 px wide. Example: a 2000 px wide image gives 4, a
                // quarter-width bitmap; 1200 px gives 2; under 1000 px gives 0 or 1, which
                // BitmapFactory treats as no downsampling. BitmapFactory rounds other values down
                // to a power of two, so 1500 px gives 3, used as 2.
                options.inSampleSize = bitmap.getWidth() / 500;
                scanBitmap = BitmapFactory.decodeStream(secondImageStream, null, options);

                Result rawResult = null;

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compressed to lossless PNG bytes so each rotation attempt can start again from
                // the same unrotated image.
                scanBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteMatrix = stream.toByteArray();
                Reader reader = new MultiFormatReader();

                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                // TRY_HARDER makes ZXing spend more time searching, which suits a single still
                // image.
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

                // Try the image rotated in 45 degree steps
                for (int i = 0; i < 8; i++) {
                    // Angles run 0, 45, 90 up to 315; the loop stops at the first angle that
                    // decodes.
                    BinaryBitmap binaryBitmap = buildBinaryBitmap(byteMatrix, i * 45);

                    try {
                        // Only NotFoundException is caught per angle; a ChecksumException or
                        // FormatException ends the loop and reaches the matching outer catch with
                        // its own message.
                        rawResult = reader.decode(binaryBitmap, hints);
                    } catch (NotFoundException notFoundException) {
                        if (i == 7) {
                            // The nothing-found message is shown only after the eighth angle also
                            // fails.
                            Toast.makeText(context, getResources().getString(R.string.error_nothing_find), Toast.LENGTH_SHORT).show();
                        }
                        continue;
                    }
                    break;
                }

                // scanBitmap now holds the bitmap built for the successful angle, which is the one
                // the result points refer to.
                barcodeFormat = rawResult.getBarcodeFormat();
                // Linear barcodes get a prefix, 2D codes keep their raw text
                if (barcodeFormat != BarcodeFormat.AZTEC && barcodeFormat != BarcodeFormat.PDF_417 && barcodeFormat != BarcodeFormat.DATA_MATRIX && barcodeFormat != BarcodeFormat.QR_CODE) {
                    if (barcodeFormat == BarcodeFormat.EAN_13 && AppUtils.isIsbn(rawResult.getText())) {
                        resultText = "isbn:" + rawResult.getText();
                    } else {
                        resultText = "barcode:" + rawResult.getText();
                    }
                } else {
                    resultText = rawResult.getText();
                }

                String takenImgPath = "empty";

                boolean takePhoto = AppPrefs.getInstance(context).getBoolean("take_photo", true);
                boolean storeImages = AppPrefs.getInstance(context).getBoolean("store_images", true);

                if (takePhoto && storeImages) {
                    try {
                        // Points are in scanBitmap coordinates, so the crop matches the rotated,
                        // downsampled image being saved.
                        Rect rect = computeScanRect(rawResult);

                        ScannedImageSaver imageSaver = new ScannedImageSaver(scanBitmap, rect, resultText, activity);
                        takenImgPath = imageSaver.saveImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                processScanResult(resultText, takenImgPath);
            } catch (ChecksumException e) {
                Toast.makeText(context, getResources().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (FormatException e) {
                Toast.makeText(context, getResources().getString(R.string.error_format), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(context, getResources().getString(R.string.error_nothing_find), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } finally {
                // Both streams are closed whatever the outcome; a failure while closing is
                // ignored.
                try {
                    imageStream.close();
                    secondImageStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds the crop area around the decoded code in scanBitmap coordinates. QR uses the bounds
     * of result points 0, 1 and 2 (a turned code puts them in other corners) with a 100 px margin.
     * Other formats use only point 0, with 220 px above and below, 70 px to the left and 440 px to
     * the right.
     */
    private Rect computeScanRect(Result rawResult) {
        int left, right, top, bottom;

        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            ResultPoint[] p = rawResult.getResultPoints();
            // Here top is the largest y plus margin and bottom the smallest y minus margin.
            // Example: points (100,100), (300,100) and (100,300) give left 0, right 400, bottom 0,
            // top 400.
            top = (int) Math.max(p[0].getY(), Math.max(p[1].getY(), p[2].getY())) + 100;
            bottom = (int) Math.min(p[0].getY(), Math.min(p[1].getY(), p[2].getY())) - 100;
            left = (int) Math.min(p[0].getX(), Math.min(p[1].getX(), p[2].getX())) - 100;
            right = (int) Math.max(p[0].getX(), Math.max(p[1].getX(), p[2].getX())) + 100;
        } else {
            // Example: point 0 at (300, 500) gives left 230, right 740, bottom 280, top 720.
            top = (int) rawResult.getResultPoints()[0].getY() + 220;
            bottom = (int) rawResult.getResultPoints()[0].getY() - 220;
            left = (int) rawResult.getResultPoints()[0].getX() - 70;
            right = (int) rawResult.getResultPoints()[0].getX() + 440;
        }

        // Rect takes left, top, right, bottom, so the smaller y held in bottom becomes the rect's
        // top edge, since y grows downward in bitmap coordinates.
        return new Rect(left, bottom, right, top);
    }

    /**
     * Decodes a fresh bitmap from the PNG bytes on each call, so rotations never stack: angle 90
     * is 90 degrees from the original, not from the previous attempt. It also replaces the
     * scanBitmap field, which the later crop relies on.
     */
    private BinaryBitmap buildBinaryBitmap(byte[] byteMatrix, int angle) {
        scanBitmap = BitmapFactory.decodeByteArray(byteMatrix, 0, byteMatrix.length);

        if (angle != 0) {
            scanBitmap = rotateBitmap(scanBitmap, angle);
        }
        int[] intArray = new int[scanBitmap.getWidth() * scanBitmap.getHeight()];

        // getPixels fills one ARGB int per pixel, row by row, with stride equal to the width,
        // which is the layout RGBLuminanceSource expects.
        scanBitmap.getPixels(intArray, 0, scanBitmap.getWidth(), 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight());

        RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap.getWidth(), scanBitmap.getHeight(), intArray);
        // HybridBinarizer turns the luminance into black and white using local thresholds, which
        // copes with uneven lighting in photos.
        return new BinaryBitmap(new HybridBinarizer(source));
    }

    /**
     * For angles that are not multiples of 90 the result is larger than the input, since
     * createBitmap sizes it to the rotated bounds; filtering smooths the resampled pixels.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Play beep when scan finish
     *
     * @param playSound Do nothing, if make sound when scanned is disabled in settings
     */
    private void playBeep(boolean playSound) {
        // Beep when scan success
        if (playSound) {
            // A new player is created for every beep so overlapping scans each get their own
            // sound.
            beepPlayer = MediaPlayer.create(activity, R.raw.beep);
            // each beep's player is released once it has played
            beepPlayer.setOnCompletionListener(MediaPlayer::release);
            beepPlayer.start();
        }
    }

    /**
     * Toggle flash
     */
    private void toggleFlash() {
        // Flips flashOn, shows ic_flash_off while the flash is on and ic_flash_on while it is off,
        // stores the state under "flash" and applies it to the camera.
        if (flashOn) {
            flashOn = false;
            flashButton.setImageResource(R.drawable.ic_flash_on);
        } else {
            flashOn = true;
            flashButton.setImageResource(R.drawable.ic_flash_off);
        }
        AppPrefs.getInstance(context).setBoolean("flash", flashOn);
        scannerView.setFlash(flashOn);
    }

    /**
     * Alternates between the back and front indexes; any id other than the back one switches to
     * back. The change only reaches the camera through restartScanner below.
     */
    private void switchCamera() {
        if (cameraId == backCameraId) {
            cameraId = frontCameraId;

        } else {
            cameraId = backCameraId;
        }

        // Default flash state is OFF
        flashButton.setImageResource(R.drawable.ic_flash_on);
        AppPrefs.getInstance(context).setBoolean("flash", false);
        flashOn = false;

        // Rebuilds the preview with the new cameraId; this also resets zoom to 0.
        restartScanner();
    }

    /**
     * Update flash icon
     */
    private void updateFlashIcon() {
        // Same icon mapping as toggleFlash; used at startup with the stored flash state.
        if (flashOn) {
            flashButton.setImageResource(R.drawable.ic_flash_off);
        } else {
            flashButton.setImageResource(R.drawable.ic_flash_on);
        }
    }

    /**
     * Vibrate device
     *
     * @param vibrate Do nothing if vibrate on result is disabled in settings
     */
    private void vibrate(boolean vibrate) {
        // The vibration lasts 100 ms when enabled.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrate) {
            v.vibrate(100);
        }
    }

    /**
     * Navigation drawer navigate actions
     *
     * @param item Pressed item menu
     * @return True to select item
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every item closes the drawer and returns true so it is shown as selected; history,
        // favorites, generation and settings open new activities on top of this one.
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_camera) {
            // Scanner is already shown, nothing to do
        } else if (id == R.id.nav_history) {
            intent = new Intent(this, HistoryActivity.class);
            activity.startActivity(intent);
        } else if (id == R.id.nav_favorites) {
            intent = new Intent(this, FavoritesActivity.class);
            activity.startActivity(intent);
        } else if (id == R.id.nav_generate) {
            intent = new Intent(this, SelectGenerationTypeActivity.class);
            activity.startActivity(intent);
        } else if (id == R.id.nav_settings) {
            intent = new Intent(this, SettingsActivity.class);
            activity.startActivity(intent);
        } else if (id == R.id.nav_rate_us) {
            AppUtils.rateApp(activity);
        } else if (id == R.id.nav_share_app) {
            AppUtils.shareApp(activity);
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * If drawer(menu) is opened, then close it, else sometimes show the rate dialog while it has no stored answer
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Any stored value other than -1 skips the dialog and exits directly.
            if (AppPrefs.getInstance(context).getInt("rate_dialog_value") == -1) {
                Random r = new Random();
                // nextDouble is in [0, 1), so doubling and casting gives only 0 or 1. Example:
                // 0.73 gives 1.46, cast to 1, showing the dialog; 0.41 gives 0.82, cast to 0,
                // exiting.
                int value = (int) (r.nextDouble() * 2);

                // 50% chance for rate dialog
                if (value == 1) {
                    AppUtils.showRateDialog(activity);
                } else {
                    AppUtils.exitApp(activity);
                }
            } else {
                AppUtils.exitApp(activity);
            }
        }
    }

    /**
     * Initialize scanner, views, camera permission and listeners
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: initScanner sets context, activity and scannerView, which initViews needs
        // for preferences, theme and border color, and setupListeners needs the views found by
        // initViews. The camera is not started here but in onResume, which follows onCreate.
        initScanner();
        initViews();
        requestCameraPermission();
        setupListeners();

        StoreSetup.init(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (scannerView != null) {
                // Stopping the camera frees it while this screen is hidden; onResume restarts it
                // through restartScanner.
                scannerView.stopCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static only if it still points here, so destroying an older instance after a
        // newer onCreate does not wipe the newer reference.
        if (activeInstance == this) {
            activeInstance = null;
        }
    }

    /**
     * Check, if camera permission is granted and show a message if it was denied
     *
     * @param requestCode  445
     * @param permissions  Camera permissions
     * @param grantResults Permission granted, or not
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a denial is reported; on a grant nothing is done here.
        if (requestCode == 445) {
            // permissions and grantResults are parallel arrays, so index i pairs a permission with
            // its result.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        AppUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
            }
        }
    }

    /**
     * Restart scanner preview and update bulk mode label when activity is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        // isResumed becomes true only after the preview has been rebuilt.
        restartScanner();
        isResumed = true;
        try {
            // Re-read on each resume because bulk mode may be toggled in settings while this
            // screen is paused.
            if (AppPrefs.getInstance(context).getBoolean("bulk_mode", false)) {
                bulkModeLabel.setVisibility(View.VISIBLE);
            } else {
                bulkModeLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns selectedFormatIndices into BarcodeFormat values and passes them to the scanner.
     * Example: a selection of 0 and 2 passes ALL_FORMATS items 0 and 2.
     */
    private void updateBarcodeFormats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        // A null or empty selection means all formats in ZXingScannerView.ALL_FORMATS.
        if (selectedFormatIndices == null || selectedFormatIndices.isEmpty()) {
            selectedFormatIndices = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormatIndices.add(i);
            }
        }
        for (int index : selectedFormatIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    /**
     * Uses the stored "language" code; when none is stored it takes the device language if it
     * appears in the languages_codes array, else the first code in that array. Example: device
     * language de with de in the array gives de.
     */
    private void applyLanguage() {
        String selectedLang = AppPrefs.getInstance(getApplicationContext()).getString("language");
        if (selectedLang == null) {
            String[] langCodes = getResources().getStringArray(R.array.languages_codes);
            selectedLang = langCodes[0];
            String deviceLang = Locale.getDefault().getLanguage();
            for (String langCode : langCodes) {
                if (langCode.equals(deviceLang)) {
                    selectedLang = deviceLang;
                    break;
                }
            }
        }
        // An empty code leaves the current locale untouched.
        if (selectedLang == null || selectedLang.equals("")) {
            return;
        }

        try {
            Locale locale = new Locale(selectedLang);
            // Sets the process-wide default locale as well, which later Locale.getDefault calls,
            // such as the date check in processScanResult, return.
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.setLocale(locale);
            // Updates the base context's resources so strings inflated after this come from the
            // chosen locale.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } catch (Exception ignore) {
            // Ignore exception if system locale could not be changed
        }
    }

    /**
     * Decides whether to apply DarkTheme. With "auto_mode" on and Android 10 or later, the device
     * night mode decides and is written back to the "dark" setting; otherwise the stored "dark"
     * setting alone decides. Example: auto mode on, device dark, setting false: the setting
     * becomes true and DarkTheme is applied.
     */
    private void applyTheme() {
        boolean autoMode = AppPrefs.getInstance(context).getBoolean("auto_mode", true);

        boolean isDarkTheme = false;
        // Masks out the night bits of uiMode, which hold the device's current light or dark
        // choice.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            isDarkTheme = true;
        }

        boolean themePref = AppPrefs.getInstance(context).getBoolean("dark", false);

        // If Android 10 auto mode is enabled, we need check if user enabled dark theme for the device
        if (autoMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Keep the stored theme preference in sync with the device theme
            if (isDarkTheme != themePref) {
                AppPrefs.getInstance(context).setBoolean("dark", isDarkTheme);
            }

            if (!isDarkTheme) {
                return;
            }

            // Otherwise follow the stored dark theme preference
        } else if (!themePref) {
            return;
        }
        // Reached only when dark should be used; otherwise the activity keeps its default theme.
        setTheme(R.style.DarkTheme);
    }
}
