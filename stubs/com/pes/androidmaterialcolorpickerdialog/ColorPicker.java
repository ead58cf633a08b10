/*
 * Stand-in for the material colour picker dialog, which no registry here serves: a dialog with a
 * preview and red, green and blue sliders, starting at the given colour; its select button hands
 * the chosen opaque colour to the callback and, with auto close, closes the dialog.
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPicker extends Dialog {
    private final SeekBar[] sliders = new SeekBar[3];
    private final View preview;
    private ColorPickerCallback callback;
    private boolean autoClose;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(activity);
        layout.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, 120);
        int[] start = {red, green, blue};
        for (int i = 0; i < 3; i++) {
            sliders[i] = new SeekBar(activity);
            sliders[i].setMax(255);
            sliders[i].setProgress(start[i]);
            sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    preview.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(sliders[i]);
        }
        preview.setBackgroundColor(getColor());
        Button select = new Button(activity);
        select.setText("Pasirinkti");
        select.setOnClickListener(v -> {
            if (callback != null) callback.onColorChosen(getColor());
            if (autoClose) dismiss();
        });
        layout.addView(select);
        setContentView(layout);
    }

    public int getColor() {
        return Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
    }

    public void enableAutoClose() {
        autoClose = true;
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }
}
