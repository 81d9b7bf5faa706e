/*
 * Recomputes the derived size fields whenever a spinner selection changes. It ignores the selected
 * position i and reads the current unit, DPI and scale positions from the form.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.AdapterView;

class RefreshSelectedListener implements AdapterView.OnItemSelectedListener {
    private final NewProjectFormListener formListener;

    RefreshSelectedListener(NewProjectFormListener newProjectFormListener) {
        this.formListener = newProjectFormListener;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        this.formListener.updateSizeFields(this.formListener.unitSpinner.getSelectedItemPosition(), this.formListener.dpiSpinner.getSelectedItemPosition(), this.formListener.scaleSpinner.getSelectedItemPosition());
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
