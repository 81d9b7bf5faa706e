package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class UnitSelectedListener implements AdapterView.OnItemSelectedListener {
    private final NewProjectFormListener formListener;

    UnitSelectedListener(NewProjectFormListener newProjectFormListener) {
        this.formListener = newProjectFormListener;
    }

    /**
     * This uses the same rows 4 to 6 guard as the preset listener. Position 7 hides the optional
     * sections and moves a preset on 4 to 6 to 2. Every other position shows the sections. The
     * sizes are always refreshed last.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        if (i > 3 && i < 7 && this.formListener.unitSpinner.getSelectedItemPosition() == 7) {
            Toast.makeText(this.formListener.activity, this.formListener.activity.getResources().getString(R.string.change_unit), Toast.LENGTH_SHORT).show();
            this.formListener.presetSpinner.setSelection(2);
        }
        if (i == 7) {
            this.formListener.hideOptionalSections();
            if (this.formListener.presetSpinner.getSelectedItemPosition() > 3 && this.formListener.presetSpinner.getSelectedItemPosition() < 7) {
                this.formListener.presetSpinner.setSelection(2);
            }
        } else {
            this.formListener.showOptionalSections();
        }
        this.formListener.updateSizeFields(this.formListener.unitSpinner.getSelectedItemPosition(), this.formListener.dpiSpinner.getSelectedItemPosition(), this.formListener.scaleSpinner.getSelectedItemPosition());
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
