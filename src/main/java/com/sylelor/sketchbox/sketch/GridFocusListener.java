/*
 * Applies the same 3-to-200 clamp to a grid-size field whenever its focus changes. Empty or
 * too-small values become 3 and too-large values become 200, with the text in display units and
 * the seek bar in raw units.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

class GridFocusListener implements View.OnFocusChangeListener {

    private final MainMenuListener menuListener;
    private final EditText gridInput;
    private final SeekBar gridSeekBar;


    GridFocusListener(MainMenuListener menuListener, EditText gridInput, SeekBar gridSeekBar) {
        this.menuListener = menuListener;
        this.gridInput = gridInput;
        this.gridSeekBar = gridSeekBar;
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // hasFocus is never read, so the clamp runs both when the field gains focus and when it
        // loses it.
        if (gridInput.getText().toString().equals("")) {
            gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3.0F)));
            gridSeekBar.setProgress(3);
        } else if (menuListener.typedSize(gridInput) < 3.0F) {
            gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3.0F)));
            gridSeekBar.setProgress(3);
        } else if (menuListener.typedSize(gridInput) > 200) {
            gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(200f)));
            gridSeekBar.setProgress(200);
        } else {
            // Only values between 3 and 200 inclusive reach this branch; both bounds are kept.
            gridSeekBar.setProgress((int) main.bigGrid);
        }
    }
}
