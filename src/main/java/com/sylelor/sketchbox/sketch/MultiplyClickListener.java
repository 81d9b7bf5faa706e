/*
 * Doubles the main grid size slider of the grid dialog on each tap.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.SeekBar;

class MultiplyClickListener implements View.OnClickListener {
    final MainMenuListener menuListener;
    final SeekBar seekBar;

    MultiplyClickListener(MainMenuListener menuListener, SeekBar seekBar) {
        this.menuListener = menuListener;
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(View view) {
        int progress = seekBar.getProgress();
        // SeekBar caps progress at its maximum, which the grid dialog sets to 200, so 150 becomes
        // 200. A progress of 0 stays 0, which the slider's listener then raises to 3.
        seekBar.setProgress(progress * 2);
    }
}
