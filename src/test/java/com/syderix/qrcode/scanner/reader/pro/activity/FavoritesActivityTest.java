/*
 * Checks the favourites screen against three history stores built on the test application. setUp
 * writes two starred records, one into the scanned history and one into the created history, and
 * copies each into the favourites store before any test starts the activity. Row clicks, star
 * clicks, the export button and the delete-all button are driven through helpers shared with the
 * history screen's test. Each assertion then reads the stores back, checking both the favourites
 * list and the star flag kept in the record's own history.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static com.syderix.qrcode.scanner.reader.pro.activity.HistoryActivityTest.answer;
import static com.syderix.qrcode.scanner.reader.pro.activity.HistoryActivityTest.export;
import static com.syderix.qrcode.scanner.reader.pro.activity.HistoryActivityTest.assertOpensResult;
import static com.syderix.qrcode.scanner.reader.pro.activity.HistoryActivityTest.row;
import static com.syderix.qrcode.scanner.reader.pro.activity.HistoryActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.logic.qrcode.barcode.reader.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;
import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore.HistoryType;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {
    private HistoryStore scanned;
    private HistoryStore created;
    private HistoryStore favourites;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tests keep these same store objects, so the favourites and flags the activity
        // changes later are read back through them.
        scanned = new HistoryStore(app, HistoryType.SCANNED_HISTORY);
        created = new HistoryStore(app, HistoryType.CREATED_HISTORY);
        favourites = new HistoryStore(app, HistoryType.FAVORITES_HISTORY);
        // Each starred record is in its history with the flag set and copied to favourites.
        String[][] records = {
                {"s1", "QR CODE", "https://example.com/a", "Shop", "01.02.2024 10:00", "-65536", "true", "true", "/img/s1.jpg"},
                {"c1", "CODE 128", "barcode:ABC-42", "empty", "02.02.2024 11:30", "-16776961", "false", "true", ""}};
        HistoryStore[] homes = {scanned, created};
        // Record i goes to homes[i], so s1 lands in the scanned history and c1 in the created one.
        // Favourites gets identical values, so the ids line up across stores.
        for (int i = 0; i < records.length; i++) {
            String[] r = records[i];
            homes[i].addItem(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
            favourites.addItem(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
        }
    }

    private static FavoritesActivity start() {
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsFavouritesOpensResultAndUnstarsAfterAsking() {
        FavoritesActivity activity = start();
        // c1 is listed first. Its stored title is "empty", so the row shows ABC-42, which is its
        // result without the barcode: prefix.
        assertEquals(Arrays.asList("ABC-42", "Shop"), rows(activity));

        // Row 1 is s1, and clicking it must start the result screen with that record's values.
        row(activity, 1).findViewById(R.id.item_history_layout).performClick();
        assertOpensResult(shadowOf(activity).getNextStartedActivity(), "s1", "QR CODE", "https://example.com/a", "/img/s1.jpg", "true", "-65536");

        // Un-star asks first; yes removes the favourite and clears the flag in its history.
        View star = row(activity, 0).findViewById(R.id.favStarButton);
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        // Declining the question leaves both favourites in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, favourites.getIds().size());
        // Row 0 is still c1 after the refusal. Accepting removes only its id from favourites and
        // sets only the created history's flag to false.
        row(activity, 0).findViewById(R.id.favStarButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("s1"), favourites.getIds());
        assertEquals(Arrays.asList("false"), created.getFavorites());
        assertEquals(Arrays.asList("true"), scanned.getFavorites());
        assertEquals(Arrays.asList("Shop"), rows(activity));

        // With c1 gone, row 0 is s1. Removing the last favourite turns the scanned flag off and
        // shows the empty view.
        row(activity, 0).findViewById(R.id.favStarButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("false"), scanned.getFavorites());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
    }

    @Test
    public void exportWritesCsvThenDeleteAllClearsBothHistoriesFlags() {
        FavoritesActivity activity = start();
        // Export writes s1 before c1, the reverse of the screen's order. Each stored date-time
        // splits at the space into a date column and a time column. c1's title and result both
        // come out as ABC-42, and the text ends without a trailing newline.
        assertEquals("date,time,title,result\n"
                + "\"01.02.2024\",\"10:00\",\"Shop\",\"https://example.com/a\"\n"
                + "\"02.02.2024\",\"11:30\",\"ABC-42\",\"ABC-42\"",
                export(activity, R.id.export_favorite_btn, "favorites_history.csv"));

        // Delete-all also asks first. Accepting empties favourites, resets the flag in both
        // histories and hides the export button, as nothing is left to export.
        activity.findViewById(R.id.deleteAll_favorite_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(favourites.getIds().isEmpty());
        assertEquals(Arrays.asList("false"), scanned.getFavorites());
        assertEquals(Arrays.asList("false"), created.getFavorites());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.export_favorite_btn).getVisibility());
    }
}
