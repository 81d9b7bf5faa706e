/*
 * Applies a drawing scale from two number fields. The ratio second divided by first becomes
 * scaleFactor, which is saved to settings, and then the grid is rebuilt.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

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
        float from, to;
        try {
            from = Float.parseFloat(firstText.getText().toString());
            to = Float.parseFloat(secondText.getText().toString());
        } catch (NumberFormatException e) {
            // An empty or unreadable field changes no scale; the dialog stays open to correct it.
            return;
        }
        menuListener.mainActivity.scaleFrom = from;
        menuListener.mainActivity.scaleTo = to;
        // For example, 1 and 50 give 50.0, and swapping them gives 0.02. A first value of 0 is not
        // rejected: float division then yields Infinity, or NaN when both are 0.
        menuListener.mainActivity.scaleFactor = menuListener.mainActivity.scaleTo
                / menuListener.mainActivity.scaleFrom;
        main.settings.setScale(menuListener.mainActivity.scaleFactor);
        // The order is save, close, then updateGrid, so the grid is rebuilt with the stored
        // factor.
        dialog.dismiss();
        menuListener.mainActivity.drawingView.updateGrid();
    }
}
