/*
 * Adapter for the unit spinner that offers only positions 0, 4 and 7. Those rows are drawn black
 * and enabled. Every other row is grey and reports disabled, so the drop-down cannot select it.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class UnitSpinnerAdapter extends ArrayAdapter<CharSequence> {
    private final NewProjectFormListener formListener;

    UnitSpinnerAdapter(NewProjectFormListener newProjectFormListener, Context context, int i, CharSequence[] items) {
        super(context, i, items);
        this.formListener = newProjectFormListener;
    }

    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        view = super.getDropDownView(i, view, viewGroup);
        TextView textView = (TextView) view;
        if (i == 0 || i == 4 || i == 7) {
            textView.setTextColor(Color.BLACK);
        } else {
            textView.setTextColor(Color.GRAY);
        }
        return view;
    }

    /**
     * Keep this set identical to the one in getDropDownView so that the colour matches what can be
     * picked. For example, position 2 is grey and returns false.
     */
    public boolean isEnabled(int i) {
        if (i == 0 || i == 4 || i == 7) {
            return true;
        }
        return false;
    }
}
