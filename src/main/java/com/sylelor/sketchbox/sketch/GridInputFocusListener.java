/*
 * Clamps a grid-size field to the range 3 to 200 on every focus change. An in-range value is
 * copied to the seek bar after converting the field text back from display units.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

class GridInputFocusListener implements View.OnFocusChangeListener {

    private final MainMenuListener menuListener;
    private final EditText gridInput;
    private final SeekBar gridSeekBar;


    GridInputFocusListener(MainMenuListener menuListener, EditText gridInput, SeekBar gridSeekBar) {
        this.menuListener = menuListener;
        this.gridInput = gridInput;
        this.gridSeekBar = gridSeekBar;
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The clamp runs on gaining and losing focus alike, because hasFocus is ignored.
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
            // For example, a field value that fromDisplayUnits turns into 40.6 moves the bar to
            // 40; the cast drops the fraction.
            gridSeekBar.setProgress((int) menuListener.mainActivity.fromDisplayUnits(Float
                    .parseFloat(gridInput.getText().toString())));
        }
    }
}
