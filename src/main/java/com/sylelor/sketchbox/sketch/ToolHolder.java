package com.sylelor.sketchbox.sketch;

import app.drawing.PersistedBitmap;
import app.drawing.PointerInfo;

/**
 * Pairs a tool bitmap with its pointer options and the id of the selection frame it came from.
 * Only the bitmap can be replaced after construction.
 */
public class ToolHolder {

    private PersistedBitmap tool;
    private int frameId;
    private PointerInfo options;

    public ToolHolder(PersistedBitmap resource, PointerInfo opts, int frameId) {
        tool = resource;
        options = opts;
        this.frameId = frameId;
    }

    public PersistedBitmap getTool() {
        return tool;
    }

    public int getFrameId() {
        return frameId;
    }

    public PointerInfo getOptions() {
        return options;
    }

    public void setTool(PersistedBitmap persistedBitmap) {
        tool = persistedBitmap;
    }
}
