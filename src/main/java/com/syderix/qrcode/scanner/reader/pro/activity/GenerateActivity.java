/*
 * Builds a barcode or QR image from form input, for the one content kind picked by the launching
 * intent's "type" extra or by plain text shared to the activity. onCreate caches fields, inflates
 * views and attaches text watchers. It then installs the listeners and lays out the chosen form,
 * and finally reads an ACTION_SEND intent; shared text therefore replaces that form. While the
 * user types, onTextChanged sets generateEnabled, and the generate button turns the fields into a
 * payload that generateBarcodeImage renders through BarcodeBitmapTask. The rendered image, its
 * qrContent and a history entry are kept. Helper flows fill the fields from contacts, calendar
 * events, installed apps, Wi-Fi networks, geocoding and map taps, and every runtime permission
 * they need is requested with code 445.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syderix.qrcode.scanner.reader.pro.utility.AppInfo;
import com.syderix.qrcode.scanner.reader.pro.utility.AppUtils;
import com.syderix.qrcode.scanner.reader.pro.utility.BarcodeBitmapTask;
import com.syderix.qrcode.scanner.reader.pro.utility.CustomMapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.logic.qrcode.barcode.reader.pro.R;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import app.adapter.AppListAdapter;
import app.adapter.WifiListAdapter;
import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;
import app.data.constants.AppConsts;
import app.data.constants.BarcodeConstants;
import me.everything.providers.android.calendar.CalendarProvider;
import me.everything.providers.android.calendar.Event;
import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the TextWatcher for the first five inputs, so each edit ends in onTextChanged. It is
 * also the map callback, so the map view hands over its GoogleMap through onMapReady.
 */
public class GenerateActivity extends AppCompatActivity
        implements TextWatcher, OnMapReadyCallback {

    /**
     * Shows the last rendered bitmap; only onBitmapReady assigns it an image.
     */
    private ImageView outputImage;
    /**
     * Main field, whose meaning changes with contentType: plain text, name, URL, email recipient,
     * phone number, SSID, address to search, event title or barcode data.
     */
    private EditText inputText;
    /**
     * The fields from inputText2 to inputText12 are reused per form; inputText2, for example,
     * holds the company, the email subject, the SMS text, the latitude, the event location or the
     * Wi-Fi password, depending on contentType.
     */
    private EditText inputText2;
    private EditText inputText3;
    private EditText inputText4;
    private EditText inputText5;
    private EditText inputText6;
    private EditText inputText7;
    private EditText inputText8;
    private EditText inputText9;
    private EditText inputText10;
    private EditText inputText11;
    private EditText inputText12;
    /**
     * Wrappers around the twelve inputs. clearInputs collapses inputLayout2 to inputLayout12 to
     * height 0, and each form's setup gives back WRAP_CONTENT height only to the wrappers it uses,
     * chaining each one BELOW the previous.
     */
    private RelativeLayout inputLayout;
    private RelativeLayout inputLayout2;
    private RelativeLayout inputLayout3;
    private RelativeLayout inputLayout4;
    private RelativeLayout inputLayout5;
    private RelativeLayout inputLayout6;
    private RelativeLayout inputLayout7;
    private RelativeLayout inputLayout8;
    private RelativeLayout inputLayout9;
    private RelativeLayout inputLayout10;
    private RelativeLayout inputLayout11;
    private RelativeLayout inputLayout12;
    /**
     * Holds the barcode format spinner; it is repositioned only for the barcode form.
     */
    private RelativeLayout barcodeTypeLayout;
    private CardView resultCard;
    /**
     * A single button whose click action is chosen by buttonMode: contact picker, geocoding, Wi-Fi
     * list, app list, calendar events or barcode hint.
     */
    private ImageButton contactButton;
    private ImageButton startDateButton;
    private ImageButton endDateButton;
    private LinearLayout shareLayout;
    private LinearLayout saveLayout;
    private LinearLayout colorLayout;
    private LinearLayout locationButton;
    private LinearLayout locationLayout;
    private Spinner wifiTypeSpinner;
    private Spinner barcodeTypeSpinner;
    private Button generateButton;
    /**
     * Payload built by the generate click from the current fields; for most forms it starts as the
     * text of inputText.
     */
    private String content;
    /**
     * Payload of the last rendered image exactly as passed to generateBarcodeImage, prefixes
     * included. It is null until the first render, and recolouring and saving read it.
     */
    private String qrContent;
    /**
     * Last rendered bitmap, null until the first render; share and save use it, and once it is set
     * updateGenerateButton stops hiding the result controls.
     */
    private Bitmap qrBitmap;
    private CustomMapView mapView;
    /**
     * Null until onMapReady runs; enableMyLocation checks for null, while the marker helpers rely
     * on their catch blocks.
     */
    private GoogleMap googleMap;
    private ColorPicker colorPicker;
    private Context context;
    private Activity activity;
    /**
     * Form code: 0 text, 1 contact card, 2 website, 3 email, 4 Wi-Fi, 5 barcode, 6 SMS, 7 phone, 8
     * location, 9 event, 10 clipboard, 11 app. It is static, so every instance of the activity in
     * the process shares one value.
     */
    private static int contentType = 0;
    /**
     * 0 while the start date is being picked and 1 for the end date; timeSetListener reads it to
     * decide which field and Date to fill. Static like contentType.
     */
    private static int pickingEndDate = 0;
    /**
     * Set by the time picker or by a chosen calendar event. Each is written into the vEvent only
     * when its display field is also non-empty.
     */
    private Date startDate, endDate;
    /**
     * barcodeFormat is the format name handed to BarcodeBitmapTask and stored in history;
     * barcodeHint is the text of the tooltip for button mode 5 and stays null until the format
     * spinner reports a selection.
     */
    String barcodeFormat, barcodeHint;
    /**
     * Mode of contactButton: 0 contact picker, 1 geocode the typed address, 2 Wi-Fi networks, 3
     * installed apps, 4 calendar events, 5 format hint tooltip.
     */
    private int buttonMode = 0;
    /**
     * 1 once onTextChanged finds every required field filled, else 0. The generate click builds a
     * payload only at 1, and otherwise shows a toast for the first empty field.
     */
    private int generateEnabled = 0;
    /**
     * Stream from a request-code-123 result. saveImage hands it to AppUtils.saveBitmap once and
     * then resets it to null, so a later save never reuses it.
     */
    OutputStream outputStream = null;
    /**
     * The intent's "type" extra, defaulting to AppConsts.HOME_ITEM_TEXT; setupListeners picks the
     * form from it.
     */
    int requestedType;
    /**
     * Date and time parts from the two pickers. Both date buttons reset all five to the sentinel
     * -100, and timeSetListener does nothing while any of them still holds it.
     */
    private int selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute;

    /**
     * Taken from the application context; scanning, reading scan results and reading configured
     * networks go through it.
     */
    WifiManager wifiManager;
    /**
     * wifiScanPending decides where a granted permission and an enabled location provider lead:
     * true starts a Wi-Fi scan, false looks up the current location.
     */
    private boolean locationPermissionGranted = false, wifiScanPending = false;

    /**
     * Order matters here: initFields sets activity, which setupViews needs for the color picker.
     * Watchers are attached before setupListeners fills any field, and parseIncomingIntent runs
     * last so that shared text overrides the form chosen from requestedType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFields();
        setupViews(savedInstanceState);
        addTextWatchers();
        setupListeners();
        parseIncomingIntent();
    }

    /**
     * Caches this activity and the application context, reads the requested form type and starts
     * barcodeFormat at the default format that every form except the barcode form keeps.
     */
    private void initFields() {
        activity = this;
        context = getApplicationContext();
        requestedType = getIntent().getIntExtra("type", AppConsts.HOME_ITEM_TEXT);
        barcodeFormat = AppConsts.DEFAULT_BARCODE_FORMAT;
    }

    private void setupViews(Bundle savedInstanceState) {

        // setTheme has to run before setContentView so that the dark theme applies to the inflated
        // views.
        if (AppPrefs.getInstance(getApplicationContext()).getBoolean("dark", false)) {
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_generate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, so these
        // calls style that toolbar.
        getSupportActionBar().setTitle(getString(R.string.menu_generate));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        inputText = findViewById(R.id.inputText);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        // This second setInputType replaces the first one, so the main field starts as multi-line
        // plain text.
        inputText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);

        inputText2 = findViewById(R.id.inputText2);
        inputText3 = findViewById(R.id.inputText3);
        inputText4 = findViewById(R.id.inputText4);
        inputText5 = findViewById(R.id.inputText5);
        inputText6 = findViewById(R.id.inputText6);
        inputText7 = findViewById(R.id.inputText7);
        inputText8 = findViewById(R.id.inputText8);
        inputText9 = findViewById(R.id.inputText9);
        inputText10 = findViewById(R.id.inputText10);
        inputText11 = findViewById(R.id.inputText11);
        inputText12 = findViewById(R.id.inputText12);

        barcodeTypeLayout = findViewById(R.id.inputLayout_barcodeType);
        inputLayout = findViewById(R.id.inputLayout);
        inputLayout2 = findViewById(R.id.inputLayout2);
        inputLayout3 = findViewById(R.id.inputLayout3);
        inputLayout4 = findViewById(R.id.inputLayout4);
        inputLayout5 = findViewById(R.id.inputLayout5);
        inputLayout6 = findViewById(R.id.inputLayout6);
        inputLayout7 = findViewById(R.id.inputLayout7);
        inputLayout8 = findViewById(R.id.inputLayout8);
        inputLayout9 = findViewById(R.id.inputLayout9);
        inputLayout10 = findViewById(R.id.inputLayout10);
        inputLayout11 = findViewById(R.id.inputLayout11);
        inputLayout12 = findViewById(R.id.inputLayout12);
        outputImage = findViewById(R.id.outputBitmap);
        resultCard = findViewById(R.id.resultCardView);
        contactButton = findViewById(R.id.contact_choose_btn);
        startDateButton = findViewById(R.id.choose_start_date);
        endDateButton = findViewById(R.id.choose_end_date);
        saveLayout = findViewById(R.id.save_layout_btn);
        shareLayout = findViewById(R.id.shareqr_layout_btn);
        colorLayout = findViewById(R.id.color_layout_btn);

        generateButton = findViewById(R.id.generate_btn);

        wifiTypeSpinner = findViewById(R.id.wifi_type);
        barcodeTypeSpinner = findViewById(R.id.barcode_type);

        // Created once with color components 0, 0, 0; the callback set in setupListeners
        // re-renders the last payload in whatever color is picked.
        colorPicker = new ColorPicker(activity, 0, 0, 0);
        final Button colorButton = colorPicker.findViewById(R.id.okColorButton);

        mapView = findViewById(R.id.mapView);
        // MapView needs its host's lifecycle forwarded, so onCreate passes the saved state before
        // getMapAsync asks for the map; onMapReady then receives it asynchronously.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        locationButton = findViewById(R.id.get_location_btn);
        locationLayout = findViewById(R.id.get_location_layout);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The result controls stay hidden until a first image is rendered. The contact button is
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        saveLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        colorLayout.setVisibility(View.GONE);
        resultCard.setVisibility(View.GONE);

        contactButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the first five inputs are watched, so edits to inputText6 to inputText12 never change
     * whether generation is enabled; a contact card, for instance, depends only on the name field.
     */
    private void addTextWatchers() {
        inputText.addTextChangedListener(this);
        inputText2.addTextChangedListener(this);
        inputText3.addTextChangedListener(this);
        inputText4.addTextChangedListener(this);
        inputText5.addTextChangedListener(this);
    }

    /**
     * Installs every click and selection handler and, between the two spinner listeners, lays out
     * the form for requestedType. Each form branch calls clearInputs first, then sets contentType,
     * the hints, the input types and buttonMode, and re-expands the wrappers it needs.
     */
    private void setupListeners() {

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // generateEnabled is maintained by onTextChanged, so a payload is built only after
                // the required fields of the current form are filled.
                if (generateEnabled == 1) {

                    BarcodeBitmapTask.setBarcodeColor(Color.BLACK); // by default barcode color is black, so set it to black

                    // Default payload; text and clipboard use it unchanged, while website, app and
                    // barcode add a prefix to it.
                    content = inputText.getText().toString();

                    switch (contentType) {

                        case 0: // text
                        case 10: // clipboard
                            // Text and clipboard need no wrapping, so the raw field text is
                            // rendered as it is.
                            break;

                        case 1: // contact card

                            // define the vCard format
                            String name = "N:" + inputText.getText().toString() + "\n",
                                    company = "", phone = "", mobile = "",
                                    email = "", fax = "", address = "", website = "";


                            // Each optional vCard line is added only when its field has text; an
                            // empty field adds nothing, while the N line is always written, even
                            // with an empty name.
                            if (inputText2.getText().toString().length() != 0) {
                                company = "ORG:" + inputText2.getText().toString() + "\n";
                            }
                            if (inputText3.getText().toString().length() != 0) {
                                email = "EMAIL:" + inputText3.getText().toString() + "\n";
                            }
                            if (inputText4.getText().toString().length() != 0) {
                                phone = "TEL:" + inputText4.getText().toString() + "\n";
                            }
                            if (inputText5.getText().toString().length() != 0) {
                                mobile = "TEL;TYPE=CELL:" + inputText5.getText().toString() + "\n";
                            }
                            if (inputText6.getText().toString().length() != 0) {
                                fax = "TEL;TYPE=FAX:" + inputText6.getText().toString() + "\n";
                            }
                            if (inputText7.getText().toString().length() != 0
                                    || inputText8.getText().toString().length() != 0
                                    || inputText9.getText().toString().length() != 0
                                    || inputText10.getText().toString().length() != 0
                                    || inputText11.getText().toString().length() != 0) {
                                // This line is written whenever any of fields 7 to 11 has text.
                                // Empty parts stay between the semicolons in the vCard order
                                // PO box;extended;street;city;state;postcode;country, with the
                                // first two left empty, so a street "Main St" alone gives
                                // "ADR:;;Main St;;;;".
                                address = "ADR:;;" + inputText7.getText().toString() + ";"
                                        + inputText8.getText().toString() + ";"
                                        + inputText9.getText().toString() + ";"
                                        + inputText10.getText().toString() + ";"
                                        + inputText11.getText().toString() + "\n";
                            }

                            if (inputText12.getText().toString().length() != 0) {
                                website = "URL:" + inputText12.getText().toString() + "\n";
                            }

                            // Lines follow this fixed order. A name "Ann" with only phone "555"
                            // gives BEGIN:VCARD, VERSION:3.0, N:Ann, TEL:555 and END:VCARD, each
                            // on its own line, with no newline after END:VCARD.
                            content = "BEGIN:VCARD\n" + "VERSION:3.0\n"
                                    + name + company + email + phone + mobile + fax + address + website + "END:VCARD";
                            break;

                        case 2: // website
                        case 11: // app
                            if (!content.toLowerCase().contains("https://")
                                    && !content.toLowerCase().contains("http://")) {
                                content = "http://" + content;
                            }
                            break;

                        case 3: // email
                            content = "MATMSG:TO:" + inputText.getText().toString() + ";SUB:" + inputText2.getText().toString() + ";BODY:" + inputText3.getText().toString() + ";;";
                            break;

                        case 7: // phone
                            // The number is appended as typed, for example "TEL:555123".
                            content = "TEL:" + inputText.getText().toString();
                            break;

                        case 6: // sms
                            // Number and message are joined by a colon, for example
                            // "SMSTO:555123:hello".
                            content = "SMSTO:" + inputText.getText().toString() + ":" + inputText2.getText().toString();
                            break;

                        case 8: // location
                            // Built only from the latitude and longitude fields, so the address
                            // field never reaches the payload; 48.2 and 16.3 give "GEO:48.2,16.3".
                            content = "GEO:" + inputText2.getText().toString() + "," + inputText3.getText().toString();
                            break;

                        case 9: // event

                            // define the vEvent format
                            String summary = "",
                                    location = "",
                                    description = "",
                                    dtstart = "",
                                    dtend = "";

                            if (inputText.getText().toString().length() != 0) {
                                summary = "SUMMARY:" + inputText.getText().toString() + "\n";
                            }
                            if (inputText2.getText().toString().length() != 0) {
                                location = "LOCATION:" + inputText2.getText().toString() + "\n";
                            }
                            if (inputText3.getText().toString().length() != 0) {
                                description = "DESCRIPTION:" + inputText3.getText().toString() + "\n";
                            }
                            // DTSTART needs both the display text and a Date. The display fields
                            // cannot take focus in this form, so only the pickers or a chosen
                            // calendar event fill them, and these set the Date at the same time.
                            if (inputText4.getText().toString().length() != 0
                                    && startDate != null) {

                                try {
                                    // The pattern is formatted in GMT with a literal Z, so local
                                    // times are shifted to UTC: 14:30 in a zone two hours ahead of
                                    // GMT gives the time part T123000Z.
                                    SimpleDateFormat RFC2445DateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                                    RFC2445DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    dtstart = "DTSTART:" + RFC2445DateFormat.format(startDate) + "\n";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Same rule as the start: DTEND is written only when the end field has
                            // text and endDate is set.
                            if (inputText5.getText().toString().length() != 0
                                    && endDate != null) {

                                try {
                                    SimpleDateFormat RFC2445DateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                                    RFC2445DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    dtend = "DTEND:" + RFC2445DateFormat.format(endDate) + "\n";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Only the non-empty SUMMARY, LOCATION, DESCRIPTION, DTSTART and DTEND
                            // lines sit between BEGIN:VEVENT and END:VEVENT, in that order.
                            content = "BEGIN:VCALENDAR\n" +
                                    "VERSION:2.0\n" +
                                    "BEGIN:VEVENT" + "\n" +
                                    summary + location + description + dtstart + dtend +
                                    "END:VEVENT" + "\n" +
                                    "END:VCALENDAR";

                            break;

                        case 4: // wifi

                            String selectedType = "";
                            // Spinner position 0 is WPA and 1 is WEP; any other position drops the
                            // T: part. SSID "Home", WPA and password "pw" give
                            // "WIFI:S:Home;T:WPA;P:pw;;". A backslash goes before each \ ; , : and "
                            // in the name and password.
                            String wifiName = inputText.getText().toString().replaceAll("([\\\\;,:\"])", "\\\\$1");
                            String wifiPassword = inputText2.getText().toString().replaceAll("([\\\\;,:\"])", "\\\\$1");
                            // The check uses the spinner position, not its text, so reordering the
                            // Wi-Fi type entries changes which protocol is written.
                            if (wifiTypeSpinner.getSelectedItemPosition() == 0) {
                                selectedType = "WPA";
                            } else if (wifiTypeSpinner.getSelectedItemPosition() == 1) {
                                selectedType = "WEP";
                            }

                            if (selectedType.equals("")) {
                                content = "WIFI:S:" + wifiName + ";P:" + wifiPassword + ";;";
                            } else {
                                content = "WIFI:S:" + wifiName
                                        + ";T:" + selectedType
                                        + ";P:" + wifiPassword + ";;";
                            }
                            break;

                        // Only this form reads the format spinner; barcodeFormat keeps the
                        // spinner's value afterwards, because other forms never reset it in this
                        // activity.
                        case 5: // barcode

                            // set proper barcode format:
                            barcodeFormat = barcodeTypeSpinner.getSelectedItem().toString();

                            // barcodeFormat is the spinner's displayed text, so entries must match
                            // the BarcodeConstants FORMAT_ names. For every other content type it
                            // keeps DEFAULT_BARCODE_FORMAT.
                            if (barcodeFormat.equals(BarcodeConstants.FORMAT_AZTEC)
                                    || barcodeFormat.equals(BarcodeConstants.FORMAT_CODE_128)
                                    || barcodeFormat.equals(BarcodeConstants.FORMAT_QR_CODE)) {
                                // any input is acceptable for these formats, no prefix needed
                            } else {

                                // Formats outside Aztec, Code 128 and QR get a prefix that
                                // generateBarcodeImage strips again before encoding. ITF content
                                // accepted by AppUtils.isIsbn gets "isbn:", so "123" under EAN-13
                                // becomes "barcode:123", and the prefixed form is kept as
                                // qrContent and in history.
                                if (barcodeFormat.equals(BarcodeConstants.FORMAT_ITF)
                                        && AppUtils.isIsbn(content)) {
                                    content = "isbn:" + content;
                                } else {
                                    content = "barcode:" + content;
                                }
                            }
                            break;

                        // contentType values 0 to 11 each have a case above; any other value
                        // leaves without rendering.
                        default:
                            return;
                    }

                    // generateBarcode always renders in black; a different color comes only from
                    // the color picker callback.
                    generateBarcode(content);

                } else {

                    // Only the email, SMS and event forms name the missing field, checked in field
                    // order so that just the first empty one is reported; other forms do nothing
                    // on a disabled click.
                    switch (contentType) {
                        case 3: // email
                            if (inputText.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_email));
                            } else if (inputText2.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_email_subject));
                            } else if (inputText3.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_text));
                            }
                            break;

                        case 6: // sms
                            if (inputText.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_phone_number));
                            } else if (inputText2.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_sms_text));
                            }

                            break;

                        case 9: // event
                            if (inputText.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_event_title));
                            } else if (inputText2.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_event_location));
                            } else if (inputText3.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_event_description));
                            } else if (inputText4.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_start_date));
                            } else if (inputText5.getText().toString().length() == 0) {
                                AppUtils.showToast(context, getResources().getString(R.string.type_here_end_date));
                            }
                            break;

                        default:
                            break;

                    }
                }
            }
        }); // end of listener for generating barcodes!


        wifiTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });


        // The form branches. Each re-expanding block creates fresh LayoutParams with WRAP_CONTENT
        // height, a BELOW rule to the previous wrapper and margins of 30 and 10 pixels, undoing
        // the zero height and zero vertical margins set by clearInputs.
        if (requestedType == AppConsts.HOME_ITEM_TEXT) {
            clearInputs();

            // Plain text keeps only the first field and no helper button.
            contentType = 0;
            inputText.setHint(R.string.type_here_text);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);

        } else if (requestedType == AppConsts.HOME_ITEM_CONTACT_CARD) {
            clearInputs();

            // show the contact button for importing data from device:
            contentType = 1;
            // Mode 0 sends the contact picker result into the name, company, email, phone, cell,
            // address and URL fields through onActivityResult.
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_contact_button);
            buttonMode = 0;

            inputText.setHint(R.string.type_here_name);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText2.setHint(R.string.type_here_company);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText3.setHint(R.string.type_here_email);
            inputText3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            inputText4.setHint(R.string.type_here_phone_number);
            inputText4.setInputType(InputType.TYPE_CLASS_PHONE);
            inputText5.setHint(R.string.type_here_cell);
            inputText5.setInputType(InputType.TYPE_CLASS_PHONE);
            inputText6.setHint(R.string.type_here_fax);
            inputText6.setInputType(InputType.TYPE_CLASS_PHONE);
            inputText7.setHint(R.string.type_here_street);
            inputText7.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText8.setHint(R.string.type_here_city);
            inputText8.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText9.setHint(R.string.type_here_state);
            inputText9.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText10.setHint(R.string.type_here_postcode);
            inputText10.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText11.setHint(R.string.type_here_country);
            inputText11.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText12.setHint(R.string.type_here_url);
            inputText12.setInputType(InputType.TYPE_CLASS_TEXT);

            // All eleven extra wrappers are chained, inputLayout2 below inputLayout through to
            // inputLayout12 below inputLayout11, so the contact form shows all twelve fields in
            // order.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            params.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            params.setMargins(30, 10, 30, 10);
            inputLayout3.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
            params.setMargins(30, 10, 30, 10);
            inputLayout4.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            params.setMargins(30, 10, 30, 10);
            inputLayout5.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout5);
            params.setMargins(30, 10, 30, 10);
            inputLayout6.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout6);
            params.setMargins(30, 10, 30, 10);
            inputLayout7.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout7);
            params.setMargins(30, 10, 30, 10);
            inputLayout8.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout8);
            params.setMargins(30, 10, 30, 10);
            inputLayout9.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout9);
            params.setMargins(30, 10, 30, 10);
            inputLayout10.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout10);
            params.setMargins(30, 10, 30, 10);
            inputLayout11.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout11);
            params.setMargins(30, 10, 30, 10);
            inputLayout12.setLayoutParams(params);

        } else if (requestedType == AppConsts.HOME_ITEM_WEBSITE) {
            clearInputs();

            contentType = 2;
            inputText.setHint(R.string.type_here_url);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);

        } else if (requestedType == AppConsts.HOME_ITEM_EMAIL) {
            clearInputs();

            // Email needs all three fields before generation is enabled, as checked in
            // onTextChanged.
            contentType = 3;
            inputText.setHint(R.string.type_here_email);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            inputText2.setHint(R.string.type_here_email_subject);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText3.setHint(R.string.type_here_text);
            inputText3.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            // multi-line field gets three times the height of the first input layout, once that
            // layout has been measured
            inputLayout.post(() -> inputText3.setMinHeight(inputLayout.getHeight() * 3));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            params.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            params.setMargins(30, 10, 30, 10);
            inputLayout3.setLayoutParams(params);

        } else if (requestedType == AppConsts.HOME_ITEM_PHONE) {
            clearInputs();

            // Phone reuses contact mode 0; onActivityResult writes the chosen number into the
            // first field for forms 6 and 7.
            contentType = 7;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
            buttonMode = 0; // for the contact button listener below
            inputText.setHint(R.string.type_here_phone_number);
            inputText.setInputType(InputType.TYPE_CLASS_PHONE);

        } else if (requestedType == AppConsts.HOME_ITEM_SMS) {
            clearInputs();

            // SMS also uses the contact picker for its number field; the message goes into
            // inputText2.
            contentType = 6;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
            buttonMode = 0; // for the contact button listener below
            inputText.setHint(R.string.type_here_phone_number);
            inputText.setInputType(InputType.TYPE_CLASS_PHONE);
            inputText2.setHint(R.string.type_here_sms_text);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);

            // multi-line field gets three times the height of the first input layout, once that
            // layout has been measured
            inputLayout.post(() -> inputText2.setMinHeight(inputLayout.getHeight() * 3));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            params.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(params);

        } else if (requestedType == AppConsts.HOME_ITEM_LOCATION) {
            clearInputs();
            // The location form is the only one that shows the current-location button layout.
            locationLayout.setVisibility(View.VISIBLE);

            contentType = 8;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_find_location_btn);
            // Mode 1 geocodes the text of inputText into the latitude and longitude fields.
            buttonMode = 1; // for the contact button listener below
            inputText.setHint(R.string.type_here_address_to_find);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText2.setHint(R.string.type_here_latitude);
            // Decimal number keyboards for the coordinates; onTextChanged needs both of them
            // filled for form 8, while the address is optional.
            inputText2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            inputText3.setHint(R.string.type_here_longitude);
            inputText3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            params.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            params.setMargins(30, 10, 30, 10);
            inputLayout3.setLayoutParams(params);

        } else if (requestedType == AppConsts.HOME_ITEM_EVENT) {
            clearInputs();

            contentType = 9;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_event_select_btn);
            // Mode 4 opens the calendar event list after the permission check.
            buttonMode = 4;  // for the contact button listener below
            inputText.setHint(R.string.type_here_event_title);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText2.setHint(R.string.type_here_event_location);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText3.setHint(R.string.type_here_event_description);
            inputText3.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText4.setHint(R.string.type_here_start_date);
            inputText5.setHint(R.string.type_here_end_date);
            // The date fields accept no typing, so their text always comes from the pickers or
            // from a calendar event. clearInputs makes them focusable again for other forms.
            inputText4.setFocusable(false);
            inputText5.setFocusable(false);

            startDateButton.setVisibility(View.VISIBLE);
            endDateButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            params.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            params.setMargins(30, 10, 30, 10);
            inputLayout3.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
            params.setMargins(30, 10, 30, 10);
            inputLayout4.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            params.setMargins(30, 10, 30, 10);
            inputLayout5.setLayoutParams(params);


        } else if (requestedType == AppConsts.HOME_ITEM_APP) {
            clearInputs();

            contentType = 11;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
            // Mode 3 lists launchable apps and fills the first field with a store link for the
            // chosen one.
            buttonMode = 3;  // for the contact button listener below
            inputText.setHint(R.string.type_here_app_url);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);

        } else if (requestedType == AppConsts.HOME_ITEM_WIFI) {
            clearInputs();

            contentType = 4;
            // The network picker button is shown only from API 21 on; below that it stays
            // INVISIBLE from clearInputs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                contactButton.setVisibility(View.VISIBLE);
                contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
                buttonMode = 2; // for the contact button listener below
            }
            inputText.setHint(R.string.type_here_wifi_ssid);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputText2.setHint(R.string.type_here_wifi_password);
            inputText2.setInputType(InputType.TYPE_CLASS_TEXT);

            wifiTypeSpinner.setVisibility(View.VISIBLE);
            // inputText5 is hidden in this form, while its wrapper, inputLayout5, is expanded
            // below inputLayout4, which stays at zero height.
            inputText5.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            params.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            params.setMargins(30, 10, 30, 10);
            inputLayout5.setLayoutParams(params);

        } else if (requestedType == AppConsts.HOME_ITEM_CLIPBOARD) {
            clearInputs();

            // The clipboard form renders from onWindowFocusChanged, not from the generate button.
            inputText.setHint(R.string.type_here_text);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            contentType = 10;

        } else if (requestedType == AppConsts.HOME_ITEM_BARCODE) {
            clearInputs();

            contentType = 5;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_barcode);
            // Mode 5 shows a tooltip with barcodeHint, the hint of the selected format.
            buttonMode = 5; // for the contact button listener below
            inputText.setHint(R.string.type_here_barcode);
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The format wrapper gets a top margin of 30 pixels and no BELOW rule, and the first
            // input is then placed below it, so the spinner sits above the data field.
            params.setMargins(30, 30, 30, 10);
            barcodeTypeLayout.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.inputLayout_barcodeType);
            params.setMargins(30, 10, 30, 10);
            inputLayout.setLayoutParams(params);

        }


        // Changes the hint and keyboard of the main field to suit the selected format position,
        // but only in the barcode form. For example, position 4 sets the hint named for EAN-13 and
        // a number keyboard; positions above 11 change nothing.
        barcodeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (contentType == 5) {

                    switch (position) {

                        case 0:
                        case 9:
                        case 11:
                            barcodeHint = getString(R.string.code_128_data_matrix_aztec_hint);
                            inputText.setHint(R.string.code_128_data_matrix_aztec_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;

                        // Positions 1 and 2 use capital-letter text input with the Code 93 and 39
                        // hint.
                        case 1:
                        case 2:
                            barcodeHint = getString(R.string.code_93_39_hint);
                            inputText.setHint(R.string.code_93_39_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                            break;

                        case 3:
                            barcodeHint = getString(R.string.codabar_hint);
                            inputText.setHint(R.string.codabar_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
                            break;

                        case 4:
                            barcodeHint = getString(R.string.ean_13_hint);
                            inputText.setHint(R.string.ean_13_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
                            break;

                        case 5:
                        case 7:
                            barcodeHint = getString(R.string.ean_8_upc_e_hint);
                            inputText.setHint(R.string.ean_8_upc_e_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
                            break;

                        case 6:
                            barcodeHint = getString(R.string.upc_a_hint);
                            inputText.setHint(R.string.upc_a_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
                            break;

                        case 8:
                            barcodeHint = getString(R.string.itf_hint);
                            inputText.setHint(R.string.itf_hint);
                            inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
                            break;

                        case 10:
                            barcodeHint = getString(R.string.type_here_text);
                            inputText.setHint(R.string.type_here_text);
                            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Dispatches on buttonMode, which each form branch set; modes with no matching branch do
        // nothing.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // the import contact functions code manage by the variable "buttonMode"
                if (buttonMode == 0) {     // for contact cards and phones
                    // When READ_CONTACTS is missing, checkContactsPermission requests it and
                    // returns false; onRequestPermissionsResult then opens the picker itself if
                    // the permission is granted.
                    if (checkContactsPermission()) {
                        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        // Request code 1 is the contact branch of onActivityResult.
                        startActivityForResult(i, 1);
                    }
                } else if (buttonMode == 1) {   // for getting location coordinates

                    try {
                        // Geocoding runs synchronously on this click. Any exception from the
                        // lookup, the map or the field updates is swallowed without a message.
                        LatLng location = geocodeAddress(context, inputText.getText().toString());
                        showLocationOnMap(location);
                        inputText2.setText(String.valueOf(location.latitude));
                        inputText3.setText(String.valueOf(location.longitude));
                    } catch (Exception e) {
                    }

                } else if (buttonMode == 2) {
                    // From Android 10 (Q) on, the list comes from a fresh scan: wifiScanPending
                    // makes checkLocationEnabled call scanWifiNetworks once location is granted
                    // and enabled. Earlier versions list the configured networks directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        wifiScanPending = true;
                        requestLocationPermission();
                    } else {
                        showWifiList(wifiManager.getConfiguredNetworks());
                    }
                } else if (buttonMode == 3) {   // for getting app packages and app icons
                    loadInstalledApps();

                } else if (buttonMode == 4) {   // for getting calendar events
                    checkCalendarPermission();
                } else if (buttonMode == 5) {   // for showing barcode hint
                    try {
                        ViewTooltip tooltip = ViewTooltip.on(activity, inputText);
                        // The tooltip hides itself after 1500 milliseconds and shows the hint of
                        // the current format, which is null if no format was selected yet.
                        tooltip.autoHide(true, 1500L);
                        tooltip.color(Color.DKGRAY);
                        tooltip.corner(30);
                        tooltip.position(ViewTooltip.Position.BOTTOM);
                        tooltip.text(barcodeHint);
                        tooltip.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the parts to -100 means that a time confirmed without a fresh date
                // selection is ignored by timeSetListener.
                pickingEndDate = 0;
                selectedYear = -100;
                selectedMonth = -100;
                selectedDay = -100;
                selectedHour = -100;
                selectedMinute = -100;
                showDatePicker();
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as for the start date, but marks the end date as the target.
                pickingEndDate = 1;
                selectedYear = -100;
                selectedMonth = -100;
                selectedDay = -100;
                selectedHour = -100;
                selectedMinute = -100;
                showDatePicker();
            }
        });


        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save may first ask for the storage permission; onRequestPermissionsResult
                // calls saveImage again on grant.
                saveImage();
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the last rendered bitmap, which is the recoloured one after a color
                // change.
                AppUtils.shareBitmap(activity, qrBitmap);
            }
        });


        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing wifiScanPending sends the permission and provider checks on to
                // enableMyLocation rather than to a Wi-Fi scan.
                wifiScanPending = false;
                requestLocationPermission();
            }
        });

        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // A failure to show the picker is reported with the generic unexpected-error
                    // toast.
                    colorPicker.show();
                } catch (Exception e) {
                    AppUtils.showToast(context, getResources().getString(R.string.error_unexpected));
                }
            }
        });

        colorPicker.setCallback(new ColorPickerCallback() {
            @Override
            public void onColorChosen(int color) {

                // This re-renders the last generated qrContent with both prefixes stripped, also
                // after shared or clipboard text. After a recolour, qrContent and the history
                // entry therefore hold the unprefixed text, while a plain generate stores the
                // "barcode:" or "isbn:" prefixed form.
                generateBarcodeImage(qrContent.replace("barcode:", "").replace("isbn:", ""), colorPicker.getColor());
                // The picker is dismissed after the re-render has been started; the image itself
                // arrives later through onBitmapReady.
                colorPicker.dismiss();
            }
        });

    }



    /**
     * Stores the map and adds a tap handler. Each tap replaces every marker with one at the tapped
     * point, reverse-geocodes it and fills the address, latitude and longitude fields, which in
     * the location form also enables generation.
     */
    @SuppressLint("MissingPermission")
    @Override  // override for GoogleMaps
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                googleMap.clear();

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title("Touch position");
                googleMap.addMarker(markerOptions);

                // The camera is not moved on a tap; only the marker changes and the map is made
                // visible.
                mapView.onResume();
                mapView.setVisibility(View.VISIBLE);

                // May return null or an empty string when no address is found, in which case the
                // address field ends up with no text.
                String address = getAddressFromLocation(context, latLng.latitude, latLng.longitude);

                // update input fields at GenerateActivity
                inputText.setText(address);
                inputText2.setText(String.valueOf(latLng.latitude));
                inputText3.setText(String.valueOf(latLng.longitude));

            }
        });

    }


    /**
     * Request code 1 fills fields from a picked contact, 123 receives a document URI for saving,
     * and 127 re-checks the location provider with afterReturnFromSettings set to true.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Every value starts empty, so a column that cannot be read clears its field. fax
                // is never read from the contact, so inputText6 is always cleared.
                String name = "", company = "", mobilenumber = "", phonenumber = "", email = "",
                        fax = "", street = "", city = "", state = "", postcode = "", country = "", website = "";
                List<String> numbers = new ArrayList<String>();

                try {
                    Uri contactData = data.getData();
                    // The picked contact URI yields one row with the contact _ID and the
                    // HAS_PHONE_NUMBER flag; the later queries select by that _ID.
                    Cursor c = activity.getContentResolver().query(contactData, null, null, null, null);

                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // The flag is compared as the string "1"; for a contact with no number
                        // only the display name is read.
                        if (hasPhone.equalsIgnoreCase("1")) {

                            Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                            if (phones.moveToFirst()) {
                                // The first phone row becomes the main number.
                                phonenumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }

                            try {

                                // A second row becomes the cell number unless it repeats the
                                // first: rows "111" and "111" give a phone of "111" and an empty
                                // cell, while "111" and "222" give phone "111" and cell "222".
                                if (phones.moveToNext()) {
                                    mobilenumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                    if (phonenumber.equals(mobilenumber)) {
                                        mobilenumber = "";
                                    }
                                }

                                name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                // save email, if exists:
                                Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

                                // Only the first email row is used.
                                if (emails.moveToFirst()) {
                                    email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                }

                                // save organisation, if exists:
                                String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                                String[] orgWhereParams = new String[]{id,
                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

                                // The generic Data table is filtered by contact id and the
                                // Organization MIME type, so each row found is an organization
                                // entry and its DATA column is the company name.
                                Cursor companies = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
                                if (companies.moveToFirst()) {
                                    company = companies.getString(companies.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                                }

                                // save web site, if exists:
                                String websiteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                                String[] websiteWhereParams = new String[]{id,
                                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};

                                // The projection holds DATA1 and DATA2 only; Website.DATA names
                                // the DATA1 column, so the URL can be read from it.
                                Cursor websites = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.DATA2}, websiteWhere, websiteWhereParams,
                                        null);

                                if (websites.moveToFirst()) {
                                    website = websites.getString(websites.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));
                                }

                                // save address, if exists:
                                Cursor address = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{id}, null);
                                // The first postal address row supplies street, region, postcode,
                                // city and country, which fill fields 7 to 11.
                                if (address.moveToFirst()) {
                                    street = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                                    state = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                                    postcode = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                                    city = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                                    country = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                                }

                                // save phone numbers, if exist more than one:
                                phones.moveToFirst();

                                // After rewinding, every phone row is collected, duplicates
                                // included; a contact with three numbers yields three entries and
                                // leads to the choice dialog below.
                                do {
                                    numbers.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                } while (phones.moveToNext());

                                // The cursors are closed here only when no exception was thrown
                                // before this point.
                                phones.close();
                                emails.close();
                                address.close();
                                companies.close();
                                websites.close();
                            } catch (Exception e) {
                            }

                        } else {
                            // no phone number exists:
                            name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                    }
                    // The contact cursor is closed after its first row is read or found missing.
                    c.close();
                } catch (Exception e) {
                }

                // if exists more than one phone number, choose which one needs:
                if (numbers.size() > 1) {
                    // More than one number needs the user's choice. The dialog answers later,
                    // after the non-phone contact fields below have been filled.
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                    builderSingle.setTitle(R.string.choose_phone_number);
                    final String[] numbersArray = numbers.toArray(new String[0]);

                    builderSingle.setItems(numbersArray, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int item) {

                            // Becomes the last entry that differs from the chosen one: with "1",
                            // "2" and "3", choosing "1" gives "3", and choosing "3" gives "2".
                            String mobileIfNeeded = "";

                            // choose the other phone number, that is not selected to be primary phone group
                            for (String number : numbersArray) {
                                if (!numbersArray[item].equals(number)) {
                                    mobileIfNeeded = number;
                                }
                            }

                            // The contact card puts the chosen number into phone and the other one
                            // into cell; SMS and phone forms take only the chosen number.
                            if (contentType == 1) {
                                inputText4.setText(numbersArray[item]);
                                inputText5.setText(mobileIfNeeded);
                            } else if (contentType == 6
                                    || contentType == 7) {
                                inputText.setText(numbersArray[item]);
                            }
                        }
                    });

                    builderSingle.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builderSingle.create().show();

                } else {
                    // save phone data provided by contact card:
                    if (contentType == 1) {
                        // With zero or one collected number, the first and second phone rows read
                        // above are used directly.
                        inputText4.setText(phonenumber);
                        inputText5.setText(mobilenumber);
                    } else if (contentType == 6
                            || contentType == 7) {
                        inputText.setText(phonenumber);
                    }
                }

                // below only for contact card forms:
                if (contentType == 1) {
                    // Name, company, email, fax and address parts are written only for the contact
                    // card form; SMS and phone forms use the number alone.
                    inputText.setText(name);
                    inputText2.setText(company);
                    inputText3.setText(email);
                    inputText6.setText(fax);
                    inputText7.setText(street);
                    inputText8.setText(city);
                    inputText9.setText(state);
                    inputText10.setText(postcode);
                    inputText11.setText(country);
                    inputText12.setText(website);
                }
            }
        } else if (reqCode == 123) {

            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Opens the chosen document for writing; saveImage writes the bitmap into it
                    // and resets the field.
                    outputStream = getContentResolver().openOutputStream(data.getData());
                    saveImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (reqCode == 127) {
            // Passing true makes a still-disabled provider show a toast instead of opening the
            // settings again.
            checkLocationEnabled(true);
        }

    }

    /**
     * Recomputes generateEnabled after every edit of a watched field. Email needs fields 1 to 3,
     * SMS 1 and 2, location 2 and 3, event 1 to 5, and every other form only field 1; an event
     * missing only its end date stays disabled.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (contentType == 3) {
            if (inputText.getText().toString().length() != 0
                    && inputText2.getText().toString().length() != 0
                    && inputText3.getText().toString().length() != 0) {
                updateGenerateButton(true);
            } else {
                updateGenerateButton(false);
            }

        } else if (contentType == 6) {
            if (inputText.getText().toString().length() != 0
                    && inputText2.getText().toString().length() != 0) {
                updateGenerateButton(true);
            } else {
                updateGenerateButton(false);
            }
        } else if (contentType == 8) {
            if (inputText2.getText().toString().length() != 0
                    && inputText3.getText().toString().length() != 0) {
                updateGenerateButton(true);
            } else {
                updateGenerateButton(false);
            }
        } else if (contentType == 9) {
            if (inputText.getText().toString().length() != 0
                    && inputText2.getText().toString().length() != 0
                    && inputText3.getText().toString().length() != 0
                    && inputText4.getText().toString().length() != 0
                    && inputText5.getText().toString().length() != 0) {
                updateGenerateButton(true);
            } else {
                updateGenerateButton(false);
            }
        } else {
            if (inputText.getText().toString().length() != 0) {
                updateGenerateButton(true);
            } else {
                updateGenerateButton(false);
            }
        }

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus in the clipboard form, for example after a
        // dialog closes or when returning from another app. From Android 10 on the platform
        // returns clipboard data only to the app that has focus.
        if (hasFocus && contentType == 10) {

            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // A missing clip, or an item without text, throws here or in toString below, and
                // the catch reports it with the clipboard-is-empty toast.
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                inputText.setText(item.getText());
                // Sets the field first, so the watcher enables generation, and then renders the
                // clipboard text as it is.
                generateBarcode(item.getText().toString());
            } catch (Exception e) {
                AppUtils.showToast(context, getResources().getString(R.string.clipboard_is_empty));
            }

        }
    }

    /**
     * Builds the app list on a background thread with AsyncTask.execute while a progress dialog
     * shows. The dialog is then shown on the UI thread, and a choice puts a store link into the
     * first field.
     */
    private void loadInstalledApps() {

        final ProgressDialog progress = AppUtils.showProgressDialog(activity);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    final ArrayList<String> appLabels = new ArrayList<>();
                    final ArrayList<Drawable> appIcons = new ArrayList<>();

                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApps = packageManager
                            .getInstalledApplications(PackageManager.GET_META_DATA);

                    final ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();

                    for (ApplicationInfo packageInfo : installedApps) {
                        // Only packages with a launch intent are listed, so services and libraries
                        // without a launcher entry are skipped.
                        if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.label = packageInfo.loadLabel(getPackageManager()).toString();
                            appInfo.packageName = packageInfo.packageName;
                            appInfo.icon = packageInfo.loadIcon(getPackageManager());
                            appInfos.add(appInfo);
                        }
                    }

                    // Labels are ordered with String.compareTo, which is case-sensitive: "Zoom"
                    // sorts before "apps" because capitals come first.
                    Collections.sort(appInfos, (a1, a2) -> a1.label.compareTo(a2.label));

                    for (AppInfo appInfo : appInfos) {
                        appLabels.add(appInfo.label);
                        appIcons.add(appInfo.icon);
                    }

                    // Labels and icons are copied in sorted order, so position N in the adapter
                    // matches appInfos.get(N) in the click handler.
                    final AppListAdapter adapter = new AppListAdapter(activity, appLabels, appIcons);

                    progress.dismiss();

                    final AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                    builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String googlePlayUrl = "https://play.google.com/store/apps/details?id=" + appInfos.get(item).packageName;
                            inputText.setText(googlePlayUrl);
                        }
                    });

                    builderSingle.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());


                    activity.runOnUiThread(() -> {
                        builderSingle.create().show();

                    });

                } catch (final Exception e) {
                    // Any failure while listing apps ends in a generic error toast posted to the
                    // UI thread.
                    activity.runOnUiThread(() -> Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Opens on today's date; confirming it stores the parts and chains straight to the time picker
     * through dateSetListener.
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                dateSetListener,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
    }

    /**
     * Collects the events of every calendar, removes those that have already ended, orders the
     * rest by start time and lists them. A pick fills the title, location, description and both
     * dates, and sets startDate and endDate directly.
     */
    private void showCalendarEvents() {

        try {

            CalendarProvider calendarManager = new CalendarProvider(context);
            List<me.everything.providers.android.calendar.Calendar> calendars = calendarManager.getCalendars().getList();
            List<Event> events = new ArrayList<>();

            // Events of each calendar are appended one after another; they are merged into one
            // order only by the sort below.
            for (me.everything.providers.android.calendar.Calendar calendar : calendars) {
                events.addAll(calendarManager.getEvents(calendar.id).getList());
            }

            // drop events that have already ended
            Iterator<Event> iterator = events.iterator();
            while (iterator.hasNext()) {

                Event event = iterator.next();

                // Entries whose dTend is before the current time are removed. The time is read
                // again for each entry.
                if (event.dTend < Calendar.getInstance().getTimeInMillis()) {
                    iterator.remove();
                }
            }

            // Start times are compared as their decimal strings rather than as numbers.
            Collections.sort(events, (c1, c2) -> {
                String event1 = Long.toString(c1.dTStart);
                String event2 = Long.toString(c2.dTStart);
                return event1.compareTo(event2);
            });

            List<Spanned> eventItems = new ArrayList<>();
            String eventTitle, eventStart, eventEnd;
            // One formatter in the default locale serves both the list text and the date fields
            // filled on selection.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm");

            for (Event event : events) {

                eventTitle = event.title;
                eventStart = sdf.format(new Date(event.dTStart));
                eventEnd = sdf.format(new Date(event.dTend));

                eventItems.add(AppUtils.fromHtml("<i><b>"
                        + getString(R.string.event_title) + "</b></i> " + eventTitle
                        + "<br><i><b>" + getString(R.string.event_start)
                        + "</b></i> " + eventStart
                        + "<br><i><b>" + getString(R.string.event_end)
                        + "</b></i> " + eventEnd + "<br>"));
            }

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(R.string.result_event);
            // List items were built in the same order as events, so the index which selects the
            // matching Event.
            alertDialogBuilder.setItems(eventItems.toArray(new Spanned[0]), (dialog, which) -> {

                Event event = events.get(which);

                inputText.setText(event.title);
                inputText2.setText(event.eventLocation);
                inputText3.setText(event.description);
                inputText4.setText(sdf.format(new Date(event.dTStart)));
                inputText5.setText(sdf.format(new Date(event.dTend)));

                // Setting the Dates here, and not only the text, lets the generate click write
                // DTSTART and DTEND for the chosen event.
                startDate = new Date(event.dTStart);
                endDate = new Date(event.dTend);
            });

            alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());

            alertDialogBuilder.create().show();
        } catch (Exception e) {
            // Any failure while reading calendars or building the dialog ends in the nothing-found
            // toast, leaving manual entry.
            Toast.makeText(context, R.string.nothing_found_enter_manually, Toast.LENGTH_SHORT).show();
        }


    }

    private void showTimePicker() {
        Calendar now = Calendar.getInstance();
        // Opens at the current time in 24-hour mode; the chosen time goes to timeSetListener.
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                timeSetListener,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                true
        );
        timePickerDialog.show();
    }

    /**
     * Stores the date parts; month is zero-based as the picker reports it. Then the time is asked
     * for.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = dayOfMonth;

            showTimePicker();
        }
    };

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            selectedHour = hourOfDay;
            selectedMinute = minute;

            // Any part still at the -100 sentinel means no date was chosen after the last
            // date-button press, so nothing is stored.
            if (selectedYear == -100
                    || selectedMonth == -100
                    || selectedDay == -100
                    || selectedHour == -100
                    || selectedMinute == -100)
                return;

            String selectedDate = "";

            // DatePicker months start at 0, so the month is shifted before the text is built: day
            // 5, month index 2, 9:07 give "5.3.<year> 9:7".
            selectedMonth++;
            selectedDate = selectedDay + "." + selectedMonth + "." + selectedYear + " " + selectedHour + ":" + selectedMinute;

            Log.d("DDATT", selectedDate);

            try {
                // The pattern parses single-digit parts such as "9:7" as well, so no zero padding
                // is needed before parsing.
                Date formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(selectedDate);

                // The field shows the parsed time again as two-digit day, short month name, year
                // and padded time, for example "05 Mar, <year> 09:07" in an English locale.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm");

                if (pickingEndDate == 0) {
                    startDate = formattedDate;
                    inputText4.setText(sdf.format(formattedDate));
                } else {
                    endDate = formattedDate;
                    inputText5.setText(sdf.format(formattedDate));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Accepts either scan results or configured networks and checks the first element to tell
     * which. An empty or null list throws and ends in the not-found toast, so no dialog opens.
     */
    @SuppressWarnings("unchecked")
    private <T> void showWifiList(List<T> items) {
        try {
            if (items.get(0) instanceof ScanResult) {
                // strongest signal first
                Collections.sort((List<ScanResult>) items, (result1, result2) -> Integer.compare(result2.level, result1.level));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The adapter gets the list itself, so after sorting the tapped position matches the
            // order on screen.
            WifiListAdapter<T> arrayAdapter = new WifiListAdapter<>(this, android.R.layout.select_dialog_item, items);

            builder.setTitle(getResources().getString(R.string.select_wifi));

            builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());

            builder.setAdapter(arrayAdapter, (dialog, which) -> {

                String ssid = "";

                if (items.get(0) instanceof ScanResult) {
                    ScanResult item = (ScanResult) arrayAdapter.getItem(which);
                    ssid = item.SSID;
                } else if (items.get(0) instanceof WifiConfiguration) {
                    WifiConfiguration item = (WifiConfiguration) arrayAdapter.getItem(which);
                    ssid = item.SSID;
                }

                // Quote marks are removed from the SSID; a configured network stores a UTF-8 name
                // as "\"Home\"", which becomes Home.
                inputText.setText(ssid.replace("\"", ""));


            });
            final AlertDialog alertDialog = builder.create();
            // The negative button color can be set only once the dialog exists, hence the show
            // listener.
            alertDialog.setOnShowListener(dialogInterface -> alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.textColor)));

            alertDialog.show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.wifi_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both fine and coarse location have to be granted. If either is missing, both are requested
     * and onRequestPermissionsResult calls this method again on success; otherwise the location
     * provider is checked.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(activity, permissions, 445);
        } else {
            locationPermissionGranted = true;
            checkLocationEnabled(false);
        }
    }

    /**
     * On grant, onRequestPermissionsResult opens the event list; when already granted it opens at
     * once.
     */
    private void checkCalendarPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR}, 445);
        } else {
            showCalendarEvents();
        }
    }

    private boolean checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 445);
            // False tells the caller not to open the picker yet, because the permission result
            // handler opens it after a grant.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes qrBitmap and qrContent through AppUtils.saveBitmap when WRITE_EXTERNAL_STORAGE is
     * granted, otherwise requests it and saves again on grant.
     */
    private void saveImage() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 445);
        } else {
            // outputStream is null unless a request-code-123 result has just set it.
            AppUtils.saveBitmap(activity, qrContent, qrBitmap, outputStream);
            outputStream = null;
        }
    }

    /**
     * Starts a Wi-Fi scan from a background thread and registers a receiver for scan results on
     * the application context.
     */
    private void scanWifiNetworks() {

        final ProgressDialog progress = AppUtils.showProgressDialog(activity);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Broadcast receivers registered without a handler run on the main thread, so
                    // onReceive reaches the views and dialogs safely through runOnUiThread.
                    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
                        // The receiver is unregistered on the first successful result, so only that
                        // result opens the list.
                        @Override
                        public void onReceive(Context c, Intent intent) {
                            // The progress dialog closes on any results broadcast. If the
                            // broadcast reports no update, the receiver stays registered and no
                            // list is shown.
                            progress.dismiss();
                            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                            if (success) {
                                context.unregisterReceiver(this);
                                try {
                                    List<ScanResult> scanResults = wifiManager.getScanResults();
                                    activity.runOnUiThread(() -> showWifiList(scanResults));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    };

                    wifiManager.startScan();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    context.registerReceiver(wifiScanReceiver, intentFilter);
                } catch (Exception e) {
                    progress.dismiss();
                    activity.runOnUiThread(() -> Toast.makeText(context, R.string.wifi_not_found, Toast.LENGTH_SHORT).show());
                }
            }
        });

    }

    /**
     * All normal generation starts in black; colored renders come only from the color picker
     * callback.
     */
    private void generateBarcode(String barcode) {
        generateBarcodeImage(barcode, Color.BLACK); // by default we'll always start with black
    }

    /**
     * Hides the keyboard, tests the data against barcodeFormat and, when it fits, renders it
     * asynchronously. onBitmapReady then stores the bitmap and the unstripped payload, shows the
     * result controls, records history and shows a success toast.
     */
    private void generateBarcodeImage(String barcode, int barcodeColor) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null when no view holds focus; that case, and any other
            // failure, is ignored so rendering still goes ahead.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }

        // The color is set on the task class before the task is created and run, so the render
        // uses this color.
        BarcodeBitmapTask.setBarcodeColor(barcodeColor);
        BarcodeBitmapTask barcodeBitmapTask = new BarcodeBitmapTask();

        // if inserted barcode in form "isbn:1234567890123" remove the prefix "isbn:"
        String editedBarcode = barcode.replace("barcode:", "").replace("isbn:", "");

        // check if barcode format support barcode data format
        if (barcodeBitmapTask.encodeBarcode(barcodeFormat, editedBarcode) != null) {

            // A null result from encodeBarcode above is treated as data the format cannot hold;
            // otherwise the stripped data and format are handed to the task.
            barcodeBitmapTask.setData(editedBarcode, barcodeFormat);

            barcodeBitmapTask.setOnBitmapReadyListener(new BarcodeBitmapTask.OnBitmapReadyListener() {
                @Override
                public void onBitmapReady(Bitmap barcodeBitmap) {
                    // Stores the unstripped payload, so a later recolour strips the prefixes again
                    // and saving uses the same text.
                    qrBitmap = barcodeBitmap;
                    qrContent = barcode; // keeps the prefixed data, e.g. "barcode:1234567890123"
                    outputImage.setImageBitmap(barcodeBitmap);

                    // The controls are shown only if the save control is not currently shown,
                    // which covers the first render and any render after clearInputs hid them.
                    if (!saveLayout.isShown()) {
                        saveLayout.setVisibility(View.VISIBLE);
                        shareLayout.setVisibility(View.VISIBLE);
                        colorLayout.setVisibility(View.VISIBLE);
                        resultCard.setVisibility(View.VISIBLE);
                    }

                    // History is on unless the "save_history" preference is false; the stored
                    // color is the int as decimal text, so black is stored as "-16777216".
                    if (AppPrefs.getInstance(context).getBoolean("save_history", true)) {
                        saveToHistory(barcode, barcodeColor);
                    }

                    AppUtils.showToast(context, getResources().getString(R.string.successfully));
                }
            });

            // Rendering runs asynchronously; the listener above receives the bitmap when it is
            // done.
            barcodeBitmapTask.execute();
        } else {
            // The toast names the format the data did not fit, for example the error text followed
            // by "EAN_8" in quotes.
            Toast.makeText(activity, getString(R.string.error_data_format_for_barcode) + " \"" + barcodeFormat + "\"", Toast.LENGTH_SHORT).show();
        }
    }

    private static String getAddressFromLocation(Context context, double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(context);
        String address = "";
        try {
            // Asks for up to five matches and uses the first line of the first one. A null list
            // returns null; an empty list throws inside the try and leaves the empty string.
            List<Address> resultAddress = geocoder.getFromLocation(latitude, longitude, 5);
            if (null == resultAddress) {
                return null;
            }
            address = resultAddress.get(0).getAddressLine(0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return address;
    }

    /**
     * The primary color for an enabled generate button, using the dark variant when the "dark"
     * preference is true.
     */
    private int getGenerateButtonColor() {
        int buttonColor = context.getResources().getColor(R.color.colorPrimary);

        if (AppPrefs.getInstance(context).getBoolean("dark", false)) {
            buttonColor = context.getResources().getColor(R.color.colorPrimary_DARK);
        }

        return buttonColor;
    }

    /**
     * Asks the location service for a single coarse update, and only when both location
     * permissions are granted. The listener clears the map, marks and centres the fix at zoom 12,
     * and fills the address, latitude and longitude fields.
     */
    private void requestCurrentLocation() {

        // The searching toast is shown even when permissions are missing and no request follows.
        Toast.makeText(activity, R.string.searching, Toast.LENGTH_LONG).show();

        // check for permission:
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {

                // The listener handles one fix only; requestSingleUpdate delivers at most one
                // location.
                LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                        // Depends on googleMap already being set; the only caller,
                        // enableMyLocation, checks that it is not null.
                        googleMap.clear();

                        mapView.setVisibility(View.VISIBLE);

                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.title("Current location");
                        googleMap.addMarker(markerOptions);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));

                        mapView.onResume();

                        String address = getAddressFromLocation(context, latLng.latitude, latLng.longitude);

                        // update input fields at GenerateActivity
                        inputText.setText(address);
                        inputText2.setText(String.valueOf(latLng.latitude));
                        inputText3.setText(String.valueOf(latLng.longitude));

                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // A provider turned off during the request ends in the manual-entry toast.
                        Toast.makeText(activity, R.string.error_nothing_try_enter_manually, Toast.LENGTH_SHORT).show();
                    }

                };

                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                // Coarse accuracy at medium power lets the platform choose a provider such as the
                // network one, matching the NETWORK_PROVIDER check in checkLocationEnabled.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setCostAllowed(true);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);

                // A null Looper delivers the callback on the calling thread's looper, which here
                // is the main thread, so the listener may update views directly.
                locationManager.requestSingleUpdate(criteria, locationListener, null);

            } catch (Exception e) {
                Toast.makeText(activity, R.string.error_nothing_try_enter_manually, Toast.LENGTH_SHORT).show();
            }
        }
    } // end of requestCurrentLocation

    /**
     * Returns the position of the first of up to five matches. A null result list or an
     * IOException returns null; an empty list throws IndexOutOfBoundsException, which reaches the
     * caller's catch.
     */
    private LatLng geocodeAddress(Context context, String strAddress) {
        LatLng location = null;

        Geocoder coder = new Geocoder(context);

        List<Address> resultAddress;
        try {
            resultAddress = coder.getFromLocationName(strAddress, 5);

            if (resultAddress == null) {
                return null;
            }

            Address searchedAddress = resultAddress.get(0);

            location = new LatLng(searchedAddress.getLatitude(), searchedAddress.getLongitude());

        } catch (IOException e) {
            e.printStackTrace();
        }


        return location;
    }

    /**
     * Replaces any markers with one at the given point, centres it at zoom 12 and shows the map. A
     * map that is not ready yet, or a failure while drawing, ends in the manual-entry toast.
     */
    private void showLocationOnMap(LatLng location) {

        try {
            googleMap.clear();

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(location);
            markerOptions.title("Found location");
            googleMap.addMarker(markerOptions);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12));

            mapView.onResume();

            mapView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Toast.makeText(context, R.string.error_nothing_try_enter_manually, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the shared form to a blank state: it empties every field, undoes the per-form tweaks
     * (date-field focus, hidden inputText5, spinner, map, helper buttons) and hides the result
     * controls except the result card. Each form branch calls this first.
     */
    private void clearInputs() {

        // clear all input fields:
        inputText.setText("");
        inputText2.setText("");
        inputText3.setText("");
        inputText4.setText("");
        inputText5.setText("");
        inputText6.setText("");
        inputText7.setText("");
        inputText8.setText("");
        inputText9.setText("");
        inputText10.setText("");
        inputText11.setText("");
        inputText12.setText("");

        // The event form makes these two fields non-focusable and Wi-Fi hides the fifth, so both
        // are restored here before another form uses them.
        inputText4.setFocusable(true);
        inputText5.setFocusable(true);
        inputText5.setVisibility(View.VISIBLE);

        // hiding all buttons and layouts:
        saveLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        colorLayout.setVisibility(View.GONE);

        // INVISIBLE keeps the contact button's space; only forms that use a helper button make it
        // visible again.
        contactButton.setVisibility(View.INVISIBLE);
        startDateButton.setVisibility(View.INVISIBLE);
        endDateButton.setVisibility(View.INVISIBLE);

        // hiding the button layout for getting location and the wifi type spinner:
        locationLayout.setVisibility(View.GONE);
        wifiTypeSpinner.setVisibility(View.GONE);

        mapView.setVisibility(View.GONE);

        // Height 0 with zero vertical margins collapses each wrapper while keeping its BELOW rule,
        // so the chain stays in place for a form that re-expands it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout);
        params.setMargins(30, 0, 30, 0);
        inputLayout2.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
        params.setMargins(30, 0, 30, 0);
        inputLayout3.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
        params.setMargins(30, 0, 30, 0);
        inputLayout4.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
        params.setMargins(30, 0, 30, 0);
        inputLayout5.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout5);
        params.setMargins(30, 0, 30, 0);
        inputLayout6.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout6);
        params.setMargins(30, 0, 30, 0);
        inputLayout7.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout7);
        params.setMargins(30, 0, 30, 0);
        inputLayout8.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout8);
        params.setMargins(30, 0, 30, 0);
        inputLayout9.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout9);
        params.setMargins(30, 0, 30, 0);
        inputLayout10.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout10);
        params.setMargins(30, 0, 30, 0);
        inputLayout11.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params.addRule(RelativeLayout.BELOW, R.id.inputLayout11);
        params.setMargins(30, 0, 30, 0);
        inputLayout12.setLayoutParams(params);

    }

    /**
     * Every permission request here uses code 445 and results are dispatched by permission name.
     * Storage, contacts and calendar resume their action directly; location grants lead back to
     * requestLocationPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isLocationGranted = false;
        // Starts true; a denied location permission below sets it false, so a retry needs both
        // location permissions granted in this result.
        locationPermissionGranted = true;

        if (requestCode == 445) {
            for (int i = 0; i < permissions.length; i++) {
                // grantResults is indexed in parallel with permissions, so index i gives the
                // result for permissions[i].
                boolean isPermissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                switch (permissions[i]) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        if (isPermissionGranted) saveImage();
                        else
                            AppUtils.showToast(context, getString(R.string.permission_not_granted));
                        break;

                    case Manifest.permission.READ_CONTACTS:
                        if (isPermissionGranted) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intent, 1);
                        } else
                            AppUtils.showToast(context, getString(R.string.permission_not_granted));
                        break;

                    case Manifest.permission.READ_CALENDAR:
                        if (isPermissionGranted) {
                            showCalendarEvents();
                        } else
                            AppUtils.showToast(context, getString(R.string.permission_not_granted));
                        break;

                    // Fine and coarse are handled alike: either one granted sets
                    // isLocationGranted, and either one denied blocks the retry.
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if (isPermissionGranted) {
                            isLocationGranted = true;
                        } else {
                            locationPermissionGranted = false;
                            AppUtils.showToast(context, getString(R.string.permission_not_granted));
                        }
                        break;

                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        if (isPermissionGranted) {
                            isLocationGranted = true;
                        } else {
                            locationPermissionGranted = false;
                            AppUtils.showToast(context, getString(R.string.permission_not_granted));
                        }
                        break;
                }
            }
        }

        // Both flags are needed. Fine granted with coarse denied shows a toast and stops; both
        // granted calls requestLocationPermission, which now finds both and goes on to
        // checkLocationEnabled.
        if (locationPermissionGranted && isLocationGranted) {
            requestLocationPermission();
        }
    }

    /**
     * Checks only the network location provider. When it is off, the settings screen is opened on
     * the first check and a toast is shown after returning from it; when it is on, the call
     * continues to a Wi-Fi scan or to the current-location lookup, depending on wifiScanPending.
     */
    public void checkLocationEnabled(boolean afterReturnFromSettings) {
        try {
            LocationManager service = (LocationManager) activity.getSystemService(LOCATION_SERVICE);

            boolean enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!enabled) {
                if (!afterReturnFromSettings) {
                    AppUtils.openLocationSettings(activity);
                } else {
                    Toast.makeText(context, R.string.inform_gps, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (wifiScanPending) {
                    scanWifiNetworks();
                } else {
                    enableMyLocation();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns on the map's location layer without its own button, then requests one fix; it needs
     * both location permissions and a ready map, and otherwise shows the not-granted toast.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                googleMap != null) {
            googleMap.setMyLocationEnabled(true);

            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            requestCurrentLocation();
        } else {
            AppUtils.showToast(context, getString(R.string.permission_not_granted));
        }
    }

    /**
     * The toolbar's up arrow, android.R.id.home, simply closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * MapView must be told about low memory by its host, as with its other lifecycle calls.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Only onTextChanged is used from TextWatcher; this and afterTextChanged do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    /**
     * For ACTION_SEND with type text/plain, switches the form to website or text and renders the
     * shared text at once. Any other intent leaves the form chosen from requestedType.
     */
    private void parseIncomingIntent() {

        // this is for Intent.ACTION_SEND i.e. getting shared contents from other sources:

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        try {
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {

                    // A missing EXTRA_TEXT makes the toLowerCase call below throw, and the empty
                    // catch keeps the requestedType form untouched.
                    String receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                    // check if received is url (determined to simple by checking "http://" or "https://"

                    if (receivedText.toLowerCase().contains("https://")
                            || receivedText.toLowerCase().contains("http://")) {
                        // received an url

                        clearInputs();

                        contentType = 2;
                        inputText.setHint(R.string.type_here_url);
                        inputText.setInputType(InputType.TYPE_CLASS_TEXT);

                    } else {
                        // received a text
                        clearInputs();

                        contentType = 0;
                        inputText.setHint(R.string.type_here_text);
                        // Immediately replaced by the next call, which leaves multi-line plain
                        // text.
                        inputText.setInputType(InputType.TYPE_CLASS_PHONE);
                        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);

                    }

                    inputText.setText(receivedText);
                    generateBarcode(receivedText);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Sets generateEnabled and recolours the generate button. When disabling, it hides the share,
     * save and color controls only if no image has been rendered yet, so a rendered result stays
     * usable while the user edits.
     */
    private void updateGenerateButton(boolean bEnable) {

        if (bEnable) {
            generateButton.setBackgroundColor(getGenerateButtonColor());
            generateEnabled = 1;
        } else {
            generateEnabled = 0;

            if (AppPrefs.getInstance(context).getBoolean("dark", false)) {
                generateButton.setBackgroundResource(R.color.grey_DARK);
            } else {
                generateButton.setBackgroundResource(R.color.grey);

            }

            // Once qrBitmap is set it is never cleared in this activity, so from then on disabling
            // generation leaves these controls as they are.
            if (qrBitmap == null) {
                saveLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                colorLayout.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Writes one created-history entry for the current barcodeFormat with a timestamp, the color
     * and the "store_images" preference. The remaining arguments are fixed strings.
     */
    void saveToHistory(String code, int color) {
        String historyTime = "";
        SimpleDateFormat sdf;
        // Only the exact US locale puts the month first: the 3rd of April at 09:05 is stored as
        // "04.03.<year> 09:05" there and as "03.04.<year> 09:05" elsewhere.
        if (Locale.getDefault().equals(Locale.US)) {
            sdf = new SimpleDateFormat("MM.dd.yyyy HH:mm");
        } else {
            sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        }
        Calendar cal = Calendar.getInstance();
        historyTime = sdf.format(cal.getTime());

        // The preference defaults to true and is passed on as the text "true" or "false".
        String bStoreImages = String.valueOf(AppPrefs.getInstance(activity.getApplicationContext()).getBoolean("store_images", true));
        HistoryStore store = new HistoryStore(context, HistoryStore.HistoryType.CREATED_HISTORY);
        // Arguments, in order: a new id, the format name, the payload with any prefix, the
        // placeholder "empty", the time, the color as decimal text, the store-images flag, "false"
        // and "empty".
        store.addItem(AppUtils.generateId(),
                barcodeFormat,
                code,
                "empty",
                historyTime,
                Integer.toString(color),
                bStoreImages,
                "false",
                "empty");
    }
}
