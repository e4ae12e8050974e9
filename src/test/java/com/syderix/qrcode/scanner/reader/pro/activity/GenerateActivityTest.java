/*
 * Drives the code-generating screen end to end under Robolectric. Each test opens the screen for
 * one form kind through an intent extra, types into the numbered input fields, presses generate
 * and waits for the background drawing. It then reads the image from the output view, decodes it
 * with ZXing and compares it with the text the form should build. A fresh HistoryStore on the
 * created history confirms that each successful code was recorded with its format and colour.
 * GenerateHelpersTest imports the static helpers here, so changes to them affect both classes.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.logic.qrcode.barcode.reader.pro.R;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.syderix.qrcode.scanner.reader.pro.utility.ResizingImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;
import app.data.constants.AppConsts;

@RunWith(RobolectricTestRunner.class)
public class GenerateActivityTest {
    /**
     * Field ids in screen order. Value i of fill, name i of requireInOrder and part i of fields
     * all map to FIELDS[i], so only twelve fields are reachable.
     */
    static final int[] FIELDS = {R.id.inputText, R.id.inputText2, R.id.inputText3, R.id.inputText4,
            R.id.inputText5, R.id.inputText6, R.id.inputText7, R.id.inputText8, R.id.inputText9,
            R.id.inputText10, R.id.inputText11, R.id.inputText12};
    /**
     * Colours are recorded as the decimal string of the ARGB int, so black compares as this text.
     */
    static final String BLACK = Integer.toString(Color.BLACK);

    private final Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the AsyncTasks queued so far (they run one after another on the serial executor),
     * then lets their results reach the screen.
     */
    static void drain() throws InterruptedException {
        // A task queued on the serial executor runs only after every earlier AsyncTask finishes,
        // so its countdown marks the end of the queue. The timeout fails the test instead of
        // letting it hang.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    static GenerateActivity open(int kind) {
        // The "type" extra picks which form the screen builds. setup takes the activity through
        // create, start and resume, so the views exist before idle settles any posted work.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenerateActivity.class).putExtra("type", kind);
        GenerateActivity activity = Robolectric.buildActivity(GenerateActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the values into the form's fields in order; null leaves a field alone. */
    static void fill(Activity activity, String... values) {
        // Only as many fields as values are touched, so the rest keep their text. More than twelve
        // values throw from FIELDS.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                ((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first fields of the form, joined by "/". */
    static String fields(Activity activity, int count) {
        // Empty fields still add their separator, so blanks show as adjacent slashes. For example,
        // "a", "" and "c" with count 3 join to a//c.
        StringBuilder joined = new StringBuilder(text(activity, FIELDS[0]));
        for (int i = 1; i < count; i++) {
            joined.append('/').append(text(activity, FIELDS[i]));
        }
        return joined.toString();
    }

    static Bitmap shownCode(Activity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.outputBitmap)).getDrawable();
        // Null when no image has been set. Any drawable other than a BitmapDrawable fails the
        // cast.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /** Presses generate and returns the new code image, or null when none was drawn. */
    static Bitmap generate(Activity activity) throws InterruptedException {
        Bitmap before = shownCode(activity);
        activity.findViewById(R.id.generate_btn).performClick();
        drain();
        Bitmap after = shownCode(activity);
        // The comparison is by identity. A refused press leaves the same bitmap object in place,
        // or null on both sides, so either case returns null.
        return after == before ? null : after;
    }

    static Result decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // PURE_BARCODE tells the reader that the image is nothing but the code itself, as the
        // drawn output is. When nothing can be read, the reader throws and the test fails.
        hints.put(DecodeHintType.PURE_BARCODE, true);
        return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
    }

    /** Format, content and colour of the newest record of the created history. */
    static List<String> newestCreated() {
        HistoryStore store = new HistoryStore(RuntimeEnvironment.getApplication(), HistoryStore.HistoryType.CREATED_HISTORY);
        // The store is re-read on each call, so it sees records the screen saved. Formats, results
        // and colours are parallel lists. An empty history gives -1 here, and get throws.
        int last = store.getIds().size() - 1;
        return Arrays.asList(store.getFormats().get(last), store.getResults().get(last), store.getColors().get(last));
    }

    static int createdCount() {
        return new HistoryStore(RuntimeEnvironment.getApplication(), HistoryStore.HistoryType.CREATED_HISTORY).getIds().size();
    }

    @Test
    public void everyKindDrawsWhatItBuildsAndRecordsIt() throws Exception {
        // kind, the form's fields in order, the text the code must hold
        Object[][] kinds = {
                {AppConsts.HOME_ITEM_TEXT, new String[]{"hello world"}, "hello world"},
                {AppConsts.HOME_ITEM_CONTACT_CARD,
                        new String[]{"Bob", "ACME", "bob@x.org", "123", "456", "789", "Main St", "Berlin", "", "", "", "x.org"},
                        "BEGIN:VCARD\nVERSION:3.0\nN:Bob\nORG:ACME\nEMAIL:bob@x.org\nTEL:123\nTEL;TYPE=CELL:456\n"
                                + "TEL;TYPE=FAX:789\nADR:;;Main St;Berlin;;;\nURL:x.org\nEND:VCARD"},
                {AppConsts.HOME_ITEM_WEBSITE, new String[]{"example.com"}, "http://example.com"},
                {AppConsts.HOME_ITEM_EMAIL, new String[]{"a@b", "Hi", "Text"}, "MATMSG:TO:a@b;SUB:Hi;BODY:Text;;"},
                {AppConsts.HOME_ITEM_WIFI, new String[]{"Home", "pw"}, "WIFI:S:Home;T:WPA;P:pw;;"},
                {AppConsts.HOME_ITEM_SMS, new String[]{"123", "Hello"}, "SMSTO:123:Hello"},
                {AppConsts.HOME_ITEM_PHONE, new String[]{"+49 89 123"}, "TEL:+49 89 123"},
                {AppConsts.HOME_ITEM_LOCATION, new String[]{null, "48.1", "11.5"}, "GEO:48.1,11.5"},
        };
        for (Object[] kind : kinds) {
            GenerateActivity activity = open((Integer) kind[0]);
            fill(activity, (String[]) kind[1]);
            Bitmap code = generate(activity);
            assertNotNull(kind[2].toString(), code);
            // Whichever form was opened, the output view must be the resizing image view.
            assertTrue(activity.findViewById(R.id.outputBitmap) instanceof ResizingImageView);
            assertEquals(kind[2], decode(code).getText());
            // With no colour chosen, every kind records as QR CODE in black.
            assertEquals(Arrays.asList("QR CODE", kind[2], BLACK), newestCreated());
        }

        // The clipboard form reads the clipboard whenever the screen gets focus.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        Intent intent = new Intent(app, GenerateActivity.class).putExtra("type", AppConsts.HOME_ITEM_CLIPBOARD);
        ActivityController<GenerateActivity> screen = Robolectric.buildActivity(GenerateActivity.class, intent).setup();
        // The first focus gain finds the clipboard empty and answers only with a toast.
        screen.windowFocusChanged(true);
        idle();
        assertEquals(app.getString(R.string.clipboard_is_empty), ShadowToast.getTextOfLatestToast());
        clipboard.setPrimaryClip(ClipData.newPlainText("clip", "copied text"));
        // Dropping focus first makes the next call a fresh gain. That gain reads the clip and
        // draws it in the background, hence drain.
        screen.windowFocusChanged(false).windowFocusChanged(true);
        drain();
        assertEquals("copied text", decode(shownCode(screen.get())).getText());
        assertEquals(Arrays.asList("QR CODE", "copied text", BLACK), newestCreated());
    }

    @Test
    public void emptyRequiredFieldNamesItselfInAToast() throws Exception {
        // Email, SMS and event fields are checked in screen order. requireInOrder never presses
        // generate after filling the last field, so no record is created and the count stays zero.
        requireInOrder(AppConsts.HOME_ITEM_EMAIL,
                R.string.type_here_email, R.string.type_here_email_subject, R.string.type_here_text);
        requireInOrder(AppConsts.HOME_ITEM_SMS, R.string.type_here_phone_number, R.string.type_here_sms_text);
        requireInOrder(AppConsts.HOME_ITEM_EVENT, R.string.type_here_event_title, R.string.type_here_event_location,
                R.string.type_here_event_description, R.string.type_here_start_date, R.string.type_here_end_date);
        assertEquals(0, createdCount());
    }

    /** Presses generate with the fields filled one by one: each time the next empty one is named. */
    private void requireInOrder(int kind, int... names) throws Exception {
        GenerateActivity activity = open(kind);
        // In round i, fields 0 to i-1 hold "x" and field i is empty. The press must be refused and
        // the toast must name field i; for SMS, the first press names the phone number and the
        // second the text.
        for (int i = 0; i < names.length; i++) {
            assertNull(generate(activity));
            assertEquals(app.getString(names[i]), ShadowToast.getTextOfLatestToast());
            ((EditText) activity.findViewById(FIELDS[i])).setText("x");
        }
    }

    @Test
    public void everyBarcodeFormatDrawsDataItAcceptsAndRefusesOther() throws Exception {
        // In the barcode form, the helper button shows a barcode icon and opens a popup hint for
        // the selected format.
        GenerateActivity activity = open(AppConsts.HOME_ITEM_BARCODE);
        ImageView hintButton = activity.findViewById(R.id.contact_choose_btn);
        assertEquals(R.drawable.ic_barcode, shadowOf(hintButton.getDrawable()).getCreatedFromResId());
        Spinner formats = activity.findViewById(R.id.barcode_type);
        // format, data it accepts, the hint the hint button shows; ZXing 3.4.1 can't read UPC E back
        Object[][] rows = {
                {"CODE 128", "ABC 12/3", R.string.code_128_data_matrix_aztec_hint},
                {"CODE 93", "ABC123", R.string.code_93_39_hint},
                {"CODE 39", "ABC123", R.string.code_93_39_hint},
                {"CODABAR", "123", R.string.codabar_hint},
                {"EAN 13", "5901234123457", R.string.ean_13_hint},
                {"EAN 8", "96385074", R.string.ean_8_upc_e_hint},
                {"UPC A", "123456789012", R.string.upc_a_hint},
                {"UPC E", "01234565", R.string.ean_8_upc_e_hint},
                {"ITF", "1234567890", R.string.itf_hint},
                {"DATA MATRIX", "hello matrix", R.string.code_128_data_matrix_aztec_hint},
                {"PDF 417", "hello pdf", R.string.type_here_text},
                {"AZTEC", "hello aztec", R.string.code_128_data_matrix_aztec_hint},
        };
        // Spinner position i must hold rows[i]'s format, so the table follows the spinner's order.
        // Each pass adds one record, which the final count relies on.
        for (int i = 0; i < rows.length; i++) {
            String format = (String) rows[i][0], data = (String) rows[i][1];
            formats.setSelection(i);
            idle();
            assertEquals(format, formats.getSelectedItem());

            activity.findViewById(R.id.contact_choose_btn).performClick();
            // The hint is read from the latest popup window, whose content is a single TextView.
            TextView tooltip = (TextView) shadowOf(app).getLatestPopupWindow().getContentView();
            assertEquals(format, app.getString((Integer) rows[i][2]), tooltip.getText().toString());

            fill(activity, data);
            Bitmap code = generate(activity);
            assertNotNull(format, code);
            if (!format.equals("UPC E")) {
                Result read = decode(code);
                // ZXing's enum names use underscores, so CODE_128 becomes CODE 128 and matches the
                // spinner text.
                assertEquals(format, read.getBarcodeFormat().name().replace('_', ' '));
                assertEquals(data, read.getText());
            }
            // Only CODE 128 and AZTEC store the raw data. Every other format is recorded with a
            // barcode: prefix; EAN 8 data 96385074, for example, is stored as barcode:96385074.
            String stored = format.equals("CODE 128") || format.equals("AZTEC") ? data : "barcode:" + data;
            assertEquals(Arrays.asList(format, stored, BLACK), newestCreated());
        }

        // Position 4 is EAN 13 in the table. Three digits are refused with the format named in the
        // toast and no record is added, so the count stays at the twelve from the loop.
        formats.setSelection(4);
        idle();
        fill(activity, "123");
        assertNull(generate(activity));
        assertEquals(app.getString(R.string.error_data_format_for_barcode) + " \"EAN 13\"", ShadowToast.getTextOfLatestToast());
        assertEquals(rows.length, createdCount());
    }

    @Test
    public void codeIsSavedSharedAndRecoloured() throws Exception {
        GenerateActivity activity = open(AppConsts.HOME_ITEM_TEXT);
        fill(activity, "hello code");
        generate(activity);
        ShadowActivity screen = shadowOf(activity);

        // Saving waits for the storage permission, then asks for a document and writes the PNG there.
        activity.findViewById(R.id.save_layout_btn).performClick();
        // Robolectric shows no permission dialog, so the test grants the permission and then
        // delivers the answer to the activity itself.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(445, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult ask = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.intent.getAction());
        assertEquals(123, ask.requestCode);
        Uri document = Uri.parse("content://documents/hello.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes through the content resolver to this Uri land in the byte buffer, so the PNG can
        // be decoded without a document provider.
        shadowOf(app.getContentResolver()).registerOutputStream(document, written);
        screen.receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        byte[] png = written.toByteArray();
        assertEquals("hello code", decode(BitmapFactory.decodeByteArray(png, 0, png.length)).getText());

        // Sharing hands the PNG on behind a content Uri.
        activity.findViewById(R.id.shareqr_layout_btn).performClick();
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content Uri, which the receiver reads through the content
        // resolver rather than by file path.
        assertEquals("content", shared.getScheme());
        // left open: closing a provider's stream needs java.io opened to Robolectric on Java 17
        InputStream in = app.getContentResolver().openInputStream(shared);
        assertEquals("hello code", decode(BitmapFactory.decodeStream(in)).getText());

        // Recolouring draws the same code again in the colour picked.
        activity.findViewById(R.id.color_layout_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPicker && picker.isShowing());
        ((SeekBar) picker.findViewById(R.id.redSeekBar)).setProgress(200);
        ((SeekBar) picker.findViewById(R.id.greenSeekBar)).setProgress(30);
        ((SeekBar) picker.findViewById(R.id.blueSeekBar)).setProgress(60);
        // The seek bars set the picker to red 200, green 30 and blue 60. OK starts a redraw in the
        // background.
        picker.findViewById(R.id.okColorButton).performClick();
        drain();
        Bitmap recoloured = shownCode(activity);
        assertEquals("hello code", decode(recoloured).getText());
        int[] pixels = new int[recoloured.getWidth() * recoloured.getHeight()];
        recoloured.getPixels(pixels, 0, recoloured.getWidth(), 0, 0, recoloured.getWidth(), recoloured.getHeight());
        // The first non-white pixel is a module of the code, so it carries the new colour. This
        // assumes the background stays pure white.
        int dark = Arrays.stream(pixels).filter(p -> p != Color.WHITE).findFirst().getAsInt();
        assertEquals(Color.rgb(200, 30, 60), dark);
        // The newest created record carries that ARGB int in decimal. Color.rgb(200, 30, 60) is
        // 0xFFC81E3C, which is stored as "-3662276".
        assertEquals(Arrays.asList("QR CODE", "hello code", Integer.toString(dark)), newestCreated());
    }

    @Test
    public void sharedTextIsDrawnAtOnceAsUrlOrText() throws Exception {
        // shared text, the form it lands in
        Object[][] cases = {
                {"see https://x.org/a", R.string.type_here_url},
                {"just some words", R.string.type_here_text},
        };
        for (Object[] shared : cases) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, (String) shared[0]);
            // The manifest must route plain-text shares to exactly one activity, this screen.
            // setClassName then makes the intent explicit for buildActivity.
            List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(send, 0);
            assertEquals(1, handlers.size());
            ActivityInfo handler = handlers.get(0).activityInfo;
            assertEquals(GenerateActivity.class.getName(), handler.name);
            send.setClassName(handler.packageName, handler.name);

            GenerateActivity activity = Robolectric.buildActivity(GenerateActivity.class, send).setup().get();
            // Drawing starts on launch without a press of generate, so drain is enough before
            // reading the image.
            drain();
            // A link anywhere in the text selects the URL form; otherwise the text form is used.
            // The field keeps the whole shared text, including the words before the link.
            assertEquals(app.getString((Integer) shared[1]), ((EditText) activity.findViewById(R.id.inputText)).getHint());
            assertEquals(shared[0], text(activity, R.id.inputText));
            assertEquals(shared[0], decode(shownCode(activity)).getText());
            assertEquals(Arrays.asList("QR CODE", shared[0], BLACK), newestCreated());

            // Recolouring before any press of generate draws the shared text again
            activity.findViewById(R.id.color_layout_btn).performClick();
            // OK is pressed without moving the bars, so this checks what text is redrawn, not the
            // colour.
            ShadowDialog.getLatestDialog().findViewById(R.id.okColorButton).performClick();
            drain();
            assertEquals(shared[0], decode(shownCode(activity)).getText());
        }
    }
}
