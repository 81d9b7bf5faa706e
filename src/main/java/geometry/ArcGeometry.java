/*
 * Stores the two ends of an arc tool's chord and builds direction vectors from them when asked.
 * Nothing is cached, so each vector reflects the current coordinates of the shared PointF objects
 * at the time of the call.
 */
package geometry;

import android.graphics.PointF;

import com.sylelor.sketchbox.sketch.Vector2;

/**
 * The chord of an arc or corner tool, from start to end, with the chord's angle in whole degrees.
 * The points are held by reference.
 */
public class ArcGeometry {

    private int angle;
    private PointF start;
    private PointF end;

    public ArcGeometry(int angle, PointF start, PointF end) {
        this.angle = angle;
        this.start = start;
        this.end = end;
    }

    public PointF getStart() {
        return start;
    }

    public PointF getEnd() {
        return end;
    }

    /**
     * The chord as a vector from start to end, as long as the chord.
     */
    public Vector2 getStartDirection() {
        return new Vector2(start, end);
    }

    /**
     * The chord as a vector from end to start.
     */
    public Vector2 getEndDirection() {
        // Built from the same two points in swapped order, so it is the start direction reversed;
        // each call makes a new Vector2.
        return new Vector2(end, start);
    }
}
