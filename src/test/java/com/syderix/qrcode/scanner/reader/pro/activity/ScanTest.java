/*
 * Robolectric tests that drive MainActivity's scanner end to end, both from camera frames and from
 * picked images, and check the scanned history, started intents, clipboard and toasts. start
 * launches MainActivity as the launcher does, and settle runs the scanner's camera thread and the
 * main looper so a preview size exists. scan then builds an NV21 frame with a ZXing-encoded code
 * placed inside the viewfinder and feeds it to onPreviewFrame. Afterwards it waits for AsyncTask
 * work so history writes and started activities can be checked. png, decode and flushAsyncTasks
 * are package-visible and are also used by ResultActivityTest. Preferences are set through
 * AppPrefs before start so the scanner reads them.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.logic.qrcode.barcode.reader.pro.R;
import com.syderix.qrcode.scanner.reader.pro.utility.CameraFrameSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import me.dm7.barcodescanner.core.CameraPreview;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;
import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

/** Scanning with the camera and from a picked image, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JpegYuvImageShadow.class, JpegYuvImageShadow.RegionDecoder.class})
public class ScanTest {
    // A web URL, so the open_url setting has something to start a browser for.
    private static final String URL = "https://example.com/page";
    private Application app;
    private AppPrefs prefs;
    // Reads the same scanned history the app writes, so tests can check records without going
    // through any screen.
    private HistoryStore history;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getInstance(app);
        history = new HistoryStore(app, HistoryStore.HistoryType.SCANNED_HISTORY);
        // Granted before any activity starts, so MainActivity can open the camera without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera 0 as back-facing with orientation 0. A test that calls addCamera again
        // with id 0, as the upright-phone test does, gives that id a different orientation before
        // start.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Without settle the scanner has no open camera and no preview size, and viewfinder and
        // scan would have nothing to read.
        settle(activity);
        return activity;
    }

    /**
     * Lets me.dm7's camera thread open the camera and the main looper set it up, then starts the
     * preview as the preview surface's arrival does on a device (that sets the preview size).
     */
    private static void settle(MainActivity activity) {
        // The scanner's fields are private, so they are read by name through reflection. The
        // camera thread's looper is idled first so the camera is opened before the main looper
        // runs the setup that opening posts there.
        HandlerThread cameraThread = ReflectionHelpers.getField(scanner(activity), "mCameraHandlerThread");
        shadowOf(cameraThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        CameraPreview preview = ReflectionHelpers.getField(scanner(activity), "mPreview");
        preview.showCameraPreview();
    }

    /** Waits for the work queued on AsyncTask's serial executor, then runs the main looper. */
    static void flushAsyncTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the marker finishes
        // only after every task queued before it. get throws TimeoutException after 10 seconds
        // rather than hanging.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        // Runs the callbacks those tasks posted back to the main thread, such as onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CameraFrameSource scanner(MainActivity activity) {
        // Assumes the scanner view is the first child of content_frame; the cast throws if another
        // view is there.
        return (CameraFrameSource) activity.<ViewGroup>findViewById(R.id.content_frame).getChildAt(0);
    }

    /** The viewfinder in the frame the scanner reads: me.dm7 first turns a portrait frame. */
    private static Rect viewfinder(CameraFrameSource scanner) {
        Camera.Size size = scanner.getCamera().getParameters().getPreviewSize();
        boolean turned = scanner.getRotationCount() == 1;
        // A rotation count of 1 means the frame is read turned to portrait, so width and height
        // are swapped. With a 640x480 preview, for example, the rect is asked for in a 480-wide,
        // 640-high frame.
        return new Rect(scanner.getFramingRectInPreview(turned ? size.height : size.width,
                turned ? size.width : size.height));
    }

    /** Hands the scanner a white NV21 preview frame with the code drawn in the viewfinder. */
    private static void scan(CameraFrameSource scanner, Rect viewfinder, String text, BarcodeFormat format)
            throws Exception {
        Camera camera = scanner.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        boolean turned = scanner.getRotationCount() == 1;
        // The code is encoded at the viewfinder's size so that it fills exactly the area the
        // scanner reads.
        BitMatrix code = new MultiFormatWriter().encode(text, format, viewfinder.width(), viewfinder.height());
        // NV21 holds a full-size luminance plane followed by interleaved chroma at half resolution
        // in both directions, so it needs width*height*3/2 bytes, e.g. 460800 for 640x480. Filling
        // with 128 leaves the chroma neutral, and the loop below overwrites only the luminance
        // plane.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // When turned, frame pixel (x, y) lands at portrait position (height-1-y, x), a
                // clockwise quarter turn. In a 640x480 frame, for example, (0, 0) maps to (479,
                // 0), the portrait's top-right corner. The viewfinder offset then makes the
                // position relative to the code.
                int cx = (turned ? size.height - 1 - y : x) - viewfinder.left;
                int cy = (turned ? x : y) - viewfinder.top;
                // Anything outside the code matrix stays white (luminance 255), so only the code's
                // dark modules are black.
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Handing the frame over directly replaces the camera callback a device would make.
        scanner.onPreviewFrame(frame, camera);
        shadowOf(Looper.getMainLooper()).idle();
        // flushAsyncTasks also idles the main looper, so work queued from the main thread and its
        // own results are both done before the test checks history or intents.
        flushAsyncTasks();
    }

    /** A PNG of the code, turned by quarter turns clockwise, or a blank one for null text. */
    static byte[] png(String text, int quarterTurns) throws Exception {
        int size = 400;
        // A null text gives a BitMatrix with no set bits, so the image is all white and holds no
        // code.
        BitMatrix code = text == null ? new BitMatrix(size)
                : new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int cx = x, cy = y;
                // Each pass maps (cx, cy) to (cy, size-1-cx). One pass makes output (0, 0) read
                // code point (0, 399), the bottom-left corner, which is a clockwise turn of the
                // code.
                for (int t = 0; t < quarterTurns; t++) {
                    int old = cx;
                    cx = cy;
                    cy = size - 1 - old;
                }
                pixels[y * size + x] = code.get(cx, cy) ? Color.BLACK : Color.WHITE;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so decoding gives back exactly these
        // black and white pixels.
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** What ZXing reads from the image, or null. */
    static Result decode(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        } catch (Exception e) {
            return null;
        }
    }

    /** The text ZXing reads from an image file, or null. */
    static String decodeFile(String path) {
        Result result = decode(BitmapFactory.decodeFile(path));
        return result == null ? null : result.getText();
    }

    /** The result screen got the six values of the newest record of the scanned history. */
    static void assertOpensNewestRecord(HistoryStore history, Intent intent) {
        // The newest record is the last index, so this check assumes each list in the store grows
        // by appending.
        int last = history.getIds().size() - 1;
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        // Each extra key must carry the value from the same index of its matching history list;
        // one mismatch fails the check.
        assertEquals(history.getIds().get(last), intent.getStringExtra("currentID_"));
        assertEquals(history.getFormats().get(last), intent.getStringExtra("currentType_"));
        assertEquals(history.getResults().get(last), intent.getStringExtra("resultStr_"));
        assertEquals(history.getImagePaths().get(last), intent.getStringExtra("imageFile_"));
        assertEquals(history.getStoredFlags().get(last), intent.getStringExtra("isStoreImage_"));
        assertEquals(history.getColors().get(last), intent.getStringExtra("currentColor_"));
    }

    private CharSequence clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing has been copied, which tests use to check that copying stayed
        // off.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null;
    }

    private static int iconOf(ImageView view) {
        // Gives the drawable resource the icon was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cameraFrameWithQrCodeIsStoredWithPhotoAndOpensResult() throws Exception {
        // Orientation 90 makes the scanner read frames turned, which exercises the swapped size
        // and coordinate mapping in viewfinder and scan.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90); // a phone held upright
        MainActivity activity = start();
        CameraFrameSource scanner = scanner(activity);
        Rect viewfinder = viewfinder(scanner);
        scan(scanner, viewfinder, "hello scanner", BarcodeFormat.QR_CODE);

        assertEquals(Arrays.asList("hello scanner"), history.getResults());
        assertTrue(history.getIds().get(0).length() > 0);
        assertEquals("QR CODE", history.getFormats().get(0));
        // A scan has no title, so "empty" is stored, the same value used below for a missing photo
        // path.
        assertEquals("empty", history.getTitles().get(0));
        // The timestamp is stored as two digits, two digits and a four-digit year separated by
        // dots, then hours and minutes.
        assertTrue(history.getDateTimes().get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals(String.valueOf(Color.BLACK), history.getColors().get(0));
        assertEquals("true", history.getStoredFlags().get(0));
        assertEquals("false", history.getFavorites().get(0));
        // The photo is the viewfinder's part of the frame
        Bitmap photo = BitmapFactory.decodeFile(history.getImagePaths().get(0));
        // The photo's size equals the viewfinder's, so only that part of the frame is kept, not
        // the whole preview.
        assertEquals(viewfinder.width(), photo.getWidth());
        assertEquals(viewfinder.height(), photo.getHeight());
        assertOpensNewestRecord(history, shadowOf(activity).getNextStartedActivity());
        // Only the result screen was started; nothing else was queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Copy is off by default, so the scan leaves the clipboard empty.
        assertNull(clipboardText());
    }

    @Test
    public void bulkModeToastsEachCodeAndCopyAndOpenUrlFollowSettings() throws Exception {
        prefs.setBoolean("bulk_mode", true);
        prefs.setBoolean("copy", true);
        prefs.setBoolean("open_url", true);
        prefs.setBoolean("sound", true);
        // Every media source reports a 100 ms duration and no preparation delay, so the beep can
        // finish playing within the one-second idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MainActivity activity = start();
        CameraFrameSource scanner = scanner(activity);
        Rect viewfinder = viewfinder(scanner);

        scan(scanner, viewfinder, URL, BarcodeFormat.QR_CODE);
        assertEquals(URL, ShadowToast.getTextOfLatestToast());
        assertEquals(URL, clipboardText());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(URL), browser.getData());
        // In bulk mode the result screen is not opened; the browser is the only activity started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The beep's player is released once it has played
        MediaPlayer beep = activity.beepPlayer;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // END is the state after release(), so the beep's player is freed once it completes.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());

        // Scanning goes on: the next code in the same viewfinder is read and kept with its own photo
        scan(scanner, viewfinder, "second code", BarcodeFormat.QR_CODE);
        assertEquals("second code", ShadowToast.getTextOfLatestToast());
        assertEquals("second code", clipboardText());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(URL, "second code"), history.getResults());
        List<String> photos = history.getImagePaths();
        assertTrue(new File(photos.get(0)).isFile());
        // Each scan keeps a separate photo file, so the second does not overwrite the first.
        assertNotEquals(photos.get(0), photos.get(1));
    }

    @Test
    public void linearCodesArePrefixedAndPhotoAndHistoryCanBeTurnedOff() throws Exception {
        prefs.setBoolean("take_photo", false);
        MainActivity activity = start();
        CameraFrameSource scanner = scanner(activity);
        Rect viewfinder = viewfinder(scanner);

        scan(scanner, viewfinder, "9780306406157", BarcodeFormat.EAN_13);
        // This 978-prefixed EAN-13 number is stored with an "isbn:" prefix, while the EAN-13
        // number scanned below is passed on with "barcode:".
        assertEquals(Arrays.asList("isbn:9780306406157"), history.getResults());
        assertEquals("EAN 13", history.getFormats().get(0));
        // With take_photo off, the record's photo path is the "empty" placeholder.
        assertEquals("empty", history.getImagePaths().get(0));
        assertOpensNewestRecord(history, shadowOf(activity).getNextStartedActivity());

        prefs.setBoolean("save_history", false);
        scan(scanner, viewfinder, "4006381333931", BarcodeFormat.EAN_13);
        // With save_history off the store still holds one record, yet the result screen below
        // still opens with the new value.
        assertEquals(1, history.getIds().size());
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("barcode:4006381333931", shown.getStringExtra("resultStr_"));
        assertEquals("empty", shown.getStringExtra("imageFile_"));
    }

    @Test
    public void flashSwitchAndZoomDriveTheCamera() throws Exception {
        // A second, front-facing camera is registered so the switch button has somewhere to go.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        MainActivity activity = start();
        CameraFrameSource scanner = scanner(activity);
        Camera back = scanner.getCamera();
        ImageView flash = activity.findViewById(R.id.flash_toggle_button);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The icon shows the action a tap will take: flash_on while the torch is off, flash_off
        // while it is on.
        assertEquals(R.drawable.ic_flash_on, iconOf(flash));

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off, iconOf(flash));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, iconOf(flash));

        Camera.Parameters params = back.getParameters();
        // The camera reports zoom as supported with a maximum of 10, so the seek bar has a range
        // to map onto.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "10");
        back.setParameters(params);
        activity.<SeekBar>findViewById(R.id.seekBar).setProgress(50);
        // Progress 50 gives zoom 5 out of 10, halfway.
        assertEquals(5, back.getParameters().getZoom());

        // Switching with the flash on: the front camera starts with flash off, as the icon says
        flash.performClick();
        activity.findViewById(R.id.camera_toggle_button).performClick();
        // Switching reopens the camera on the scanner's camera thread, so that work must be run
        // again before the new camera can be checked.
        settle(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // A different Camera object means the back camera was released and another was opened.
        assertNotSame(back, scanner.getCamera());
        assertEquals(R.drawable.ic_flash_on, iconOf(flash));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, scanner.getCamera().getParameters().getFlashMode());

        activity.findViewById(R.id.camera_toggle_button).performClick();
        settle(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void pickedImageIsScannedAlsoTurnedAndWithoutCodeShowsError() throws Exception {
        MainActivity activity = start();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Each entry's index is also its number of quarter turns: upright for the first, one turn
        // for the second, and two for the blank one.
        String[] texts = {"picked text", "turned text", null};
        for (int i = 0; i < texts.length; i++) {
            byte[] image = png(texts[i], i);
            // Each pass replaces what the same URI returns, so every pick reads the current image.
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
            activity.findViewById(R.id.image_scan_button).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The button starts a chooser whose EXTRA_INTENT is the actual GET_CONTENT request for
            // any image type.
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            // Delivers the picked URI as the chooser's result, as if the user had chosen the
            // image.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            // The picked image is decoded in the background, so the test waits for it before
            // checking history.
            flushAsyncTasks();
            if (texts[i] != null) {
                assertEquals(texts[i], history.getResults().get(i));
                assertEquals("QR CODE", history.getFormats().get(i));
                // The stored photo shows the code
                assertEquals(texts[i], decodeFile(history.getImagePaths().get(i)));
                assertOpensNewestRecord(history, shadowOf(activity).getNextStartedActivity());
            }
        }
        // The blank image added no record, so only the first two picks are in history.
        assertEquals(2, history.getIds().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The blank image only shows the error toast and starts no result screen.
        assertEquals(app.getString(R.string.error_nothing_find), ShadowToast.getTextOfLatestToast());
    }
}
