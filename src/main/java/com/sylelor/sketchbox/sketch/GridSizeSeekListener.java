/*
 * Mirrors the main grid size slider of the grid dialog into its text field in display units,
 * keeping the slider at 3 or more.
 */
package com.sylelor.sketchbox.sketch;

import android.widget.EditText;
import android.widget.SeekBar;

class GridSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainMenuListener menuListener;
    final EditText text;

    GridSizeSeekListener(MainMenuListener menuListener, EditText text) {
        this.menuListener = menuListener;
        this.text = text;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean b) {
        // Below 3, the field shows 3, the current grid size becomes 3 and the slider snaps to 3.
        // That setProgress call re-enters this method with 3, which then takes the else branch. At
        // 3 or more only the field changes, not the current size.
        if (progress < 3) {
            text.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3F)));
            menuListener.mainActivity.currentGridSize = 3;
            bar.setProgress(3);
        } else {
            text.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(progress)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
