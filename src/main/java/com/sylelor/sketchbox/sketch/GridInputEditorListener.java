/*
 * Clamps a grid-size field to the range 3 to 200 on the search, done or next keyboard actions.
 * When the value is already in range, the seek bar is synced from the field text itself. Empty
 * text is handled before any parsing.
 */
package com.sylelor.sketchbox.sketch;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class GridInputEditorListener implements TextView.OnEditorActionListener {

    private final MainMenuListener menuListener;
    private final EditText gridInput;
    private final SeekBar gridSeekBar;


    GridInputEditorListener(MainMenuListener menuListener, EditText gridInput, SeekBar gridSeekBar) {
        this.menuListener = menuListener;
        this.gridInput = gridInput;
        this.gridSeekBar = gridSeekBar;
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            if (v.getText().toString().equals("")) {
                gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3.0F)));
                gridSeekBar.setProgress(3);
            } else if (menuListener.typedSize(gridInput) < 3.0F) {
                gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3.0F)));
                gridSeekBar.setProgress(3);
            } else if (menuListener.typedSize(gridInput) > 200) {
                gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(200f)));
                gridSeekBar.setProgress(200);
            } else {
                // The text is parsed with Float.parseFloat, converted by fromDisplayUnits, and
                // truncated to int for the bar; for example, a converted 12.8 sets progress 12.
                gridSeekBar.setProgress((int) menuListener.mainActivity.fromDisplayUnits(Float
                        .parseFloat(gridInput.getText().toString())));
            }
        }
        // Returning false lets the default editor action proceed after the field has been
        // corrected.
        return false;
    }
}
