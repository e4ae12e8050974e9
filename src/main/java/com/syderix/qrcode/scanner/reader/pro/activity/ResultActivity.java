/*
 * Builds the result screen from five string extras. The type titles the toolbar, and the stored
 * text goes through AppUtils.parseResult for the shown text. The image comes either from the saved
 * file or from BarcodeBitmapTask drawing the code again. The redraw runs as a task whose listener
 * fills the image view once the bitmap is ready, so the view stays empty until then.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syderix.qrcode.scanner.reader.pro.utility.AppUtils;
import com.syderix.qrcode.scanner.reader.pro.utility.BarcodeBitmapTask;
import com.syderix.qrcode.scanner.reader.pro.utility.ParsedResult;
import com.logic.qrcode.barcode.reader.pro.R;

import java.io.File;

import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

/**
 * Shows one scanned or created code as ResultNavigator.openResult hands it on: the format as
 * the title, the parsed text, and the stored photo or the code drawn again.
 */
public class ResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, like on the other screens.
        if (AppPrefs.getInstance(getApplicationContext()).getBoolean("dark", false))
            setTheme(R.style.DarkTheme);
        setContentView(R.layout.activity_result);

        // All five extras are read as strings: isStoreImage holds "true" or "false" as text, and
        // color holds an integer as text for Integer.parseInt below.
        Bundle extras = getIntent().getExtras();
        String type = extras.getString("currentType_");
        String resultStr = extras.getString("resultStr_");
        String imageFile = extras.getString("imageFile_");
        String isStoreImage = extras.getString("isStoreImage_");
        String color = extras.getString("currentColor_");

        Toolbar toolbar = findViewById(R.id.toolbar_result);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(type);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ParsedResult parsedResult = AppUtils.parseResult(resultStr, this);
        TextView resultText = findViewById(R.id.result_text);
        resultText.setText(parsedResult.getDisplayText());

        ImageView resultImage = findViewById(R.id.result_image);
        // This falls back to the redraw when the flag is not "true", or when the path is missing
        // or no longer names a file, e.g. a stored photo that was deleted.
        if ("true".equals(isStoreImage) && imageFile != null && new File(imageFile).isFile()) {
            resultImage.setImageBitmap(BitmapFactory.decodeFile(imageFile));
        } else {
            // No photo: draw the code again in its format and colour
            BarcodeBitmapTask.setBarcodeColor(Integer.parseInt(color));
            BarcodeBitmapTask barcodeBitmapTask = new BarcodeBitmapTask();
            // The full stored text is handed to the task together with the same type that titles
            // the toolbar.
            barcodeBitmapTask.setData(resultStr, type);
            barcodeBitmapTask.setOnBitmapReadyListener(new BarcodeBitmapTask.OnBitmapReadyListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    resultImage.setImageBitmap(bitmap);
                }
            });
            barcodeBitmapTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, returning to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
