/*
 * Checks a grid-size field when the keyboard's search, done or next action fires. An empty field,
 * or a size below 3, is reset to 3, and a size above 200 is reset to 200. The text is rewritten in
 * display units, while the seek bar gets the raw value. Other action ids fall straight through.
 */
package com.sylelor.sketchbox.sketch;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class GridEditorActionListener implements TextView.OnEditorActionListener {

    private final MainMenuListener menuListener;
    private final EditText gridInput;
    private final SeekBar gridSeekBar;


    GridEditorActionListener(MainMenuListener menuListener, EditText gridInput, SeekBar gridSeekBar) {
        this.menuListener = menuListener;
        this.gridInput = gridInput;
        this.gridSeekBar = gridSeekBar;
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            // The raw text is tested for emptiness before typedSize is consulted.
            if (v.getText().toString().equals("")) {
                // The field receives toDisplayUnits(3) while the bar receives the plain 3, so the
                // field and the bar hold different units.
                gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3.0F)));
                gridSeekBar.setProgress(3);
            } else if (menuListener.typedSize(gridInput) < 3.0F) {
                gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3.0F)));
                gridSeekBar.setProgress(3);
            } else if (menuListener.typedSize(gridInput) > 200) {
                gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(200f)));
                gridSeekBar.setProgress(200);
            } else {
                gridSeekBar.setProgress((int) main.bigGrid);
            }
        }
        // Returning false leaves the event unconsumed, so the editor's default handling, such as
        // moving focus on next, still runs.
        return false;
    }
}
