/*
 * Builds shape outlines for a drawing tool by appending geometry to an android.graphics.Path from
 * a type string, a fixed anchor (origin) and a drag position (point). addShape draws only the
 * outline. addShapeWithGuides draws nearly the same outline and adds small marker circles at the
 * control points. Rectangles, lines, circles and ellipses come straight from the two points. The
 * isometric rectangles send the points through IsoProjection.unproject and project to find their
 * corners, while the isometric ovals lay an axis along one of three fixed directions and fit four
 * circular arcs to it. Neither method resets path, and the iso oval cases overwrite the caller's
 * BrushPoint with a fitted axis end.
 */
package callbacks;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.sylelor.sketchbox.sketch.Vector2;

import app.drawing.BrushPoint;

import app.brush.BrushUtils;

import isometric.IsoProjection;

/**
 * Has no fields, so calls share no state beyond the objects passed in; the abstract modifier only
 * stops the class itself from being instantiated.
 */
public abstract class ShapePaths {

    /**
     * Each case only appends contours to path, so anything already in it stays. origin is read but
     * never written. point is read by every case and rewritten by the iso_oval and iso_oval_2
     * cases when one of their angle branches runs. A type that matches no case leaves path
     * unchanged.
     */
    public static void addShape(String type, Path path, PointF origin, BrushPoint point) {
        // Scratch path filled only by the two iso rectangle cases, which build a closed quad here
        // and then copy it into path with addPath; the other cases leave it empty.
        Path tmp = new Path();
        switch (type) {
            case "rect_center":
                // Half width and half height are the absolute offsets of point from origin, so the
                // rectangle is centred on origin whichever side the drag went. Example: origin
                // (100,100), point (130,80) gives left 70, top 80, right 130, bottom 120.
                path.addRect(
                        new RectF(origin.x - Math.abs(origin.x - point.posX),
                                origin.y - Math.abs(origin.y - point.posY),
                                origin.x + Math.abs(origin.x - point.posX),
                                origin.y + Math.abs(origin.y - point.posY)), Path.Direction.CCW);

                break;
            case "rect_diag":
                // Sorts the two points into left, top, right and bottom so addRect gets the
                // smaller values first for any drag direction. The comparisons are strict, so when
                // the points share an x or a y no branch runs and nothing is added.
                if (origin.x < point.posX && origin.y < point.posY) {
                    path.addRect(origin.x, origin.y, point.posX, point.posY, Path.Direction.CCW);
                } else if (origin.x > point.posX && origin.y > point.posY) {
                    path.addRect(point.posX, point.posY,origin.x,origin.y,Path.Direction.CCW);
                } else if (origin.x > point.posX && origin.y < point.posY) {
                    path.addRect(point.posX,origin.y,origin.x,point.posY,Path.Direction.CCW);
                } else if (origin.x < point.posX && origin.y > point.posY) {
                    path.addRect(origin.x, point.posY, point.posX, origin.y, Path.Direction.CCW);
                }
                break;
            case "line":
                // moveTo opens a new contour, so the segment is not joined to wherever path last
                // ended.
                path.moveTo(origin.x, origin.y);
                path.lineTo(point.posX, point.posY);
                break;
            case "oval_2": {
                // Circle with origin and point at the ends of a diameter: the centre is their
                // midpoint and the radius is half the Vector2 length. Example: origin (0,0), point
                // (60,80) gives centre (30,40) and radius 50.
                Vector2 vector = new Vector2(origin, point);
                path.addCircle(origin.x + (point.posX - origin.x) / 2, origin.y + (point.posY - origin.y) / 2, (float) vector.length() / 2, Path.Direction.CCW);
                break;
            }
            case "oval": {
                // Circle centred on origin that passes through point, so the radius is the full
                // Vector2 length; this is the only shape here wound clockwise.
                Vector2 radiusVector = new Vector2(origin, point);
                path.addCircle(origin.x, origin.y, (float) radiusVector.length(), Path.Direction.CW);
                break;
            }
            case "ellips_1":
                // origin * 2 - point reflects point through origin, so the oval's box is centred
                // on origin with point as one corner. Example: origin (50,50), point (80,70) gives
                // the box (20,30,80,70).
                path.addOval(new RectF(origin.x * 2 - point.posX,
                        origin.y * 2 - point.posY,
                        point.posX, point.posY), Path.Direction.CCW);
                break;
            case "ellips_2":
                // Same corner sorting as rect_diag, used for the oval's bounding box; an equal x
                // or y again matches no branch and adds nothing.
                if (origin.x < point.posX && origin.y < point.posY) {
                    path.addOval(new RectF(origin.x, origin.y, point.posX, point.posY), Path.Direction.CCW);
                } else if (origin.x > point.posX && origin.y > point.posY) {
                    path.addOval(new RectF(point.posX, point.posY, origin.x, origin.y), Path.Direction.CCW);
                } else if (origin.x > point.posX && origin.y < point.posY) {
                    path.addOval(new RectF(point.posX, origin.y, origin.x, point.posY), Path.Direction.CCW);
                } else if (origin.x < point.posX && origin.y > point.posY) {
                    path.addOval(new RectF(origin.x, point.posY, point.posX, origin.y), Path.Direction.CCW);
                }
                break;
            case "iso_rect_center":
                // The angle decides which of three quad shapes is drawn; the branches below read
                // it on a 0 to 360 scale.
                float angle = BrushUtils.angleBetween(origin,new PointF(point.posX,point.posY), 30);
                // Both points go through IsoProjection.unproject, their coordinates are combined
                // in that space, and each combination goes back through IsoProjection.project to
                // give a screen corner.
                BrushPoint projStart = IsoProjection.unproject(new BrushPoint(origin.x,origin.y));
                BrushPoint projEnd = IsoProjection.unproject(new BrushPoint(point.posX,point.posY));
                // projStart * 2 - projEnd mirrors the end through the start on each axis. pr is
                // the corner opposite the end, pr2 is the end itself, and pr1 and pr3 each take
                // one coordinate from either, so pr, pr1, pr2 and pr3 go round the rectangle in
                // order.
                BrushPoint pr = IsoProjection.project(new BrushPoint(projStart.posX * 2 - projEnd.posX,projStart.posY * 2 - projEnd.posY));
                BrushPoint pr1 = IsoProjection.project(new BrushPoint(projEnd.posX,projStart.posY * 2 - projEnd.posY));
                BrushPoint pr2 = IsoProjection.project(new BrushPoint(projEnd.posX,projEnd.posY));
                BrushPoint pr3 = IsoProjection.project(new BrushPoint(projStart.posX * 2 - projEnd.posX,projEnd.posY));
                // This branch uses only pr and pr2. It draws a parallelogram with vertical sides
                // at x = pr.posX and x = pr2.posX, and its other two sides are offset by tan 30
                // times the x gap. Example: pr (0,0), pr2 (100,50) and tan 30 ≈ 0.577 give yP ≈
                // 107.7 and yP1 ≈ -57.7, so the corners are (0,0), (0,107.7), (100,50) and
                // (100,-57.7).
                if(angle >= 0 && angle < 120) {

                    tmp.moveTo(pr.posX, pr.posY);

                    float tan30 = (float) Math.tan(Math.toRadians(30));

                    float xP = pr.posX;

                    float yP = pr2.posY - (xP - pr2.posX) * tan30;
                    float yP1 = pr.posY + (xP - pr2.posX) * tan30;

                    tmp.lineTo(pr.posX, yP);
                    tmp.lineTo(pr2.posX, pr2.posY);
                    tmp.lineTo(pr2.posX, yP1);
                    tmp.close();

                } else if (angle > 120 && angle < 240) {

                    // Mirror of the first branch: the tan 30 terms swap sign, so the slanted sides
                    // tilt the other way. With pr (0,0) and pr2 (100,50), yL ≈ -7.7 and yL1 ≈
                    // 57.7, which gives the corners (0,0), (0,-7.7), (100,50) and (100,57.7).
                    tmp.moveTo(pr.posX, pr.posY);

                    float tan30 = (float) Math.tan(Math.toRadians(30));

                    float xL = pr.posX;

                    float yL = pr2.posY + (xL - pr2.posX) * tan30;
                    float yL1 = pr.posY - (xL - pr2.posX) * tan30;

                    tmp.lineTo(pr.posX, yL);
                    tmp.lineTo(pr2.posX, pr2.posY);
                    tmp.lineTo(pr2.posX, yL1);
                    tmp.close();

                } else if (angle > 240 && angle <= 360) {

                    // The only branch that uses all four projected corners directly, tracing pr,
                    // pr1, pr2 and pr3 round the rectangle.
                    tmp.moveTo(pr.posX, pr.posY);

                    tmp.lineTo(pr1.posX, pr1.posY);
                    tmp.lineTo(pr2.posX, pr2.posY);
                    tmp.lineTo(pr3.posX, pr3.posY);

                    tmp.close();
                }
                // No branch covers an angle of exactly 120 or 240, or one outside 0 to 360. tmp
                // then stays empty and addPath adds nothing.
                path.addPath(tmp);
                break;
            case "iso_rect_diag":
                // Same three-way drawing as iso_rect_center, but the rectangle runs from origin to
                // the drag end instead of being centred. pr5 is origin after the unproject and
                // project round trip, pr7 is the drag end, and pr6 and pr8 mix their coordinates.
                float angle1 = BrushUtils.angleBetween(origin,new PointF(point.posX,point.posY), 30);
                BrushPoint isoStart = IsoProjection.unproject(new BrushPoint(origin.x,origin.y));
                BrushPoint isoEnd = IsoProjection.unproject(new BrushPoint(point.posX,point.posY));
                BrushPoint pr5 = IsoProjection.project(new BrushPoint(isoStart.posX,isoStart.posY));
                BrushPoint pr6 = IsoProjection.project(new BrushPoint(isoEnd.posX,isoStart.posY));
                BrushPoint pr7 = IsoProjection.project(new BrushPoint(isoEnd.posX,isoEnd.posY));
                BrushPoint pr8 = IsoProjection.project(new BrushPoint(isoStart.posX,isoEnd.posY));
                if(angle1 >= 0 && angle1 < 120) {

                    // pr5 and pr7 play the parts that pr and pr2 play in iso_rect_center, with the
                    // same tan 30 offsets.
                    tmp.moveTo(pr5.posX, pr5.posY);

                    float tan30 = (float) Math.tan(Math.toRadians(30));

                    float xP1 = pr5.posX;

                    float yP2 = pr7.posY - (xP1 - pr7.posX) * tan30;
                    float yP3 = pr5.posY + (xP1 - pr7.posX) * tan30;

                    tmp.lineTo(pr5.posX, yP2);
                    tmp.lineTo(pr7.posX, pr7.posY);
                    tmp.lineTo(pr7.posX, yP3);
                    tmp.close();

                } else if (angle1 > 120 && angle1 < 240) {

                    tmp.moveTo(pr5.posX, pr5.posY);

                    float tan30 = (float) Math.tan(Math.toRadians(30));

                    float xL2 = pr5.posX;

                    float yL2 = pr7.posY + (xL2 - pr7.posX) * tan30;
                    float yL3 = pr5.posY - (xL2 - pr7.posX) * tan30;

                    tmp.lineTo(pr5.posX, yL2);
                    tmp.lineTo(pr7.posX, pr7.posY);
                    tmp.lineTo(pr7.posX, yL3);
                    tmp.close();

                } else if (angle1 > 240 && angle1 <= 360) {

                    // The four corners pr5, pr6, pr7 and pr8 are traced in order round the
                    // rectangle.
                    tmp.moveTo(pr5.posX, pr5.posY);

                    tmp.lineTo(pr6.posX, pr6.posY);
                    tmp.lineTo(pr7.posX, pr7.posY);
                    tmp.lineTo(pr8.posX, pr8.posY);

                    tmp.close();
                }
                // As in iso_rect_center, an angle1 of exactly 120 or 240 leaves tmp empty.
                path.addPath(tmp);
                break;
            case "iso_oval_2":

                // Isometric circle from origin to point, drawn as four circular arcs
                PointF otherEnd = origin;

                // Snapshot of origin's coordinates, copied into point in the mirrored
                // sub-branches.
                PointF originCopy = new PointF(origin.x,origin.y);

                // ang1 puts the drag into one of three pairs of opposite sectors, and each pair
                // lays the axis along one fixed direction. An ang1 of exactly 0, 180 or 360, or
                // any value outside 0 to 360, matches no pair; then nothing is drawn and point
                // keeps its coordinates.
                float ang1 = BrushUtils.angleBetween(origin,new PointF(point.posX,point.posY),60);

                // Only the length of dragVector is used, as the axis length in every branch; its
                // direction is dropped because each branch uses a fixed unit direction.
                Vector2 dragVector = new Vector2(origin,new PointF(point.posX,point.posY));

                // Sectors (60,120) and (240,300) use a direction that normalizes to about (0.866,
                // 0.5). In both sub-branches point ends up exactly dragVector.length() along that
                // direction from otherEnd, so the arc code below is the same whichever sub-branch
                // ran.
                if(ang1 > 60 && ang1 < 120 || ang1 > 240 && ang1 < 300){

                    Vector2 axisDirection = new Vector2(1.73f,1).normalize();

                    if(ang1 > 240 && ang1 < 300){

                        otherEnd = new PointF(point.posX,point.posY);

                        // This branch writes into the caller's BrushPoint. The drag is mirrored,
                        // so point becomes the origin and the far axis end is rebuilt in otherEnd
                        // along the opposite direction. otherEnd was first replaced by a fresh
                        // PointF, so origin itself is never modified.
                        point.posX = originCopy.x;
                        point.posY = originCopy.y;

                        Vector2 reverseDirection = new Vector2(-1.73f,-1).normalize();

                        // otherEnd is stepped back from origin along the reversed direction, so
                        // point - otherEnd again equals the direction times the drag length.
                        float x = point.posX + reverseDirection.vectorX * (float) (dragVector.length());
                        float y = point.posY + reverseDirection.vectorY * (float) (dragVector.length());

                        otherEnd.x = x;
                        otherEnd.y = y;

                    } else {
                        float x4 = origin.x + axisDirection.vectorX * (float) (dragVector.length());
                        float y1 = origin.y + axisDirection.vectorY * (float) (dragVector.length());
                        // In this branch origin stays as otherEnd and point is moved onto the axis
                        // through origin at the dragged distance. The caller's BrushPoint keeps
                        // these new coordinates after the method returns.
                        point.posX = x4;
                        point.posY = y1;
                    }

                    // With the axis at about (0.866, 0.5), R is about 0.866 of the axis length.
                    // Example: drag length 100 and otherEnd (0,0) give point (86.6,50) and R 86.6.
                    float R = Math.abs(point.posX - otherEnd.x);

                    // addArc starts a new contour each time, so the four arcs are separate pieces,
                    // not one closed path. The two large arcs are centred on the axis ends and
                    // each sweeps 60 degrees.
                    path.addArc(new RectF(otherEnd.x-R , otherEnd.y-R,otherEnd.x+R ,otherEnd.y+R),0,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 180, 60);

                    // r is R minus half the axis length divided by cos 30, about 0.289 of the axis
                    // length. Example: an axis of 100 gives 86.6 - 57.7 ≈ 28.9.
                    float r = Math.abs(R- (float)(new Vector2(otherEnd,point).length()/2/Math.cos(Math.toRadians(30))));

                    // The x works out to point.posX - r, so this small circle sits r inside the
                    // point end, at otherEnd's height.
                    PointF sa = new PointF(otherEnd.x + (point.posX-otherEnd.x-r), otherEnd.y);

                    // In the running example sa is (57.7,0) with r ≈ 28.9. Its arc runs from
                    // (43.3,-25), where the arc round point ends, to (86.6,0), where the arc round
                    // otherEnd starts, so the pieces meet end to end.
                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),240,120);

                    // sb sits r in from otherEnd at point's height, (28.9,50) in the example. Its
                    // arc spans from (43.3,75) to (0,50), the two free ends of the large arcs.
                    PointF sb = new PointF(point.posX-(point.posX-otherEnd.x-r), point.posY);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),60,120);

                }

                else if(ang1 > 180 && ang1 <= 240 || ang1 > 0 && ang1 <= 60){

                    // Sectors (0,60] and (180,240] use a direction that normalizes to about
                    // (-0.866, 0.5), and (0,60] is the mirrored sub-branch. The arcs are the
                    // horizontal mirror of the first branch: the large arcs start at 120 and 300
                    // degrees, and sa and sb are offset by r on the other side.
                    Vector2 axisDirection = new Vector2(-1.73f,1).normalize();

                    if(ang1 > 0 && ang1 <= 60){

                        otherEnd = new PointF(point.posX,point.posY);

                        point.posX = originCopy.x;
                        point.posY = originCopy.y;

                        Vector2 reverseDirection = new Vector2(1.73f,-1).normalize();

                        // As in the first branch, otherEnd is placed behind origin so point -
                        // otherEnd equals the direction times the drag length.
                        float x = point.posX + reverseDirection.vectorX * (float) (dragVector.length());
                        float y = point.posY + reverseDirection.vectorY * (float) (dragVector.length());

                        otherEnd.x = x;
                        otherEnd.y = y;

                    } else {
                        float x4 = origin.x + axisDirection.vectorX * (float) (dragVector.length());
                        float y1 = origin.y + axisDirection.vectorY * (float) (dragVector.length());
                        point.posX = x4;
                        point.posY = y1;
                    }

                    // Example: drag length 100 and otherEnd (0,0) give point (-86.6,50), R 86.6
                    // and r ≈ 28.9, so sa is (-57.7,0) and sb is (-28.9,50).
                    float R = Math.abs(point.posX - otherEnd.x);

                    path.addArc(new RectF(otherEnd.x-R , otherEnd.y-R,otherEnd.x+R ,otherEnd.y+R),120,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 300, 60);

                    float r = Math.abs(R- (float)(new Vector2(otherEnd,point).length()/2/Math.cos(Math.toRadians(30))));

                    PointF sa = new PointF(point.posX + r, otherEnd.y);

                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),180,120);

                    PointF sb = new PointF(otherEnd.x-r, point.posY);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),0,120);

                }

                else if(ang1 >= 300 && ang1 < 360 || ang1 >= 120 && ang1 < 180){

                    // Sectors [120,180) and [300,360) put the axis along negative y, and [120,180)
                    // is the mirrored sub-branch that puts otherEnd on the positive-y side of
                    // origin.
                    Vector2 axisDirection = new Vector2(0,-1).normalize();

                    if(ang1 >= 120 && ang1 < 180){

                        otherEnd = new PointF(point.posX,point.posY);

                        point.posX = originCopy.x;
                        point.posY = originCopy.y;

                        Vector2 reverseDirection = new Vector2(0,1).normalize();


                        float x = point.posX + reverseDirection.vectorX * (float) (dragVector.length());
                        float y = point.posY + reverseDirection.vectorY * (float) (dragVector.length());

                        otherEnd.x = x;
                        otherEnd.y = y;

                    } else {
                        float x4 = origin.x + axisDirection.vectorX * (float) (dragVector.length());
                        float y1 = origin.y + axisDirection.vectorY * (float) (dragVector.length());
                        point.posX = x4;
                        point.posY = y1;
                    }

                    Vector2 axisVector = new Vector2(otherEnd,point);

                    // The axis is vertical here, so an x difference would be zero. R is instead
                    // cos 30 times the axis length.
                    float R = Math.abs((float) (axisVector.length() * Math.cos(Math.toRadians(30))));

                    path.addArc(new RectF(otherEnd.x-R , otherEnd.y-R,otherEnd.x+R ,otherEnd.y+R),240,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 60, 60);

                    // Example: an axis of 100 with otherEnd (0,0) and point (0,-100) gives R ≈
                    // 86.6 and r ≈ 28.9. sa and sb are at (-28.9,-50) and (28.9,-50), level with
                    // the axis midpoint, and their arcs join the large arcs at (±43.3,-25) and
                    // (±43.3,-75).
                    float r = (float) Math.abs(Math.tan(Math.toRadians(30))*axisVector.length()/2);

                    PointF sa = new PointF(otherEnd.x - r, point.posY+(otherEnd.y-point.posY)/2);

                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),120,120);

                    PointF sb = new PointF(otherEnd.x + r, point.posY+(otherEnd.y-point.posY)/2);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),300,120);

                }

                break;
            case "iso_oval":

                // Isometric circle centred on origin, drawn as four circular arcs
                PointF ovalCentre = new PointF(origin.x,origin.y);

                // Uses the same three sector pairs as iso_oval_2, with the same uncovered values
                // 0, 180 and 360. There are no mirrored sub-branches because the axis is always
                // centred on origin.
                float ang = BrushUtils.angleBetween(origin,new PointF(point.posX,point.posY),60);

                // oppositeEnd is point mirrored through origin, so vector is twice the drag length,
                // and the /2 below brings it back. Example: origin (0,0), point (30,40) gives
                // oppositeEnd (-30,-40) and length 100, and each axis end is placed 50 from origin.
                PointF oppositeEnd = new PointF(origin.x - (point.posX-origin.x), origin.y - (point.posY-origin.y));

                Vector2 vector = new Vector2(oppositeEnd,new PointF(point.posX,point.posY));

                // point and oppositeEnd are set half of vector's length either side of ovalCentre,
                // so the axis between them is twice the drag length. The arcs that follow are
                // built exactly as in iso_oval_2's first branch, for an axis that long.
                if(ang > 60 && ang < 120 || ang > 240 && ang < 300){


                    Vector2 axisDirection = new Vector2(1.73f,1).normalize();

                    // This overwrites the caller's BrushPoint with one axis end. The other end
                    // goes into oppositeEnd, so origin is the circle's centre.
                    point.posX = ovalCentre.x + axisDirection.vectorX * (float) (vector.length())/2;
                    point.posY = ovalCentre.y + axisDirection.vectorY * (float) (vector.length())/2;

                    Vector2 reverseDirection = new Vector2(-1.73f,-1).normalize();

                    oppositeEnd.x = ovalCentre.x + reverseDirection.vectorX * (float) (vector.length())/2;
                    oppositeEnd.y = ovalCentre.y + reverseDirection.vectorY * (float) (vector.length())/2;

                    // Example: origin (0,0) and a drag of 50 put point at about (43.3,25) and
                    // oppositeEnd at (-43.3,-25), which gives R ≈ 86.6 and r ≈ 28.9.
                    float R = Math.abs(point.posX - oppositeEnd.x);

                    path.addArc(new RectF(oppositeEnd.x-R , oppositeEnd.y-R,oppositeEnd.x+R ,oppositeEnd.y+R),0,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 180, 60);

                    float r = Math.abs(R- (float)(new Vector2(oppositeEnd,point).length()/2/Math.cos(Math.toRadians(30))));

                    PointF sa = new PointF(oppositeEnd.x + (point.posX-oppositeEnd.x-r), oppositeEnd.y);

                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),240,120);

                    PointF sb = new PointF(point.posX-(point.posX-oppositeEnd.x-r), point.posY);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),60,120);

                }

                else if(ang > 180 && ang <= 240 || ang > 0 && ang <= 60){

                    // Second sector pair: the direction is about (-0.866, 0.5), and the arc angles
                    // and small-circle offsets are mirrored as in iso_oval_2's second branch.
                    Vector2 axisDirection = new Vector2(-1.73f,1).normalize();

                    point.posX = ovalCentre.x + axisDirection.vectorX * (float) (vector.length())/2;
                    point.posY = ovalCentre.y + axisDirection.vectorY * (float) (vector.length())/2;

                    Vector2 reverseDirection = new Vector2(1.73f,-1).normalize();

                    oppositeEnd.x = ovalCentre.x + reverseDirection.vectorX * (float) (vector.length())/2;
                    oppositeEnd.y = ovalCentre.y + reverseDirection.vectorY * (float) (vector.length())/2;

                    // Example: origin (0,0) and a drag of 50 put point at about (-43.3,25) and
                    // oppositeEnd at (43.3,-25), so R is again about 86.6.
                    float R = Math.abs(point.posX - oppositeEnd.x);

                    path.addArc(new RectF(oppositeEnd.x-R , oppositeEnd.y-R,oppositeEnd.x+R ,oppositeEnd.y+R),120,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 300, 60);

                    float r = Math.abs(R- (float)(new Vector2(oppositeEnd,point).length()/2/Math.cos(Math.toRadians(30))));

                    PointF sa = new PointF(point.posX + r, oppositeEnd.y);

                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),180,120);

                    PointF sb = new PointF(oppositeEnd.x-r, point.posY);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),0,120);

                }

                else if(ang >= 300 && ang < 360 || ang >= 120 && ang < 180){

                    // Vertical axis: point goes toward negative y from ovalCentre and oppositeEnd
                    // toward positive y, each by half of vector's length.
                    Vector2 axisDirection = new Vector2(0,-1).normalize();

                    point.posX = ovalCentre.x + axisDirection.vectorX * (float) (vector.length())/2;
                    point.posY = ovalCentre.y + axisDirection.vectorY * (float) (vector.length())/2;

                    Vector2 reverseDirection = new Vector2(0,1).normalize();

                    oppositeEnd.x = ovalCentre.x + reverseDirection.vectorX * (float) (vector.length())/2;
                    oppositeEnd.y = ovalCentre.y + reverseDirection.vectorY * (float) (vector.length())/2;

                    Vector2 axisVector = new Vector2(oppositeEnd,point);

                    // r1 takes the part R has in the other branches, cos 30 times the axis length,
                    // because the x difference between the axis ends is zero here.
                    float r1 = Math.abs((float) (axisVector.length() * Math.cos(Math.toRadians(30))));

                    path.addArc(new RectF(oppositeEnd.x-r1 , oppositeEnd.y-r1,oppositeEnd.x+r1 ,oppositeEnd.y+r1),240,60);

                    path.addArc(new RectF(point.posX-r1, point.posY-r1, point.posX+r1, point.posY+r1), 60, 60);

                    float r = (float) Math.abs(Math.tan(Math.toRadians(30))*axisVector.length()/2);

                    PointF sa = new PointF(oppositeEnd.x - r, point.posY+(oppositeEnd.y-point.posY)/2);

                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),120,120);

                    PointF sb = new PointF(oppositeEnd.x + r, point.posY+(oppositeEnd.y-point.posY)/2);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),300,120);

                }

                break;
        }
    }

    // Same shapes as addShape, plus small circles marking the control points
    public static void addShapeWithGuides(String type, Path path, PointF origin, BrushPoint point) {
        // As in addShape, only the iso rectangle cases fill tmp.
        Path tmp = new Path();
        // Most cases draw the same outline as addShape and then add two radius-8 circles, each a
        // closed contour of its own, at origin and point; the cases whose geometry differs from
        // addShape are noted where they occur.
        switch (type) {
            case "rect_center":
                // Unlike addShape's rect_center, the box runs from point's reflection through
                // origin to point, passed without sorting. Example: origin (100,100), point
                // (130,120) gives (70,80,130,120).
                path.addRect(
                        new RectF(origin.x * 2 - point.posX,
                                origin.y * 2 - point.posY,
                                point.posX, point.posY), Path.Direction.CCW);
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);

                break;
            case "rect_diag":
                // The two points go straight to addRect, without the corner sorting that addShape
                // does for this type, so every drag direction, equal coordinates included, reaches
                // addRect.
                path.addRect(origin.x, origin.y, point.posX, point.posY, Path.Direction.CCW);
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                break;
            case "line":
                path.moveTo(origin.x, origin.y);
                path.lineTo(point.posX, point.posY);
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                break;
            case "oval_2": {
                Vector2 vector = new Vector2(origin, point);
                path.addCircle(origin.x + (point.posX - origin.x) / 2, origin.y + (point.posY - origin.y) / 2, (float) vector.length() / 2, Path.Direction.CCW);
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                // Adds the diameter from point back to origin as an open segment beside the
                // circle.
                path.moveTo(point.posX, point.posY);
                path.lineTo(origin.x, origin.y);
                break;
            }
            case "oval": {
                Vector2 radiusVector = new Vector2(origin, point);
                // The main circle keeps addShape's clockwise winding; only the markers use
                // counter-clockwise.
                path.addCircle(origin.x, origin.y, (float) radiusVector.length(), Path.Direction.CW);
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                break;
            }
            case "ellips_1":
                // Same reflected box as addShape's ellips_1, centred on origin.
                path.addOval(new RectF(origin.x * 2 - point.posX,
                        origin.y * 2 - point.posY,
                        point.posX, point.posY), Path.Direction.CCW);
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                break;
            case "iso_rect_diag":
                // The outline matches addShape's iso_rect_diag, including the empty tmp at exactly
                // 120 or 240; the two markers are added after it.
                float angle1 = BrushUtils.angleBetween(origin,new PointF(point.posX,point.posY), 30);
                BrushPoint isoStart = IsoProjection.unproject(new BrushPoint(origin.x,origin.y));
                BrushPoint isoEnd = IsoProjection.unproject(new BrushPoint(point.posX,point.posY));
                BrushPoint pr5 = IsoProjection.project(new BrushPoint(isoStart.posX,isoStart.posY));
                BrushPoint pr6 = IsoProjection.project(new BrushPoint(isoEnd.posX,isoStart.posY));
                BrushPoint pr7 = IsoProjection.project(new BrushPoint(isoEnd.posX,isoEnd.posY));
                BrushPoint pr8 = IsoProjection.project(new BrushPoint(isoStart.posX,isoEnd.posY));
                if(angle1 >= 0 && angle1 < 120) {

                    tmp.moveTo(pr5.posX, pr5.posY);

                    float tan30 = (float) Math.tan(Math.toRadians(30));

                    float xP1 = pr5.posX;

                    float yP2 = pr7.posY - (xP1 - pr7.posX) * tan30;
                    float yP3 = pr5.posY + (xP1 - pr7.posX) * tan30;

                    tmp.lineTo(pr5.posX, yP2);
                    tmp.lineTo(pr7.posX, pr7.posY);
                    tmp.lineTo(pr7.posX, yP3);
                    tmp.close();

                } else if (angle1 > 120 && angle1 < 240) {

                    tmp.moveTo(pr5.posX, pr5.posY);

                    float tan30 = (float) Math.tan(Math.toRadians(30));

                    float xL2 = pr5.posX;

                    float yL2 = pr7.posY + (xL2 - pr7.posX) * tan30;
                    float yL3 = pr5.posY - (xL2 - pr7.posX) * tan30;

                    tmp.lineTo(pr5.posX, yL2);
                    tmp.lineTo(pr7.posX, pr7.posY);
                    tmp.lineTo(pr7.posX, yL3);
                    tmp.close();

                } else if (angle1 > 240 && angle1 <= 360) {

                    tmp.moveTo(pr5.posX, pr5.posY);

                    tmp.lineTo(pr6.posX, pr6.posY);
                    tmp.lineTo(pr7.posX, pr7.posY);
                    tmp.lineTo(pr8.posX, pr8.posY);

                    tmp.close();
                }
                path.addPath(tmp);
                // This case never changes point, so the marker sits at the drag position.
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                break;
            case "iso_rect_center":
                // The outline matches addShape's iso_rect_center; the markers go at origin and at
                // the drag end, not at the mirrored corners.
                float angle = BrushUtils.angleBetween(origin,new PointF(point.posX,point.posY), 30);
                BrushPoint projStart = IsoProjection.unproject(new BrushPoint(origin.x,origin.y));
                BrushPoint projEnd = IsoProjection.unproject(new BrushPoint(point.posX,point.posY));
                BrushPoint pr = IsoProjection.project(new BrushPoint(projStart.posX * 2 - projEnd.posX,projStart.posY * 2 - projEnd.posY));
                BrushPoint pr1 = IsoProjection.project(new BrushPoint(projEnd.posX,projStart.posY * 2 - projEnd.posY));
                BrushPoint pr2 = IsoProjection.project(new BrushPoint(projEnd.posX,projEnd.posY));
                BrushPoint pr3 = IsoProjection.project(new BrushPoint(projStart.posX * 2 - projEnd.posX,projEnd.posY));
                if(angle >= 0 && angle < 120) {

                    tmp.moveTo(pr.posX, pr.posY);

                    float tan30 = (float) Math.tan(Math.toRadians(30));

                    float xP = pr.posX;

                    float yP = pr2.posY - (xP - pr2.posX) * tan30;
                    float yP1 = pr.posY + (xP - pr2.posX) * tan30;

                    tmp.lineTo(pr.posX, yP);
                    tmp.lineTo(pr2.posX, pr2.posY);
                    tmp.lineTo(pr2.posX, yP1);
                    tmp.close();

                } else if (angle > 120 && angle < 240) {

                    tmp.moveTo(pr.posX, pr.posY);

                    float tan30 = (float) Math.tan(Math.toRadians(30));

                    float xL = pr.posX;

                    float yL = pr2.posY + (xL - pr2.posX) * tan30;
                    float yL1 = pr.posY - (xL - pr2.posX) * tan30;

                    tmp.lineTo(pr.posX, yL);
                    tmp.lineTo(pr2.posX, pr2.posY);
                    tmp.lineTo(pr2.posX, yL1);
                    tmp.close();

                } else if (angle > 240 && angle <= 360) {

                    tmp.moveTo(pr.posX, pr.posY);

                    tmp.lineTo(pr1.posX, pr1.posY);
                    tmp.lineTo(pr2.posX, pr2.posY);
                    tmp.lineTo(pr3.posX, pr3.posY);

                    tmp.close();
                }
                // Even when angle is exactly 120 or 240 and tmp stays empty, the two markers are
                // still added.
                path.addPath(tmp);
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                break;
            case "ellips_2":
                // Same sorted box as addShape's ellips_2; with an equal x or y only the two
                // markers are drawn.
                if (origin.x < point.posX && origin.y < point.posY) {
                    path.addOval(new RectF(origin.x, origin.y, point.posX, point.posY), Path.Direction.CCW);
                } else if (origin.x > point.posX && origin.y > point.posY) {
                    path.addOval(new RectF(point.posX, point.posY, origin.x, origin.y), Path.Direction.CCW);
                } else if (origin.x > point.posX && origin.y < point.posY) {
                    path.addOval(new RectF(point.posX, origin.y, origin.x, point.posY), Path.Direction.CCW);
                } else if (origin.x < point.posX && origin.y > point.posY) {
                    path.addOval(new RectF(origin.x, point.posY, point.posX, origin.y), Path.Direction.CCW);
                }
                path.addCircle(origin.x, origin.y,8,Path.Direction.CCW);
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                break;
            case "iso_oval":
                // Copied before any branch overwrites point, so the fourth marker still shows the
                // raw drag position.
                PointF dragPoint = new PointF(point.posX,point.posY);
                PointF ovalCentre = new PointF(origin.x,origin.y);

                float ang2 = BrushUtils.angleBetween(origin,new PointF(point.posX,point.posY),60);

                // Reflection of point through origin; after a branch runs it holds the far axis
                // end.
                PointF oppositeEnd = new PointF(origin.x - (point.posX-origin.x), origin.y - (point.posY-origin.y));

                Vector2 diameterVector = new Vector2(oppositeEnd,new PointF(point.posX,point.posY));

                // The three branches repeat addShape's iso_oval step for step, with the radii
                // renamed R1, R2 and r1; point is overwritten here too.
                if(ang2 > 60 && ang2 < 120 || ang2 > 240 && ang2 < 300){


                    Vector2 axisDirection = new Vector2(1.73f,1).normalize();

                    point.posX = ovalCentre.x + axisDirection.vectorX * (float) (diameterVector.length())/2;
                    point.posY = ovalCentre.y + axisDirection.vectorY * (float) (diameterVector.length())/2;

                    Vector2 reverseDirection = new Vector2(-1.73f,-1).normalize();

                    oppositeEnd.x = ovalCentre.x + reverseDirection.vectorX * (float) (diameterVector.length())/2;
                    oppositeEnd.y = ovalCentre.y + reverseDirection.vectorY * (float) (diameterVector.length())/2;

                    // Example: origin (0,0) and a drag of 50 give axis ends near (43.3,25) and
                    // (-43.3,-25) and R1 ≈ 86.6.
                    float R1 = Math.abs(point.posX - oppositeEnd.x);

                    path.addArc(new RectF(oppositeEnd.x-R1 , oppositeEnd.y-R1,oppositeEnd.x+R1 ,oppositeEnd.y+R1),0,60);

                    path.addArc(new RectF(point.posX-R1, point.posY-R1, point.posX+R1, point.posY+R1), 180, 60);

                    float r1 = Math.abs(R1- (float)(new Vector2(oppositeEnd,point).length()/2/Math.cos(Math.toRadians(30))));

                    PointF sa = new PointF(oppositeEnd.x + (point.posX-oppositeEnd.x-r1), oppositeEnd.y);

                    path.addArc(new RectF(sa.x-r1, sa.y-r1, sa.x+r1,sa.y+r1),240,120);

                    PointF sb = new PointF(point.posX-(point.posX-oppositeEnd.x-r1), point.posY);

                    path.addArc(new RectF(sb.x-r1, sb.y-r1, sb.x+r1,sb.y+r1),60,120);

                }

                else if(ang2 > 180 && ang2 <= 240 || ang2 > 0 && ang2 <= 60){

                    Vector2 axisDirection = new Vector2(-1.73f,1).normalize();

                    point.posX = ovalCentre.x + axisDirection.vectorX * (float) (diameterVector.length())/2;
                    point.posY = ovalCentre.y + axisDirection.vectorY * (float) (diameterVector.length())/2;

                    Vector2 reverseDirection = new Vector2(1.73f,-1).normalize();

                    oppositeEnd.x = ovalCentre.x + reverseDirection.vectorX * (float) (diameterVector.length())/2;
                    oppositeEnd.y = ovalCentre.y + reverseDirection.vectorY * (float) (diameterVector.length())/2;

                    // R2 is the x gap between the mirrored axis ends, about 0.866 of the axis
                    // length, as in addShape.
                    float R2 = Math.abs(point.posX - oppositeEnd.x);

                    path.addArc(new RectF(oppositeEnd.x-R2 , oppositeEnd.y-R2,oppositeEnd.x+R2 ,oppositeEnd.y+R2),120,60);

                    path.addArc(new RectF(point.posX-R2, point.posY-R2, point.posX+R2, point.posY+R2), 300, 60);

                    float r1 = Math.abs(R2- (float)(new Vector2(oppositeEnd,point).length()/2/Math.cos(Math.toRadians(30))));

                    PointF sa = new PointF(point.posX + r1, oppositeEnd.y);

                    path.addArc(new RectF(sa.x-r1, sa.y-r1, sa.x+r1,sa.y+r1),180,120);

                    PointF sb = new PointF(oppositeEnd.x-r1, point.posY);

                    path.addArc(new RectF(sb.x-r1, sb.y-r1, sb.x+r1,sb.y+r1),0,120);

                }

                else if(ang2 >= 300 && ang2 < 360 || ang2 >= 120 && ang2 < 180){

                    Vector2 axisDirection = new Vector2(0,-1).normalize();

                    point.posX = ovalCentre.x + axisDirection.vectorX * (float) (diameterVector.length())/2;
                    point.posY = ovalCentre.y + axisDirection.vectorY * (float) (diameterVector.length())/2;

                    Vector2 reverseDirection = new Vector2(0,1).normalize();

                    oppositeEnd.x = ovalCentre.x + reverseDirection.vectorX * (float) (diameterVector.length())/2;
                    oppositeEnd.y = ovalCentre.y + reverseDirection.vectorY * (float) (diameterVector.length())/2;

                    Vector2 axisVector = new Vector2(oppositeEnd,point);

                    // The axis is vertical, so R is taken from cos 30 times the axis length rather
                    // than from an x difference.
                    float R = Math.abs((float) (axisVector.length() * Math.cos(Math.toRadians(30))));

                    path.addArc(new RectF(oppositeEnd.x-R , oppositeEnd.y-R,oppositeEnd.x+R ,oppositeEnd.y+R),240,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 60, 60);

                    float r1 = (float) Math.abs(Math.tan(Math.toRadians(30))*axisVector.length()/2);

                    PointF sa = new PointF(oppositeEnd.x - r1, point.posY+(oppositeEnd.y-point.posY)/2);

                    path.addArc(new RectF(sa.x-r1, sa.y-r1, sa.x+r1,sa.y+r1),120,120);

                    PointF sb = new PointF(oppositeEnd.x + r1, point.posY+(oppositeEnd.y-point.posY)/2);

                    path.addArc(new RectF(sb.x-r1, sb.y-r1, sb.x+r1,sb.y+r1),300,120);

                }

                // These markers are drawn after point and oppositeEnd were moved, so they sit on the
                // fitted axis ends. ovalCentre and dragPoint mark the unmoved origin and drag position.
                path.addCircle(point.posX, point.posY,8,Path.Direction.CCW);
                path.addCircle(oppositeEnd.x, oppositeEnd.y,8,Path.Direction.CCW);
                path.addCircle(ovalCentre.x, ovalCentre.y,8,Path.Direction.CCW);
                path.addCircle(dragPoint.x, dragPoint.y,8,Path.Direction.CCW);

                break;
            case "iso_oval_2":

                // Copied before any branch writes to point, so the drag position survives for its
                // marker.
                PointF pointEnd = new PointF(point.posX,point.posY);

                // otherEnd aliases origin until a mirrored sub-branch swaps in a new PointF, so
                // writes through otherEnd never reach origin.
                PointF otherEnd = origin;

                PointF originCopy = new PointF(origin.x,origin.y);

                float ang1 = BrushUtils.angleBetween(origin,new PointF(point.posX,point.posY),60);

                Vector2 dragVector = new Vector2(origin,new PointF(point.posX,point.posY));

                if(ang1 > 60 && ang1 < 120 || ang1 > 240 && ang1 < 300){

                    Vector2 axisDirection = new Vector2(1.73f,1).normalize();

                    // The outline from here on matches addShape's iso_oval_2, including the writes
                    // to point; only the markers added at the end differ.
                    if(ang1 > 240 && ang1 < 300){

                        otherEnd = new PointF(point.posX,point.posY);

                        point.posX = originCopy.x;
                        point.posY = originCopy.y;

                        Vector2 reverseDirection = new Vector2(-1.73f,-1).normalize();

                        float x = point.posX + reverseDirection.vectorX * (float) (dragVector.length());
                        float y = point.posY + reverseDirection.vectorY * (float) (dragVector.length());

                        otherEnd.x = x;
                        otherEnd.y = y;

                    } else {
                        float x4 = origin.x + axisDirection.vectorX * (float) (dragVector.length());
                        float y1 = origin.y + axisDirection.vectorY * (float) (dragVector.length());
                        point.posX = x4;
                        point.posY = y1;
                    }

                    // R is about 0.866 of the drag length; a drag of 100 gives R 86.6 and r ≈
                    // 28.9.
                    float R = Math.abs(point.posX - otherEnd.x);

                    path.addArc(new RectF(otherEnd.x-R , otherEnd.y-R,otherEnd.x+R ,otherEnd.y+R),0,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 180, 60);

                    float r = Math.abs(R- (float)(new Vector2(otherEnd,point).length()/2/Math.cos(Math.toRadians(30))));

                    PointF sa = new PointF(otherEnd.x + (point.posX-otherEnd.x-r), otherEnd.y);

                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),240,120);

                    PointF sb = new PointF(point.posX-(point.posX-otherEnd.x-r), point.posY);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),60,120);

                }

                else if(ang1 > 180 && ang1 <= 240 || ang1 > 0 && ang1 <= 60){

                    Vector2 axisDirection = new Vector2(-1.73f,1).normalize();

                    // (0,0) to 60 is the mirrored sub-branch of this pair, as in addShape.
                    if(ang1 > 0 && ang1 <= 60){

                        otherEnd = new PointF(point.posX,point.posY);

                        point.posX = originCopy.x;
                        point.posY = originCopy.y;

                        Vector2 reverseDirection = new Vector2(1.73f,-1).normalize();

                        float x = point.posX + reverseDirection.vectorX * (float) (dragVector.length());
                        float y = point.posY + reverseDirection.vectorY * (float) (dragVector.length());

                        otherEnd.x = x;
                        otherEnd.y = y;

                    } else {
                        float x4 = origin.x + axisDirection.vectorX * (float) (dragVector.length());
                        float y1 = origin.y + axisDirection.vectorY * (float) (dragVector.length());
                        point.posX = x4;
                        point.posY = y1;
                    }

                    float R = Math.abs(point.posX - otherEnd.x);

                    path.addArc(new RectF(otherEnd.x-R , otherEnd.y-R,otherEnd.x+R ,otherEnd.y+R),120,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 300, 60);

                    float r = Math.abs(R- (float)(new Vector2(otherEnd,point).length()/2/Math.cos(Math.toRadians(30))));

                    PointF sa = new PointF(point.posX + r, otherEnd.y);

                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),180,120);

                    PointF sb = new PointF(otherEnd.x-r, point.posY);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),0,120);

                }

                else if(ang1 >= 300 && ang1 < 360 || ang1 >= 120 && ang1 < 180){

                    Vector2 axisDirection = new Vector2(0,-1).normalize();

                    // [120,180) is the mirrored sub-branch that puts otherEnd on the positive-y
                    // side of origin.
                    if(ang1 >= 120 && ang1 < 180){

                        otherEnd = new PointF(point.posX,point.posY);

                        point.posX = originCopy.x;
                        point.posY = originCopy.y;

                        Vector2 reverseDirection = new Vector2(0,1).normalize();


                        float x = point.posX + reverseDirection.vectorX * (float) (dragVector.length());
                        float y = point.posY + reverseDirection.vectorY * (float) (dragVector.length());

                        otherEnd.x = x;
                        otherEnd.y = y;

                    } else {
                        float x4 = origin.x + axisDirection.vectorX * (float) (dragVector.length());
                        float y1 = origin.y + axisDirection.vectorY * (float) (dragVector.length());
                        point.posX = x4;
                        point.posY = y1;
                    }

                    // The axis is vertical, so R uses cos 30 times its length; a drag of 100 gives
                    // R ≈ 86.6 and small circles of r ≈ 28.9 level with the midpoint.
                    Vector2 axisVector = new Vector2(otherEnd,point);

                    float R = Math.abs((float) (axisVector.length() * Math.cos(Math.toRadians(30))));

                    path.addArc(new RectF(otherEnd.x-R , otherEnd.y-R,otherEnd.x+R ,otherEnd.y+R),240,60);

                    path.addArc(new RectF(point.posX-R, point.posY-R, point.posX+R, point.posY+R), 60, 60);

                    float r = (float) Math.abs(Math.tan(Math.toRadians(30))*axisVector.length()/2);

                    PointF sa = new PointF(otherEnd.x - r, point.posY+(otherEnd.y-point.posY)/2);

                    path.addArc(new RectF(sa.x-r, sa.y-r, sa.x+r,sa.y+r),120,120);

                    PointF sb = new PointF(otherEnd.x + r, point.posY+(otherEnd.y-point.posY)/2);

                    path.addArc(new RectF(sb.x-r, sb.y-r, sb.x+r,sb.y+r),300,120);

                }

                // originCopy and pointEnd were copied before any adjustment, so these markers sit on
                // the original anchor and drag position, not on the rebuilt axis ends.
                path.addCircle(originCopy.x, originCopy.y,8,Path.Direction.CCW);
                path.addCircle(pointEnd.x, pointEnd.y,8,Path.Direction.CCW);
                break;
        }
    }

}
