package com.sylelor.sketchbox.sketch;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Checks the width field on every edit and writes the result to widthValid[0], a one-element array
 * shared with the create button's listener.
 */
class WidthTextWatcher implements TextWatcher {
    private final NewProjectFormListener formListener;
    private final boolean[] widthValid;

    WidthTextWatcher(NewProjectFormListener newProjectFormListener, boolean[] valid) {
        this.formListener = newProjectFormListener;
        this.widthValid = valid;
    }

    /**
     * The accepted range is 10 to 4000 inclusive. An empty, too large or too small value sets an
     * error and clears the flag; only a valid value refreshes the derived size fields. The digits
     * are read as a double, so a number beyond int range is too large too.
     */
    public void afterTextChanged(Editable editable) {
        if (this.formListener.widthField.getText().toString().length() == 0) {
            this.formListener.widthField.setError(this.formListener.activity.getResources().getString(R.string.no_valid_val));
            this.widthValid[0] = false;
        } else if (Double.parseDouble(this.formListener.widthField.getText().toString()) > 4000) {
            this.formListener.widthField.setError(this.formListener.activity.getResources().getString(R.string.val_too_big));
            this.widthValid[0] = false;
        } else if (Double.parseDouble(this.formListener.widthField.getText().toString()) < 10) {
            this.formListener.widthField.setError(this.formListener.activity.getResources().getString(R.string.val_too_small));
            this.widthValid[0] = false;
        } else {
            this.widthValid[0] = true;
            this.formListener.widthField.setError(null);
            this.formListener.updateSizeFields(this.formListener.unitSpinner.getSelectedItemPosition(), this.formListener.dpiSpinner.getSelectedItemPosition(), this.formListener.scaleSpinner.getSelectedItemPosition());
        }
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
