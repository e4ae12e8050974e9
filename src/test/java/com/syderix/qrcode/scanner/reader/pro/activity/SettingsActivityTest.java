/*
 * Robolectric tests of SettingsActivity: each switch stores its value in AppPrefs, the switches
 * depend on each other, language and theme changes restart the screens, and the rate and share
 * rows start intents. start builds an activity through its full lifecycle and idles the main
 * looper. main brings up MainActivity with a back camera so a restart has both screens to close.
 * restarted checks that both closed and that Settings started MainActivity and then itself again,
 * and returns the new Settings for further steps. touch sends a raw touch event for rows that act
 * on touches rather than clicks.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.logic.qrcode.barcode.reader.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

/**
 * All four tests share the same AppPrefs store that the scanner reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    // Each switch, its key and the default the scanning code reads it with
    private static final int[] SWITCHES = {R.id.switch_vibrate, R.id.switch_sound, R.id.switch_copy,
            R.id.switch_autofocus, R.id.switch_auto_url, R.id.switch_bulk_mode, R.id.switch_take_photo,
            R.id.switch_save_history, R.id.switch_store_image};
    private static final String[] KEYS = {"vibrate", "sound", "copy", "autofocus", "open_url", "bulk_mode",
            "take_photo", "save_history", "store_images"};
    /**
     * SWITCHES, KEYS and DEFAULTS line up by index across nine entries: the switch at index i
     * writes KEYS[i], and DEFAULTS[i] is its value before any change.
     */
    private static final boolean[] DEFAULTS = {true, false, false, true, false, false, true, true, true};

    private Application app;
    private AppPrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getInstance(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs callbacks the lifecycle posted, so the screen is fully set up when it is returned.
        idle();
        return activity;
    }

    private SettingsActivity settings() {
        return start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    /** MainActivity as the launcher starts it, with a back camera: Settings finishes it on restarts. */
    private MainActivity main() {
        // MainActivity needs the camera permission and a back camera to start its scanner, as in
        // ScanTest.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        return start(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Checks that both screens were closed and started again once, MainActivity first; returns the new Settings. */
    private SettingsActivity restarted(Activity main, SettingsActivity settings) {
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        // Popped newest first: Settings, then Main, then nothing.
        Intent settingsIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Both intents were recorded on Settings, so Settings started MainActivity as well as
        // itself.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(settings).getNextStartedActivity());
        // The new Settings is built from its own restart intent, so it reads the stored values
        // again.
        return start(SettingsActivity.class, settingsIntent);
    }

    private static void touch(View view, int action) {
        // Every time and coordinate is zero; dispatching the event directly reaches the row's
        // touch listener without going through a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void eachSwitchIsStoredShownAgainAndReadByTheScanner() {
        SettingsActivity activity = settings();
        for (int i = 0; i < SWITCHES.length; i++) {
            CheckBox box = activity.findViewById(SWITCHES[i]);
            // The key is the assertion message, so a failure names the switch.
            assertEquals(KEYS[i], DEFAULTS[i], box.isChecked());
            box.performClick();
            // Reading with the default value as fallback would return the default if nothing had
            // been stored, so expecting the opposite proves the click stored a value.
            assertEquals(KEYS[i], !DEFAULTS[i], prefs.getBoolean(KEYS[i], DEFAULTS[i]));
        }

        SettingsActivity again = settings();
        for (int i = 0; i < SWITCHES.length; i++) {
            // A new Settings reads the stored values, so every switch now shows the opposite of
            // its default.
            assertEquals(KEYS[i], !DEFAULTS[i], again.<CheckBox>findViewById(SWITCHES[i]).isChecked());
        }
        // The scanner reads the same store: bulk mode is now on there.
        assertEquals(View.VISIBLE, main().findViewById(R.id.bulk_scan_mode_is_on).getVisibility());
    }

    @Test
    public void takePhotoIsOffAndGreyWhileSaveHistoryOrStoreImagesIsOff() {
        SettingsActivity activity = settings();
        CheckBox takePhoto = activity.findViewById(R.id.switch_take_photo);
        for (int id : new int[]{R.id.switch_save_history, R.id.switch_store_image}) {
            CheckBox other = activity.findViewById(id);
            // Turning either switch off forces take photo off, makes it unclickable and dims it to
            // alpha 0.3. It also stores false, which is why it is read back with true as the
            // fallback.
            other.performClick();
            assertFalse(takePhoto.isChecked());
            assertFalse(takePhoto.isClickable());
            assertEquals(0.3f, takePhoto.getAlpha(), 0.001f);
            assertFalse(prefs.getBoolean("take_photo", true));

            // Turning the other switch back on frees take photo and makes it opaque, but leaves it
            // unchecked, so a click is needed to store true again.
            other.performClick();
            assertTrue(takePhoto.isClickable());
            assertEquals(1.0f, takePhoto.getAlpha(), 0.001f);
            takePhoto.performClick();
            assertTrue(prefs.getBoolean("take_photo", false));
        }

        // Store images is turned off once more, and a newly opened Settings shows take photo
        // unchecked and locked from the stored values alone.
        activity.<CheckBox>findViewById(R.id.switch_store_image).performClick();
        CheckBox reopened = settings().findViewById(R.id.switch_take_photo);
        assertFalse(reopened.isChecked());
        assertFalse(reopened.isClickable());
    }

    @Test
    public void languageAndThemeAreStoredAndRestartBothScreens() {
        // MainActivity is started first so a restart has it to finish, as restarted checks.
        MainActivity main = main();
        SettingsActivity activity = settings();
        assertEquals("English", activity.<TextView>findViewById(R.id.language_text).getText().toString());

        activity.findViewById(R.id.language_layout).performClick();
        // Item 1, the second entry in the language list, stores "de".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("de", prefs.getString("language"));
        activity = restarted(main, activity);
        assertEquals("Deutsch", activity.<TextView>findViewById(R.id.language_text).getText().toString());
        // After the restart, German is used for the locale, the action bar title and the switch
        // labels.
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Einstellungen", activity.getSupportActionBar().getTitle());
        assertEquals("Vibrieren", activity.<CheckBox>findViewById(R.id.switch_vibrate).getText().toString());

        // Auto theme is on at first and locks the dark switch; turning it off frees it.
        CheckBox dark = activity.findViewById(R.id.switch_dark_mode);
        assertFalse(dark.isClickable());
        activity.findViewById(R.id.theme_auto_btn).performClick();
        assertFalse(prefs.getBoolean("auto_mode", true));
        assertTrue(dark.isClickable());
        // Changing auto mode alone does not restart the screen.
        assertFalse(activity.isFinishing());

        // Tapping the theme row turns dark mode on, stores it, and restarts both screens.
        activity.findViewById(R.id.theme_layout).performClick();
        assertTrue(prefs.getBoolean("dark", false));
        activity = restarted(main, activity);
        assertTrue(activity.<CheckBox>findViewById(R.id.switch_dark_mode).isChecked());

        // Auto theme on again follows the (light) system theme, so dark goes off with a restart.
        activity.findViewById(R.id.theme_auto_btn).performClick();
        assertTrue(prefs.getBoolean("auto_mode", false));
        assertFalse(prefs.getBoolean("dark", true));
        restarted(main, activity);
    }

    @Test
    public void rateAndShareRowsSendIntentsAndVersionShows() {
        SettingsActivity activity = settings();
        // The version row shows the version label followed by the version name.
        assertEquals(activity.getString(R.string.version) + " 1.3.2",
                activity.<TextView>findViewById(R.id.app_version).getText().toString());

        View rate = activity.findViewById(R.id.rate_us);
        touch(rate, MotionEvent.ACTION_DOWN);
        // The rate row does nothing on ACTION_DOWN and acts on ACTION_UP.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
        touch(rate, MotionEvent.ACTION_UP);
        Intent rateIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rateIntent.getAction());
        // The VIEW intent's data ends with "id=" and the app's package name.
        assertTrue(rateIntent.getDataString().endsWith("id=" + app.getPackageName()));

        // The share row also acts on ACTION_UP alone, without a preceding down event.
        touch(activity.findViewById(R.id.share_app), MotionEvent.ACTION_UP);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text includes the app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }
}
