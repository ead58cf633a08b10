/* Stand-in for the material colour picker dialog (not served by any registry here): gets the chosen colour. */
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
