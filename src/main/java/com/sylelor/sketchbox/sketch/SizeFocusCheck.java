package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

/**
 * Runs on both focus gain and focus loss.
 */
class SizeFocusCheck implements View.OnFocusChangeListener {
    final MainMenuListener menu;
    final EditText sizeText;
    final SeekBar sizeBar;

    SizeFocusCheck(MainMenuListener menu, EditText sizeText, SeekBar sizeBar) {
        this.menu = menu;
        this.sizeText = sizeText;
        this.sizeBar = sizeBar;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Empty text becomes the display size for 3. Typed values, converted back with
        // fromDisplayUnits, are clamped to 3..200 and written back. Values in range leave the
        // slider at main.smallGrid.
        if (sizeText.getText().toString().equals("")) {
            sizeText.setText(String.valueOf(menu.mainActivity.toDisplayUnits(3)));
            sizeBar.setProgress(3);
        } else if (menu.typedSize(sizeText) < 3) {
            sizeText.setText(String.valueOf(menu.mainActivity.toDisplayUnits(3)));
            sizeBar.setProgress(3);
        } else if (menu.typedSize(sizeText) > 200) {
            sizeText.setText(String.valueOf(menu.mainActivity.toDisplayUnits(200.0F)));
            sizeBar.setProgress(200);
        }
        else {
            sizeBar.setProgress((int)main.smallGrid);
        }
    }
}
