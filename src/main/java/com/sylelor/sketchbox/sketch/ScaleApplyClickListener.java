package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Reads the from and to fields, stores their ratio as the scale, and redraws the grid.
 */
class ScaleApplyClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;
    private final TextView firstText;
    private final TextView secondText;
    private final Dialog dialog;


    ScaleApplyClickListener(MainMenuListener menuListener, TextView firstText, TextView secondText,
                            Dialog dialog) {
        this.menuListener = menuListener;
        this.firstText = firstText;
        this.secondText = secondText;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        menuListener.mainActivity.scaleFrom = Float.parseFloat(firstText
                .getText().toString());
        menuListener.mainActivity.scaleTo = Float.parseFloat(secondText
                .getText().toString());
        // Float division does not throw. From 1 and to 25 give 25.0; a from of 0 gives an infinite
        // factor, or NaN when to is also 0.
        menuListener.mainActivity.scaleFactor = menuListener.mainActivity.scaleTo
                / menuListener.mainActivity.scaleFrom;
        main.settings.setScale(menuListener.mainActivity.scaleFactor);
        dialog.dismiss();
        menuListener.mainActivity.drawingView.updateGrid();
    }
}
