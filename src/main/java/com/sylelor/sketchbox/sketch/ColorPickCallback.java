/*
 * Receives the grid color chosen in the color picker. It stores the color in the one-element array
 * shared with the grid dialog and paints it on the swatch that opened the picker.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

import callbacks.ColorCallback;

class ColorPickCallback implements ColorCallback {
    final GridColorClickListener clickListener;
    final View swatch;

    ColorPickCallback(GridColorClickListener clickListener, View swatch) {
        this.clickListener = clickListener;
        this.swatch = swatch;
    }

    /**
     * Picking a color from the canvas does nothing for the grid color.
     */
    @Override
    public void onPickFromCanvas() {

    }

    @Override
    public void onColorSelected(boolean z, int i) {
        clickListener.colorHolder[0] = i;
        swatch.setBackgroundColor(i);
    }
}
