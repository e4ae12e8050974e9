/*
 * Robolectric test that each tile of the code-creation menu starts GenerateActivity with its own
 * kind and that the form it opens looks right. The clipboard is filled before the menu opens. For
 * each tile the recorded intent is replayed into a new GenerateActivity, which is given window
 * focus and has its main looper idled. form sums up the result as one string: the first field's
 * hint, how many of the eleven extra rows are shown, and the first field's text. That string is
 * compared with the expected value for the tile.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.logic.qrcode.barcode.reader.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.data.constants.AppConsts;

@RunWith(RobolectricTestRunner.class)
public class SelectGenerationTypeActivityTest {

    /**
     * ROWS and FIELDS pair up by index, each layout with the field of the same number; both have
     * eleven entries, so the loop in form can walk them together.
     */
    private static final int[] ROWS = {R.id.inputLayout2, R.id.inputLayout3, R.id.inputLayout4,
            R.id.inputLayout5, R.id.inputLayout6, R.id.inputLayout7, R.id.inputLayout8, R.id.inputLayout9,
            R.id.inputLayout10, R.id.inputLayout11, R.id.inputLayout12};
    private static final int[] FIELDS = {R.id.inputText2, R.id.inputText3, R.id.inputText4, R.id.inputText5,
            R.id.inputText6, R.id.inputText7, R.id.inputText8, R.id.inputText9, R.id.inputText10,
            R.id.inputText11, R.id.inputText12};

    /**
     * What a form looks like: the first field's hint, how many further fields are shown, and the
     * first field's text once the screen has focus (only the clipboard form fills it).
     */
    private static String form(GenerateActivity activity) {
        int shown = 0;
        for (int i = 0; i < ROWS.length; i++) {
            // A row counts only if its layout height is not zero and its field is visible, so a
            // row hidden either way is not counted.
            if (activity.findViewById(ROWS[i]).getLayoutParams().height != 0
                    && activity.findViewById(FIELDS[i]).getVisibility() == View.VISIBLE) {
                shown++;
            }
        }
        EditText first = activity.findViewById(R.id.inputText);
        // For the phone tile, for example, this gives the phone-number hint, then "/0/", then
        // nothing, because the field is empty.
        return first.getHint() + "/" + shown + "/" + first.getText();
    }

    @Test
    public void everyTileOpensItsForm() {
        Application app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("clip", "from the clipboard"));
        SelectGenerationTypeActivity menu = Robolectric.buildActivity(SelectGenerationTypeActivity.class).setup().get();

        int[] tiles = {R.id.text_gen, R.id.vcard_gen, R.id.url_gen, R.id.wifi_gen, R.id.email_gen,
                R.id.barcode_gen, R.id.sms_gen, R.id.phone_gen, R.id.location_gen, R.id.event_gen,
                R.id.clipboard_gen, R.id.application_gen};
        // kinds, tiles and forms line up by index, so entry i of each describes the same tile.
        int[] kinds = {AppConsts.HOME_ITEM_TEXT, AppConsts.HOME_ITEM_CONTACT_CARD, AppConsts.HOME_ITEM_WEBSITE,
                AppConsts.HOME_ITEM_WIFI, AppConsts.HOME_ITEM_EMAIL, AppConsts.HOME_ITEM_BARCODE,
                AppConsts.HOME_ITEM_SMS, AppConsts.HOME_ITEM_PHONE, AppConsts.HOME_ITEM_LOCATION,
                AppConsts.HOME_ITEM_EVENT, AppConsts.HOME_ITEM_CLIPBOARD, AppConsts.HOME_ITEM_APP};
        String[] forms = {
                app.getString(R.string.type_here_text) + "/0/",
                app.getString(R.string.type_here_name) + "/11/",
                app.getString(R.string.type_here_url) + "/0/",
                app.getString(R.string.type_here_wifi_ssid) + "/1/",
                app.getString(R.string.type_here_email) + "/2/",
                app.getString(R.string.code_128_data_matrix_aztec_hint) + "/0/",
                app.getString(R.string.type_here_phone_number) + "/1/",
                app.getString(R.string.type_here_phone_number) + "/0/",
                app.getString(R.string.type_here_address_to_find) + "/2/",
                app.getString(R.string.type_here_event_title) + "/4/",
                app.getString(R.string.type_here_text) + "/0/from the clipboard",
                app.getString(R.string.type_here_app_url) + "/0/"};

        for (int i = 0; i < tiles.length; i++) {
            menu.findViewById(tiles[i]).performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(GenerateActivity.class.getName(), started.getComponent().getClassName());
            // -1 is returned only when the intent carries no "type" extra, so a missing extra
            // fails here too.
            assertEquals(kinds[i], started.getIntExtra("type", -1));

            ActivityController<GenerateActivity> screen = Robolectric.buildActivity(GenerateActivity.class, started).setup();
            // The clipboard form fills its field only after focus, so focus is given and the
            // looper idled before the form is read.
            screen.windowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
            // The tile index in the message tells which tile failed.
            assertEquals("tile " + i, forms[i], form(screen.get()));
        }
    }
}
