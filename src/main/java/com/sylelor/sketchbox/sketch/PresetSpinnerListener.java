/*
 * Fills a start field and an end field from a preset spinner choice. Every preset sets start to 1
 * and only the end differs.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class PresetSpinnerListener implements AdapterView.OnItemSelectedListener {

    private final MainMenuListener menuListener;
    private final TextView startText;
    private final TextView endText;


    PresetSpinnerListener(MainMenuListener menuListener, TextView startText, TextView endText) {
        this.menuListener = menuListener;
        this.startText = startText;
        this.endText = endText;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // Positions 0 to 8 set start to 1 and end to 1, 10, 25, 50, 100, 250, 500, 1000 or 10000.
        // Any other position changes nothing.
        if (pos == 0) {
            // String.valueOf writes plain integer text, so position 0 leaves "1" in both fields, a
            // 1:1 pair.
            startText.setText(String.valueOf(1));
            endText.setText(String.valueOf(1));
        } else if (pos == 1) {
            startText.setText(String.valueOf(1));
            endText.setText(String.valueOf(10));
        } else if (pos == 2) {
            startText.setText(String.valueOf(1));
            endText.setText(String.valueOf(25));
        } else if (pos == 3) {
            startText.setText(String.valueOf(1));
            endText.setText(String.valueOf(50));
        } else if (pos == 4) {
            startText.setText(String.valueOf(1));
            endText.setText(String.valueOf(100));
        } else if (pos == 5) {
            startText.setText(String.valueOf(1));
            endText.setText(String.valueOf(250));
        } else if (pos == 6) {
            startText.setText(String.valueOf(1));
            endText.setText(String.valueOf(500));
        } else if (pos == 7) {
            startText.setText(String.valueOf(1));
            endText.setText(String.valueOf(1000));
        } else if (pos == 8) {
            startText.setText(String.valueOf(1));
            // The largest preset, position 8, gives a 1-to-10000 pair. Positions past 8 leave both
            // fields holding whatever was there before.
            endText.setText(String.valueOf(10000));
        }
    }


    /**
     * Clearing the selection leaves both fields untouched.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
