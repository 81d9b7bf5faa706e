package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import app.brush.RegionFiller;
import app.drawing.BrushPoint;
import app.drawing.ItemLists;
import app.drawing.PointerInfo;
import app.drawing.StrokeState;
import app.drawing.TextLabel;
import app.drawing.TouchPoint;
import java.util.ArrayList;
import java.util.BitSet;

public class SketchView extends View {
    private final Paint anglePaint; // separate paint for angle dimension
    float touchX, touchY;
    ItemLists activeTool;
    Bitmap baseBitmap; // Backing bitmap for drawing
    public Canvas drawCanvas;
    float aspectRatio;
    public int canvasWidth;
    public int canvasHeight;
    Canvas overlayCanvas;
    public int layerId;
    Path helperPath;

    private final Paint paint2;

    private TouchPoint helperPoint2 = new TouchPoint();

    final Paint clearPaint2;
    private TouchPoint currentTool;

    Bitmap cachedBitmap;

    public float pivotX;
    public float pivotY;
    boolean dragging = false;
    private Double radius;
    private RectF arcBounds;

    private float handleSize = 10;
    PointF anchorPoint = new PointF();
    private int lastAngle = 0;
    int startAngle;
    int sweepAngle;
    Path strokePath;
    Path tempPath = new Path();
    private RectF arcBounds2;
    private PointF circleCenter = new PointF();
    private main host;
    public ArrayList items = new ArrayList();

    private TouchPoint controlPointA = new TouchPoint();

    final RectF dirtyRect = new RectF();
    private final TextPaint labelPaint;
    Path linePath = new Path();
    Path guidePath = new Path();
    boolean firstPointSet = false;
    boolean circlePending = false;
    boolean anglePending = false;
    boolean arcSelecting = false;
    public float panY = 0;

    /**
     * Handles one tap of the circle or angle dimension tool. When a first point is required, the
     * first tap places the anchor. The next tap sets the center, radius and start angle and marks
     * the mode as pending. A call made while pending commits the shape to items.
     */
    private void drawAngleDimension(float centerX, float centerY,
                                    ArrayList items, Paint arcPaint, Paint textBoxPaint,
                                    String overrideText, boolean snapToGrid) {
        boolean circleMode = host.circleMode;
        // The commit branch runs only when the active mode's pending flag is set. With both modes
        // off this test also passes, hence the early return below.
        if ((!circleMode || circlePending) && (!host.angleMode || anglePending)) {
            if (!(circleMode || host.angleMode)) return;

            host.prepareShapeCommit();
            helperPath.reset();
            tempPath.reset();
            // Reset pending editing state
            if (host.circleMode) {
                circlePending = false;
            } else if (host.angleMode) {
                anglePending = false;
            }

            if (host.circleMode) {
                strokePath.addArc(arcBounds, startAngle, sweepAngle);
                final PointerInfo pathInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(strokePath, textBoxPaint, null, null, null, pathInfo));
            } else if (host.angleMode) {
                strokePath.addArc(arcBounds2, startAngle, sweepAngle);
                String displayText;

                if (overrideText != null) {
                    displayText = overrideText;
                } else {
                    // The sweep is rounded to whole degrees before formatting, so a sweep of -45
                    // with two decimals shows as 45.00 between the style's prefix and suffix.
                    displayText = String.format(main.settings.getDimensionStyle().getPrefix() + decimalFormat(main.settings.getDimensionStyle().getDecimals()) + main.settings.getDimensionStyle().getSuffix(), Float.valueOf(Math.round(Math.abs(sweepAngle))));
                }

                TextPaint localTextBoxPaint = new TextPaint();
                localTextBoxPaint.setColor(main.settings.getTextColor());
                localTextBoxPaint.setTextAlign(Paint.Align.CENTER);
                localTextBoxPaint.setTypeface(Typeface.MONOSPACE);
                localTextBoxPaint.setStrokeWidth(1f);
                localTextBoxPaint.setTextSize(main.settings.getDimensionStyle().getTextSize());
                localTextBoxPaint.setAntiAlias(true);
                localTextBoxPaint.setDither(true);

                // This local half-width of arcBounds2 sizes the arrowheads, while the label
                // positions below use the radius field.
                float radius = arcBounds2.width() / 2f;
                int temptXVal = 0;
                int temptYVal = 0;
                float labelX = 0, labelY = 0;
                // Each arrowhead spans atan(50 / radius) degrees of arc; at radius 100 that is
                // about 26.6 degrees, so two heads need about 53.1. The first branch also needs
                // room for the label's angular width and centers the label on the arc. The second
                // fits only the heads and moves the label past the arc end by 1.3 text sizes. The
                // third fits neither.
                if ( sweepAngle < 0) {
                    if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) - Math.toDegrees(Math.atan(localTextBoxPaint.measureText(displayText + " ") / radius)) > 0) {
                        temptYVal = startAngle;
                        temptXVal = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) (this.radius * Math.cos(Math.toRadians(startAngle + sweepAngle / 2)));
                        labelY = anchorPoint.y + (float) (this.radius * Math.sin(Math.toRadians(startAngle + sweepAngle / 2)));
                    } else if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) - Math.toDegrees(Math.atan(localTextBoxPaint.measureText(displayText + " ") / radius)) < 0 && (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) > 0)) {
                        temptYVal = startAngle;
                        temptXVal = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.cos(Math.toRadians(startAngle + sweepAngle)));
                        labelY = anchorPoint.y + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.sin(Math.toRadians(startAngle + sweepAngle)));

                    } else if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) < 0) {

                        // Swapping the two angles flips both arrowheads so they sit outside the
                        // arc ends when they do not fit inside.
                        temptYVal = sweepAngle + startAngle;
                        temptXVal = startAngle;
                        labelX = anchorPoint.x + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.cos(Math.toRadians(startAngle + sweepAngle)));
                        labelY = anchorPoint.y + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.sin(Math.toRadians(startAngle + sweepAngle)));


                    }
                } else {
                    // These are the same three cases for a positive sweep, but the roles of start
                    // and end angle are the reverse of the negative branch.
                    if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) - Math.toDegrees(Math.atan(localTextBoxPaint.measureText(displayText + " ") / radius)) > 0) {
                        temptXVal = startAngle;
                        temptYVal = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) (this.radius * Math.cos(Math.toRadians(startAngle + sweepAngle / 2)));
                        labelY = anchorPoint.y + (float) (this.radius * Math.sin(Math.toRadians(startAngle + sweepAngle / 2)));
                    } else if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) - Math.toDegrees(Math.atan(localTextBoxPaint.measureText(displayText + " ") / radius)) < 0 && (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) > 0)) {
                        temptXVal = startAngle;
                        temptYVal = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.cos(Math.toRadians(startAngle + sweepAngle)));
                        labelY = anchorPoint.y + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.sin(Math.toRadians(startAngle + sweepAngle)));

                    } else if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) < 0) {
                        temptYVal = startAngle;
                        temptXVal = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.cos(Math.toRadians(startAngle + sweepAngle)));
                        labelY = anchorPoint.y + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.sin(Math.toRadians(startAngle + sweepAngle)));

                    }
                }
                final PointerInfo arcInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(strokePath, anglePaint, null, null, null, arcInfo));
                // wall line to describe start and end of arc
                Path path21 = new Path();
                path21.moveTo(anchorPoint.x, anchorPoint.y);
                // Both wall lines run from the anchor out to 1.2 times the radius field, past the
                // arc, to mark where it starts and ends.
                path21.lineTo(anchorPoint.x + (float) (this.radius * 1.2f * Math.cos(Math.toRadians(startAngle))), anchorPoint.y + (float) (this.radius * 1.2f * Math.sin(Math.toRadians(startAngle))));
                final PointerInfo path21Info = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(path21, anglePaint, null, null, null, path21Info));
                Path path31 = new Path();
                path31.moveTo(anchorPoint.x, anchorPoint.y);
                path31.lineTo(anchorPoint.x + (float) (this.radius * 1.2f * Math.cos(Math.toRadians(startAngle + sweepAngle))), anchorPoint.y + (float) (this.radius * 1.2f * Math.sin(Math.toRadians(startAngle + sweepAngle))));
                final PointerInfo path31Info = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(path31, anglePaint, null, null, null, path31Info));
                // Add angle label
                Path textBoxStroke = new Path();
                // The box is as wide as the label text plus one space and two text sizes tall,
                // centered on the label point. It is added to items before the label itself.
                textBoxStroke.addRect(labelX - localTextBoxPaint.measureText(displayText + " ") / 2,
                        labelY - localTextBoxPaint.getTextSize(),
                        labelX + localTextBoxPaint.measureText(displayText + " ") / 2,
                        labelY + localTextBoxPaint.getTextSize(),
                        Path.Direction.CCW);
                final PointerInfo textBoxStrokeInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(textBoxStroke, clearPaint2, null, null, null, textBoxStrokeInfo));
                TextLabel txt = new TextLabel(
                        new PointF(labelX, labelY),
                        displayText,
                        -1f,
                        localTextBoxPaint
                );
                final PointerInfo txtInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(null, null, txt, null, null, txtInfo));
                Path arcFill = new Path();

                // Each arrowhead is a triangle with its tip on the arc at the given angle and a 12
                // px base, 6 px either side of the radius, one arrow angle further along.
                arcFill.moveTo(anchorPoint.x + (float) (radius * Math.cos(Math.toRadians(temptXVal))),
                        anchorPoint.y + (float) (radius * Math.sin(Math.toRadians(temptXVal))));
                arcFill.lineTo((anchorPoint.x + (float) ((radius + 6f) * Math.cos(Math.toRadians(temptXVal + Math.toDegrees(Math.atan((50f / (radius + 0f)))))))),
                        anchorPoint.y + (float) ((radius + 6f) * Math.sin(Math.toRadians(temptXVal + Math.toDegrees(Math.atan((50f / (radius + 0f)))))))

                );
                arcFill.lineTo((anchorPoint.x + (float) ((radius - 6f) * Math.cos(Math.toRadians(temptXVal + Math.toDegrees(Math.atan((50f / (radius + 0f)))))))),
                        anchorPoint.y + (float) ((radius - 6f) * Math.sin(Math.toRadians(temptXVal + Math.toDegrees(Math.atan((50f / (radius + 0f)))))))

                );
                arcFill.lineTo((anchorPoint.x + (float) ((radius) * Math.cos(Math.toRadians(temptXVal)))),
                        anchorPoint.y + (float) ((radius) * Math.sin(Math.toRadians(temptXVal)))

                );
                arcFill.close();

                final PointerInfo arcFillInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(arcFill, arcPaint, null, null, null, arcFillInfo));
                arcFill = new Path();
                // The second head points the other way, with its base one arrow angle back from
                // its tip.
                arcFill.moveTo(anchorPoint.x + (float) (radius * Math.cos(Math.toRadians(temptYVal))),
                        anchorPoint.y + (float) (radius * Math.sin(Math.toRadians(temptYVal))));
                arcFill.lineTo((anchorPoint.x + (float) ((radius + 6f) * Math.cos(Math.toRadians(temptYVal - Math.toDegrees(Math.atan((50f / (radius + 0f)))))))),
                        anchorPoint.y + (float) ((radius + 6f) * Math.sin(Math.toRadians(temptYVal - Math.toDegrees(Math.atan((50f / (radius + 0f)))))))

                );
                arcFill.lineTo((anchorPoint.x + (float) ((radius - 6f) * Math.cos(Math.toRadians(temptYVal - Math.toDegrees(Math.atan((50f / (radius + 0f)))))))),
                        anchorPoint.y + (float) ((radius - 6f) * Math.sin(Math.toRadians(temptYVal - Math.toDegrees(Math.atan((50f / (radius + 0f)))))))

                );
                arcFill.lineTo((anchorPoint.x + (float) ((radius) * Math.cos(Math.toRadians(temptYVal)))),
                        anchorPoint.y + (float) ((radius) * Math.sin(Math.toRadians(temptYVal)))

                );
                arcFill.close();

                final PointerInfo arcFillInfo2 = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(arcFill, arcPaint, null, null, null, arcFillInfo2));

            }
            // In chain mode the end of the arc becomes the next anchor, so the following dimension
            // starts where this one ended. The distance is half the height of arcBounds in both
            // modes.
            if (host.chainMode) {
                // Continue the chain from the end point of the arc
                PointF centerPoint = new PointF(
                        anchorPoint.x + (float) (arcBounds.height() / 2 * Math.cos(Math.toRadians(startAngle + sweepAngle))),
                        anchorPoint.y + (float) (arcBounds.height() / 2 * Math.sin(Math.toRadians(startAngle + sweepAngle)))
                );
                activeTool.primary.add(centerPoint);
                anchorPoint.set(centerPoint);

            }

            // Reset point flags
            if (!host.chainMode) {
                // Outside chain mode the next tap starts a new shape from its first point.
                firstPointSet = false;
                host.resetShapeTool();
            }
            // Both angles are zeroed after every commit.
            sweepAngle = 0;
            startAngle = 0;
            return;
        }
        tempPath.reset();
        BrushPoint snapped = snapPoint(centerX, centerY, host.gridSize, snapToGrid);
        // The first tap places the anchor; the next one sets the radius and the start angle
        if (main.settings.isFirstPointRequired() && !firstPointSet) {
            // This is an 8 px marker circle at the anchor.
            helperPath.addCircle(snapped.x, snapped.y, 8.0F, Path.Direction.CCW);
            anchorPoint.set(snapped.x, snapped.y);
            firstPointSet = true;
            if (host.chainMode) {
                arcSelecting = true;
                activeTool.primary.add(new PointF(snapped.x, snapped.y));
            }
            if (host.circleMode) {
                host.showHint(new PointOffset(0.0F, 0.0F), getResources().getString(R.string.circul));
            } else {
                host.showHint(new PointOffset(0.0F, 0.0F), getResources().getString(R.string.angular_dim));
            }
        } else if (!main.settings.isFirstPointRequired() || firstPointSet) {
            // The tap becomes the new anchor and the previous anchor becomes the point on the rim.
            // When no first point is required, that previous anchor is whatever anchorPoint
            // already held.
            float newX = snapped.x;
            float newY = snapped.y;
            snapped.setX(anchorPoint.x);
            snapped.setY(anchorPoint.y);
            anchorPoint.set(newX, newY);
            Double distance = Math.sqrt(Math.pow(anchorPoint.x - snapped.x, 2.0) + Math.pow(anchorPoint.y - snapped.y, 2.0));
            helperPath.moveTo(anchorPoint.x, anchorPoint.y);
            helperPath.lineTo(snapped.x, snapped.y);
            // The radius is truncated to whole pixels, so a distance of 99.9 gives a 99 px radius.
            arcBounds = new RectF(anchorPoint.x - distance.intValue(), anchorPoint.y - distance.intValue(),
                    anchorPoint.x + distance.intValue(), anchorPoint.y + distance.intValue());
            // The start angle is measured from the new anchor toward the old one.
            lastAngle = startAngle = (int) angleBetween(anchorPoint, new PointF(snapped.x, snapped.y));
            if (host.circleMode) {
                circlePending = true;
            } else if (host.angleMode) {
                anglePending = true;
            }
        }
    }
    /**
     * Builds a rectangular selection between circleCenter and the current point and passes it to
     * host.
     */
    private void updateSelectionRect(float currentX, float currentY) {

        // Snapping rounds to the nearest grid line: with a grid of 20, x = 37 becomes 40.
        if (host.snapToGrid) {
            final float snappedX = Math.round(currentX /host.gridSize) * host.gridSize;
            final float snappedY = Math.round(currentY / host.gridSize) * host.gridSize;
            currentX = snappedX;
            currentY = snappedY;
        }
        RectF selectionRect = new RectF();

        // Case 1: Normal order (start is top-left)
        if (circleCenter.x < currentX && circleCenter.y < currentY) {
            selectionRect.set(
                    circleCenter.x < 0 ? 0: circleCenter.x,
                    circleCenter.y < 0 ? 0: circleCenter.y,
                    currentX > canvasWidth ? canvasWidth : currentX,
                    currentY > canvasHeight ? canvasHeight: currentY
            );
        }
        // Case 2: Reverse order (start is bottom-right)
        else if (circleCenter.x > currentX && circleCenter.y > currentY) {
            selectionRect.set(
                    currentX < 0? 0: currentX,
                    currentY < 0 ? 0: currentY,
                    circleCenter.x > canvasWidth ? canvasWidth : circleCenter.x,
                    circleCenter.y > canvasHeight ? canvasHeight: circleCenter.y
            );
        }
        // Case 3: Top-right to bottom-left
        else if (circleCenter.x > currentX && circleCenter.y < currentY) {
            selectionRect.set(
                    currentX < 0? 0: currentX,
                    circleCenter.y < 0 ? 0: circleCenter.y,
                    circleCenter.x > canvasWidth ? canvasWidth : circleCenter.x,
                    currentY > canvasHeight ? canvasHeight: currentY
            );
        }
        // Case 4: Bottom-left to top-right
        else if (circleCenter.x < currentX && circleCenter.y > currentY) {
            selectionRect.set(
                    circleCenter.x < 0? 0: circleCenter.x,
                    currentY < 0 ? 0: currentY,
                    currentX > canvasWidth ? canvasWidth : currentX,
                    circleCenter.y > canvasHeight ? canvasHeight: circleCenter.y
            );
        }
        // If the current point shares an x or y with circleCenter, no case matches and an empty
        // rectangle is still passed on.
        Path pathPath = new Path();
        pathPath.addRect(selectionRect, Path.Direction.CCW);

        host.setSelection(pathPath, 1);

        helperPath.reset();
    }

    /**
     * Runs a RegionFiller seeded at x, y with the given tolerance and contiguous flag over
     * canvasSize, and returns its result.
     */
    private BitSet floodFill(int x, int y, Point canvasSize, int tolerance, boolean contiguous) {
        RegionFiller rg = new RegionFiller(baseBitmap, drawCanvas, x, y, contiguous);
        rg.setTolerance(tolerance);
        BitSet bitSet = rg.fill(canvasSize.x, canvasSize.y);

        // dirtyRect is overwritten with the filler's bounds on every call.
        dirtyRect.set(rg.getBounds());
        return bitSet;
    }
}
