/*
 * Tests each helper button of the generate screen against data the test supplies itself. The data
 * comes from small content providers registered under the contacts and calendar authorities, a
 * Geocoder shadow with fixed answers, and Robolectric's shadows of the location, Wi-Fi and package
 * managers. Each test opens one form through GenerateActivityTest's helpers, presses the helper
 * button and feeds back any permission or activity result by hand. It then checks the filled
 * fields, the map marker or the list a dialog offers. Robolectric creates the providers, so the
 * tests steer them through static fields and constants.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import static com.syderix.qrcode.scanner.reader.pro.activity.GenerateActivityTest.decode;
import static com.syderix.qrcode.scanner.reader.pro.activity.GenerateActivityTest.drain;
import static com.syderix.qrcode.scanner.reader.pro.activity.GenerateActivityTest.fields;
import static com.syderix.qrcode.scanner.reader.pro.activity.GenerateActivityTest.fill;
import static com.syderix.qrcode.scanner.reader.pro.activity.GenerateActivityTest.generate;
import static com.syderix.qrcode.scanner.reader.pro.activity.GenerateActivityTest.idle;
import static com.syderix.qrcode.scanner.reader.pro.activity.GenerateActivityTest.open;
import static com.syderix.qrcode.scanner.reader.pro.activity.GenerateActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.logic.qrcode.barcode.reader.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.data.constants.AppConsts;

/** The helper buttons of GenerateActivity, each against Robolectric's stand-ins for the phone's parts. */
@RunWith(RobolectricTestRunner.class)
public class GenerateHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A read-only provider: the test's rows, answered by Uri path. */
    public abstract static class RowsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Every answer is built inside query, so there is nothing to set up and creation
            // succeeds.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives no Uri, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Contact 7, "Ann Lee", with its numbers, e-mail, company, website and address. */
    public static class Contacts extends RowsProvider {
        /**
         * Each test sets this before the pick result arrives. It is static because Robolectric
         * builds the provider instance, which the test never holds.
         */
        static String[] numbers;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // The picked contact's own Uri gets one row with id 7, a phone flag of 1 and the
            // display name, whatever projection is asked for.
            if (path.equals("/contacts/7")) {
                return rows(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER,
                        ContactsContract.Contacts.DISPLAY_NAME}, new Object[]{7, 1, "Ann Lee"});
            }
            // Its data rows belong to raw contact 70: a lookup by raw contact id 7 finds nothing.
            if (!"7".equals(args[0]) || selection.startsWith(ContactsContract.Data.RAW_CONTACT_ID)) {
                return new MatrixCursor(new String[]{"data1"});
            }
            // The phone, e-mail and postal content Uris end in these paths. Any other data path
            // falls through to the generic case.
            switch (path) {
                case "/data/phones":
                    MatrixCursor phones = new MatrixCursor(new String[]{CommonDataKinds.Phone.NUMBER});
                    // One row per number. With one number the card fills its phone field; with
                    // several, the SMS form offers a choice.
                    for (String number : numbers) {
                        phones.addRow(new Object[]{number});
                    }
                    return phones;
                case "/data/emails":
                    return rows(new String[]{CommonDataKinds.Email.DATA}, new Object[]{"ann@x.org"});
                case "/data/postals":
                    return rows(new String[]{CommonDataKinds.StructuredPostal.STREET, CommonDataKinds.StructuredPostal.CITY,
                                    CommonDataKinds.StructuredPostal.REGION, CommonDataKinds.StructuredPostal.POSTCODE,
                                    CommonDataKinds.StructuredPostal.COUNTRY},
                            new Object[]{"Main St 1", "Munich", "Bavaria", "80331", "Germany"});
                default: // company or website, by the MIME type asked for
                    // args[1] is taken as the MIME type asked for. The organization type gets the
                    // company, and any other type gets the website.
                    return rows(new String[]{ContactsContract.Data.DATA1},
                            new Object[]{CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(args[1]) ? "ACME" : "ann.example.org"});
            }
        }

        private static Cursor rows(String[] columns, Object[] row) {
            // The columns are fixed here, not taken from the projection, so each such cursor holds
            // exactly this one row.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }
    }

    /** Calendar 1 with an event that ended long ago and two coming ones, later one first. */
    public static class Calendars extends RowsProvider {
        static final long START = 4102567200000L; // 2 Jan 2100 10:00 UTC
        /**
         * Event times are built as offsets from START in these units.
         */
        static final long HOUR = 3600000L, DAY = 24 * HOUR;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor is built on the caller's projection, and the calendars row below supplies
            // one value. A calendars query must therefore ask for exactly one column, or
            // MatrixCursor rejects the row.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().equals("/calendars")) {
                cursor.addRow(new Object[]{1L});
            } else if ("1".equals(args[0])) {
                // Events are stored unsorted, with one ending long before START. The list must
                // drop ended events and order the rest by start, so Sooner, starting a day before
                // Later, comes first.
                event(cursor, "Old", 1000000000000L, 1000000000000L + HOUR);
                event(cursor, "Later", START + DAY, START + DAY + HOUR);
                event(cursor, "Sooner", START, START + 2 * HOUR);
            }
            return cursor;
        }

        private static void event(MatrixCursor cursor, String title, long start, long end) {
            // newRow().add by column name fills only the columns the projection holds and skips
            // the rest.
            cursor.newRow().add(CalendarContract.Events.TITLE, title)
                    .add(CalendarContract.Events.EVENT_LOCATION, title + " hall")
                    .add(CalendarContract.Events.DESCRIPTION, title + " talk")
                    .add(CalendarContract.Events.DTSTART, start)
                    .add(CalendarContract.Events.DTEND, end);
        }
    }

    /**
     * Robolectric's ShadowGeocoder answers only the Geocoder it was given (the screen makes its
     * own) and not the waiting name lookup: this one finds every name but "offline" at 48.137,
     * 11.575 and names every place by its coordinates.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        private static List<Address> place(String line, double latitude, double longitude) {
            // One address whose first line and coordinates are the only values the tests compare.
            Address address = new Address(Locale.US);
            address.setAddressLine(0, line);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            // The name "offline" takes the screen down its failure path; any other name resolves
            // to the same spot.
            if (name.equals("offline")) {
                throw new IOException("geocoder unreachable");
            }
            return place(name, 48.137, 11.575);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The place is named by its coordinates: 52.52 and 13.405, for example, give "at
            // 52.52,13.405", which the tests find in the address field.
            return place("at " + latitude + "," + longitude, latitude, longitude);
        }
    }

    private static AlertDialog latestAlert() {
        // The cast fails if the newest dialog is not the androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the rows of a list dialog show. */
    private static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, and only the view
            // with textId is read.
            TextView row = adapter.getView(i, null, list).findViewById(textId);
            texts.add(row.getText().toString());
        }
        return texts;
    }

    /** The one marker on the screen's map: its title and position. */
    private static String marker(GenerateActivity activity) {
        // The activity's googleMap field and its markers list are read by name through reflection,
        // so renaming either breaks this helper. Exactly one marker must be left after each
        // lookup.
        List<?> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "googleMap"), "markers");
        assertEquals(1, markers.size());
        LatLng at = ReflectionHelpers.getField(markers.get(0), "position");
        // Formatted as the title, a space, then latitude,longitude, for example Found location
        // 48.137,11.575.
        return ReflectionHelpers.getField(markers.get(0), "title") + " " + at.latitude + "," + at.longitude;
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void contactImportFillsTheFormOrOffersItsNumbers() {
        // Robolectric creates the Contacts provider and answers contacts-authority queries with
        // it, so the picked Uri's path is /contacts/7.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
        GenerateActivity card = open(AppConsts.HOME_ITEM_CONTACT_CARD);
        ShadowActivity screen = shadowOf(card);

        // The picker opens once READ_CONTACTS is granted.
        card.findViewById(R.id.contact_choose_btn).performClick();
        // Without READ_CONTACTS, the click first launches the permission request. Only the answer
        // handed back opens the picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.READ_CONTACTS, screen.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        card.onRequestPermissionsResult(445, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        assertEquals(1, pick.requestCode);

        // The single number is set before the result arrives.
        Contacts.numbers = new String[]{"111"};
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
        // The twelve fields in order are name, company, e-mail, the number, empty mobile and fax,
        // street, city, region, postcode, country and website.
        assertEquals("Ann Lee/ACME/ann@x.org/111///Main St 1/Munich/Bavaria/80331/Germany/ann.example.org", fields(card, 12));

        // Several numbers: the one chosen goes into the SMS form.
        Contacts.numbers = new String[]{"111", "222", "333"};
        // READ_CONTACTS is still granted from above, so the SMS form's button goes straight to the
        // picker.
        GenerateActivity sms = open(AppConsts.HOME_ITEM_SMS);
        sms.findViewById(R.id.contact_choose_btn).performClick();
        pick = shadowOf(sms).getNextStartedActivityForResult();
        shadowOf(sms).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
        // Three numbers make the screen ask which one, listed in the order the provider returned
        // them.
        ListView choice = latestAlert().getListView();
        assertEquals(Arrays.asList("111", "222", "333"), rowTexts(choice, android.R.id.text1));
        // Position 1 picks the second number.
        choice.performItemClick(null, 1, 1);
        idle();
        assertEquals("222", text(sms, R.id.inputText));
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void locationHelpersFillAddressCoordinatesAndMarker() {
        GenerateActivity activity = open(AppConsts.HOME_ITEM_LOCATION);

        // Find an address: its coordinates and a marker.
        fill(activity, "Marienplatz");
        // The name lookup has filled the coordinates and the marker by the time the click returns,
        // without idle.
        activity.findViewById(R.id.contact_choose_btn).performClick();
        assertEquals("Marienplatz/48.137/11.575", fields(activity, 3));
        assertEquals("Found location 48.137,11.575", marker(activity));

        // The geocoder unreachable: a toast, and the map keeps its camera for the next tap.
        fill(activity, "offline");
        activity.findViewById(R.id.contact_choose_btn).performClick();
        assertEquals(app.getString(R.string.error_nothing_try_enter_manually), ShadowToast.getTextOfLatestToast());

        // Tap the map: the address and coordinates of the tapped place.
        fill(activity, "", "", "");
        // The fields are cleared first, so the values can only come from the tap. The tapped point
        // is the camera position left by the first lookup, named by the shadow's reverse lookup.
        activity.findViewById(R.id.mapView).performClick();
        assertEquals("at 48.137,11.575/48.137/11.575", fields(activity, 3));
        assertEquals("Touch position 48.137,11.575", marker(activity));

        // Current location: with the network provider off it sends the user to the settings first.
        grantLocation();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider off, the button starts the location settings for a result.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.get_location_btn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Coming back from settings with the provider still off gives the GPS hint toast.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.inform_gps), ShadowToast.getTextOfLatestToast());

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.findViewById(R.id.get_location_btn).performClick();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        // The simulated location reaches the registered listeners; idle lets its reverse lookup
        // and the marker update run.
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals("at 52.52,13.405/52.52/13.405", fields(activity, 3));
        assertEquals("Current location 52.52,13.405", marker(activity));
    }

    @Test
    public void wifiListShowsStrongestFirstAndFillsTheSsid() throws Exception {
        grantLocation();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<ScanResult> found = new ArrayList<>();
        // Levels are signal strengths in dBm, where higher is stronger, so the expected order is
        // -40, -60, -90.
        for (Object[] network : new Object[][]{{"Weak", -90}, {"Strong", -40}, {"Middle", -60}}) {
            ScanResult result = new ScanResult();
            result.SSID = (String) network[0];
            result.level = (Integer) network[1];
            found.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(found);
        GenerateActivity activity = open(AppConsts.HOME_ITEM_WIFI);

        activity.findViewById(R.id.contact_choose_btn).performClick();
        drain();
        // After the click's background work, the scan-results broadcast is sent by hand, as no
        // real scan runs here.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle();
        ListView list = latestAlert().getListView();
        assertEquals(Arrays.asList("Strong", "Middle", "Weak"), rowTexts(list, R.id.wifi_name));
        // Position 0 is the strongest network, and its SSID fills the first field.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Strong", text(activity, R.id.inputText));
    }

    @Test
    public void installedAppsFillTheStoreUrl() throws Exception {
        PackageManager packages = app.getPackageManager();
        // Three packages are installed, but only those with a launcher activity are listed.
        for (String[] installed : new String[][]{{"com.zed", "Zed"}, {"com.alpha", "Alpha"}, {"com.service", "Service"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = installed[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = installed[0];
            info.applicationInfo.nonLocalizedLabel = installed[1];
            shadowOf(packages).installPackage(info);
            if (!installed[0].equals("com.service")) { // no launcher entry: not listed
                ComponentName main = new ComponentName(installed[0], installed[0] + ".Main");
                shadowOf(packages).addActivityIfNotPresent(main);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(packages).addIntentFilterForActivity(main, launcher);
            }
        }
        GenerateActivity activity = open(AppConsts.HOME_ITEM_APP);

        activity.findViewById(R.id.contact_choose_btn).performClick();
        drain();
        ListView list = latestAlert().getListView();
        // The test's own app also has a launcher entry, so its name joins the list. The screen
        // sorts by label, so the expected names are sorted the same way.
        List<String> expected = new ArrayList<>(Arrays.asList("Zed", "Alpha", app.getString(R.string.app_name)));
        Collections.sort(expected);
        List<String> shown = rowTexts(list, R.id.tv_user_name);
        assertEquals(expected, shown);
        // The row is looked up by label because the app's own name decides where Zed lands.
        list.performItemClick(null, shown.indexOf("Zed"), 0);
        idle();
        // The chosen package's id is appended to the store details address.
        String url = "https://play.google.com/store/apps/details?id=com.zed";
        assertEquals(url, text(activity, R.id.inputText));
        assertEquals(url, decode(generate(activity)).getText());
    }

    @Test
    public void calendarEventFillsTheEventAndItsDates() throws Exception {
        // READ_CALENDAR is granted before the screen opens, so the button lists events with no
        // permission step.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        GenerateActivity activity = open(AppConsts.HOME_ITEM_EVENT);

        activity.findViewById(R.id.contact_choose_btn).performClick();
        ListView list = latestAlert().getListView();
        assertEquals(2, list.getAdapter().getCount()); // the ended one is left out, the sooner one first
        assertTrue(list.getAdapter().getItem(0).toString().contains("Sooner"));
        list.performItemClick(null, 0, 0);
        idle();
        // The fields show local time in this pattern, so the expected text is formatted in the
        // JVM's default zone too.
        SimpleDateFormat shown = new SimpleDateFormat("dd MMM, yyyy HH:mm");
        assertEquals("Sooner/Sooner hall/Sooner talk/" + shown.format(new Date(Calendars.START)) + "/"
                + shown.format(new Date(Calendars.START + 2 * Calendars.HOUR)), fields(activity, 5));
        // The code writes the same instants in UTC with a Z suffix, so they match START and START
        // plus two hours whatever the local zone.
        assertEquals("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Sooner\nLOCATION:Sooner hall\n"
                        + "DESCRIPTION:Sooner talk\nDTSTART:21000102T100000Z\nDTEND:21000102T120000Z\nEND:VEVENT\nEND:VCALENDAR",
                decode(generate(activity)).getText());
    }

    @Test
    public void dateAndTimePickersFillStartAndEnd() throws Exception {
        GenerateActivity activity = open(AppConsts.HOME_ITEM_EVENT);
        fill(activity, "Party", "Home", "Bring food");
        // Month 2 is a zero-based index, as both Calendar and DatePickerDialog use, and the end
        // falls a day after the start.
        pick(activity, R.id.choose_start_date, 2031, 2, 5, 9, 7);
        pick(activity, R.id.choose_end_date, 2031, 2, 6, 23, 30);

        // The expected instants are built in the default zone, the same zone the fields are shown
        // in.
        Calendar start = new Calendar.Builder().setDate(2031, 2, 5).setTimeOfDay(9, 7, 0).build();
        Calendar end = new Calendar.Builder().setDate(2031, 2, 6).setTimeOfDay(23, 30, 0).build();
        SimpleDateFormat shown = new SimpleDateFormat("dd MMM, yyyy HH:mm");
        assertEquals(shown.format(start.getTime()), text(activity, R.id.inputText4));
        assertEquals(shown.format(end.getTime()), text(activity, R.id.inputText5));
        // The code stamps start and end in GMT, so the local instants are formatted in GMT for
        // comparison.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Party\nLOCATION:Home\nDESCRIPTION:Bring food\n"
                        + "DTSTART:" + utc.format(start.getTime()) + "\nDTEND:" + utc.format(end.getTime())
                        + "\nEND:VEVENT\nEND:VCALENDAR",
                decode(generate(activity)).getText());
    }

    /** Opens a date button's pickers and confirms the date, then the time. */
    private static void pick(Activity activity, int button, int year, int month, int day, int hour, int minute) {
        activity.findViewById(button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        // Confirming the date opens the time picker, so idle must run before the latest dialog is
        // that picker.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        // Confirming the time finishes the pick for this button, and idle lets the field update
        // before the caller reads it.
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
