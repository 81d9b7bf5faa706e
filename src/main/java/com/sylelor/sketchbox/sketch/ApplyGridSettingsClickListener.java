/*
 * Applies the grid settings dialog when its apply button is clicked. It copies the typed sizes,
 * the switch, the chosen color, the line width and the shape into the activity fields and
 * main.settings, and rebuilds the grid paint. It then stores the four sizes per sketch in the
 * default SharedPreferences and either shows the grid overlay or removes it. The grid step is
 * computed from currentGridSize, and updateGrid runs after the new paint is built, so the order of
 * these steps matters.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.Map;

class ApplyGridSettingsClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;
    private final EditText currentGridInput;
    private final Switch enabledSwitch;
    /**
     * A one-element holder whose index 0 is read only at click time, so a color picked after this
     * listener was built is still the one saved.
     */
    private final int[] chosenColor;
    /**
     * Its progress is saved as the grid line width, which the new paint reads back as its stroke
     * width.
     */
    private final SeekBar dotSizeSeekBar;
    private final RadioButton cartRadio;
    private final RadioButton isoRadio;
    private final EditText smallGridInput;
    private final EditText medGridInput;
    private final EditText bigGridInput;
    private final Dialog dialog;

    ApplyGridSettingsClickListener(
            MainMenuListener menuListener,
            EditText currentGridInput,
            Switch enabledSwitch,
            int[] chosenColor,
            SeekBar dotSizeSeekBar,
            RadioButton cartRadio,
            RadioButton isoRadio,
            EditText smallGridInput,
            EditText medGridInput,
            EditText bigGridInput,
            Dialog dialog) {

        this.menuListener = menuListener;
        this.currentGridInput = currentGridInput;
        this.enabledSwitch = enabledSwitch;
        this.chosenColor = chosenColor;
        this.dotSizeSeekBar = dotSizeSeekBar;
        this.cartRadio = cartRadio;
        this.isoRadio = isoRadio;
        this.smallGridInput = smallGridInput;
        this.medGridInput = medGridInput;
        this.bigGridInput = bigGridInput;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        // Save the Modified Grid Settings
        // A field left empty or unreadable reads as 0, drawn at the smallest step, 3
        // (SketchView.getGridStep).
        menuListener.mainActivity.currentGridSize = menuListener.typedSize(currentGridInput);
        menuListener.mainActivity.gridEnabled = enabledSwitch.isChecked();
        // The switch value is kept in two places: the activity field that decides show or remove
        // at the end, and the stored settings.
        main.settings.setGridEnabled(menuListener.mainActivity.gridEnabled);
        main.settings.setGridColor(chosenColor[0]);
        // The integer progress is stored as is; for example, progress 4 becomes a stroke width of
        // 4 on the grid paint.
        main.settings.setGridLineWidth(dotSizeSeekBar.getProgress());

        // Save Grid Shape
        if (cartRadio.isChecked())
            main.settings.setGridType("cart");
        else if (isoRadio.isChecked())
            main.settings.setGridType("iso");

        // This must come after currentGridSize is assigned, because the step is derived from the
        // new size. If neither shape radio is checked, the stored grid type keeps its earlier
        // value.
        menuListener.mainActivity.gridStep = menuListener.mainActivity.drawingView
                .getGridStep(menuListener.mainActivity.currentGridSize);

        // Create new Paint for Grid, apply
        // previous options
        menuListener.mainActivity.gridPaint = new Paint();
        // The paint is built from values read back out of main.settings, so it matches what was
        // just saved rather than the raw widgets.
        menuListener.mainActivity.gridPaint.setAntiAlias(true);
        menuListener.mainActivity.gridPaint.setStrokeWidth(main.settings.getGridLineWidth());
        menuListener.mainActivity.gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        menuListener.mainActivity.gridPaint.setColor(main.settings.getGridColor());

        // This runs only after gridStep and gridPaint are replaced, so the redraw sees the new
        // values.
        menuListener.mainActivity.drawingView.updateGrid();

        // Apply the Modified Defined Grid Settings
        main.smallGrid = menuListener.typedSize(smallGridInput);
        // The presets go through typedSize just like the current size, so all four are in the same
        // units. This method applies no range clamp of its own.
        main.mediumGrid = menuListener.typedSize(medGridInput);
        main.bigGrid = menuListener.typedSize(bigGridInput);

        // Get the SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menuListener.mainActivity);
        // Get All Preferences
        Map<?, ?> preferences = prefs.getAll();

        // Keys are the sketch id followed by a suffix; for example, sketch 12 gives "12_big_grid".
        // Only the stored big-grid value decides the type for all four keys. If it is already an
        // Integer, every size is written with putInt, and the cast truncates (3.7 becomes 3).
        // Otherwise every size is written as a float. Keeping the stored type matters because a
        // SharedPreferences getter throws ClassCastException when a key holds a different type.
        if (preferences.get(String.valueOf(menuListener.mainActivity.sketchId) + "_big_grid") != null
                && preferences.get(String.valueOf(menuListener.mainActivity.sketchId) + "_big_grid")
                    .getClass().equals(Integer.class)) {
            // Store to Preferences, keeping the stored int type
            prefs.edit().putInt(String.valueOf(menuListener.mainActivity.sketchId) + "_small_grid",
                    (int) main.smallGrid).apply();
            // Each write opens its own editor and calls apply(), so four separate asynchronous
            // commits are queued.
            prefs.edit().putInt(String.valueOf(menuListener.mainActivity.sketchId) + "_med_grid",
                    (int) main.mediumGrid).apply();
            prefs.edit().putInt(String.valueOf(menuListener.mainActivity.sketchId) + "_big_grid",
                    (int) main.bigGrid).apply();
            prefs.edit().putInt(String.valueOf(menuListener.mainActivity.sketchId) + "_current_grid",
                    (int) menuListener.mainActivity.currentGridSize).apply();
        } else {
            // Store to Preferences
            prefs.edit().putFloat(String.valueOf(menuListener.mainActivity.sketchId) + "_small_grid", main.smallGrid).apply();
            prefs.edit().putFloat(String.valueOf(menuListener.mainActivity.sketchId) + "_med_grid", main.mediumGrid).apply();
            prefs.edit().putFloat(String.valueOf(menuListener.mainActivity.sketchId) + "_big_grid", main.bigGrid).apply();
            prefs.edit().putFloat(String.valueOf(menuListener.mainActivity.sketchId) + "_current_grid",
                    menuListener.mainActivity.currentGridSize).apply();
        }
        // The dialog closes before the overlay changes. The grid is shown when enabled; otherwise
        // gridOverlay is removed from canvasLayout.
        dialog.dismiss();
        if (menuListener.mainActivity.gridEnabled) {
            menuListener.mainActivity.showGrid();
        } else menuListener.mainActivity.canvasLayout.removeView(menuListener.mainActivity.gridOverlay);
    }
}
