package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import java.util.ArrayList;

import app.drawing.BrushPoint;
import app.drawing.ItemLists;
import app.drawing.PointerInfo;
import app.drawing.StrokeState;
import app.drawing.TextLabel;
import app.drawing.TouchPoint;

/**
 * View that turns touch points into sketch strokes, circles, closed polygons and measured labels,
 * each tagged with layerId and the pivot.
 */
public class SketchView extends View {
    private final Paint basePaint = new Paint();
    private final Paint anglePaint;
    boolean imperialUnits = false;
    public float pivotX;
    public float pivotY;
    private float baseAngle,angleRadius;
    ItemLists activeTool;
    float x, y;
    private main host;
    Path strokePath, helperPath;
    boolean alignToGrid = false;
    public int canvasHeight;
    boolean dragging = false;
    public int layerId;
    private TouchPoint currentTool;
    private Paint fillPaint2 = new Paint();
    private TouchPoint controlPointA = new TouchPoint();
    Path linePath = new Path();
    Path guidePath = new Path();
    PointF anchorPoint = new PointF();
    int guideColor = -3355444;
    boolean firstPointSet = false;
    boolean arcSelecting = false;
    private PointF lastPoint2 = new PointF(), circleCenter = new PointF();
    BitmapShader patternShader;
    Bitmap cachedBitmap;
    private boolean drawingActive = false;
    private boolean pointLocked = false;


    /**
     * The closing edge runs to (x, y) and back to the start. A copy is committed because
     * helperPath is reset and reused straight after.
     */
    private void finishPolygon(float x, float y) {
        helperPath.lineTo(x, y);
        helperPath.close();
        host.commitPath(new Path(helperPath), 3);
        helperPath.reset();
    }

    /**
     * Adds a black box and a white text label showing the area, centred on (middleX, middleY).
     */
    private void addLabel(float area, float middleX, float middleY, ArrayList<StrokeState> strokeItems) {
        TextPaint paint2 = new TextPaint();
        paint2.setColor(Color.WHITE);
        paint2.setStrokeWidth(1);
        paint2.setTextSize(28f);


        // Area scales with the square of the linear factor. With displayScale 2, baseScale 1 and
        // area 100, the shown value is 400.
        String text = " " + (formatArea(
                host.displayScale * host.displayScale * area / host.baseScale / host.baseScale, imperialUnits, dragging)) + " ";
        float textWidth = paint2.measureText(text);
        Paint tagPaint = new Paint();
        tagPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tagPaint.setColor(Color.BLACK);
        Path rectPath = new Path();
        // The box runs from one text size above middleY to a quarter below. This covers the text,
        // whose baseline is a quarter text size above middleY.
        rectPath.addRect(middleX - textWidth / 2f, middleY - paint2.getTextSize(),
                middleX + textWidth / 2f,
                middleY + paint2.getTextSize() / 4f, Path.Direction.CCW);
        paint2.setTextAlign(Paint.Align.LEFT);
        strokeItems.add(new StrokeState(rectPath, tagPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
        TextLabel textLabel = new TextLabel(new PointF(middleX - textWidth / 2f, middleY - paint2.getTextSize() / 4f), text, -1f, paint2);
        strokeItems.add(new StrokeState(null, null, textLabel, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));


    }

    private void drawRadius(float posX, float posY) {
        helperPath.reset();


        if (host.snapToGrid) {
            // Rounds to the nearest grid multiple. With gridSize 20, 47 becomes 40 and 53 becomes
            // 60.
            float snappedX = ((Math.round(posX / host.gridSize))) * host.gridSize;
            float snappedY = ((Math.round(posY / host.gridSize))) * host.gridSize;
            posX = snappedX;
            posY = snappedY;

        }
        double distance = Math.sqrt(Math.pow(circleCenter.x - posX, 2.0) + Math.pow(circleCenter.y - posY, 2.0));
        // The radius is rounded to whole units before the circle is built.
        float radius = (float) Math.round(distance);

        helperPath.addCircle(circleCenter.x, circleCenter.y, radius, Path.Direction.CW);
        host.commitPath(new Path(helperPath), 2);
        helperPath.reset();
    }

    private void addDimension(BrushPoint point, ArrayList<StrokeState> strokeItems, Paint paint, String txt) {
        // First tap while armed: mark the start with an 8 px circle and remember it as the anchor.
        // Later taps fall through to the measuring branch.
        if (main.modifiers.isArmed() && !firstPointSet) {
            helperPath.addCircle(point.posX, point.posY, 8, Path.Direction.CCW);
            anchorPoint.set(point.posX, point.posY);
            firstPointSet = true;
            if (host.arcMode) {
                arcSelecting = true;
                activeTool.primary.add(new PointF(point.posX, point.posY));
            }
            host.showHint(new Vector2(0f, 0f), getResources().getString(R.string.linear_dim));
        } else if (!(main.modifiers.isArmed())||firstPointSet) {
            double distance = Math.sqrt(Math.pow(point.posX - anchorPoint.x, 2.0) + Math.pow(point.posY - anchorPoint.y, 2.0));
            float angle = angleDegrees(anchorPoint, new PointF(point.posX, point.posY));
            float totalLength = (float) Math.sqrt(
                    (anchorPoint.x - point.posX) * (anchorPoint.x - point.posX) + (anchorPoint.y - point.posY) * (anchorPoint.y - point.posY));
            if (host.angleMode) {
                if (!alignToGrid) {
                    angleRadius = totalLength;
                    baseAngle = angle;

                }
            }
            // A caller-supplied txt is used verbatim. Otherwise a format pattern is built from the
            // unit's prefix, decimals and suffix and applied to the length scaled by unitFactor *
            // measureScale.
            if ((txt == null)) {
                txt = main.modifiers.getUnit().getPrefix() +
                        (decimalFormat(main.modifiers.getUnit().getDecimals())) +
                        main.modifiers.getUnit().getSuffix();
                String formattedLength = String.format(txt, host.unitFactor * host.measureScale * totalLength);
                txt = formattedLength;
            }

            TextPaint paint2 = new TextPaint();
            paint2.setColor(main.modifiers.getTextColor());
            paint2.setTextAlign(Paint.Align.CENTER);
            paint2.setTypeface(Typeface.MONOSPACE);
            paint2.setStrokeWidth(1);
            paint2.setTextSize(main.modifiers.getUnit().getTextSize());
            paint2.setAntiAlias(true);
            paint2.setDither(true);
            // The label width includes one space of padding.
            float textLength = paint2.measureText(" ");
            float textWidth = paint2.measureText(txt) + textLength;
            // line1, line2 and line3 are the same Path object as strokePath, so every call below
            // appends to one path. Each moveTo starts a new contour, which leaves a gap in the
            // line where the label goes.
            Path line1 = strokePath;
            Path line2 = strokePath;
            Path line3 = strokePath;
            PointF middleAnchor;
            // dimension line, interrupted where the label goes
            if (totalLength > 100.0 + textWidth) {
                line1.moveTo(anchorPoint.x + (float) (25 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (25 * Math.sin(Math.toRadians(angle))));
                line2.lineTo(anchorPoint.x + (float) ((totalLength - textWidth) / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) ((totalLength - textWidth) / 2 * Math.sin(Math.toRadians(angle))));
                line3.moveTo(anchorPoint.x + (float) ((totalLength + textWidth) / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) ((totalLength + textWidth) / 2 * Math.sin(Math.toRadians(angle))));
                strokePath.lineTo(point.posX - (float) (25 * Math.cos(Math.toRadians(angle))), point.posY - (float) (25 * Math.sin(Math.toRadians(angle))));
            } else if (totalLength < 100.0 + textWidth && totalLength > textWidth) {
                line1.moveTo(anchorPoint.x, anchorPoint.y);
                line2.lineTo(anchorPoint.x + (float) ((totalLength - textWidth) / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) ((totalLength - textWidth) / 2 * Math.sin(Math.toRadians(angle))));
                line3.moveTo(anchorPoint.x + (float) ((totalLength + textWidth) / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) ((totalLength + textWidth) / 2 * Math.sin(Math.toRadians(angle))));
                strokePath.lineTo(point.posX, point.posY);
            } else if (totalLength < textWidth * 1.15f) {
                line1.moveTo(anchorPoint.x, anchorPoint.y);
                strokePath.lineTo(point.posX, point.posY);
            }
            lastPoint2.set(point.posX, point.posY);
            if (!(host.angleMode) || alignToGrid)
                strokeItems.add(new StrokeState(strokePath, anglePaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            // arrow heads; short dimensions get outward arrows
            if (totalLength > 100.0 + textWidth) {
                Path arrowPath01 = new Path();
                arrowPath01.moveTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))),
                        anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                // Far arrow points inward. Its tip is at the end point and its base is 50 px back,
                // at half-angle atan(6 / totalLength). For a length of 300 that is about 1.15
                // degrees, or roughly 5 px each side.
                arrowPath01.lineTo(anchorPoint.x + (float) ((distance - 50) * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0F / totalLength))))),
                        anchorPoint.y + (float) ((distance - 50) * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0F / totalLength))))));

                arrowPath01.lineTo(anchorPoint.x + (float) ((distance - 50) * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0F / totalLength))))),
                        anchorPoint.y + (float) ((distance - 50) * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0F / totalLength))))));
                arrowPath01.lineTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))),
                        anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                arrowPath01.close();
                if (!(host.angleMode) || alignToGrid)
                    strokeItems.add(new StrokeState(arrowPath01, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                if (!(host.angleMode) || alignToGrid) {
                    Path arrowPath05 = new Path();
                    arrowPath05.moveTo(anchorPoint.x, anchorPoint.y);
                    // Near arrow is 50 px long with half-angle atan(0.12), about 6.8 degrees,
                    // giving a half-width of about 6 px.
                    arrowPath05.lineTo(anchorPoint.x + (float) (50 * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))),
                            anchorPoint.y + (float) (50 * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))));
                    arrowPath05.lineTo(anchorPoint.x + (float) (50 * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))),
                            anchorPoint.y + (float) (50 * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))));
                    arrowPath01.lineTo(anchorPoint.x, anchorPoint.y);
                    arrowPath05.close();
                    strokeItems.add(new StrokeState(arrowPath05, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                }

                // The label is anchored at the midpoint of the dimension.
                middleAnchor = new PointF(anchorPoint.x + (float) (totalLength / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (totalLength / 2 * Math.sin(Math.toRadians(angle))));

            } else if (totalLength < 100.0 + textWidth && totalLength > textWidth) {
                Path arrowPath01 = new Path();
                arrowPath01.moveTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))),
                        anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                // Medium case: the base is at distance + 50, past the end point, so the arrow sits
                // outside the line and points in at the end.
                arrowPath01.lineTo(anchorPoint.x + (float) ((distance + 50) * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0F / totalLength))))),
                        anchorPoint.y + (float) ((distance + 50) * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0F / totalLength))))));

                arrowPath01.lineTo(anchorPoint.x + (float) ((distance + 50) * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0F / totalLength))))),
                        anchorPoint.y + (float) ((distance + 50) * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0F / totalLength))))));
                arrowPath01.lineTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))),
                        anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                arrowPath01.close();
                if (!(host.angleMode) || alignToGrid)
                    strokeItems.add(new StrokeState(arrowPath01, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                if (!(host.angleMode) || alignToGrid) {
                    Path arrowPath06 = new Path();
                    arrowPath06.moveTo(anchorPoint.x, anchorPoint.y);
                    // Subtracting the offsets mirrors the near arrow so it lies outside the start
                    // point.
                    arrowPath06.lineTo(anchorPoint.x - (float) (50 * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))),
                            anchorPoint.y - (float) (50 * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))));
                    arrowPath06.lineTo(anchorPoint.x - (float) (50 * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))),
                            anchorPoint.y - (float) (50 * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))));
                    arrowPath01.lineTo(anchorPoint.x, anchorPoint.y);
                    arrowPath06.close();
                    strokeItems.add(new StrokeState(arrowPath06, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                }

                middleAnchor = new PointF(anchorPoint.x + (float) (totalLength / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (totalLength / 2 * Math.sin(Math.toRadians(angle))));

            } else if (totalLength < textWidth * 1.15f) {
                Path arrowPath01 = new Path();
                arrowPath01.moveTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                // Shortest case: the half-angle uses distance + 50, so the base half-width stays
                // near 6 px however short the line is.
                arrowPath01.lineTo(anchorPoint.x + (float) ((distance + 50) * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0 / (distance + 50)))))), anchorPoint.y + (float) ((distance + 50) * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0 / (distance + 50)))))));
                arrowPath01.lineTo(anchorPoint.x + (float) ((distance + 50) * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (distance + 50)))))), anchorPoint.y + (float) ((distance + 50) * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (distance + 50)))))));
                arrowPath01.lineTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                arrowPath01.close();
                if (!(host.angleMode) || alignToGrid)
                    strokeItems.add(new StrokeState(arrowPath01, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                Path arrowPath07 = new Path();
                if (!(host.angleMode) || alignToGrid) {
                    arrowPath07.moveTo(anchorPoint.x, anchorPoint.y);
                    arrowPath07.lineTo(anchorPoint.x - (float) (50 * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))), anchorPoint.y - (float) (50 * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))));
                    arrowPath07.lineTo(anchorPoint.x - (float) (50 * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))), anchorPoint.y - (float) (50 * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))));
                    arrowPath01.lineTo(anchorPoint.x, anchorPoint.y);
                    arrowPath07.close();
                    strokeItems.add(new StrokeState(arrowPath07, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                }

                // label is moved beside the line when the dimension is too short for it
                middleAnchor = new PointF(anchorPoint.x + (float) (totalLength / 2 * Math.cos(Math.toRadians(angle))) + (float) (paint2.getTextSize() * Math.cos(Math.toRadians(angle + 90))), anchorPoint.y + (float) (totalLength / 2 * Math.sin(Math.toRadians(angle))) + (float) (paint2.getTextSize() * Math.sin(Math.toRadians(angle + 90))));

            } else {
                // Reached only at boundary lengths that every branch above excludes; the label
                // anchor is then null.
                middleAnchor = null;
            }
            // Arc mode chains the measurement: each point is stored and becomes the next anchor,
            // and firstPointSet stays true. Otherwise the measurement ends and the next armed tap
            // starts a fresh one.
            if (host.arcMode) {
                activeTool.primary.add(new PointF(point.posX, point.posY));
                anchorPoint.set(point.posX, point.posY);
            } else if (!host.angleMode || alignToGrid) {
                firstPointSet = false;
                host.endMeasurement();
            }


            if (host.angleMode && !alignToGrid) {
                alignToGrid = true;
            } else {
                // keep the label text upright
                if (angle > 90f && angle < 270f) {
                    // Angles between 90 and 270 are turned by 180 degrees. For example, 120
                    // becomes 300 and 200 becomes 20.
                    float tempAngle = angle - 180.0f;
                    if (tempAngle < 0)
                        angle = angle + 180.0f;
                    else angle = tempAngle;
                }


                TextLabel textLabel = new TextLabel(middleAnchor, txt, -1f, paint2, angle);

                strokeItems.add(new StrokeState(null, null, textLabel, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            }
        }
    }

}
