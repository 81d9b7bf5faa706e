/*
 * Swaps the texts of two fields on click.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.TextView;

class SwapTextClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;
    private final TextView firstText;
    private final TextView secondText;


    SwapTextClickListener(MainMenuListener menuListener, TextView firstText, TextView secondText) {
        this.menuListener = menuListener;
        this.firstText = firstText;
        this.secondText = secondText;
    }


    @Override
    public void onClick(View v) {
        // The first text is copied to a String before it is overwritten; without this copy, both
        // fields would end up holding the second text.
        String temp = firstText.getText().toString();
        firstText.setText(secondText.getText());
        secondText.setText(temp);
    }
}
