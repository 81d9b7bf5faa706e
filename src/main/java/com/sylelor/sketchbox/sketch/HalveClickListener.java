/*
 * Halves the main grid size slider of the grid dialog on each tap.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.SeekBar;

class HalveClickListener implements View.OnClickListener {
    final MainMenuListener menuListener;
    final SeekBar seekBar;

    HalveClickListener(MainMenuListener menuListener, SeekBar seekBar) {
        this.menuListener = menuListener;
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(View view) {
        int progress = seekBar.getProgress();
        // Integer division rounds down, so 7 becomes 3 and 5 becomes 2; the slider's own listener
        // then raises anything below 3 to 3.
        seekBar.setProgress(progress / 2);
    }
}
