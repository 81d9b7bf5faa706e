/*
 * Checks the medium-size text field whenever its focus changes, rewriting empty or out-of-range
 * text and moving the slider to match. The typed value is read through menu.typedSize and shown
 * through menu.mainActivity.toDisplayUnits.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

/**
 * Runs on both focus gain and focus loss.
 */
class MediumSizeFocusCheck implements View.OnFocusChangeListener {
    final MainMenuListener menu;
    final EditText sizeText;
    final SeekBar sizeBar;

    MediumSizeFocusCheck(MainMenuListener menu, EditText sizeText, SeekBar sizeBar) {
        this.menu = menu;
        this.sizeText = sizeText;
        this.sizeBar = sizeBar;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Same clamping as SizeFocusCheck: empty becomes 3, and values outside 3..200 go to the
        // nearer bound. Values in range leave the slider at main.mediumGrid.
        if (sizeText.getText().toString().equals("")) {
            sizeText.setText(String.valueOf(menu.mainActivity.toDisplayUnits(3)));
            // The text gets 3 converted to display units while the slider gets the raw 3, so
            // slider progress stays in the base unit.
            sizeBar.setProgress(3);
        } else if (menu.typedSize(sizeText) < 3) {
            sizeText.setText(String.valueOf(menu.mainActivity.toDisplayUnits(3)));
            sizeBar.setProgress(3);
        } else if (menu.typedSize(sizeText) > 200) {
            sizeText.setText(String.valueOf(menu.mainActivity.toDisplayUnits(200.0F)));
            sizeBar.setProgress(200);
        }
        else {
            // The int cast drops any fraction, so 12.7 sets progress 12.
            sizeBar.setProgress((int)main.mediumGrid);
        }
    }
}
