/*
 * Shows the list of code kinds that can be generated, and opens GenerateActivity with the chosen
 * kind in the "type" extra when a tile is tapped. onCreate builds the views first (theme, layout,
 * toolbar, tile lookups) and attaches listeners only afterwards, because the listeners use the
 * tile fields that initViews fills. The toolbar's up arrow closes the screen.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.logic.qrcode.barcode.reader.pro.R;

import app.data.constants.AppConsts;
import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

/**
 * Menu of code types to generate. Every tile opens GenerateActivity and passes its AppConsts.HOME_ITEM_
 * value under the "type" extra.
 */
public class SelectGenerationTypeActivity extends AppCompatActivity {

    /**
     * Each tile field is filled by findViewById in initViews and is null until then, so
     * setClickListeners must run after initViews or it throws on the first field.
     */
    private LinearLayout applicationGen;
    private LinearLayout barcodeGen;
    private LinearLayout clipboardGen;
    private LinearLayout emailGen;
    private LinearLayout eventGen;
    private LinearLayout locationGen;
    private LinearLayout phoneGen;
    private LinearLayout smsGen;
    private LinearLayout textGen;
    private LinearLayout urlGen;
    private LinearLayout vcardGen;
    private LinearLayout wifiGen;

    /**
     * All twelve listeners share one Intent. Each tap writes its own value under "type" before
     * starting, and putExtra replaces the earlier value under that key, so a later tap never
     * carries the previous choice. For example, tapping Wi-Fi after Text sends only
     * HOME_ITEM_WIFI.
     */
    private void setClickListeners() {
        final Intent intent = new Intent(this, GenerateActivity.class);
        this.textGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_TEXT);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.vcardGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_CONTACT_CARD);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.urlGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_WEBSITE);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.wifiGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_WIFI);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.emailGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_EMAIL);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.barcodeGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_BARCODE);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.smsGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_SMS);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.phoneGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_PHONE);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.locationGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_LOCATION);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.eventGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_EVENT);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.clipboardGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_CLIPBOARD);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
        this.applicationGen.setOnClickListener(view -> {
            intent.putExtra("type", AppConsts.HOME_ITEM_APP);
            SelectGenerationTypeActivity.this.startActivity(intent);
        });
    }

    /**
     * The theme must be set before setContentView, because views take their colours from the theme
     * when the layout is inflated. When "dark" is unset, its default of false keeps the activity's
     * default theme.
     */
    private void initViews() {
        if (AppPrefs.getInstance(getApplicationContext()).getBoolean("dark", false)) {
            setTheme(R.style.DarkTheme);
        }
        setContentView(R.layout.activity_select_generation_type);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar that setSupportActionBar installed just above;
        // calling it before that line would not give this toolbar.
        getSupportActionBar().setTitle(getString(R.string.menu_generate));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.textGen = findViewById(R.id.text_gen);
        this.vcardGen = findViewById(R.id.vcard_gen);
        this.urlGen = findViewById(R.id.url_gen);
        this.wifiGen = findViewById(R.id.wifi_gen);
        this.emailGen = findViewById(R.id.email_gen);
        this.barcodeGen = findViewById(R.id.barcode_gen);
        this.smsGen = findViewById(R.id.sms_gen);
        this.phoneGen = findViewById(R.id.phone_gen);
        this.locationGen = findViewById(R.id.location_gen);
        this.eventGen = findViewById(R.id.event_gen);
        this.clipboardGen = findViewById(R.id.clipboard_gen);
        this.applicationGen = findViewById(R.id.application_gen);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initViews();
        setClickListeners();
    }

    /**
     * Only the toolbar's up arrow is handled here, and it finishes this screen to go back to the
     * one below it. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
