/*
 * Keeps the size text in step with the slider and holds the slider at 3 or more.
 */
package com.sylelor.sketchbox.sketch;

import android.widget.EditText;
import android.widget.SeekBar;

/**
 * Mirrors the slider into the size text through toDisplayUnits.
 */
class SizeSliderSync implements SeekBar.OnSeekBarChangeListener {
    final MainMenuListener menu;
    final EditText sizeText;

    SizeSliderSync(MainMenuListener menu, EditText sizeText) {
        this.menu = menu;
        this.sizeText = sizeText;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress(3) calls this method again with 3, which takes the else branch, so the
        // correction stops after one step.
        if (progress < 3) {
            sizeText.setText(String.valueOf(menu.mainActivity.toDisplayUnits(3)));
            seekBar.setProgress(3);
        } else {
            sizeText.setText(String.valueOf(menu.mainActivity.toDisplayUnits(progress)));
        }
    }

    /**
     * Touch start and stop need no work, because every update arrives through onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
