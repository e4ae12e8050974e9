// Stand-in for com.pes.androidmaterialcolorpickerdialog.ColorPicker (a colour picker dialog
// library that can't be had here): a small class written for this project, not the library.
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Window;
import android.widget.SeekBar;

/** A dialog with red, green and blue bars; its OK button hands the colour to the callback. */
public class ColorPicker extends Dialog {

    private final SeekBar redSeekBar;
    private final SeekBar greenSeekBar;
    private final SeekBar blueSeekBar;
    private ColorPickerCallback callback;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // the content is set here, so the views can be looked up before show()
        setContentView(R.layout.materialcolorpicker__dialog);

        redSeekBar = findViewById(R.id.redSeekBar);
        greenSeekBar = findViewById(R.id.greenSeekBar);
        blueSeekBar = findViewById(R.id.blueSeekBar);
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);

        findViewById(R.id.okColorButton).setOnClickListener(v -> {
            if (callback != null) {
                callback.onColorChosen(getColor());
            }
        });
    }

    /** The colour the bars show, opaque. */
    public int getColor() {
        return Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }
}
