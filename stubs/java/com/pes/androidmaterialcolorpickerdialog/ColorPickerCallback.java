// Stand-in for com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback (a colour picker
// dialog library that can't be had here): a small interface written for this project, not the library.
package com.pes.androidmaterialcolorpickerdialog;

/** Told the colour chosen in a ColorPicker. */
public interface ColorPickerCallback {
    void onColorChosen(int color);
}
