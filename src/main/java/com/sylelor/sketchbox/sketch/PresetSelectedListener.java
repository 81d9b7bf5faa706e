/*
 * Applies the chosen preset through the form listener. Presets 4 to 6 are refused while unit
 * position 7 is selected: a toast asks for a unit change and the spinner is moved to preset 2.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class PresetSelectedListener implements AdapterView.OnItemSelectedListener {
    private final NewProjectFormListener formListener;

    PresetSelectedListener(NewProjectFormListener newProjectFormListener) {
        this.formListener = newProjectFormListener;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        if (i > 3 && i < 7 && this.formListener.unitSpinner.getSelectedItemPosition() == 7) {
            Toast.makeText(this.formListener.activity, this.formListener.activity.getResources().getString(R.string.change_unit), Toast.LENGTH_SHORT).show();
            this.formListener.presetSpinner.setSelection(2);
        }
        // applyPreset receives the original position i in both branches.
        this.formListener.applyPreset(i);
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
