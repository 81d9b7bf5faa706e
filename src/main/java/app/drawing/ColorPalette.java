/*
 * Keeps a palette as a list of ColorItem, filled with twelve built-in colors on construction;
 * addColor puts a new color at the front and refuses one whose int is already listed.
 */
package app.drawing;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ColorPalette {

    @SerializedName("a")
    public ArrayList<ColorItem> colors;

    public ColorPalette() {
        this.colors = ColorPalette.createDefaultColors();
    }

    /**
     * Builds a fresh raw ArrayList on every call, so palettes never share one list.
     */
    public static ArrayList createDefaultColors() {
        ArrayList<ColorItem> result = new ArrayList<>();

        // black
        result.add(new ColorItem(0xff000000));
        // dark grey
        result.add(new ColorItem(0xff444444));
        // gray
        result.add(new ColorItem(0xff888888));
        // light gray
        result.add(new ColorItem(0xffcccccc));
        // white
        result.add(new ColorItem(0xffffffff));
        // blue
        result.add(new ColorItem(0xff0000ff));
        // red
        result.add(new ColorItem(0xffff0000));
        // green
        result.add(new ColorItem(0xff00ff00));
        // yellow
        result.add(new ColorItem(0xffffff00));
        // cyan
        result.add(new ColorItem(0xff00ffff));
        // magenta
        result.add(new ColorItem(0xffff00ff));
        // transparent
        result.add(new ColorItem(0x00000000));

        return result;
    }

    public boolean addColor(int color) {
        boolean exists = false;
        // Compares all 32 bits of the int; adding black, already a default, returns false and
        // leaves the list unchanged.
        for(ColorItem c: colors)
            if (color == c.getValue()) {
                exists = true;
                break;
            }
        if (! exists) {
            // Inserting at index 0 shifts every earlier entry one place back.
            colors.add(0, new ColorItem(color));
            return true;
        }
        else
            return false;
    }

    /**
     * Returns the live list, the same object as the public colors field.
     */
    public ArrayList getColors() {
        return this.colors;
    }
}
