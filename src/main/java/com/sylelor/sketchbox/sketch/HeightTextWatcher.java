package com.sylelor.sketchbox.sketch;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Checks the height field on every edit and writes the result to heightValid[0], a one-element
 * array shared with the create button's listener.
 */
class HeightTextWatcher implements TextWatcher {
    private final NewProjectFormListener formListener;
    private final boolean[] heightValid;

    HeightTextWatcher(NewProjectFormListener newProjectFormListener, boolean[] valid) {
        this.formListener = newProjectFormListener;
        this.heightValid = valid;
    }

    /**
     * The accepted range is 10 to 4000 inclusive. An empty, too large or too small value sets an
     * error and clears the flag; only a valid value refreshes the derived size fields. The digits
     * are read as a double, so a number beyond int range is too large too.
     */
    public void afterTextChanged(Editable editable) {
        if (this.formListener.heightField.getText().toString().length() == 0) {
            this.formListener.heightField.setError(this.formListener.activity.getResources().getString(R.string.no_valid_val));
            this.heightValid[0] = false;
        } else if (Double.parseDouble(this.formListener.heightField.getText().toString()) > 4000) {
            this.formListener.heightField.setError(this.formListener.activity.getResources().getString(R.string.val_too_big));
            this.heightValid[0] = false;
        } else if (Double.parseDouble(this.formListener.heightField.getText().toString()) < 10) {
            this.formListener.heightField.setError(this.formListener.activity.getResources().getString(R.string.val_too_small));
            this.heightValid[0] = false;
        } else {
            this.heightValid[0] = true;
            this.formListener.heightField.setError(null);
            this.formListener.updateSizeFields(this.formListener.unitSpinner.getSelectedItemPosition(), this.formListener.dpiSpinner.getSelectedItemPosition(), this.formListener.scaleSpinner.getSelectedItemPosition());
        }
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
