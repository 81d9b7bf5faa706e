/*
 * Checks the size field when the keyboard sends search, done or next, writing a clamped value back
 * to the text and the slider; typedSize and mainActivity come from the MainMenuListener.
 */
package com.sylelor.sketchbox.sketch;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class SizeEditorCheck implements TextView.OnEditorActionListener {
    final MainMenuListener menu;
    final EditText sizeText;
    final SeekBar sizeBar;

    SizeEditorCheck(MainMenuListener menu, EditText sizeText, SeekBar sizeBar) {
        this.menu = menu;
        this.sizeText = sizeText;
        this.sizeBar = sizeBar;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action id leaves both the text and the slider unchanged.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT) {
            // Empty text becomes 3, and values outside 3..200 are set to the nearer bound.
            // Otherwise the slider takes main.mediumGrid.
            if (v.getText().toString().equals("")) {
                // The text gets the size in display units while the slider keeps the raw value, so
                // an empty field shows toDisplayUnits(3) with progress 3.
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
                sizeBar.setProgress((int)main.mediumGrid);
            }
        }
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs.
        return false;
    }
}
