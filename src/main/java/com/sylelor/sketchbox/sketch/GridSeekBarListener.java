/*
 * Keeps a grid-size text field in step with its seek bar. Each progress change writes the value in
 * display units, and any progress below 3 is pushed back up to 3.
 */
package com.sylelor.sketchbox.sketch;

import android.widget.EditText;
import android.widget.SeekBar;

class GridSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final MainMenuListener menuListener;
    private final EditText gridInput;


    GridSeekBarListener(MainMenuListener menuListener, EditText gridInput) {
        this.menuListener = menuListener;
        this.gridInput = gridInput;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (progress < 3) {
            gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3.0F)));
            // This setProgress call fires onProgressChanged again with 3, which takes the else
            // branch, so the correction stops after one extra call.
            seekBar.setProgress(3);
        } else {
            // fromUser is ignored, so progress set by code, as the focus and editor listeners do,
            // also rewrites the field text.
            gridInput.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(progress)));
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
