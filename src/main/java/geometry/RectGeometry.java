/*
 * Collects a three-point rectangle in two stages. The constructor fixes the base line, and the two
 * corners are set later, once the third point is known.
 */
package geometry;

import android.graphics.PointF;

/**
 * The base line of a three-point rectangle, from start to end at the given angle in degrees, and
 * the two far corners that the third point sets. The points are held by reference.
 */
public class RectGeometry {

    private int angle;
    private PointF start;
    private PointF end;
    /**
     * Stays null until setStartCorner is called, and endCorner likewise until setEndCorner is
     * called, so readers cannot count on the corners right after construction.
     */
    private PointF startCorner;
    private PointF endCorner;

    public RectGeometry(int angle, PointF start, PointF end) {
        this.angle = angle;
        this.start = start;
        this.end = end;
    }

    public int getAngle() {
        return angle;
    }

    public PointF getStart() {
        return start;
    }

    public PointF getEnd() {
        return end;
    }

    public PointF getStartCorner() {
        return startCorner;
    }

    /**
     * Stores the reference it is given, so later changes to that PointF move this corner too.
     */
    public void setStartCorner(PointF startCorner) {
        this.startCorner = startCorner;
    }

    public PointF getEndCorner() {
        return endCorner;
    }

    public void setEndCorner(PointF endCorner) {
        this.endCorner = endCorner;
    }
}
