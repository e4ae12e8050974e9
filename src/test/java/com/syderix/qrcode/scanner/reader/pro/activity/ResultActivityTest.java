/*
 * Robolectric tests that ResultActivity shows a history record handed over by ResultNavigator.
 * open starts a bare caller activity and lets the navigator start the result screen from it. It
 * then builds ResultActivity from that started intent and waits for background work, so the shown
 * views are final before anything is read. shownText and shownImage read the two views back. One
 * test stores a PNG as the record's photo and expects it shown unchanged. The other passes "empty"
 * as the photo path and expects the code drawn again in the record's colour and readable by ZXing.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.logic.qrcode.barcode.reader.pro.R;
import com.syderix.qrcode.scanner.reader.pro.utility.ResultNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** A record handed to ResultNavigator.openResult is shown by ResultActivity. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /** Opens the result screen for a record as the history and scan screens do. */
    private static ResultActivity open(String format, String text, String photo, int colour) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The id is fixed, the stored flag is "true", and the colour is passed as a decimal
        // string, the same form ScanTest expects history to hold, such as
        // String.valueOf(Color.BLACK).
        ResultNavigator.getInstance().openResult(caller, "id-1", format, text, photo, "true", String.valueOf(colour));
        // Robolectric records started intents instead of launching them, so the recorded intent
        // and its extras are replayed into a newly built ResultActivity.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Waits for any work ResultActivity queued on AsyncTask's serial executor and for its
        // main-looper callbacks, so shownImage does not read a drawable that is still being set.
        ScanTest.flushAsyncTasks();
        // The action bar title is the format string passed in, for example "QR CODE" or "CODE
        // 128".
        assertEquals(format, result.getSupportActionBar().getTitle());
        return result;
    }

    private static String shownText(ResultActivity result) {
        return result.<TextView>findViewById(R.id.result_text).getText().toString();
    }

    private static Bitmap shownImage(ResultActivity result) {
        // The cast throws ClassCastException, failing the test, if the image view holds anything
        // other than a BitmapDrawable.
        return ((BitmapDrawable) result.<ImageView>findViewById(R.id.result_image).getDrawable()).getBitmap();
    }

    /** The image is the colour on white, nothing else. */
    private static void assertDrawnIn(int colour, Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int coloured = 0;
        // Pixels must match exactly, so a blended edge pixel between the colour and white is
        // rejected by the throw below.
        for (int pixel : pixels) {
            if (pixel == colour) {
                coloured++;
            } else if (pixel != Color.WHITE) {
                throw new AssertionError("pixel " + Integer.toHexString(pixel));
            }
        }
        // Rejects an all-white image, so a blank bitmap cannot pass as a drawn code.
        assertTrue(coloured > 0);
    }

    @Test
    public void scannedRecordShowsParsedTextAndItsPhoto() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The file holds PNG bytes under a .jpg name; BitmapFactory decodes by content, so the
            // expected bitmap below comes from the same bytes.
            out.write(ScanTest.png("tel:+4912345", 0));
        }
        ResultActivity result = open("QR CODE", "tel:+4912345", photo.getPath(), Color.BLACK);

        assertEquals("+4912345", shownText(result));
        // sameAs compares size and every pixel against a fresh decode of the file, so any scaling
        // or recompression of the photo fails here.
        assertTrue(shownImage(result).sameAs(BitmapFactory.decodeFile(photo.getPath())));
    }

    @Test
    public void recordsWithoutPhotoShowTheirCodeDrawnAgainInTheirColour() throws Exception {
        // A created QR code: no photo is stored for it
        ResultActivity created = open("QR CODE", "Hello created", "empty", Color.RED);
        assertEquals("Hello created", shownText(created));
        // decode returns null for an unreadable image, and getText on that null then throws, which
        // also fails the test.
        assertEquals("Hello created", ScanTest.decode(shownImage(created)).getText());
        assertDrawnIn(Color.RED, shownImage(created));

        // A scanned linear barcode: the "barcode:" prefix is dropped from text and drawing
        ResultActivity linear = open("CODE 128", "barcode:ABC-123", "empty", Color.BLUE);
        assertEquals("ABC-123", shownText(linear));
        Result drawn = ScanTest.decode(shownImage(linear));
        assertEquals(BarcodeFormat.CODE_128, drawn.getBarcodeFormat());
        assertEquals("ABC-123", drawn.getText());
        assertDrawnIn(Color.BLUE, shownImage(linear));
    }
}
