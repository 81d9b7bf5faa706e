/*
 * A callback interface only. The color dialog chooses which method to call and expects nothing
 * back.
 */
package callbacks;

/**
 * What ColorPickerDialog reports: the chosen color on OK, with whether it was new to the color
 * history, and a request to pick the color from the canvas instead.
 */
public interface ColorCallback {

    void onColorSelected(boolean added, int color);

    void onPickFromCanvas();
}
