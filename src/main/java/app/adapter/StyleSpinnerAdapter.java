/*
 * Fills a spinner with NamedValue line styles and draws every row the same way, both the closed
 * spinner and the dropped-down list. The superclass inflates or reuses the row, and bind then sets
 * its name and drawable.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.drawing.NamedValue;

/**
 * Spinner rows of line styles: each row's text view shows the style's name with its drawable,
 * the NamedValue's value, on the left.
 */
public class StyleSpinnerAdapter extends ArrayAdapter<NamedValue> {

    /**
     * Id of the TextView inside each row layout. bind looks it up on every row.
     */
    private final int textViewId;

    public StyleSpinnerAdapter(Activity activity, int layout, int textViewId, ArrayList<NamedValue> styles) {
        super(activity, layout, textViewId, styles);
        this.textViewId = textViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    private View bind(int position, View row) {
        NamedValue style = getItem(position);
        TextView text = row.findViewById(textViewId);
        text.setText(style.getName());
        // A null value gives 0, which clears the left drawable. Without this, a reused row would
        // keep the drawable of the style it showed before.
        text.setCompoundDrawablesWithIntrinsicBounds(style.getValue() == null ? 0 : style.getValue(), 0, 0, 0);
        return row;
    }
}
