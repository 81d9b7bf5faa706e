/*
 * Converts BrushPoint coordinates between the screen and the isometric grid using two linear maps
 * that undo each other. It writes the result into the point passed in instead of making a new one.
 * project and unproject are other names for fromIso and toIso.
 */
package isometric;

import app.drawing.BrushPoint;

/**
 * Maps points between the screen and isometric space, where the iso grid is square: one iso unit
 * along u runs 30° below the x axis to the right, one along v 30° below it to the left. Both
 * directions change the point in place and return it.
 */
public abstract class IsoProjection {

    /**
     * Worked out once, at about 0.866.
     */
    private static final float COS30 = (float) Math.cos(Math.toRadians(30));

    /**
     * Screen to iso: u = y + x / (2 cos 30°), v = y - x / (2 cos 30°).
     */
    public static BrushPoint toIso(BrushPoint point) {
        // Both inputs are read into locals before either field is overwritten, because the second
        // formula still needs the original x.
        float x = point.posX;
        float y = point.posY;
        // For example, the screen point (1.732, 0) gives u = 1 and v = -1; fromIso turns it back
        // into x = 2 × 0.866 = 1.732 and y = 0.
        point.posX = y + x / (2 * COS30);
        point.posY = y - x / (2 * COS30);
        return point;
    }

    /**
     * Iso to screen: x = (u - v) cos 30°, y = (u + v) / 2.
     */
    public static BrushPoint fromIso(BrushPoint point) {
        float u = point.posX;
        float v = point.posY;
        point.posX = (u - v) * COS30;
        point.posY = (u + v) / 2;
        return point;
    }

    public static BrushPoint unproject(BrushPoint point) {
        return toIso(point);
    }

    public static BrushPoint project(BrushPoint point) {
        return fromIso(point);
    }
}
