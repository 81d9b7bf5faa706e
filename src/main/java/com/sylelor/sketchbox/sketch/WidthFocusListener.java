/*
 * Fills an empty width field when it loses focus. It uses the activity's screen width when that is
 * known and positive, otherwise 700. A field that still holds text keeps it.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.EditText;

class WidthFocusListener implements View.OnFocusChangeListener {
    private final NewProjectFormListener formListener;

    WidthFocusListener(NewProjectFormListener newProjectFormListener) {
        this.formListener = newProjectFormListener;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) view;
            if (editText.getText().toString().length() == 0) {
                // A null screenSize or an x of 0 or less both fall back to 700.
                if (this.formListener.activity.screenSize == null || this.formListener.activity.screenSize.x <= 0) {
                    editText.setText("700");
                } else {
                    editText.setText(String.valueOf(this.formListener.activity.screenSize.x));
                }
            }
        }
    }
}
