package com.sylelor.sketchbox.sketch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import app.drawing.BrushPoint;
import app.drawing.ItemLists;
import app.drawing.PointerInfo;
import app.drawing.TouchPoint;
import geometry.ArcGeometry;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;

public class SketchView extends View {
    private RectF arcBounds;
    int startAngle;
    int sweepAngle;
    private RectF arcBounds2;
    private Double radius;
    TouchPoint currentTouch;
    private ArcGeometry arcChord;
    private TouchPoint previousTouch;
    private float prevX;
    private float prevY;
    ItemLists itemLists;
    private float startX;
    private float startY;
    float x;
    float y;
    public float zoom = 0.0F;
    boolean imperialUnits = false;
    boolean nauticalUnits = false;
    private float touchTolerance = 0.05F;
    PointF anchorPoint = new PointF();
    private int lastAngle = 0;
    boolean clockwise = false;
    Path tempPath = new Path();
    private boolean redrawPending = false;
    public ArrayList shapes = new ArrayList<>();
    final RectF dirtyRect = new RectF(); // dirty area
    Path guidePath = new Path();
    Path previewPath = new Path();
    boolean firstPointSet = false;
    boolean anglePending = false;
    boolean arcToolActive = false;
    boolean threePointArcStarted = false;
    private main host;
    Path helperPath;
    private final Paint overlayPaint;
    public int canvasHeight;
    public int canvasWidth;
    Canvas overlayCanvas;
    public float lineWidth;

    /**
     * Sets dirtyRect to the box between the start point and (f, f2), with each edge clamped into
     * the canvas. startX 50 and f -20 on width 100 give left 0 and right 50.
     */
    private void clampBounds(float f, float f2) {
        float f3 = 0.0f;
        this.dirtyRect.left = Math.min(this.startX, f) < 0.0f ? 0.0f : Math.min(this.startX, f) > ((float) this.canvasWidth) ? (float) this.canvasWidth : Math.min(this.startX, f);
        this.dirtyRect.right = Math.max(this.startX, f) < 0.0f ? 0.0f : Math.max(this.startX, f) > ((float) this.canvasWidth) ? (float) this.canvasWidth : Math.max(this.startX, f);
        this.dirtyRect.top = Math.min(this.startY, f2) < 0.0f ? 0.0f : Math.min(this.startY, f2) > ((float) this.canvasHeight) ? (float) this.canvasHeight : Math.min(this.startY, f2);
        RectF rectF = this.dirtyRect;
        // bottom stays 0 when both y values are above the canvas.
        if (!(Math.max(this.startY, f2) < 0.0f)) {
            f3 = Math.max(this.startY, f2) > ((float) this.canvasHeight) ? (float) this.canvasHeight : Math.max(this.startY, f2);
        }
        rectF.bottom = f3;
    }

    /**
     * Returns a point at the same distance from p's position as pointF. Its angle is the
     * angleDegrees value plus getPointerId(), less a full turn that cos and sin ignore.
     */
    private PointF pointOnArc(PointF pointF, PointerInfo p) {
        float pointf2 = angleDegrees(p.getPosition(), pointF);
        double dd = Math.sqrt(Math.pow(pointF.x - p.getPosition().x, 2.0) +
                Math.pow(pointF.y - p.getPosition().y, 2.0));
        PointF a2 = new PointF();
        final float aa = 360.0f - pointf2;
        a2.set(p.getPosition().x + (float) (Math.cos(Math.toRadians(-(aa - p.getPointerId()))) * dd),
                p.getPosition().y + (float) (dd * Math.sin(Math.toRadians(-(aa - p.getPointerId())))));
        return a2;
    }

    private String formatArea(float f, boolean z, boolean z2) {
        String format;
        if (this.imperialUnits) {
            if (f >= 25899.88d) {
                format = ((double) f) / 2.589988110336E6 + "mi.sq.";
                return format;
            }
            if (f >= 2589.988d) {
                format = ((double) f) / 2.589988110336E6 + "mi.sq";
                return format;
            }
            format = (((double) f) * 10.76364864) + "ft.sq";
            return format;
        } else if (this.nauticalUnits) {
            if (f >= 34299.04d) {
                format = (f / 3.429904E6f) + "nm";
                return format;
            }
            if (f >= 3.429904E6f) {
                format = (f / 3.429904E6f) + "nm";
                return format;
            }
            format = (((double) f) * 10.76364864) + "ft";
            return format;
        } else if (f >= 1E6f) {
            format = String.format(Locale.getDefault(), "%.2f", f / 1E6f) + "km2";
            return format;
        } else if (f > 10000) {
            // f / 1000 / 100 / 10 equals f / 1e6, so 250000 gives "0.2500km2". Exactly 10000 shows
            // as m2.
            format = String.format(Locale.getDefault(), "%.4f", ((double) (f / 1000.0f)) / 100.0 / 10.0) + "km2";
            return format;
        } else {
            format = String.format(Locale.getDefault(), "%.0f", f) + "m2";
            return format;
        }
    }

    private String formatLength(float f, boolean z, boolean z2) {
        String d;
        if (this.imperialUnits) {
            if (f >= 1609.344) {
                d = ((double) f) / 1609.344 + "mi";
                return d;
            }
            if (f >= 160.9344) {
                // f / 160.9344 / 10 equals f / 1609.344, so this range also shows miles.
                d = ((double) f) / 160.9344 / 10.0 + "mi";
                return d;
            }
            // The imperial and nautical results concatenate the raw double without rounding.
            d = ((double) f) * 3.2808399 + "ft";
            return d;
        } else if (this.nauticalUnits) {
            if (f >= 1852) {
                d = f / 1852 + "nm";
                return d;
            }
            if (f >= 185) {
                // f / 185.2 / 10 equals f / 1852.
                d = ((double) f) / 185.2 / 10.0 + "nm";
                return d;
            }
            d = ((double) f) * 3.2808399 + "ft";
            return d;
        } else if (f >= 1000) {
            d = String.format(Locale.getDefault(), "%.2f", f / 1000) + "km";
            return d;
        } else if (f > 100) {
            // Between 100 and 1000 the length still shows in km, with four decimals: 250 gives
            // "0.2500km". Exactly 100 shows in meters. The decimal separator follows the default
            // locale.
            d = String.format(Locale.getDefault(), "%.4f", ((double) f) / 100.0 / 10.0) + "km";
            return d;
        } else {
            d = String.format(Locale.getDefault(), "%.0f", f) + "m";
            return d;
        }
    }

    /**
     * Each set bit is read as row * canvasWidth + column and marked with a 4×4 square in paint1,
     * on the canvas turned by -getPointerId() degrees about p's position. The loop visits every
     * pixel index.
     */
    private void drawGridMarks(PointerInfo p, Canvas canvas, BitSet bitSet, int n, Paint paint1) {
        int i2;
        Paint p2 = new Paint();
        p2.setStyle(android.graphics.Paint.Style.FILL);
        p2.setStrokeWidth(0f);
        p2.setStrokeCap(android.graphics.Paint.Cap.SQUARE);
        p2.setColor(n);
        canvas.rotate(-p.getPointerId(), p.getPosition().x, p.getPosition().y);
        for (int i = 0; i < canvasWidth * canvasHeight; i++) {
            if (bitSet.get(i)) {
                // bit index -> column / row on the canvas
                i2 = i - ((int) Math.round(i / canvasWidth) * canvasWidth);
                // i / canvasWidth is integer division, so the rounding has no effect: i = 250 with
                // width 100 gives row 2, column 50.
                canvas.drawRect(i2 - 2, ((float) Math.round(i / canvasWidth)) - 2.0f, i2 + 2,
                        ((float) Math.round(i / canvasWidth)) + 2.0f, paint1);
                // Together with the loop's i++, this skips the three following bits, so marks in a
                // row are at least 4 indices apart.
                i += 3;
            }
        }
        // Undoes the rotation above; the two rotate calls must stay paired for later drawing.
        canvas.rotate(p.getPointerId(), p.getPosition().x, p.getPosition().y);
    }

    /**
     * Draw three-point arc
     */
    private void drawThreePointArc(float x, float y, boolean mulTouch) {
        boolean arcMode = this.host.threePointArcMode;
        if (arcMode && !this.threePointArcStarted) {
            this.tempPath.reset();
            BrushPoint point = computeSnapPoint(x, y, this.host.snapTolerance, mulTouch);
            // While the modifier is held and no first point is fixed, the anchor follows the
            // snapped point. After firstPointSet becomes true, the modifier no longer moves it.
            if (main.modifierState.isPressed() && !this.firstPointSet) {
                this.helperPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);
                this.anchorPoint.set(point.posX, point.posY);
            } else if (!main.modifierState.isPressed() || this.firstPointSet) {
                if (!this.firstPointSet) {
                    this.firstPointSet = true;
                }

                this.tempPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
                this.tempPath.lineTo(point.posX, point.posY);
                this.tempPath.addCircle(this.anchorPoint.x, this.anchorPoint.y, 8.0f, Path.Direction.CCW);
                this.tempPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);

                this.helperPath.addPath(this.tempPath);
                this.host.showDimension(new Vector2(this.anchorPoint, point), getResources().getString(R.string.arc_3p));
            }
        } else if (arcMode) {
            this.helperPath.reset();
            BrushPoint point = computeSnapPoint(x, y, this.host.snapTolerance, mulTouch);

            //find center of a circle defined by 3 points
            float slope1;
            // centerY divides by slope1, so a vertical chord uses 1E7 in place of an infinite
            // slope and a horizontal one uses 0.00001 in place of zero.
            if (arcChord.getStartPoint().x == arcChord.getEndPoint().x) {
                slope1 = 1E7f;
            } else if (arcChord.getStartPoint().y == arcChord.getEndPoint().y) {
                slope1 = 0.00001f;
            } else {
                slope1 = (arcChord.getStartPoint().y - arcChord.getEndPoint().y) / (arcChord.getStartPoint().x - arcChord.getEndPoint().x);
            }
            float slope2 = (point.posY - arcChord.getStartPoint().y) / (point.posX - arcChord.getStartPoint().x);
            if (Float.isInfinite(slope2)) slope2 = 1E7f;

            // This is where the perpendicular bisectors of start–end and start–point intersect.
            // Collinear points make slope1 equal slope2, so the denominator is zero and the center
            // becomes infinite or NaN.
            float centerX = (slope1 * slope2 * (point.posY - arcChord.getEndPoint().y) + (arcChord.getStartPoint().x + point.posX) * slope1
                    - (arcChord.getStartPoint().x + arcChord.getEndPoint().x) * slope2) / ((slope1 - slope2) * 2.0f);
            float centerY = -(centerX - (arcChord.getStartPoint().x + arcChord.getEndPoint().x) / 2.0f) / slope1
                    + (arcChord.getStartPoint().y + arcChord.getEndPoint().y) / 2.0f;
            float curveRadius = (float) Math.sqrt(Math.pow(arcChord.getStartPoint().x - centerX, 2.0) + Math.pow(arcChord.getStartPoint().y - centerY, 2.0));
            // Nearly collinear points give a huge radius, which is capped at 1E7.
            if (Float.isInfinite(curveRadius)) curveRadius = 1E7f;
            // The bounds cover the whole circle, as addArc expects. The angle below is
            // 2·asin(chord / 2r), the shorter arc from 0 to 180°; a chord equal to the diameter
            // gives 180.
            RectF rectF = new RectF(centerX - curveRadius, centerY - curveRadius, centerX + curveRadius, centerY + curveRadius);

            //start angle of the arc
            float arcStartAngle = angleDegrees(new PointF(centerX, centerY), arcChord.getStartPoint());
            //sweep angle
            float angle = (float) Math.toDegrees(Math.asin((float) Math.sqrt(Math.pow(arcChord.getEndPoint().x - arcChord.getStartPoint().x, 2.0)
                    + Math.pow(arcChord.getEndPoint().y - arcChord.getStartPoint().y, 2.0)) / (curveRadius * 2.0f))) * 2.0f;

            //check if the arc needs to be drawn counter-clockwise
            //rotate the chord so that it lies on the X axis
            float tempAngle = angleDegrees(arcChord.getEndPoint(), arcChord.getStartPoint());
            // Both branches give 180 - a. Adding this to angles measured from the chord end turns
            // the start point to 180°, so the chord lies on the horizontal through the end point
            // and a y comparison tells the side.
            tempAngle = (tempAngle >= 180) ? -tempAngle + 180 : 180 - tempAngle;
            //sum of temp angle and the point's angle gives the point's position relative to the rotated chord
            float radst = (float) Math.sqrt(Math.pow(arcChord.getEndPoint().x - point.posX, 2.0) +
                    Math.pow(arcChord.getEndPoint().y - point.posY, 2.0));
            // Turns the third point about the chord end by tempAngle, keeping its distance radst.
            double bb = angleDegrees(arcChord.getEndPoint(), new PointF(point.posX, point.posY)) + tempAngle;
            PointF posa2 = new PointF(arcChord.getEndPoint().x + (float) Math.cos(Math.toRadians(bb)) * radst,
                    arcChord.getEndPoint().y + radst * (float) Math.sin(Math.toRadians(bb)));
            // Set to 1 when the turned point has a greater y than the chord end. centerSide uses
            // the same test, so the two values are comparable.
            int pointSide = (posa2.y > arcChord.getEndPoint().y) ? 1 : 0;

            // The same turn for the center. Its distance from the chord end is curveRadius,
            // because the end point lies on the circle.
            bb = angleDegrees(arcChord.getEndPoint(), new PointF(centerX, centerY)) + tempAngle;
            posa2 = new PointF(arcChord.getEndPoint().x + (float) Math.cos(Math.toRadians(bb)) * curveRadius,
                    arcChord.getEndPoint().y + curveRadius * (float) Math.sin(Math.toRadians(bb)));
            int centerSide = (posa2.y > arcChord.getEndPoint().y) ? 1 : 0;

            //point on the other side of the chord: invert angle from 360
            float sweep = (pointSide != 0) ? -(360 - angle) : angle;
            //center of the circle on the other side of the chord
            if (centerSide == 0) {
                // Together with the line above: when the third point and the center lie on the
                // same side of the chord, the arc through the point is the longer one (360 -
                // angle). Otherwise it is the shorter one (angle). pointSide sets the sign. Point
                // and center both on the greater-y side give -(360 - angle); point there and
                // center on the other side give -angle.
                sweep = (pointSide == 0) ? 360 - sweep : -angle;
            }

            //draw arc and guides
            this.helperPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
            this.helperPath.lineTo(point.posX, point.posY);
            // A NaN start or sweep, from collinear points or an asin ratio just above 1, skips the
            // arc but still draws the guide line and marks.
            if (!Float.isNaN(arcStartAngle) && !Float.isNaN(sweep)) {
                this.helperPath.addArc(rectF, arcStartAngle, sweep);
            }
            this.helperPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);
            if (!Float.isNaN(centerX) && !Float.isNaN(centerY)) {
                this.helperPath.addCircle(centerX, centerY, 8.0f, Path.Direction.CCW);
            }
            // tempPath is not reset in this phase, so the line and the two marks from the first
            // phase stay visible.
            this.helperPath.addPath(this.tempPath);

            this.host.showDimension(new Vector2(this.anchorPoint, point), getResources().getString(R.string.arc_3p));
        }
    }

    /**
     * Draw angular dimension or define a center and radius of the circle
     */
    private void drawAngularDimension(float x, float y, boolean mulTouch) {
        // && binds tighter than ||, so the first phase runs in circle mode until anglePending, or
        // in angular mode until arcToolActive.
        if (this.host.circleMode && !this.anglePending || this.host.angularDimensionMode && !this.arcToolActive) {
            this.tempPath.reset();

            //snap to grid or first point
            BrushPoint point = computeSnapPoint(x, y, this.host.snapTolerance, mulTouch);
            if (main.modifierState.isPressed() && !this.firstPointSet) {
                //modifier held: create angle start point
                this.helperPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);
                this.anchorPoint.set(point.posX, point.posY);
            } else if (!main.modifierState.isPressed() || this.firstPointSet) {
                if (!this.firstPointSet) {
                    this.firstPointSet = true;
                }

                //create second point of angular dimension
                this.tempPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
                this.tempPath.lineTo(point.posX, point.posY);
                //display both points
                this.tempPath.addCircle(this.anchorPoint.x, this.anchorPoint.y, 8.0f, Path.Direction.CCW);
                this.tempPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);

                this.helperPath.addPath(this.tempPath);
                if (this.host.circleMode) {
                    this.host.showDimension(new Vector2(this.anchorPoint, point), getResources().getString(R.string.circul));
                } else {
                    this.host.showDimension(new Vector2(this.anchorPoint, point), getResources().getString(R.string.angular_dim));
                }
            }
        } else {
            this.helperPath.reset();
            //snap to grid or first point
            BrushPoint point = computeSnapPoint(x, y, this.host.snapTolerance, mulTouch);
            int pointAngle = (int) angleDegrees(this.anchorPoint, new PointF(point.posX, point.posY));
            //if mulTouch is set, keep the arc direction unchanged
            if (!mulTouch) {
                //determine the arc direction from the previous and current angles
                if (this.lastAngle == this.startAngle) {
                    // On the first move away from the start angle, the direction is whichever way
                    // the angle grew.
                    this.clockwise = this.startAngle < pointAngle;
                } else if (this.lastAngle < this.startAngle && pointAngle > this.startAngle && Math.abs(this.lastAngle - pointAngle) < 20) {
                    // Crossing startAngle from below by less than 20° takes the new direction; the
                    // next test does the same from above within 10°.
                    this.clockwise = this.lastAngle < pointAngle;
                } else if (this.lastAngle > this.startAngle && pointAngle < this.startAngle && Math.abs(this.lastAngle - pointAngle) < 10) {
                    this.clockwise = this.lastAngle < pointAngle;
                } else if (Math.abs(this.lastAngle - pointAngle) > 350 && (this.startAngle > 350 || this.startAngle < 10)) {
                    // With the start near 0/360, a jump over 350° is a wrap-around rather than a
                    // reversal, and its sign gives the direction.
                    this.clockwise = (this.lastAngle - pointAngle) > 0;
                }
                // lastAngle is only updated when mulTouch is false, so a multi-touch move keeps
                // both the direction and the previous sweepAngle.
                this.lastAngle = pointAngle;

                pointAngle = (int) angleDegrees(this.anchorPoint, new PointF(point.posX, point.posY));
                //We know anchorPoint and last point angles, determine sweep angle
                int sweep = 0;
                if (this.clockwise && this.startAngle != pointAngle) {
                    // This is (pointAngle - startAngle) mod 360, in the range 0..359: start 350
                    // and point 10 give 20.
                    sweep = (this.startAngle > pointAngle) ? 360 - this.startAngle + pointAngle : pointAngle - this.startAngle;
                } else if (!this.clockwise && this.startAngle != pointAngle) {
                    // Counter-clockwise takes the rest of the turn as a negative value: start 10
                    // and point 350 give -(360 - 340) = -20. Equal angles leave sweep at 0.
                    sweep = 360 - ((this.startAngle > pointAngle) ? 360 - this.startAngle + pointAngle : pointAngle - this.startAngle);
                    sweep = -sweep;
                }
                this.sweepAngle = sweep;
            }

            if (this.host.circleMode) {
                this.helperPath.addArc(this.arcBounds, this.startAngle, this.sweepAngle);
            } else if (this.host.angularDimensionMode) {
                Double dimRadius = Math.sqrt(Math.pow(anchorPoint.x - point.posX, 2.0) + Math.pow(anchorPoint.y - point.posY, 2.0));
                RectF rectF = new RectF(anchorPoint.x - dimRadius.intValue(), anchorPoint.y - dimRadius.intValue(),
                        anchorPoint.x + dimRadius.intValue(), anchorPoint.y + dimRadius.intValue());
                // The lower and upper ends of the arc are taken regardless of the sign of
                // sweepAngle, so the arrows are placed the same way for either direction.
                int nextStart = (sweepAngle < 0) ? startAngle + sweepAngle : startAngle;
                int nextEnd = (sweepAngle < 0) ? startAngle : startAngle + sweepAngle;
                Path rr;
                //arrow head at the start of the dimension arc
                rr = new Path();
                // gg = atan(50 / r) in degrees, so r = 50 gives 45° and r = 500 about 5.7°. Each
                // arrow tip lies on the arc, with its base 6 px to either side at gg inward.
                double gg = Math.toDegrees(Math.atan(50.0 / dimRadius));
                rr.moveTo(anchorPoint.x + (float) (dimRadius * Math.cos(Math.toRadians(nextStart))),
                        anchorPoint.y + (float) (dimRadius * Math.sin(Math.toRadians(nextStart))));
                rr.lineTo(anchorPoint.x + (float) ((dimRadius + 6.0) * Math.cos(Math.toRadians(nextStart + gg))),
                        anchorPoint.y + (float) ((dimRadius + 6.0) * Math.sin(Math.toRadians(nextStart + gg))));
                rr.lineTo(anchorPoint.x + (float) ((dimRadius - 6.0) * Math.cos(Math.toRadians(nextStart + gg))),
                        anchorPoint.y + (float) ((dimRadius - 6.0) * Math.sin(Math.toRadians(nextStart + gg))));
                rr.lineTo(anchorPoint.x + (float) (dimRadius * Math.cos(Math.toRadians(nextStart))),
                        anchorPoint.y + (float) (dimRadius * Math.sin(Math.toRadians(nextStart))));
                rr.close();
                helperPath.addPath(rr);

                //arrow head at the end of the dimension arc
                rr = new Path();
                rr.moveTo(anchorPoint.x + (float) (dimRadius * Math.cos(Math.toRadians(nextEnd))),
                        anchorPoint.y + (float) (dimRadius * Math.sin(Math.toRadians(nextEnd))));
                rr.lineTo(anchorPoint.x + (float) ((dimRadius + 6.0) * Math.cos(Math.toRadians(nextEnd - gg))),
                        anchorPoint.y + (float) ((dimRadius + 6.0) * Math.sin(Math.toRadians(nextEnd - gg))));
                rr.lineTo(anchorPoint.x + (float) ((dimRadius - 6.0) * Math.cos(Math.toRadians(nextEnd - gg))),
                        anchorPoint.y + (float) ((dimRadius - 6.0) * Math.sin(Math.toRadians(nextEnd - gg))));
                rr.lineTo(anchorPoint.x + (float) (dimRadius * Math.cos(Math.toRadians(nextEnd))),
                        anchorPoint.y + (float) (dimRadius * Math.sin(Math.toRadians(nextEnd))));
                rr.close();
                helperPath.addPath(rr);

                if (sweepAngle < 0) {
                    // The arc is trimmed by the truncated gg at both ends so it meets the arrow
                    // bases. If 2·gg exceeds |sweepAngle|, the trimmed sweep changes sign.
                    helperPath.addArc(rectF, startAngle - (int) Math.toDegrees(Math.atan(50.0 / dimRadius)), sweepAngle + (int) Math.toDegrees(Math.atan(50.0 / dimRadius)) * 2);
                } else {
                    helperPath.addArc(rectF, startAngle + (int) Math.toDegrees(Math.atan(50.0 / dimRadius)), sweepAngle - (int) Math.toDegrees(Math.atan(50.0 / dimRadius)) * 2);
                }
            }

            //Add moving line and circles to the path
            this.helperPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
            this.helperPath.lineTo(point.posX, point.posY);
            // A1 and A2 are where the start and end angles meet a circle around anchorPoint whose
            // radius is half the height of arcBounds.
            PointF A1 = new PointF(this.anchorPoint.x + (float) ((arcBounds.height() / 2) * Math.cos(Math.toRadians(startAngle))),
                    this.anchorPoint.y + (float) ((arcBounds.height() / 2) * Math.sin(Math.toRadians(startAngle))));
            PointF A2 = new PointF(this.anchorPoint.x + (float) ((arcBounds.height() / 2) * Math.cos(Math.toRadians(startAngle + sweepAngle))),
                    this.anchorPoint.y + (float) ((arcBounds.height() / 2) * Math.sin(Math.toRadians(startAngle + sweepAngle))));
            //add helper line and points
            this.helperPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
            this.helperPath.lineTo(A1.x, A1.y);
            this.helperPath.addCircle(A1.x, A1.y, 8, Path.Direction.CCW);
            this.helperPath.addCircle(A2.x, A2.y, 8, Path.Direction.CCW);
            this.helperPath.addCircle(point.posX, point.posY, 14, Path.Direction.CCW);

            // radius and arcBounds2 follow the current point on every call, and the bounds use the
            // radius truncated to whole pixels.
            this.radius = Math.sqrt(Math.pow(this.anchorPoint.x - point.posX, 2.0) +
                    Math.pow(this.anchorPoint.y - point.posY, 2.0));
            float l = this.anchorPoint.x - this.radius.intValue();
            float t = this.anchorPoint.y - this.radius.intValue();
            float rr = this.anchorPoint.x + this.radius.intValue();
            float bb = this.anchorPoint.y + this.radius.intValue();
            this.arcBounds2 = new RectF(l, t, rr, bb);

            this.helperPath.addPath(this.tempPath);
            if (this.host.circleMode) {
                this.host.showDimension(new Vector2(this.anchorPoint, point), getResources().getString(R.string.circul));
            } else {
                this.host.showDimension(new Vector2(this.anchorPoint, point), getResources().getString(R.string.angular_dim));
            }
        }
    }
}
