/*
 * Settings screen that shows stored preferences in check boxes and writes each change back through
 * AppPrefs under a fixed key. onCreate runs initContext, initViews and setupListeners in that
 * order. The context fields must exist before prefs are read, and listeners are attached only
 * after the boxes are set from storage, so restoring values neither writes prefs nor restarts
 * screens. A theme or language change finishes this screen and the main screen and starts both
 * again, so each is rebuilt with the new theme or locale. The rate and share rows respond to raw
 * touch events instead of clicks.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.syderix.qrcode.scanner.reader.pro.utility.AppUtils;
import com.google.android.material.chip.Chip;
import com.logic.qrcode.barcode.reader.pro.R;

import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Each box shows one boolean pref, is set from storage in initViews, and writes back only
     * through its listener in setupListeners or through updateTakePhotoState.
     */
    private CheckBox autoUrlCheck;
    private CheckBox autofocusCheck;
    private CheckBox bulkModeCheck;
    private CheckBox copyCheck;
    private CheckBox darkModeCheck;
    private ImageView rateIcon;
    private LinearLayout rateUsLayout;
    private CheckBox saveHistoryCheck;
    private CheckBox soundCheck;
    private ImageView shareIcon;
    private LinearLayout shareAppLayout;
    private LinearLayout languageLayout;
    private LinearLayout themeLayout;
    private CheckBox storeImageCheck;
    private CheckBox takePhotoCheck;
    /**
     * Chip that makes the theme follow the system setting; it is visible only on API 29 and above.
     */
    private Chip themeAutoButton;
    private CheckBox vibrateCheck;
    /**
     * context is the application context and is used for prefs and colour lookups. activity is
     * this screen and is used for dialogs, intents and finishing.
     */
    private Context context;
    private Activity activity;
    TextView appVersionText;
    TextView languageText;

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the activity rather than the application context, because
                // a dialog needs a screen's window to attach to.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                builder.setItems(getResources().getStringArray(R.array.languages_list),
                        (dialog, which) -> {
                            String[] langkeys = getResources().getStringArray(R.array.languages_codes);
                            // Names and codes are matched by index. If the codes array is shorter
                            // than the names, for example a tap on the sixth name with five codes,
                            // the choice falls back to "en".
                            String newLang = (langkeys.length) > which ? langkeys[which] : "en";

                            // The code is stored before the restart so that applyLanguage on the
                            // new screens reads it.
                            AppPrefs.getInstance(context).setString("language", newLang);
                            // Restart both screens so the new language is applied
                            if (MainActivity.activeInstance != null) MainActivity.activeInstance.finish();
                            activity.finish();
                            // MainActivity is started first and this screen second, so this screen
                            // ends up on top and the user stays in settings.
                            startActivity(new Intent(activity, MainActivity.class));
                            startActivity(new Intent(activity, activity.getClass()));

                        }
                );

                // Cancel only closes the dialog and leaves the stored language unchanged.
                builder.setNegativeButton(
                        activity.getResources().getString(R.string.cancel),
                        (dialog, which) -> {
                            dialog.cancel();

                        }

                );

                builder.create().show();


            }
        });

        themeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle() changes the box through its checked state, and the darkModeCheck
                // listener attached further down stores "dark" and restarts both screens.
                darkModeCheck.toggle();
            }
        });

        // Every change stores "auto_mode". While it is on, the manual dark box and its row are
        // dimmed and blocked, so the theme can only follow the system.
        themeAutoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance(context).setBoolean("auto_mode", isChecked);
                if (isChecked) {
                    darkModeCheck.setAlpha(0.3f);
                    darkModeCheck.setClickable(false);
                    themeLayout.setEnabled(false);
                    // Night mode is read from the night bits of the current configuration. For
                    // example, a device in dark mode gives true, so a stored "dark" of false leads
                    // to a write and a restart.
                    boolean isNight = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;


                    // Follow the system theme, restarting only when it differs from the stored one
                    if (AppPrefs.getInstance(context).getBoolean("dark", false) != isNight) {
                        AppPrefs.getInstance(context).setBoolean("dark", isNight);
                        if (MainActivity.activeInstance != null) MainActivity.activeInstance.finish();
                        activity.finish();
                        startActivity(new Intent(activity, MainActivity.class));
                        startActivity(new Intent(activity, activity.getClass()));
                    }
                } else {
                    // Turning auto off only unblocks the manual controls; the stored "dark" keeps
                    // whatever auto mode last wrote.
                    darkModeCheck.setAlpha(1.0f);
                    darkModeCheck.setClickable(true);
                    themeLayout.setEnabled(true);
                }
            }
        });

        // Both the history box and the image box call updateTakePhotoState, which keeps take_photo
        // usable only while both are on.
        this.saveHistoryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getInstance(context).setBoolean("save_history", isChecked);
                updateTakePhotoState();
            }
        });

        this.storeImageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getInstance(context).setBoolean("store_images", isChecked);
                updateTakePhotoState();
            }
        });
        // Any change, whether from a tap or from themeLayout's toggle(), stores the value and
        // restarts both screens, the same way a language change does.
        this.darkModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getInstance(context).setBoolean("dark", isChecked);
                if (MainActivity.activeInstance != null) MainActivity.activeInstance.finish();
                activity.finish();
                startActivity(new Intent(activity, MainActivity.class));
                startActivity(new Intent(activity, activity.getClass()));
            }
        });
        this.vibrateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("SSSSS1", String.valueOf(isChecked));
                AppPrefs.getInstance(context).setBoolean("vibrate", isChecked);
            }
        });
        this.soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getInstance(context).setBoolean("sound", isChecked);
            }
        });
        this.copyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getInstance(context).setBoolean("copy", isChecked);
            }
        });
        this.autofocusCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("SSSSS2", String.valueOf(isChecked));
                AppPrefs.getInstance(context).setBoolean("autofocus", isChecked);
            }
        });
        this.autoUrlCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("SSSSS3", String.valueOf(isChecked));
                AppPrefs.getInstance(context).setBoolean("open_url", isChecked);
            }
        });
        this.bulkModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getInstance(context).setBoolean("bulk_mode", isChecked);
            }
        });
        // Stores the user's taps, and also runs when updateTakePhotoState unchecks the box.
        this.takePhotoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPrefs.getInstance(context).setBoolean("take_photo", isChecked);
            }
        });
        // This click listener does nothing; the row's behaviour comes from the touch listener
        // attached next.
        this.rateUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this.rateUsLayout.setOnTouchListener(this);

        this.shareAppLayout.setOnTouchListener(this);


    }

    /**
     * Must run first in onCreate, because initViews reads prefs through context and the listeners
     * use both fields.
     */
    private void initContext() {
        this.activity = this;
        this.context = getApplicationContext();
    }

    private void initViews() {
        // The theme is chosen before setContentView so the inflated views pick up dark colours;
        // the "dark" default of false matches the one used in onTouch.
        if (AppPrefs.getInstance(getApplicationContext()).getBoolean("dark", false)) {
            setTheme(R.style.DarkTheme);
        }

        // The locale is applied before setContentView so the inflated layout and the toolbar title
        // use strings in the chosen language.
        applyLanguage();
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.menu_setting));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.appVersionText = findViewById(R.id.app_version);
        // The version label is the localised word followed by a number written in the code.
        String smallVersion = getResources().getString(R.string.version) + " 1.3.2";
        this.appVersionText.setText(smallVersion);


        this.themeAutoButton = findViewById(R.id.theme_auto_btn);
        this.darkModeCheck = findViewById(R.id.switch_dark_mode);
        this.saveHistoryCheck = findViewById(R.id.switch_save_history);
        this.storeImageCheck = findViewById(R.id.switch_store_image);
        this.vibrateCheck = findViewById(R.id.switch_vibrate);
        this.soundCheck = findViewById(R.id.switch_sound);
        this.copyCheck = findViewById(R.id.switch_copy);
        this.autofocusCheck = findViewById(R.id.switch_autofocus);
        this.autoUrlCheck = findViewById(R.id.switch_auto_url);
        this.bulkModeCheck = findViewById(R.id.switch_bulk_mode);
        this.takePhotoCheck = findViewById(R.id.switch_take_photo);
        this.rateUsLayout = findViewById(R.id.rate_us);
        this.shareAppLayout = findViewById(R.id.share_app);
        this.languageLayout = findViewById(R.id.language_layout);
        this.themeLayout = findViewById(R.id.theme_layout);
        this.languageText = findViewById(R.id.language_text);
        this.rateIcon = findViewById(R.id.rate__icon);
        this.shareIcon = findViewById(R.id.share_icon);

        String[] langs =  getResources().getStringArray(R.array.languages_list);
        String[] langkeys =  getResources().getStringArray(R.array.languages_codes);
        String currentLangKey = AppPrefs.getInstance(context).getString("language");

        // A missing or empty stored code falls back to the device language, but only to pick the
        // label shown here.
        if (currentLangKey == null || currentLangKey.equals("") ) {


            currentLangKey = Locale.getDefault().getLanguage();

        }
        // The first listed name is used when no code matches, for example when the device language
        // is not among the codes. Because names and codes are matched by index, both arrays must
        // list languages in the same order.
        String currentLang = langs[0];

        for( int i = 0; i < langkeys.length;i++){
            if( langkeys[i].equals(currentLangKey)){
                currentLang = langs[i];
                break;
            }
        }

         languageText.setText(currentLang);



        // Each box shows the stored value, or the default given here when the key is unset. No
        // listener is attached yet, so these setChecked calls store nothing and restart nothing.
        themeAutoButton.setChecked(AppPrefs.getInstance(context).getBoolean("auto_mode", true));
        this.darkModeCheck.setChecked(AppPrefs.getInstance(context).getBoolean("dark", false));
        this.saveHistoryCheck.setChecked(AppPrefs.getInstance(context).getBoolean("save_history", true));
        this.storeImageCheck.setChecked(AppPrefs.getInstance(context).getBoolean("store_images", true));
        this.vibrateCheck.setChecked(AppPrefs.getInstance(context).getBoolean("vibrate", true));
        this.soundCheck.setChecked(AppPrefs.getInstance(context).getBoolean("sound", false));
        this.copyCheck.setChecked(AppPrefs.getInstance(context).getBoolean("copy", false));
        this.autofocusCheck.setChecked(AppPrefs.getInstance(context).getBoolean("autofocus", true));
        this.autoUrlCheck.setChecked(AppPrefs.getInstance(context).getBoolean("open_url", false));
        this.bulkModeCheck.setChecked(AppPrefs.getInstance(context).getBoolean("bulk_mode", false));
        this.takePhotoCheck.setChecked(AppPrefs.getInstance(context).getBoolean("take_photo", true));

        // At load, take_photo is greyed out unless both store_images and save_history are on, as
        // updateTakePhotoState() does after a change.
        if (!AppPrefs.getInstance(context).getBoolean("store_images", true)
                || !AppPrefs.getInstance(context).getBoolean("save_history", true)) {
            this.takePhotoCheck.setClickable(false);
            this.takePhotoCheck.setAlpha(0.3f);
        }
        // The auto-theme chip is shown only from Android 10 (API 29). Below that it is hidden, and
        // the manual dark box stays usable whatever "auto_mode" holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            themeAutoButton.setVisibility(View.VISIBLE);

        // Repeats the chip listener's checked branch for the starting state, because that listener
        // is not attached yet and did not run for the setChecked above.
        if(themeAutoButton.isChecked()){

            darkModeCheck.setAlpha(0.3f);
            darkModeCheck.setClickable(false);
            themeLayout.setEnabled(false);

        }

        }
        else themeAutoButton.setVisibility(View.GONE);

    }

    /**
     * Works out a language code and makes it both the default locale and the resource
     * configuration of the base context.
     */
    private void applyLanguage() {
        String language = AppPrefs.getInstance(getApplicationContext()).getString("language");

        // Only null starts the device lookup. For example, a device set to "fr" gives "fr" when
        // "fr" is among the codes; otherwise the first code is used.
        if (language == null) {
            // Use the device language if supported, else the first listed one
            String[] langkeys = getResources().getStringArray(R.array.languages_codes);
            language = langkeys[0];
            String currentLanguage = Locale.getDefault().getLanguage();
            for (String key : langkeys) {
                if (key.equals(currentLanguage)) {
                    language = key;
                    break;
                }
            }

        }

        // An empty stored string skips the locale change, so the current locale stays in force.
        if (language != null && !language.equals("")) {
            try {
                // setDefault changes the default for the whole process, so later
                // Locale.getDefault() calls return the chosen locale. updateConfiguration makes
                // resource lookups on the base context use it.
                Locale myLocale = new Locale(language);
                Locale.setDefault(myLocale);
                Configuration config = new Configuration();
                config.setLocale(myLocale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } catch (Exception e) {

            }
        }
    }

    /**
     * Makes take_photo usable only while both store_images and save_history are on. Otherwise it
     * unchecks the box, which also fires that box's listener, stores "take_photo" as false and
     * dims the box. Turning both back on makes the box usable again but leaves it unchecked.
     */
    private void updateTakePhotoState() {
        if (this.storeImageCheck.isChecked() && saveHistoryCheck.isChecked()) {
            this.takePhotoCheck.setClickable(true);
            this.takePhotoCheck.setAlpha(1.0f);
            return;
        }
        this.takePhotoCheck.setClickable(false);
        this.takePhotoCheck.setChecked(false);
        AppPrefs.getInstance(this.context).setBoolean("take_photo", false);
        this.takePhotoCheck.setAlpha(0.3f);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initContext();
        initViews();
        setupListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Highlight the icon while pressed; act on release
        int action = motionEvent.getAction();
        // On press, the icon is tinted by theme. On release, it gets the light grey tint and the
        // rate or share action runs. Move and cancel events change nothing, so a cancelled press
        // keeps the pressed tint.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                if (view.getId() == R.id.rate_us) {
                    // On release the icon gets the light grey tint in both themes, and then the
                    // rate or share action runs.
                    this.rateIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.materialcolorpicker__lightgrey));
                    AppUtils.rateApp(this.activity);
                } else if (view.getId() == R.id.share_app) {
                    this.shareIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.materialcolorpicker__lightgrey));
                    AppUtils.shareApp(this.activity);
                }
            }
        } else if (AppPrefs.getInstance(this.context).getBoolean("dark", false)) {
            if (view.getId() == R.id.rate_us) {
                this.rateIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.grey_DARK));
            } else if (view.getId() == R.id.share_app) {
                this.shareIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.grey_DARK));
            }
        } else if (view.getId() == R.id.rate_us) {
            this.rateIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.colorPrimary));
        } else if (view.getId() == R.id.share_app) {
            this.shareIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.colorPrimary));
        }

        // Returning true consumes every event, so the rows' own click handling is not reached, and
        // rate and share run only from the release branch above.
        return true;
    }
}
