/*
 * Opens and drives the new-project form: each click builds an AlertDialog around the prepared form
 * view, fills the preset, unit, scale and DPI spinners, sets up the theme strip and the size
 * fields, and then closes the dialog that launched it. The helper listeners created in onClick all
 * receive this object and call back into updateSizeFields, applyPreset and the show and hide
 * methods, reading the spinners and text fields stored here. updateSizeFields turns a pixel width
 * and height plus three spinner positions into real and scaled size labels, writing the rounding
 * factor it used into the shared multiplier array. The helpers exist only after onClick has
 * attached them, so that method runs before any of the others are reached through the form.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brush.BrushUtils;
import app.drawing.Theme;

import java.util.ArrayList;

/**
 * Opens the new-project form when clicked. It also holds the form's views and the shared
 * multiplier so the helper listeners, which all receive this object, can read and update them.
 */
class NewProjectFormListener implements View.OnClickListener {

    final Spinner dpiSpinner;
    final Spinner unitSpinner;
    final EditText widthField;
    final EditText heightField;
    /**
     * This is a one-element array, so whatever updateSizeFields writes is seen by every holder of
     * the same array. The millimetre and pixel-less metric paths leave it untouched, so it can
     * keep the value from an earlier unit.
     */
    final int[] multiplier;
    /**
     * The dialog that launched this form. onClick dismisses it once the new dialog is showing.
     */
    final Dialog dialog;
    final TextView realWidthView;
    final TextView realHeightView;
    final TextView scaledWidthView;
    final TextView scaledHeightView;
    /**
     * The form layout that every method here searches with findViewById and that onClick places
     * into the new dialog.
     */
    final View formView;
    final Spinner scaleSpinner;
     final Spinner presetSpinner;
     final Theme[] themes;

    final ProjectsActivity activity;

    NewProjectFormListener(ProjectsActivity activity, View formView, EditText widthField, EditText heightField, Spinner unitSpinner, Spinner dpiSpinner, Spinner scaleSpinner, Spinner presetSpinner, Theme[] themes, int[] multiplier, Dialog dialog, TextView realWidthView, TextView realHeightView, TextView scaledWidthView, TextView scaledHeightView) {
        this.activity = activity;
        this.formView = formView;
        this.widthField = widthField;
        this.heightField = heightField;
        this.unitSpinner = unitSpinner;
        this.dpiSpinner = dpiSpinner;
        this.scaleSpinner = scaleSpinner;
        this.presetSpinner = presetSpinner;
        this.themes = themes;
        this.multiplier = multiplier;
        this.dialog = dialog;
        this.realWidthView = realWidthView;
        this.realHeightView = realHeightView;
        this.scaledWidthView = scaledWidthView;
        this.scaledHeightView = scaledHeightView;
    }

     /**
      * Recomputes the real and scaled size labels from the width and height fields. unit, dpi and
      * scale are spinner positions, not values. Unit positions 0-3 are metric, 4-6 are imperial,
      * and anything higher is pixels.
      */
     void updateSizeFields(int unit, int dpi, int scale) {
         try {
             // Positions 0-3 map to 1, 72, 100 and 300.
             float dotsPerInch = 0.0f;

             // Determines dots per inch value
             if (dpi == 0) {
                 // 1 dpi
                 dotsPerInch = 1.0f;
             } else if (dpi == 1) {
                 // 72 dpi (web standard)
                 dotsPerInch = 72.0f;
             } else if (dpi == 2) {
                 // 100 dpi
                 dotsPerInch = 100.0f;
             } else if (dpi == 3) {
                 // 300 dpi (print)
                 dotsPerInch = 300.0f;
             }

             // Empty or non-integer text throws NumberFormatException here, so no label changes
             // and the catch block sets field errors instead.
             int width = Integer.parseInt(widthField.getText().toString());
             // When the width fails to parse, the height is never read here, but the catch still
             // checks both fields.
             int height = Integer.parseInt(heightField.getText().toString());

             // Despite their names, in the centimetre, metre, kilometre and imperial branches
             // these two hold rounded values already multiplied by multiplier[0], not millimetres.
             float sizeMmWidth = 0;
             float sizeMmHeight = 0;
             float realWidthValue = 0;
             float realHeightValue = 0;
             float scaledWidthValue = 0;
             float scaledHeightValue = 0;
             String realUnit = "";
             String scaledUnit = "";

             // Metric system
             if (unit < 4) {
                 // Pixels over dpi give inches, and times 25.4 gives mm. For example, 1000 px at
                 // 72 dpi is 352.78 mm, which the next line truncates to 352.
                 sizeMmWidth = width * 25.4f / dotsPerInch;

                 // Every metric unit shows the real size as whole millimetres.
                 realWidthValue = (int) sizeMmWidth;
                 sizeMmHeight = 25.4f * height / dotsPerInch;

                 realHeightValue = (int) sizeMmHeight;

                 // Millimeters
                 if (unit == 0) {
                     realUnit = "mm";
                     scaledUnit = "mm";

                     // Millimetres keep no decimals. The scaled size is truncated, so 352.78 mm
                     // with a BrushUtils.scaleFor factor of 1 shows as 352.0mm.
                     scaledWidthValue = (int) (sizeMmWidth * BrushUtils.scaleFor(scale));

                     scaledHeightValue = (int) (sizeMmHeight * BrushUtils.scaleFor(scale));
                     // Centimeters
                 } else if (unit == 1) {
                     realUnit = "mm";
                     scaledUnit = "cm";
                     // multiplier[0] sets how many decimals survive Math.round: 10 keeps one, 100
                     // keeps two, 10000 keeps four. It is written into the shared array, so it is
                     // left holding the factor of the last branch taken.
                     multiplier[0] = 10;

                     // For example, 1000 px at 72 dpi with a scale factor of 1 gives round(352.78)
                     // = 353, which the next line divides back to 35.3 cm.
                     sizeMmWidth = (float) Math.round(multiplier[0] * 2.54f * width / dotsPerInch * BrushUtils.scaleFor(scale));

                     scaledWidthValue = sizeMmWidth / multiplier[0];

                     sizeMmHeight = (float) Math.round(multiplier[0] * 2.54f * height / dotsPerInch * BrushUtils.scaleFor(scale));

                     scaledHeightValue = sizeMmHeight / multiplier[0];
                     // Meters
                 } else if (unit == 2) {
                     realUnit = "mm";
                     scaledUnit = "m";
                     multiplier[0] = 100;

                     // For example, 1000 px at 72 dpi with a factor of 1 gives round(35.28) = 35,
                     // shown as 0.35m.
                     sizeMmWidth = (float) Math.round(multiplier[0] * 0.0254f * width / dotsPerInch * BrushUtils.scaleFor(scale));

                     scaledWidthValue = sizeMmWidth / multiplier[0];

                     sizeMmHeight = (float) Math.round(multiplier[0] * 0.0254f * height / dotsPerInch * BrushUtils.scaleFor(scale));

                     scaledHeightValue = sizeMmHeight / multiplier[0];
                     // Kilometers
                 } else if (unit == 3) {
                     realUnit = "mm";
                     scaledUnit = "km";
                     multiplier[0] = 10000;

                     // Kilometres keep four decimals: 1000 px at 72 dpi with a factor of 1 gives
                     // round(3.53) = 4. Then 4 / 10000 as a float prints as 4.0E-4km, since Java's
                     // float text switches to exponent form below 0.001.
                     sizeMmWidth = (float) Math.round(multiplier[0] * 0.0000254f * width / dotsPerInch * BrushUtils.scaleFor(scale));

                     scaledWidthValue = sizeMmWidth / multiplier[0];

                     sizeMmHeight = (float) Math.round(multiplier[0] * 0.0000254f * height / dotsPerInch * BrushUtils.scaleFor(scale));

                     scaledHeightValue = sizeMmHeight / multiplier[0];
                 } else {
                     realUnit = "mm";
                 }

                 // Imperial system
             } else if (unit < 7) {
                 // Four decimals of inches are kept. For example, 1000 px at 72 dpi gives
                 // round(138888.9) / 10000 = 13.8889".
                 multiplier[0] = 10000;

                 // Scale up before rounding to keep the decimals
                 sizeMmWidth = (float) Math.round(multiplier[0] * width / dotsPerInch);

                 // Convert to inches
                 realWidthValue = sizeMmWidth / multiplier[0];

                 // The real size stays in inches for all three imperial units; only the scaled
                 // label changes unit.
                 sizeMmHeight = (float) Math.round(multiplier[0] * height / dotsPerInch);
                 realHeightValue = sizeMmHeight / multiplier[0];

                 // Inches
                 if (unit == 4) {
                     // For example, 1000 px at 72 dpi with a factor of 1 gives round(13888.9) =
                     // 13889, shown as 13.889".
                     realUnit = "\"";
                     scaledUnit = "\"";
                     // This replaces the 10000 used for the real size above, so the scaled inches
                     // keep three decimals.
                     multiplier[0] = 1000;

                     // Scale up before rounding to keep the decimals
                     sizeMmWidth = (float) Math.round(multiplier[0] * width / dotsPerInch * BrushUtils.scaleFor(scale));

                     scaledWidthValue = sizeMmWidth / multiplier[0];

                     sizeMmHeight = (float) Math.round(multiplier[0] * height / dotsPerInch * BrushUtils.scaleFor(scale));

                     scaledHeightValue = sizeMmHeight / multiplier[0];
                     // Feet
                 } else if (unit == 5) {
                     realUnit = "\"";

                     scaledUnit = "ft";
                     // Feet divide inches by 12 and keep two decimals: 1000 px at 72 dpi with a
                     // factor of 1 gives round(115.74) = 116, shown as 1.16ft.
                     multiplier[0] = 100;

                     // Convert to feet
                     sizeMmWidth = (float) Math.round(multiplier[0] * width / dotsPerInch * BrushUtils.scaleFor(scale) / 12.0f);

                     scaledWidthValue = sizeMmWidth / multiplier[0];

                     sizeMmHeight = (float) Math.round(multiplier[0] * height / dotsPerInch * BrushUtils.scaleFor(scale) / 12.0f);

                     scaledHeightValue = sizeMmHeight / multiplier[0];
                     // Miles
                 } else if (unit == 6) {
                     realUnit = "\"";
                     scaledUnit = "mi";
                     // There are 63360 inches to a mile, and four decimals are kept: the same 1000
                     // px at 72 dpi gives round(2.19) = 2, shown as 2.0E-4mi.
                     multiplier[0] = 10000;

                     // Convert to miles
                     sizeMmWidth = (float) Math.round(multiplier[0] * width / dotsPerInch * BrushUtils.scaleFor(scale) / 63360.0f);

                     scaledWidthValue = sizeMmWidth / multiplier[0];

                     sizeMmHeight = (float) Math.round(multiplier[0] * height / dotsPerInch * BrushUtils.scaleFor(scale) / 63360.0f);

                     scaledHeightValue = sizeMmHeight / multiplier[0];
                 }
                 // Pixels
             } else {
                 // No size math runs here. The real labels show "0.0" and the scaled labels show
                 // "0.0px".
                 multiplier[0] = 1;
                 scaledUnit = "px";
             }

             // Update real size in its textviews
             String sizeRealWidth = realWidthValue + realUnit;
             // Concatenating a float always prints at least one decimal, so whole values appear as
             // 352.0 rather than 352.
             realWidthView.setText(sizeRealWidth);
             String sizeRealHeight = realHeightValue + realUnit;

             realHeightView.setText(sizeRealHeight);

             // Update scaled size in its textviews
             String sizeScaledWidth = scaledWidthValue + scaledUnit;
             scaledWidthView.setText(sizeScaledWidth);

             String sizeScaledHeight = scaledHeightValue + scaledUnit;
             scaledHeightView.setText(sizeScaledHeight);

         } catch (NumberFormatException e) {
             // Each field gets at most one error: empty, above 4000 (digits beyond int range too),
             // or below 10, checked in that order. Text that parses but sits within 10..4000 gets
             // no error.
             if (widthField.getText().toString().length() == 0) {
                 // Range errors appear only when some field fails Integer.parseInt. Width 5000
                 // with a valid height updates the labels with no error, while width 5000 with an
                 // empty height gets val_too_big here.
                 widthField.setError(activity.getResources().getString(R.string.no_valid_val));
             } else if (Double.parseDouble(String.valueOf(widthField.getText())) > 4000) {
                 widthField.setError(activity.getResources().getString(R.string.val_too_big));
             } else if (Double.parseDouble(String.valueOf(widthField.getText())) < 10) {
                 widthField.setError(activity.getResources().getString(R.string.val_too_small));
             }

             // The height checks are independent of the width's, so both fields can carry an error
             // at once.
             if (heightField.getText().toString().length() == 0) {
                 heightField.setError(activity.getResources().getString(R.string.no_valid_val));
             } else if (Double.parseDouble(String.valueOf(heightField.getText())) > 4000) {
                 heightField.setError(activity.getResources().getString(R.string.val_too_big));
             } else if (Double.parseDouble(String.valueOf(heightField.getText())) < 10) {
                 heightField.setError(activity.getResources().getString(R.string.val_too_small));
             }
         }
     }

     /**
      * Only views that are VISIBLE become GONE. INVISIBLE sections are left as they are.
      */
     void hideOptionalSections() {
         // The sections are looked up in formView on every call, by the same three IDs that
         // showOptionalSections uses.
         LinearLayout realSizeLinLayout = formView.findViewById(R.id.ll_real_size);
         LinearLayout scaledSizeLinLayout = formView.findViewById(R.id.ll_scaled_size);
         LinearLayout spinnerLinLayout = formView.findViewById(R.id.ll_add_spinners);

         // Hide optional views
         if (realSizeLinLayout.getVisibility() == View.VISIBLE) {
             realSizeLinLayout.setVisibility(View.GONE);
         }

         if (scaledSizeLinLayout.getVisibility() == View.VISIBLE) {
             scaledSizeLinLayout.setVisibility(View.GONE);
         }

         if (spinnerLinLayout.getVisibility() == View.VISIBLE) {
             spinnerLinLayout.setVisibility(View.GONE);
         }
     }

     /**
      * Only GONE sections are shown. A section set to INVISIBLE stays hidden.
      */
     void showOptionalSections() {
         // Only the current state is checked, so a section that was already GONE before
         // hideOptionalSections is shown here as well.
         LinearLayout realSizeLinLayout = formView.findViewById(R.id.ll_real_size);
         LinearLayout scaledSizeLinLayout = formView.findViewById(R.id.ll_scaled_size);
         LinearLayout spinnerLinLayout = formView.findViewById(R.id.ll_add_spinners);

         // Shows optional views
         if (realSizeLinLayout.getVisibility() == View.GONE) {
             realSizeLinLayout.setVisibility(View.VISIBLE);
         }

         if (scaledSizeLinLayout.getVisibility() == View.GONE) {
             scaledSizeLinLayout.setVisibility(View.VISIBLE);
         }

         if (spinnerLinLayout.getVisibility() == View.GONE) {
             spinnerLinLayout.setVisibility(View.VISIBLE);
         }
     }

     /**
      * Fills the width and height fields from a preset spinner position, then refreshes the
      * labels. Positions 0-3 scale the screen size by 0.5, 0.7, 1.0 and 1.15. For example, a
      * 1080x1920 screen at 0.7 gives 756x1344.
      */
     void applyPreset(int position) {
         dpiSpinner.getSelectedItemPosition();
         // Positions beyond those listed keep both values at 0.
         int width = 0, height = 0;
         // Screen sized
         if (position == 0) {
             // The cast truncates, so an odd width at 0.5 loses half a pixel: 1081 gives 540.
             width = (int)(0.5f * activity.screenSize.x);
             height = (int)(0.5f * activity.screenSize.y);
         } else if (position == 1) {
             width = (int)(0.7f * activity.screenSize.x);
             height = (int)(0.7f * activity.screenSize.y);
         } else if (position == 2) {
             width = activity.screenSize.x;
             height = activity.screenSize.y;
         } else if (position == 3) {
             width = (int)(1.15f * activity.screenSize.x);
             height = (int)(1.15f * activity.screenSize.y);
         } else if (position == 4) {
             // Positions 4-6 produce no size. The spinner is moved back to the screen-sized
             // preset, and the fields are still set to 0 below.
             activity.showGoProDialog();

            presetSpinner.setSelection(2);
         } else if (position == 5) {
             activity.showGoProDialog();

            presetSpinner.setSelection(2);
         } else if (position == 6) {
             activity.showGoProDialog();

            presetSpinner.setSelection(2);
         } else if (position == 7) {
             // A fixed 100 by 100 canvas, independent of the screen.
             width = 100;
             height = 100;

         } else if (position == 8) {
             // Position 8 keeps whatever is typed. Empty or overlong text is left as it is, with
             // the error its field's watcher set.
             try {
                 // Valid text is parsed and written back, which still refreshes the labels below,
                 // and leading zeros go: 0100 is rewritten as 100.
                 width = Integer.parseInt(String.valueOf(widthField.getText()));
                 height = Integer.parseInt(String.valueOf(heightField.getText()));
             } catch (NumberFormatException e) {
                 return;
             }
         }

         // setText fires any text watchers on the fields, such as those onClick attaches, before
         // the labels are recomputed.
         widthField.setText(String.valueOf(width));
         heightField.setText(String.valueOf(height));
         // The labels use the current positions of all three spinners, so a preset keeps the
         // chosen unit, DPI and scale.
         updateSizeFields(unitSpinner.getSelectedItemPosition(), dpiSpinner.getSelectedItemPosition(), scaleSpinner.getSelectedItemPosition());
     }

    /**
     * Builds the new-project dialog and wires every form control, then dismisses the dialog this
     * listener was given. It runs on each click, so all listeners and adapters are attached again
     * each time.
     */
    public void onClick(View v) {
        // Set up click listener for orientation swapping image view
        ImageButton orientationSwapButton = formView.findViewById(R.id.ib_orientation_swap);
        orientationSwapButton.setOnClickListener(new SwapSizeClickListener(this));

        // The name field is not read here; it is handed to the show listener below.
        EditText projectNameEditTxt = formView.findViewById(R.id.et_project_name);

        // Spinner element for preset sizes
        ArrayAdapter<CharSequence> presetAdapter = new PresetSpinnerAdapter(this, activity,
                android.R.layout.simple_spinner_item, activity.getResources().getStringArray(R.array.new_file_options_free));
        // Specify the layout to use when the list of choices appears
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(presetAdapter);
        presetSpinner.setOnItemSelectedListener(new PresetSelectedListener(this));
        // Listeners are attached before each setSelection, so these initial selections go through
        // the same handlers as user choices. Position 2 is the full screen size.
        presetSpinner.setSelection(2);

        // Spinner element for diffferent units
        ArrayAdapter<CharSequence> unitAdapter = new UnitSpinnerAdapter(this, activity,
                android.R.layout.simple_spinner_item, activity.getResources().getStringArray(R.array.units_options));
        // Specify the layout to use when the list of choices appears
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        unitSpinner.setOnItemSelectedListener(new UnitSelectedListener(this));
        // Position 7 selects the pixel branch of updateSizeFields.
        unitSpinner.setSelection(7);

        // Spinner element
        ArrayAdapter<CharSequence> scaleAdapter = ArrayAdapter.createFromResource(activity,
                R.array.scale_options, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        scaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Scale positions reach updateSizeFields as the scale argument, which BrushUtils.scaleFor
        // turns into the factor used for every scaled size. Position 0 is selected first.
        scaleSpinner.setAdapter(scaleAdapter);
        scaleSpinner.setOnItemSelectedListener(new RefreshSelectedListener(this));
        scaleSpinner.setSelection(0);

        // Spinner element
        ArrayAdapter<CharSequence> dpiAdapter = ArrayAdapter.createFromResource(activity,
                R.array.dpi_options, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        dpiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        dpiSpinner.setAdapter(dpiAdapter);
        dpiSpinner.setOnItemSelectedListener(new DpiSelectedListener(this));
        dpiSpinner.setSelection(1); // 72dpi

        // The theme list comes fresh from the activity on each click and is shown as a horizontal
        // strip, and ThemeSelectCallback receives the picks.
        ArrayList<Theme> themes = activity.defaultThemes();
        ThemeAdapter themeAdapter = new ThemeAdapter(activity, themes);
        RecyclerView themeRecycler = formView.findViewById(R.id.themes_recycler);
        themeRecycler.setHasFixedSize(true);
        themeRecycler.setAdapter(themeAdapter);
        themeRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        themeAdapter.setListener(new ThemeSelectCallback(this));

        // One-element arrays let the text watchers and the show listener share a mutable flag from
        // inside their separate objects. Each array is passed to both its watcher and the show
        // listener.
        final boolean[] emptyWidthHelper = {false};
        final boolean[] emptyHeightHelper = {false};

        // addTextChangedListener adds to the watchers already on the field, so each click adds
        // another pair, while setOnFocusChangeListener replaces the previous focus listener.
        widthField.addTextChangedListener(new WidthTextWatcher(this, emptyWidthHelper));

        widthField.setOnFocusChangeListener(new WidthFocusListener(this));

        heightField.setOnFocusChangeListener(new HeightFocusListener(this));

        heightField.addTextChangedListener(new HeightTextWatcher(this, emptyHeightHelper));

        // The positive button has no handler of its own here. The show listener receives the
        // dialog, both empty flags and the name field.
        final AlertDialog promptDialog = new AlertDialog.Builder(activity, R.style.RoundedDialog)
                .setTitle(R.string.new_file_title)
                .setView(formView).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, new DismissClickListener(this)).create();

        // Set before show so the listener runs when this dialog first appears.
        promptDialog.setOnShowListener(new CreateDialogShowListener(this, promptDialog, emptyWidthHelper, emptyHeightHelper, projectNameEditTxt));
        promptDialog.show();

        // This runs after promptDialog.show(), so the new form is already up when the dialog that
        // launched it closes.
        dialog.dismiss();
    }
}
