package com.sylelor.sketchbox.sketch;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.OverScroller;
import java.util.ArrayList;

import callbacks.ShapePaths;
import app.drawing.BrushPoint;
import app.drawing.ItemLists;
import app.drawing.PointerInfo;
import app.drawing.StrokeState;
import app.drawing.TextLabel;
import app.drawing.TouchPoint;
import render.ArcGeometry;
import render.LabelPainter;

/**
 * Drawing view whose shape tools rebuild helperPath as a preview on each call. Two- and
 * three-point tools share anchorPoint and firstPointSet: while the modifier is active and no first
 * point is set, a touch only places anchorPoint.
 */
public class SketchView extends View {


    private final Paint paint;
    int activeLayerIndex = 0;
    boolean hasSelection = false;
    ItemLists activeTool;
    public Canvas drawCanvas;
    Canvas overlayCanvas;
    Canvas bitmapCanvas;
    PointF anchorPoint = new PointF();
    private PointF crosshairPoint = new PointF();
    public ArrayList items = new ArrayList();
    Path linePath = new Path();

    private final Paint anglePaint;
    private final Paint fillPaint3;
    ArrayList labels = new ArrayList();
    private Double radius;
    int startAngle;
    private int lastAngle = 0;
    private ArcGeometry arcGeometry;
    private LabelPainter rectGeometry;
    private RectF arcBounds2;
    Path tempPath = new Path();
    public int layerId;
    public float zoom = 1.0f;
    public float pivotX;
    public float pivotY;
    public float panX = 0.0f;
    public float panY = 0.0f;
    /**
     * Current zoom level; applyZoom clamps it to [0.1, handleSize].
     */
    float aspectRatio;
    /**
     * Upper zoom limit used by applyZoom.
     */
    private float handleSize = 10.0f;
    BitmapShader patternShader;
    private float zoomFactor;
    float lastX;
    float lastY;
    float touchX;
    float touchY;
    private boolean active = false;
    private PointF circleCenter = new PointF();
    Path strokePath;
    Path helperPath;
    private Paint fillPaint2 = new Paint();
    private float currentSize;
    public ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OverScroller scroller;

    Path guidePath = new Path();
    boolean firstPointSet = false;
    boolean angleToolActive = false;
    boolean cornerLocked = false;
    boolean arcToolActive = false;
    boolean arcSelecting = false;
    private TouchPoint currentTool;
    private main host;
    private float angleRadius;


    private void drawRectangle(float x, float y) {
        helperPath.reset();
        if (host.snapToGrid) {
            // Snaps to the nearest grid multiple: with gridSize 20, x = 33 becomes 40.
            x = Math.round(x / host.gridSize) * host.gridSize;
            y = Math.round(y / host.gridSize) * host.gridSize;
        }
        // addRect needs left ≤ right and top ≤ bottom, so each quadrant orders its corners. If
        // either coordinate equals the center's, no rectangle is added; only the two handles
        // appear.
        if (circleCenter.x < x && circleCenter.y < y) {
            Path path = helperPath;
            float f = circleCenter.x;
            float f2 = circleCenter.y;
            Path.Direction direction = Path.Direction.CCW;
            path.addRect(f, f2, x, y, direction);
        }
        else if (circleCenter.x > x && circleCenter.y > y) {
            Path path2 = helperPath;
            float f3 = circleCenter.x;
            float f4 = circleCenter.y;
            Path.Direction direction2 = Path.Direction.CCW;
            path2.addRect(x, y, f3, f4, direction2);
        }
        else if (circleCenter.x > x && circleCenter.y < y) {
            Path path3 = helperPath;
            float f5 = circleCenter.x;
            float f6 = circleCenter.y;
            Path.Direction direction3 = Path.Direction.CCW;
            path3.addRect(x, f6, f5, y, direction3);
        }
        else if (circleCenter.x < x && circleCenter.y > y) {
            Path path4 = helperPath;
            float f7 = circleCenter.x;
            float f8 = circleCenter.y;
            Path.Direction direction4 = Path.Direction.CCW;
            path4.addRect(f7, y, x, f8, direction4);
        }
        helperPath.addCircle(circleCenter.x, circleCenter.y, 8.0f, Path.Direction.CCW);
        helperPath.addCircle(x, y, 8.0f, Path.Direction.CCW);
    }

    private void drawCurveSegment(float x, float y) {
        Path path = helperPath;
        float f = lastX;
        float f2 = lastY;
        // The previous point serves as the control and the midpoint as the end, which smooths the
        // stroke. From last (10,10) to (20,30), the segment ends at (15,20).
        path.quadTo(f, f2, (x + f) / 2.0f, (y + f2) / 2.0f);
    }

    private void drawCircleRadius(float x, float y) {
        helperPath.reset();
        if (host.snapToGrid) {
            x = Math.round(x / host.gridSize) * host.gridSize;
            y = Math.round(y / host.gridSize) * host.gridSize;
        }
        double distance = Math.sqrt(Math.pow(circleCenter.x - x, 2.0d) + Math.pow(circleCenter.y - y, 2.0d));
        // Radius is rounded to a whole number: center (0,0) and point (3,4) give 5.
        helperPath.addCircle(circleCenter.x, circleCenter.y, (float) Math.round(distance), Path.Direction.CW);

        helperPath.addCircle(circleCenter.x, circleCenter.y, 8.0f, Path.Direction.CCW);

        helperPath.addCircle(x, y, 8.0f, Path.Direction.CCW);
    }

    private void handleOval3Point(float scaledX, float scaledY, boolean jitterEnabled) {
        if (host.oval3PointMode && !cornerLocked) {

            tempPath.reset();
            BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridSize, jitterEnabled);

            // First touch with the modifier active only marks the anchor. Every later move draws
            // the first side from it and keeps that side in tempPath for the second phase.
            if (main.modifierState.isActive() && !firstPointSet) {
                helperPath.addCircle(brushPoint.posX, brushPoint.posY, 8f, Path.Direction.CCW);
                anchorPoint.set(brushPoint.posX, brushPoint.posY);
            } else if (!main.modifierState.isActive() || firstPointSet) {
                if (!firstPointSet) firstPointSet = true;

                tempPath.moveTo(anchorPoint.x, anchorPoint.y);
                tempPath.lineTo(brushPoint.posX, brushPoint.posY);

                tempPath.addCircle(
                        anchorPoint.x,
                        anchorPoint.y,
                        8f,
                        Path.Direction.CCW
                );

                tempPath.addCircle(
                        brushPoint.posX,
                        brushPoint.posY,
                        8f,
                        Path.Direction.CCW
                );
                helperPath.addPath(tempPath);

                host.showShapeInfo(
                        new Vector2(anchorPoint, brushPoint),
                        getResources().getString(R.string.oval_3p)
                );
            }
        } else {
            if (host.oval3PointMode) {
                helperPath.reset();
                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridSize, jitterEnabled);


                // Same circle-through-three-points construction as in handleArc3Point. arcGeometry
                // must already hold the start and end of the first side.
                float m1 = (arcGeometry.getStart().x == arcGeometry.getEnd().x) ? 1e7f :
                        (arcGeometry.getStart().y == arcGeometry.getEnd().y) ? 1e-5f :
                                (arcGeometry.getStart().y - arcGeometry.getEnd().y) / (arcGeometry.getStart().x - arcGeometry.getEnd().x);

                float m2 = (brushPoint.posY - arcGeometry.getStart().y) / (brushPoint.posX - arcGeometry.getStart().x);
                m2 = Float.isInfinite(m2) ? 1e7f : m2;

                float centerX = ((m1 * m2) * (brushPoint.posY - arcGeometry.getEnd().y) +
                        (arcGeometry.getStart().x + brushPoint.posX) * m1 -
                        (arcGeometry.getStart().x + arcGeometry.getEnd().x) * m2) / (2 * (m1 - m2));

                float centerY = -(centerX - (arcGeometry.getStart().x + arcGeometry.getEnd().x) / 2) / m1 +
                        (arcGeometry.getStart().y + arcGeometry.getEnd().y) / 2;

                float radius = (float) Math.sqrt(
                        Math.pow(arcGeometry.getStart().x - centerX, 2) + Math.pow(arcGeometry.getStart().y - centerY, 2));
                radius = Float.isInfinite(radius) ? 1e7f : radius;
                helperPath.addCircle(centerX, centerY, radius, Path.Direction.CCW);

                helperPath.addCircle(
                        brushPoint.posX,
                        brushPoint.posY,
                        8f,
                        Path.Direction.CCW
                );

                helperPath.moveTo(anchorPoint.x, anchorPoint.y);
                helperPath.lineTo(brushPoint.posX, brushPoint.posY);
                helperPath.addPath(tempPath);

                host.showShapeInfo(
                        new Vector2(anchorPoint, brushPoint),
                        getResources().getString(R.string.oval_3p)
                );
            }
        }
    }


    private void drawRadialDimension(float scaledX, float scaledY, boolean jitterEnabled) {
        helperPath.reset();
        BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridSize, jitterEnabled);


        float angle = angleDegrees(anchorPoint, new PointF(brushPoint.posX, brushPoint.posY));
        helperPath.moveTo(anchorPoint.x, anchorPoint.y);
        helperPath.lineTo(brushPoint.posX, brushPoint.posY);


        helperPath.addCircle(
                anchorPoint.x,
                anchorPoint.y,
                8f,
                Path.Direction.CCW
        );

        helperPath.addCircle(
                brushPoint.posX,
                brushPoint.posY,
                8f,
                Path.Direction.CCW
        );


        Path arrowPath = new Path();

        arrowPath.moveTo(
                anchorPoint.x + (float) (angleRadius * Math.cos(Math.toRadians(angle))),
                anchorPoint.y + (float) (angleRadius * Math.sin(Math.toRadians(angle)))
        );

        // Arrowhead base corners lie 50 beyond angleRadius, offset by atan(6/(angleRadius + 50)).
        // With angleRadius 0 that is about 6.8°, or roughly 6 units off the axis. The tip points
        // back toward the anchor.
        arrowPath.lineTo(
                anchorPoint.x + (float) ((50.0 + angleRadius) * Math.cos(
                        Math.toRadians(angle + Math.toDegrees(Math.atan(6.0 / (angleRadius + 50.0))))
                )),
                anchorPoint.y + (float) ((50.0 + angleRadius) * Math.sin(
                        Math.toRadians(angle + Math.toDegrees(Math.atan(6.0 / (angleRadius + 50.0))))
                ))
        );

        arrowPath.lineTo(
                anchorPoint.x + (float) ((50.0 + angleRadius) * Math.cos(
                        Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (angleRadius + 50.0))))
                )),
                anchorPoint.y + (float) ((50.0 + angleRadius) * Math.sin(
                        Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (angleRadius + 50.0))))
                ))
        );

        arrowPath.lineTo(
                anchorPoint.x + (float) (angleRadius * Math.cos(Math.toRadians(angle))),
                anchorPoint.y + (float) (angleRadius * Math.sin(Math.toRadians(angle)))
        );

        arrowPath.close();
        helperPath.addPath(arrowPath);

        host.showShapeInfo(
                new Vector2(anchorPoint, brushPoint),
                getResources().getString(R.string.radial_dim)
        );
    }

    private void handleAngleDimension(float scaledX, float scaledY, boolean jitterEnabled) {

        if (host.rotateMode) {
            if (!active) {
                helperPath.reset();
                // Rotation step is the previous pointer angle minus the current one around
                // anchorPoint, in whole degrees.
                int deltaAngle = startAngle - (int) angleDegrees(anchorPoint, new PointF(scaledX, scaledY));


                startAngle = (int) angleDegrees(anchorPoint, new PointF(scaledX, scaledY));
                // threshold to avoid erratic jumps
                if (deltaAngle > 100) {
                    // A jump of more than 100° means the angle wrapped across 0/360. The previous
                    // delta is reused, and startAngle is reset to the side that was crossed, so
                    // the next delta stays small.
                    deltaAngle = lastAngle;
                    startAngle = 0;
                } else if (deltaAngle < -100) {
                    deltaAngle = lastAngle;
                    startAngle = 360;
                }

                // store for next event
                lastAngle = deltaAngle;


                // Indicator arc and label are drawn from the negated rotation. The label sits at
                // half the angle.
                layerId = host.normalizeRotation(layerId + deltaAngle);

                // draw the angle indicator unless the rotation is zero
                if (layerId != 0) {
                    if (host.viewListener != null)
                        host.viewListener.onRotationChanged(
                                layerId,
                                pivotX,
                                pivotY
                        );
                    invalidate();
                    if (host.viewListener != null) host.viewListener.onRotationChanged(layerId, pivotX, pivotY);


                    radius = 200.0d;


                    helperPath.moveTo(anchorPoint.x, anchorPoint.y);
                    helperPath.lineTo(
                            anchorPoint.x + (float) (radius * Math.cos(Math.toRadians(-layerId))),
                            anchorPoint.y + (float) (radius * Math.sin(Math.toRadians(-layerId)))
                    );


                    arcBounds2 = new RectF(
                            anchorPoint.x - radius.intValue(),
                            anchorPoint.y - radius.intValue(),
                            anchorPoint.x + radius.intValue(),
                            anchorPoint.y + radius.intValue()
                    );
                    helperPath.addArc(
                            arcBounds2,
                            0.0f,
                            -layerId
                    );

                    String label = String.valueOf((float) Math.round(-layerId)) + "°";
                    // -layerId / 2 is integer division, so 45° puts the label at 22°.
                    float labelX = anchorPoint.x + (float) (radius * Math.cos(Math.toRadians(-layerId / 2)));
                    float labelY = anchorPoint.y + (float) (radius * Math.sin(Math.toRadians(-layerId / 2)));

                    labels.add(new TextLabel(
                            new PointF(labelX, labelY),
                            label,
                            -1,
                            null
                    ));

                } else {
                    labels.clear();
                    invalidate();
                }

            } else {
                // While active, only the crosshair follows the snapped pointer, and no rotation is
                // applied.
                if (host.snapToGrid) {
                    scaledX = Math.round(scaledX / host.gridSize) * host.gridSize;
                    scaledY = Math.round(scaledY / host.gridSize) * host.gridSize;
                }
                crosshairPoint.x = scaledX;
                crosshairPoint.y = scaledY;
            }
        }
    }


    private void handleRect3Point(float scaledX, float scaledY, boolean jitterEnabled) {

        if (host.rect3PointMode) {
            if (!angleToolActive) {
                tempPath.reset();
                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridSize, jitterEnabled);

                if (main.modifierState.isActive() && !firstPointSet) {
                    helperPath.addCircle(
                            brushPoint.posX,
                            brushPoint.posY,
                            8f,
                            Path.Direction.CCW
                    );

                    anchorPoint.set(brushPoint.posX, brushPoint.posY);
                }
                else if (!main.modifierState.isActive() || firstPointSet) {
                    if (!firstPointSet) firstPointSet = true;

                    tempPath.moveTo(anchorPoint.x, anchorPoint.y);
                    tempPath.lineTo(brushPoint.posX, brushPoint.posY);

                    tempPath.addCircle(
                            anchorPoint.x,
                            anchorPoint.y,
                            8f,
                            Path.Direction.CCW
                    );

                    tempPath.addCircle(
                            brushPoint.posX,
                            brushPoint.posY,
                            8f,
                            Path.Direction.CCW
                    );
                    helperPath.addPath(tempPath);

                    host.showShapeInfo(
                            new Vector2(anchorPoint, brushPoint),
                            getResources().getString(R.string.rect_3p)
                    );
                }
            }
            else {

                helperPath.reset();

                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridSize, jitterEnabled);
                helperPath.moveTo(rectGeometry.getStart().x, rectGeometry.getStart().y);
                float pointAngle = angleDegrees(new PointF(rectGeometry.getStart().x, rectGeometry.getStart().y), new PointF(brushPoint.posX, brushPoint.posY));
                // Signed distance of the current point from the base line, |p −
                // start|·sin(pointAngle − baseAngle). With a base angle of 0 and a point 5 away at
                // 36.87°, the distance is 5·0.6 = 3.
                float distance = (float) (Math.sqrt(Math.pow(brushPoint.posX - rectGeometry.getStart().x, 2) + Math.pow(brushPoint.posY - rectGeometry.getStart().y, 2)) * Math.sin(Math.toRadians(pointAngle - rectGeometry.getAngle())));

                // Shifts start and end along the base line's normal (−sin a, cos a) by distance.
                // For base (0,0)–(10,0) and distance 3, the corners are (0,3) and (10,3).
                helperPath.lineTo(rectGeometry.getStart().x - (float) Math.sin(Math.toRadians(rectGeometry.getAngle())) * distance, rectGeometry.getStart().y + (float) Math.cos(Math.toRadians(rectGeometry.getAngle())) * distance);
                helperPath.lineTo(rectGeometry.getEnd().x - (float) Math.sin(Math.toRadians(rectGeometry.getAngle())) * distance, rectGeometry.getEnd().y + distance * (float) Math.cos(Math.toRadians(rectGeometry.getAngle())));
                helperPath.lineTo(rectGeometry.getEnd().x, rectGeometry.getEnd().y);
                helperPath.addCircle(brushPoint.posX, brushPoint.posY, 8f, Path.Direction.CCW);
                // The base edge is not drawn above; it comes from tempPath, which is kept from the
                // first phase.
                helperPath.addPath(tempPath);

                host.showShapeInfo(
                        new Vector2(anchorPoint, brushPoint),
                        getResources().getString(R.string.rect_3p)
                );


            }
        }
    }


    /**
     * Sets zoom either relative to the current level or absolutely, then updates the zoom dialog
     * and listener. Returns the factor actually applied.
     */
    private float applyZoom(float scaleFactor, boolean incremental) {
        if (incremental) {
            aspectRatio *= scaleFactor;
        } else {
            aspectRatio = scaleFactor;
        }

        // Zoom is kept within [0.1, handleSize]. Above the cap, the returned factor is shrunk so
        // the caller lands exactly on it: at zoom 8 with factor 1.5 the product is 12, so the
        // factor becomes 1.5·10/12 = 1.25.
        if (aspectRatio > handleSize) {
            scaleFactor *= (handleSize / aspectRatio);
            aspectRatio = handleSize;
        } else if (aspectRatio < 0.1f) {
            aspectRatio = 0.1f;
        }
        zoom = aspectRatio;
        if (host.zoomDialog != null) {
            EditText zoomText = (EditText) host.zoomDialog.findViewById(R.id.et_value);
            // Shown as a whole percentage, truncated: zoom 1.237 gives "123". The cursor is moved
            // to the end of the text.
            zoomText.setText(String.valueOf((int) (zoom * 100)));
            zoomText.setSelection(zoomText.getText().length());
        }
        if (host.viewListener != null) host.viewListener.onZoomChanged(zoom, panX, panY);
        return scaleFactor;
    }


    /**
     * The shape comes from ShapePaths using fontXml, spanning anchorPoint to the snapped point.
     */
    private void handleTextLabel(String fontXml, float scaledX, float scaledY, String logLabel, boolean jitterEnabled) {
        BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridSize, jitterEnabled);

        if (main.modifierState.isActive() && !firstPointSet) {
            helperPath.addCircle(
                    brushPoint.posX,
                    brushPoint.posY,
                    8f,
                    Path.Direction.CCW
            );

            anchorPoint.set(brushPoint.posX, brushPoint.posY);
        } else if (!main.modifierState.isActive() || firstPointSet) {
            if (!firstPointSet) firstPointSet = true;
            ShapePaths.addShapeWithGuides(fontXml, helperPath, anchorPoint, brushPoint);
            host.showShapeInfo(
                    new Vector2(anchorPoint, brushPoint),
                    logLabel
            );
        }
    }

    /**
     * Zeroes the four dimension fields and refreshes the dialog. Does nothing if no dimension
     * dialog is open.
     */
    private void resetDimensionFields() {
        if (host.dimensionDialog != null) {
            EditText dxField = host.dimensionDialog.findViewById(R.id.et_value_dx);
            EditText dyField = host.dimensionDialog.findViewById(R.id.et_value_dy);
            EditText lengthField = host.dimensionDialog.findViewById(R.id.et_value_length);
            EditText angleField = host.dimensionDialog.findViewById(R.id.et_value_tilt);

            dxField.setText("0");
            dyField.setText("0");
            lengthField.setText("0");
            angleField.setText("0");

            host.dimensionDialog.refresh(true);
        }
    }

    private void handleArc3Point(float scaledX, float scaledY, ArrayList strokes, Paint brush, boolean jitterEnabled) {
        if (host.arc3PointMode) {
            if (!arcToolActive) {
                tempPath.reset();
                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridSize, jitterEnabled);

                if (main.modifierState.isActive() && !firstPointSet) {


                    helperPath.addCircle(
                            brushPoint.posX,
                            brushPoint.posY,
                            8f,
                            Path.Direction.CCW
                    );
                    anchorPoint.set(brushPoint.posX, brushPoint.posY);
                    // Unlike the other tools, the first point counts as set at once, so the next
                    // call always draws the chord.
                    firstPointSet = true;
                    if (host.continuousMode) {
                        arcSelecting = true;
                        activeTool.points.add(new PointF(
                                brushPoint.posX,
                                brushPoint.posY
                        ));
                    }
                    host.showShapeInfo(
                            new Vector2(0.0f, 0.0f),
                            getResources().getString(R.string.arc_3p)
                    );
                } else if (!main.modifierState.isActive() || firstPointSet) {

                    tempPath.moveTo(anchorPoint.x, anchorPoint.y);
                    tempPath.lineTo(brushPoint.posX, brushPoint.posY);

                    tempPath.addCircle(
                            anchorPoint.x,
                            anchorPoint.y,
                            8f,
                            Path.Direction.CCW
                    );

                    tempPath.addCircle(
                            brushPoint.posX,
                            brushPoint.posY,
                            8f,
                            Path.Direction.CCW
                    );
                    helperPath.addPath(tempPath);


                    arcToolActive = true;


                    // The chord angle is stored truncated to whole degrees and is measured to the
                    // raw, unsnapped position.
                    float angle = (float) angleDegrees(anchorPoint, new PointF(scaledX, scaledY));

                    arcGeometry = new ArcGeometry(
                            (int) angle,
                            new PointF(anchorPoint.x, anchorPoint.y),
                            new PointF(brushPoint.posX, brushPoint.posY)
                    );


                    if (host.continuousMode) {
                        activeTool.points.add(new PointF(
                                brushPoint.posX,
                                brushPoint.posY
                        ));

                        // In continuous mode the next arc starts where this chord ended.
                        anchorPoint.set(brushPoint.posX, brushPoint.posY);
                    }
                }
            } else {
                host.clearShapeInfo();
                arcToolActive = false;
                tempPath.reset();
                helperPath.reset();
                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridSize, jitterEnabled);


                // Slope of the chord from start to end. A vertical chord is replaced by 1e7 and a
                // horizontal one by 1e-5, so the later division by m1 never divides by zero.
                float m1 = (arcGeometry.getStart().x == arcGeometry.getEnd().x) ? 1e7f :
                        (arcGeometry.getStart().y == arcGeometry.getEnd().y) ? 1e-5f :
                                (arcGeometry.getStart().y - arcGeometry.getEnd().y) / (arcGeometry.getStart().x - arcGeometry.getEnd().x);

                float m2 = (brushPoint.posY - arcGeometry.getStart().y) / (brushPoint.posX - arcGeometry.getStart().x);
                m2 = Float.isInfinite(m2) ? 1e7f : m2;

                // X of the circle through start, end and the current point. For start (0,0), end
                // (2,2) and current (2,0): m1 = 1, m2 = 0, centerX = 2 / 2 = 1.
                float centerX = ((m1 * m2) * (brushPoint.posY - arcGeometry.getEnd().y) +
                        (arcGeometry.getStart().x + brushPoint.posX) * m1 -
                        (arcGeometry.getStart().x + arcGeometry.getEnd().x) * m2) / (2 * (m1 - m2));

                // Uses the perpendicular bisector of the chord, y = −(x − midX)/m1 + midY. In the
                // example this gives centerY = 1, so the center is (1,1) and the radius is √2.
                float centerY = -(centerX - (arcGeometry.getStart().x + arcGeometry.getEnd().x) / 2) / m1 +
                        (arcGeometry.getStart().y + arcGeometry.getEnd().y) / 2;

                float radius = (float) Math.sqrt(
                        Math.pow(arcGeometry.getStart().x - centerX, 2) + Math.pow(arcGeometry.getStart().y - centerY, 2));
                // Collinear points make m1 equal m2 and the center run off to infinity. The radius
                // is capped at 1e7 in that case.
                radius = Float.isInfinite(radius) ? 1e7f : radius;


                RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                PointF startPoint = arcGeometry.getStart();
                float angle = angleDegrees(new PointF(centerX, centerY), startPoint);


                float startToEnd = angleDegrees(arcGeometry.getEnd(), arcGeometry.getStart());

                // Central angle of the minor arc is 2·asin(chord / 2r). For start (0,0) and end
                // (2,2), the chord is 2.83 and r is 1.41, so asin(1)·2 = 180°.
                float sweepAngle = (float) Math.toDegrees(Math.asin(
                        (float) Math.sqrt(
                                Math.pow(arcGeometry.getEnd().x - arcGeometry.getStart().x, 2) +
                                        Math.pow(arcGeometry.getEnd().y - arcGeometry.getStart().y, 2)
                        ) / (2 * radius)
                )) * 2;


                // Both branches give 180 − startToEnd. Adding this to angles measured from the end
                // point rotates the frame so the start lies at 180° from the end, making the chord
                // horizontal. Comparing y values against the end point then tells which side of
                // the chord a point is on.
                float spanAngle = startToEnd >= 180 ? -startToEnd + 180 : 180 - startToEnd;


                float distanceToEnd = (float) Math.sqrt(
                        Math.pow(arcGeometry.getEnd().x - brushPoint.posX, 2) +
                                Math.pow(arcGeometry.getEnd().y - brushPoint.posY, 2)
                );


                double angleToEnd = angleDegrees(arcGeometry.getEnd(), new PointF(brushPoint.posX, brushPoint.posY)) + spanAngle;


                PointF endPoint = new PointF(
                        (arcGeometry.getEnd().x + (float) Math.cos(Math.toRadians(angleToEnd)) * distanceToEnd),
                        (arcGeometry.getEnd().y + (float) Math.sin(Math.toRadians(angleToEnd)) * distanceToEnd)
                );

                // Determine orientation
                boolean clockwise = endPoint.y > arcGeometry.getEnd().y;
                double angleToCenter = angleDegrees(arcGeometry.getEnd(), new PointF(centerX, centerY)) + spanAngle;
                PointF centerPoint = new PointF(
                        arcGeometry.getEnd().x + (float) Math.cos(Math.toRadians(angleToCenter)) * radius,
                        arcGeometry.getEnd().y + (float) Math.sin(Math.toRadians(angleToCenter)) * radius
                );
                // Here the center, rotated the same way, is placed on one side of the chord so it
                // can be compared with the third point.
                boolean centerClockwise = centerPoint.y > arcGeometry.getEnd().y;


                // The sweep's sign and size follow from the two sides. If the center and the third
                // point lie on opposite sides of the chord, the minor arc (±sweepAngle) passes
                // through the point. If they lie on the same side, the major arc (360 −
                // sweepAngle) is needed. A negative sweep runs counter-clockwise on screen.
                if (!centerClockwise) {
                    sweepAngle = clockwise ? -sweepAngle : 360 - sweepAngle;
                } else if (clockwise) {
                    sweepAngle = -(360 - sweepAngle);
                }

                // Add the arc to the stroke path
                strokePath.addArc(oval, angle, sweepAngle);

                // The stroke records the rotation and pivot in effect when it was drawn.
                strokes.add(new StrokeState(
                        strokePath,
                        brush,
                        null,
                        null,
                        null,
                        new PointerInfo(layerId, new PointF(pivotX, pivotY))
                ));

                // Reset for a new arc if not in continuous mode

                if (!host.continuousMode) {
                    // Outside continuous mode the tool returns to waiting for a fresh first point.
                    firstPointSet = false;
                    host.finishShape();
                }
            }
        }
    }
}
