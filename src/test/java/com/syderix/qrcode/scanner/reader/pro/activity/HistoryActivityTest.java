/*
 * Drives the history screen in Robolectric against real HistoryStore records seeded in setUp:
 * three scanned records and one created record. The helpers start an activity and drain the main
 * looper. They then read rows from the recycler view, tap popup buttons, answer the latest alert
 * dialog or read a row icon's resource id. Each helper idles before reading or after acting, so
 * work posted to the main looper lands before any assertion. The tests cover ordering and tab
 * switching, starring, renaming and deleting in step with the favourites store, search filtering,
 * and CSV export through a create-document request.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.logic.qrcode.barcode.reader.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;
import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore.HistoryType;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private Application app;
    private HistoryStore scanned;
    private HistoryStore favourites;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any store is built or any activity starts, so code that checks this
        // permission finds it already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Later assertions open fresh HistoryStore instances of the same type and expect the
        // records added here, so stores of one type share their data.
        scanned = new HistoryStore(app, HistoryType.SCANNED_HISTORY);
        favourites = new HistoryStore(app, HistoryType.FAVORITES_HISTORY);
        // Oldest first: the screen shows s3, s2, s1.
        scanned.addItem("s1", "QR CODE", "https://example.com/a", "empty", "01.02.2024 10:00", "-16777216", "false", "false", "");
        // s2 carries a quoted title, a seventh argument of "true" and an image path. The tap test
        // expects these back as the isStoreImage_ and imageFile_ extras, and the export test
        // expects the quotes written as single quotes.
        scanned.addItem("s2", "QR CODE", "tel:+123456", "My \"phone\"", "02.02.2024 11:30", "-65536", "true", "false", "/img/s2.jpg");
        // The result has a barcode: prefix, but the list shows only the digits, with the barcode
        // icon.
        scanned.addItem("s3", "EAN 13", "barcode:4006381333931", "empty", "03.02.2024 12:45", "-16776961", "false", "false", "");
        // The created record keeps the created tab non-empty and lets delete-all prove that it
        // clears only the scanned history; its wifi payload is shown as space-joined fields.
        new HistoryStore(app, HistoryType.CREATED_HISTORY).addItem("c1", "QR CODE", "WIFI:S:home;T:WPA;P:pw;;", "empty",
                "04.02.2024 09:15", "-16777216", "false", "false", "");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume; the idle afterwards flushes
     * whatever those steps posted.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /**
     * Idles first so the adapter has bound its rows; findViewHolderForAdapterPosition returns null
     * for a position with no bound holder, and the itemView read would then throw.
     */
    static View row(Activity activity, int position) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** ResultActivity is started with the record's six extras, in ResultNavigator's order. */
    static void assertOpensResult(Intent result, String... values) {
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The keys array and the values varargs are matched by index, so callers must pass the six
        // values in exactly this order.
        String[] keys = {"currentID_", "currentType_", "resultStr_", "imageFile_", "isStoreImage_", "currentColor_"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], result.getStringExtra(keys[i]));
        }
    }

    /** The text of every row, top to bottom. */
    static List<String> rows(Activity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        // Works only while every position has a bound holder, which holds for the short lists
        // seeded here.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(activity, i).findViewById(R.id.result)).getText().toString());
        }
        return texts;
    }

    /**
     * button is a DialogInterface.BUTTON_* constant; the idle lets the click handler's store and
     * list updates finish before the caller asserts.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Opens a row's popup and taps one of its buttons. */
    private void popup(Activity activity, int position, int button) {
        // The choose button opens a PopupWindow, and the shadow application keeps the latest one,
        // which is where the action button is looked up.
        row(activity, position).findViewById(R.id.chooseButton).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        idle();
    }

    private static int icon(Activity activity, int position) {
        ImageView view = row(activity, position).findViewById(R.id.actionIcon);
        // Returns the resource id the drawable was inflated from, so tests can compare it with
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search for the first EditText in a view tree; returns null when the tree holds
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tabsListNewestFirstWithTypeIconsAndTapOpensResult() {
        HistoryActivity activity = start(HistoryActivity.class);
        // Newest first: s3 shows its digits, s2 shows its title, and s1, whose title is "empty",
        // shows its result.
        assertEquals(Arrays.asList("4006381333931", "My \"phone\"", "https://example.com/a"), rows(activity));
        assertEquals(R.drawable.ic_barcode, icon(activity, 0));
        assertEquals(R.drawable.ic_call, icon(activity, 1));
        assertEquals(R.drawable.ic_web, icon(activity, 2));
        assertEquals("02.02.2024 11:30", ((TextView) row(activity, 1).findViewById(R.id.date)).getText().toString());

        // Tapping the row body of s2 must start ResultActivity with the values stored for s2.
        row(activity, 1).findViewById(R.id.item_history_layout).performClick();
        assertOpensResult(shadowOf(activity).getNextStartedActivity(), "s2", "QR CODE", "tel:+123456", "/img/s2.jpg", "true", "-65536");

        // The created tab swaps the list to the created store; going back to the scanned tab
        // brings all three rows back.
        activity.findViewById(R.id.created_res_btn).performClick();
        assertEquals(Arrays.asList("home WPA pw false"), rows(activity));
        assertEquals(R.drawable.ic_wifi, icon(activity, 0));
        activity.findViewById(R.id.scanned_res_btn).performClick();
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void starEditAndDeleteKeepStoreAndFavouritesInStep() {
        HistoryActivity activity = start(HistoryActivity.class);
        // Row 2 is s1, the oldest record. Since the stores keep oldest first, s1 sits at index 0
        // in both stores after starring.
        popup(activity, 2, R.id.starButton);
        assertEquals(Arrays.asList("s1"), favourites.getIds());
        assertEquals("true", favourites.getFavorites().get(0));
        assertEquals("true", scanned.getFavorites().get(0));
        // What this screen stars, the favourites screen lists.
        assertEquals(Arrays.asList("https://example.com/a"), rows(start(FavoritesActivity.class)));

        popup(activity, 2, R.id.editButton);
        // The rename dialog's EditText is found by searching its window's view tree.
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Shop");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Shop", rows(activity).get(2));
        // The new title reaches the scanned store and the favourites copy alike.
        assertEquals("Shop", scanned.getTitles().get(0));
        assertEquals(Arrays.asList("Shop"), favourites.getTitles());

        // A second star on the same row toggles it off in both stores.
        popup(activity, 2, R.id.starButton);
        assertTrue(favourites.getIds().isEmpty());
        assertEquals("false", scanned.getFavorites().get(0));

        // Delete one asks first; only yes removes it, from the history and from favourites.
        popup(activity, 2, R.id.starButton);
        popup(activity, 2, R.id.deleteButton);
        // The count is unchanged while the confirmation dialog is still open.
        assertEquals(3, scanned.getIds().size());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, scanned.getIds().size());
        popup(activity, 2, R.id.deleteButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("s2", "s3"), scanned.getIds());
        assertTrue(favourites.getIds().isEmpty());
        assertEquals(2, rows(activity).size());

        // Row 0 is s3, starred so that delete-all must also empty the favourites store.
        popup(activity, 0, R.id.starButton);
        activity.findViewById(R.id.deleteAll_btn).performClick();
        assertEquals(2, scanned.getIds().size());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scanned.getIds().isEmpty());
        assertTrue(favourites.getIds().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
        assertEquals(Arrays.asList("c1"), new HistoryStore(app, HistoryType.CREATED_HISTORY).getIds());
    }

    @Test
    public void searchFiltersEachQueryOnTheWholeHistory() {
        HistoryActivity activity = start(HistoryActivity.class);
        SearchView search = activity.findViewById(R.id.searchView);
        search.setQuery("0", false);
        // "0" matches all three records.
        assertEquals(3, rows(activity).size());
        // A date fragment narrows the list to s3, so the search also covers the date field.
        search.setQuery("03.02", false);
        assertEquals(Arrays.asList("4006381333931"), rows(activity));
        // Widening back to "0" returns all three, so each query filters the full history and not
        // the previous result.
        search.setQuery("0", false);
        assertEquals(3, rows(activity).size());
        // Upper case still finds the lower-case title, so matching ignores case.
        search.setQuery("PHONE", false);
        assertEquals(Arrays.asList("My \"phone\""), rows(activity));
        search.setQuery("example", false);
        assertEquals(Arrays.asList("https://example.com/a"), rows(activity));
        search.setQuery("nothing like it", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
        // With no match, the empty view shows while the search bar stays visible so the query can
        // still be edited.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchLayout).getVisibility());
        search.setQuery("", false);
        assertEquals(3, rows(activity).size());
    }

    /** Confirms export, answers the document request with a stream and returns what was written. */
    static String export(Activity activity, int button, String expectedName) {
        activity.findViewById(button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming opens a create-document request with request code 234 and the suggested file
        // name as its title.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(234, request.requestCode);
        assertEquals(expectedName, request.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri uri = Uri.parse("content://documents/" + expectedName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registering the stream makes the content resolver hand this ByteArrayOutputStream to
        // whoever opens the uri for writing.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, out);
        // Delivers RESULT_OK with the uri, as the document picker would, which triggers the write.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
        return out.toString();
    }

    @Test
    public void exportAsksForDocumentThenWritesCsvInStoreOrder() {
        HistoryActivity activity = start(HistoryActivity.class);
        // Rows follow store order (oldest first, unlike the screen). Each stored date-time is
        // split at the space and every field is quoted. Double quotes inside titles become single
        // quotes, an "empty" title falls back to the shown result, and the tel: prefix is dropped.
        // No newline follows the last row.
        assertEquals("date,time,title,result\n"
                + "\"01.02.2024\",\"10:00\",\"https://example.com/a\",\"https://example.com/a\"\n"
                + "\"02.02.2024\",\"11:30\",\"My 'phone'\",\"+123456\"\n"
                + "\"03.02.2024\",\"12:45\",\"4006381333931\",\"4006381333931\"",
                export(activity, R.id.export_btn, "scanned_history.csv"));

        // On the created tab the same button exports the created store under its own file name,
        // ending with the wifi record.
        activity.findViewById(R.id.created_res_btn).performClick();
        idle();
        assertTrue(export(activity, R.id.export_btn, "created_history.csv")
                .endsWith("\n\"04.02.2024\",\"09:15\",\"home WPA pw false\",\"home WPA pw false\""));
    }
}
