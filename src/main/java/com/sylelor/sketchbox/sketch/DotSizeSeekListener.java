/*
 * Keeps the grid dot size slider of the grid dialog at 1 or more; the slider is also handed to the
 * dialog's OK handler.
 */
package com.sylelor.sketchbox.sketch;

import android.widget.SeekBar;

class DotSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainMenuListener menuListener;

    DotSizeSeekListener(MainMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // Progress 0 snaps to 1; setProgress calls this method again with 1, which passes the
        // check.
        if (progress < 1) {
            seekBar.setProgress(1);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
