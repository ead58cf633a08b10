/*
 * Stand-in for the material colour picker dialog, which no registry here serves: a dialog with red,
 * green and blue sliders, starting at the given colour; its select button hands the chosen opaque
 * colour to the callback and, with auto close, closes the dialog.
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPicker extends Dialog {
    private final SeekBar[] sliders = new SeekBar[3];
    private ColorPickerCallback callback;
    private boolean autoClose;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int[] start = {red, green, blue};
        for (int i = 0; i < 3; i++) {
            sliders[i] = new SeekBar(activity);
            sliders[i].setMax(255);
            sliders[i].setProgress(start[i]);
            layout.addView(sliders[i]);
        }
        Button select = new Button(activity);
        select.setText("Pasirinkti");
        select.setOnClickListener(v -> {
            if (callback != null) callback.onColorChosen(getColor());
            if (autoClose) dismiss();
        });
        layout.addView(select);
        setContentView(layout);
    }

    private int getColor() {
        return Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
    }

    public void enableAutoClose() {
        autoClose = true;
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }
}
