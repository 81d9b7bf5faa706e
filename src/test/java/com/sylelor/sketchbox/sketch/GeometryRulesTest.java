/*
 * Checks the point rules the shape tools use: direction snapping in cartesian and isometric space,
 * the isometric projection, and snapping to a chord's square corner or triangle apex. Every snap
 * call moves a BrushPoint in place; it takes an anchor or an ArcGeometry and an on/off flag, and
 * the test reads posX and posY afterwards. The Robolectric runner is there so that
 * android.graphics.PointF works on the JVM.
 */
package com.sylelor.sketchbox.sketch;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.brush.BrushUtils;
import app.drawing.BrushPoint;
import geometry.ArcGeometry;
import isometric.IsoProjection;

import static org.junit.Assert.assertEquals;

/**
 * The rules the shape tools snap and project their points by: directions (cartesian and
 * isometric), the isometric projection, and the square and triangle on an arc's chord.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryRulesTest {

    /**
     * About 0.866: the horizontal reach of a unit iso axis tilted 30 degrees.
     */
    private static final float COS30 = (float) Math.cos(Math.toRadians(30));

    /**
     * Allows 0.05 on each coordinate to absorb float rounding in the trigonometry.
     */
    private static void assertAt(float x, float y, BrushPoint point) {
        assertEquals(x, point.posX, 0.05f);
        assertEquals(y, point.posY, 0.05f);
    }

    @Test
    public void directionSnapTurnsPointsNearAnEighthOfATurnOntoItAndKeepsTheirDistance() {
        PointF anchor = new PointF(100, 100);
        BrushPoint nearHorizontal = new BrushPoint(200, 103);
        BrushUtils.snapToAngle(anchor, nearHorizontal, true);
        // (200, 103) lies 1.7 degrees off horizontal and 100.04 away, so it should land at
        // (200.04, 100).
        assertAt(100 + (float) Math.hypot(100, 3), 100, nearHorizontal);

        BrushPoint nearDiagonal = new BrushPoint(30, 166);     // 136.7°, 96.2 away
        BrushUtils.snapToAngle(anchor, nearDiagonal, true);
        // The distance is hypot(70, 66) = 96.21. Split evenly over both axes that is 68.03, giving
        // an expected point of about (31.97, 168.03).
        float d = (float) (Math.hypot(70, 66) / Math.sqrt(2));
        assertAt(100 - d, 100 + d, nearDiagonal);

        // 11.3 degrees off horizontal, which must fall outside the snap window and stay put.
        BrushPoint between = new BrushPoint(200, 120);
        BrushUtils.snapToAngle(anchor, between, true);
        assertAt(200, 120, between);
        BrushPoint switchedOff = new BrushPoint(200, 103);
        // With the flag false, even a point 1.7 degrees off horizontal is left alone.
        BrushUtils.snapToAngle(anchor, switchedOff, false);
        assertAt(200, 103, switchedOff);
    }

    @Test
    public void isometricDirectionSnapUsesTheThirtyDegreeAxes() {
        PointF anchor = new PointF(0, 0);
        // A point 33 degrees off the x axis at distance 100, so 3 degrees from the 30 degree iso
        // axis.
        BrushPoint nearAxis = new BrushPoint(100 * (float) Math.cos(Math.toRadians(33)), 100 * (float) Math.sin(Math.toRadians(33)));
        BrushUtils.snapToIsoAngle(anchor, nearAxis, true);
        // It must turn onto 30 degrees while keeping its distance of 100.
        assertEquals(30, Math.toDegrees(Math.atan2(nearAxis.posY, nearAxis.posX)), 0.1);
        assertEquals(100, Math.hypot(nearAxis.posX, nearAxis.posY), 0.05);

        BrushPoint diagonal = new BrushPoint(50, 50);   // 45° is no isometric direction
        BrushUtils.snapToIsoAngle(anchor, diagonal, true);
        assertAt(50, 50, diagonal);
    }

    @Test
    public void isometricProjectionMapsTheIsoAxesThirtyDegreesBelowTheHorizontal() {
        // Iso x maps to (0.866, 0.5) and iso y to (-0.866, 0.5). With y growing downward, both
        // point below the horizontal.
        assertAt(COS30, 0.5f, IsoProjection.fromIso(new BrushPoint(1, 0)));
        assertAt(-COS30, 0.5f, IsoProjection.fromIso(new BrushPoint(0, 1)));
        // toIso followed by fromIso must give back the same point.
        assertAt(37, -12, IsoProjection.fromIso(IsoProjection.toIso(new BrushPoint(37, -12))));
    }

    @Test
    public void geometrySnapFindsTheSquareAndTheTriangleOnTheChord() {
        // A chord from (0, 0) to (100, 0), 100 long.
        ArcGeometry chord = new ArcGeometry(0, new PointF(0, 0), new PointF(100, 0));
        // (5, 95) is about 7 from (0, 100), the square's corner above the chord's start.
        BrushPoint nearSquare = new BrushPoint(5, 95);
        BrushUtils.snapToShape(chord, nearSquare, true);
        assertAt(0, 100, nearSquare);

        // (55, 80) is about 8.7 from the equilateral apex at (50, 86.6).
        BrushPoint nearApex = new BrushPoint(55, 80);
        BrushUtils.snapToShape(chord, nearApex, true);
        assertAt(50, 100 * COS30, nearApex);

        // (50, 50) is near neither the square nor the apex, so it must not move.
        BrushPoint far = new BrushPoint(50, 50);
        BrushUtils.snapToShape(chord, far, true);
        assertAt(50, 50, far);
        BrushPoint switchedOff = new BrushPoint(5, 95);
        BrushUtils.snapToShape(chord, switchedOff, false);
        assertAt(5, 95, switchedOff);
    }
}
