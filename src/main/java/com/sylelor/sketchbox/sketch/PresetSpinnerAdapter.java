/*
 * Adapter for the preset spinner. While unit position 7 is selected, it greys out and disables
 * rows 4 to 6 so they cannot be picked from the drop-down. All other rows keep the default look
 * and stay enabled.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class PresetSpinnerAdapter extends ArrayAdapter<CharSequence> {
    private final NewProjectFormListener formListener;

    PresetSpinnerAdapter(NewProjectFormListener newProjectFormListener, Context context, int i, CharSequence[] items) {
        super(context, i, items);
        this.formListener = newProjectFormListener;
    }

    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        view = super.getDropDownView(i, view, viewGroup);
        TextView textView = (TextView) view;
        // Rows 4 to 6 always get an explicit colour, black whenever the unit is not 7, so a greyed
        // row becomes readable again after the unit changes.
        if (i > 3 && i < 7) {
            if (this.formListener.unitSpinner.getSelectedItemPosition() == 7) {
                textView.setTextColor(Color.GRAY);
            } else {
                textView.setTextColor(Color.BLACK);
            }
        }
        return view;
    }

    public boolean isEnabled(int i) {
        // Example: with unit 7, row 5 returns false and row 3 returns true. With any other unit,
        // every row returns true.
        if (i > 3 && i < 7 && this.formListener.unitSpinner.getSelectedItemPosition() == 7) {
            return false;
        }
        return true;
    }
}
