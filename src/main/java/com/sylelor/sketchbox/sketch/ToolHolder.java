package com.sylelor.sketchbox.sketch;

import app.drawing.PersistedBitmap;
import app.drawing.PointerInfo;

/**
 * Pairs a tool bitmap with its pointer options and an int size. Only the bitmap can be replaced
 * after construction.
 */
public class ToolHolder {

    private PersistedBitmap tool;
    private int size;
    private PointerInfo options;

    public ToolHolder(PersistedBitmap resource, PointerInfo opts, int color) {
        tool = resource;
        options = opts;
        // size holds the third constructor argument as passed.
        size = color;
    }

    public PersistedBitmap getTool() {
        return tool;
    }

    public int getSize() {
        return size;
    }

    public PointerInfo getOptions() {
        return options;
    }

    public void setTool(PersistedBitmap persistedBitmap) {
        tool = persistedBitmap;
    }
}
