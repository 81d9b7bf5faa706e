/*
 * Exchanges the width and height texts, then refreshes the derived size fields from the current
 * unit, DPI and scale spinners.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

class SwapSizeClickListener implements View.OnClickListener {
    private final NewProjectFormListener formListener;

    SwapSizeClickListener(NewProjectFormListener newProjectFormListener) {
        this.formListener = newProjectFormListener;
    }

    public void onClick(View view) {
        // The width is copied to a String first, because the next line overwrites the width field
        // with the height text.
        String width = this.formListener.widthField.getText().toString();
        this.formListener.widthField.setText(this.formListener.heightField.getText());
        this.formListener.heightField.setText(width);
        this.formListener.updateSizeFields(this.formListener.unitSpinner.getSelectedItemPosition(), this.formListener.dpiSpinner.getSelectedItemPosition(), this.formListener.scaleSpinner.getSelectedItemPosition());
    }
}
