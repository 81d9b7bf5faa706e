/*
 * Callback for canvas moves: a listener handed to main's setAdjustListener is told of the turn by
 * resetView and of zoom and scroll by refreshViewport.
 */
package com.sylelor.sketchbox.sketch;

/**
 * Told when the canvas turns (degrees about a pivot) or zooms and scrolls, so a view laid over the
 * canvas, such as the selection frame, stays in step with it.
 */
public interface TransformListener {
    void onRotationChanged(float rotation, float pivotX, float pivotY);

    void onScaleChanged(float scale, float offsetX, float offsetY);
}
