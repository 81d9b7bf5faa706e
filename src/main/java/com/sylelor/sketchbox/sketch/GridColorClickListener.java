/*
 * Opens the color picker for the grid color button in the grid dialog. Its callback writes the
 * result into the dialog's shared color array and onto the tapped button.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

import app.dialog.ColorPickerDialog;

class GridColorClickListener implements View.OnClickListener {
    final MainMenuListener menuListener;
    final int[] colorHolder;

    GridColorClickListener(MainMenuListener menuListener, int[] colorHolder) {
        this.menuListener = menuListener;
        this.colorHolder = colorHolder;
    }

    @Override
    public void onClick(View view) {
        ColorPickCallback eventHandler = new ColorPickCallback(this, view);
        // The picker starts from the saved grid color, given for both color arguments, not from a
        // color already picked in this dialog.
        new ColorPickerDialog(menuListener.mainActivity, eventHandler, main.settings.getGridColor(), main.settings.getGridColor()).show();
    }
}
