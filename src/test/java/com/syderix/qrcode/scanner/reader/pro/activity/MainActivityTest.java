/*
 * Checks the launcher screen in Robolectric. setUp registers the camera permission and a
 * back-facing camera, and the launch intent must resolve to MainActivity, whose content frame then
 * hosts a CameraFrameSource. The tests cover the toolbar and drawer set-up, the stored language
 * preference, drawer items that start other screens or external intents, and back handling.
 * start() builds a fresh activity on every call and drains the main looper. settle() advances time
 * in steps so the drawer's close animation finishes without anything drawing.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.logic.qrcode.barcode.reader.pro.R;
import com.syderix.qrcode.scanner.reader.pro.utility.CameraFrameSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A back-facing camera at index 0 gives the scanner view a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must point at MainActivity itself.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the drawer's slide animation to its end: nothing draws the window here. */
    private static void settle(DrawerLayout drawer) {
        // 20 steps of 50 ms advance about one second of looper time. computeScroll moves the
        // drawer's scroller, which a real draw pass would otherwise drive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void launcherStartsScannerScreen() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.mainToolbar);
        // Matching titles show the toolbar was installed as the support action bar.
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
        assertNotNull(activity.<DrawerLayout>findViewById(R.id.drawer_layout));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_history));
        assertTrue(nav.getMenu().findItem(R.id.nav_camera).isChecked());
        ViewGroup frame = activity.findViewById(R.id.content_frame);
        assertTrue(frame.getChildAt(0) instanceof CameraFrameSource);
    }

    @Test
    public void storedLanguageShowsTheScreenInIt() {
        // Stored before the activity starts, so the menu titles load from Spanish resources.
        AppPrefs.getInstance(app).setString("language", "es");
        NavigationView nav = start().findViewById(R.id.nav_view);
        assertEquals("Historial", nav.getMenu().findItem(R.id.nav_history).getTitle().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_history, R.id.nav_favorites, R.id.nav_generate, R.id.nav_settings};
        Class<?>[] screens = {HistoryActivity.class, FavoritesActivity.class,
                SelectGenerationTypeActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Opened without animation so the drawer is open at once before the item fires.
            drawer.openDrawer(GravityCompat.START, false);
            // performIdentifierAction calls the navigation listener the same way a tap would.
            nav.getMenu().performIdentifierAction(items[i], 0);
            settle(drawer);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }

        nav.getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("id=" + app.getPackageName()));

        nav.getMenu().performIdentifierAction(R.id.nav_share_app, 0);
        // Share goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }

    @Test
    public void backClosesDrawerThenAsksToRateOnceThenExits() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes the drawer and leaves the activity running.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // Unanswered, back shows the rate dialog or exits, about half the time each.
        Dialog dialog = null;
        boolean exited = false;
        // Up to 40 fresh activities are tried until both outcomes have been seen. At even odds,
        // the chance that one outcome never appears is 2 × 0.5^40, about 1.8e-12.
        for (int i = 0; i < 40 && (dialog == null || !exited); i++) {
            MainActivity next = start();
            next.onBackPressed();
            Dialog shown = ShadowDialog.getLatestDialog();
            if (next.isFinishing()) {
                exited = true;
            } else if (shown != null && shown.isShowing()) {
                dialog = shown;
                // Keeps the activity that showed the dialog, because the intent started by its
                // positive button is read from that activity.
                activity = next;
            }
        }
        assertTrue(exited);
        assertNotNull(dialog);

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering yes stores 1 under rate_dialog_value and opens a view intent.
        assertEquals(1, AppPrefs.getInstance(app).getInt("rate_dialog_value"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Answered: back exits at once.
        MainActivity again = start();
        // The stored answer outlives the activity, so a new instance exits on the first back
        // without asking.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
