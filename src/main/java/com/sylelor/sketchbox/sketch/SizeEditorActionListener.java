/*
 * Checks the small grid size typed in the grid dialog when the keyboard sends search, done or
 * next. It rewrites out-of-range text and moves the small slider to match.
 */
package com.sylelor.sketchbox.sketch;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class SizeEditorActionListener implements TextView.OnEditorActionListener {
    final MainMenuListener menuListener;
    final EditText text;
    final SeekBar seekBar;

    SizeEditorActionListener(MainMenuListener menuListener, EditText text, SeekBar seekBar) {
        this.menuListener = menuListener;
        this.text = text;
        this.seekBar = seekBar;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Any other action id is ignored.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT) {
            // Empty text falls back to the smallest size, 3, shown again in display units.
            if (textView.getText().toString().equals("")) {
                text.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3F)));
                seekBar.setProgress(3);
            } else if (menuListener.typedSize(text) < 3F) {
                text.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(3F)));
                seekBar.setProgress(3);
            } else if (menuListener.typedSize(text) > 200F) {
                text.setText(String.valueOf(menuListener.mainActivity.toDisplayUnits(200F)));
                seekBar.setProgress(200);
            } else {
                seekBar.setProgress((int) main.smallGrid);
            }
        }
        // Returning false leaves the action unconsumed, so default handling, such as moving focus
        // on next, still runs.
        return false;
    }
}
