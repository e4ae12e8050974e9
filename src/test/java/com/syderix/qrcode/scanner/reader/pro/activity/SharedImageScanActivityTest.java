/*
 * Checks that an image shared with ACTION_SEND reaches SharedImageScanActivity, and checks how
 * that screen ends. A readable code leads to one scanned-history record, a start of the screen
 * that opens it, and finishing. A codeless or unopenable image leads to an error dialog; only its
 * OK button finishes the screen, and nothing is stored. Images reach the activity as content URIs
 * backed by the shadowed content resolver, and results are read back through a HistoryStore over
 * the scanned history.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.logic.qrcode.barcode.reader.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;

/** An image shared to the app (ACTION_SEND image/*) is scanned by SharedImageScanActivity. */
@RunWith(RobolectricTestRunner.class)
public class SharedImageScanActivityTest {
    private Application app;
    private HistoryStore history;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reads the scanned history the activity writes, so the assertions see its records.
        history = new HistoryStore(app, HistoryStore.HistoryType.SCANNED_HISTORY);
    }

    private Uri register(String name, byte[] png) {
        Uri uri = Uri.parse("content://com.example.gallery/" + name);
        // The supplier builds a fresh stream on every open, so the image can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        return uri;
    }

    /** Starts the screen the system picks for the shared image, as it would. */
    private SharedImageScanActivity share(Uri image) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        // Resolving the intent as the system would proves that image shares are routed to this
        // activity, not just that it can be built directly.
        ResolveInfo target = app.getPackageManager().resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SharedImageScanActivity.class.getName(), target.activityInfo.name);
        SharedImageScanActivity activity = Robolectric.buildActivity(SharedImageScanActivity.class, send).setup().get();
        // Runs the work posted to the main thread, so the scan's outcome is in place before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void sharedImageWithTurnedCodeIsStoredAndShown() throws Exception {
        SharedImageScanActivity activity = share(register("turned.png", ScanTest.png("shared text", 2)));

        assertEquals(1, history.getIds().size());
        assertEquals("QR CODE", history.getFormats().get(0));
        assertEquals("shared text", history.getResults().get(0));
        assertEquals("empty", history.getTitles().get(0));
        assertEquals("true", history.getStoredFlags().get(0));
        // The stored photo shows the code
        assertEquals("shared text", ScanTest.decodeFile(history.getImagePaths().get(0)));
        ScanTest.assertOpensNewestRecord(history, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageWithoutCodeOrUnreadableShowsErrorWhoseOkFinishes() throws Exception {
        // The second URI names a file that is never written, so opening it fails rather than
        // yielding an image without a code.
        Uri[] images = {register("blank.png", ScanTest.png(null, 0)),
                Uri.fromFile(new File(app.getCacheDir(), "missing.png"))};
        for (Uri image : images) {
            SharedImageScanActivity activity = share(image);
            // Advancing the clock by a second lets delayed main-thread work run before the dialog
            // is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.error_nothing_find),
                    dialog.<TextView>findViewById(android.R.id.message).getText().toString());
            // Showing the error alone must not end the screen; only the OK click below does.
            assertFalse(activity.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // Neither failure opens a record screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        assertTrue(history.getIds().isEmpty());
    }
}
