/*
 * Reacts to a new dpi choice in the new-project form. It recomputes through the form listener's
 * spinners and helpers and keeps no state of its own.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.AdapterView;

class DpiSelectedListener implements AdapterView.OnItemSelectedListener {
    private final NewProjectFormListener formListener;

    DpiSelectedListener(NewProjectFormListener newProjectFormListener) {
        this.formListener = newProjectFormListener;
    }

    /**
     * While the preset spinner is on positions 4 to 6, that preset is applied again. Otherwise the
     * size fields are only recomputed from the current spinner positions.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // Only positions 4, 5 and 6 pass the test. For example, 5 calls applyPreset(5), while 3 or
        // 7 fall through to updateSizeFields with the unit, dpi and scale positions.
        if (this.formListener.presetSpinner.getSelectedItemPosition() > 3 && this.formListener.presetSpinner.getSelectedItemPosition() < 7) {
            this.formListener.applyPreset(this.formListener.presetSpinner.getSelectedItemPosition());
        } else {
            this.formListener.updateSizeFields(this.formListener.unitSpinner.getSelectedItemPosition(), this.formListener.dpiSpinner.getSelectedItemPosition(), this.formListener.scaleSpinner.getSelectedItemPosition());
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
