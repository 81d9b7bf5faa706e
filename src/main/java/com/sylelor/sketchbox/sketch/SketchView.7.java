package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.util.ArrayList;

import app.task.SaveBitmapTask;
import app.task.SaveLayerBitmapTask;

import app.drawing.BrushPoint;
import app.drawing.ItemLists;
import app.drawing.Layer;
import app.drawing.PixelSample;
import app.drawing.PointerInfo;
import app.drawing.HistoryStep;
import app.drawing.StrokeState;
import app.drawing.TextLabel;
import app.drawing.TouchPoint;

import callbacks.ShapePaths;

import com.sylelor.sketchbox.sketch.menu.PanMenu;

public class SketchView extends View{
    public int canvasWidth;
    public int canvasHeight;

    private float dashLength;
    public float zoom = 1;
    public float pivotX;
    public float pivotY;

    float touchX, startX, touchY, startY;
    private float baseSize,  accumulatedArea;
    private float currentSize;
    private float scaledSize;

    public float panX = 0;
    public float panY = 0;

    Path strokePath,  helperPath;
    public   Canvas drawCanvas;
    public int layerId;
    Bitmap cachedBitmap;
    Canvas cachedCanvas;
    Paint bitmapPaint = new Paint();

    private float brushSpacing = 15;

    boolean fillShapes;

    private int gridOffsetX = 0;
    private int gridOffsetY = 0;

    private float baseScale;
    float lastX;

    public ScaleGestureDetector scaleDetector;
    boolean alignToGrid = false;

    int activeLayerIndex = 0;

    ArrayList layers = new ArrayList();

    boolean hasSelection  = false;

    float lastY;
    private boolean locked = false;

    boolean firstPointSet = false;//for start point vector
    boolean arcSelecting = false;
    Bitmap baseBitmap;
    PointF anchorPoint = new PointF();

    int guideColor = Color.LTGRAY;
    ArrayList labels = new ArrayList();
    BitmapShader patternShader;
    private int textSize = 28;
    private GestureDetector gestureDetector;
    final Paint clearPaint2;
    float lineWidth = 3;
    Canvas overlayCanvas;
    private boolean erasing = false;
    private final Paint strokePaint;
    private final Paint previewPaint;
    Bitmap overlayBitmap;
    private boolean active = false;
    private Paint fillPaint2 = new Paint();
    ArrayList extraShapes = new ArrayList();

    public ArrayList items = new ArrayList();

    private main host;

    private TouchPoint currentTool;
    private TouchPoint prevPoint;
    TouchPoint endPoint;
    private TouchPoint scratchPoint = new TouchPoint();

    private boolean firstFrame;
    final RectF dirtyRect = new RectF();
    ItemLists activeTool;

    private boolean hasPendingSample;
    private int historyCount;
    private PixelSample colorSample;
    ArrayList drawOps;

    Path linePath  = new Path();
    Path guidePath = new Path();

    /**
     * In two-tap mode the first call only records the snapped anchor and marks it. The next call
     * draws the shaft, the filled head and the angle label from that anchor. In chain mode the end
     * point becomes the next anchor, so segments connect.
     */
    private void drawAngleDimension(float touchX, float touchY, ArrayList plot, Paint p, Paint regularPaint, boolean start){
        BrushPoint b = computeSnapPoint(touchX, touchY, host.snapDistance, start);
        if(main.toolSettings.isTwoTapMode() && !firstPointSet) {
            helperPath.addCircle(b.posX, b.posY, 8, Path.Direction.CCW);
            anchorPoint.set(b.posX, b.posY);

            firstPointSet = true;
            if(host.chainMode) {
                arcSelecting = true;
                activeTool.points.add(new PointF(b.posX, b.posY));
            }
            host.showMeasurement(new Vector2(0f, 0f), this.getResources().getString(R.string.vector));
        } else if(!main.toolSettings.isTwoTapMode() || firstPointSet){
            int  angleT = (int)angleDegrees(anchorPoint, new PointF(b.posX, b.posY));

            double h = Math.sqrt( Math.pow(b.posX - anchorPoint.x, 2) + Math.pow(b.posY - anchorPoint.y, 2));
            // The shaft ends at 5/6 of the full length and the arrow head fills the rest; for h =
            // 60 the shaft is 50. The shaft must be longer than 1.5 stroke widths, otherwise asin
            // gets an argument above 1 and returns NaN. With stroke 4 and h2 = 50 the half angle
            // is asin(0.12), about 6.9 degrees.
            double h2 = h -  (h/6);

            // half opening angle of the arrow head
            double angleT2 = Math.toDegrees(Math.asin(( 1.5 * regularPaint.getStrokeWidth()) / h2) ) ;


            strokePath.moveTo(anchorPoint.x, anchorPoint.y);
            strokePath.lineTo(anchorPoint.x + (float)(h2 * Math.cos(Math.toRadians(angleT))), anchorPoint.y + (float)(h2 * Math.sin(Math.toRadians(angleT))));
            plot.add(new StrokeState(strokePath,  regularPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            Paint fillPaint = new Paint();
            fillPaint.set(regularPaint);
            fillPaint.setStyle(Paint.Style.FILL);

           Path fillPath = new Path ();
            fillPath.moveTo(anchorPoint.x + (float)(h * Math.cos(Math.toRadians(angleT))), anchorPoint.y + (float)(h * Math.sin(Math.toRadians(angleT))));
            fillPath.lineTo(anchorPoint.x + (float)(h2 * Math.cos(Math.toRadians(angleT + angleT2))), anchorPoint.y + (float)(h2 * Math.sin(Math.toRadians(angleT + angleT2))));
            fillPath.lineTo(anchorPoint.x + (float)(h2 * Math.cos(Math.toRadians(angleT - angleT2))), anchorPoint.y + (float)(h2 * Math.sin(Math.toRadians(angleT - angleT2))));
            fillPath.lineTo(anchorPoint.x + (float)(h * Math.cos(Math.toRadians(angleT))), anchorPoint.y + (float)(h * Math.sin(Math.toRadians(angleT))));

            fillPath.close();

            plot.add(new StrokeState(fillPath, fillPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            TextPaint dimPaint = new TextPaint();
            dimPaint.setColor(host.dimTextColor);
            dimPaint.setTextAlign(Paint.Align.CENTER);
            dimPaint.setStrokeWidth(1);
            dimPaint.setTextSize(host.dimTextSize);

            // Moves the label off the tip by one text size: always horizontally, and vertically
            // only when the tip lies below the anchor.
            if(anchorPoint.x < b.posX) {
                b.posX = b.posX + host.dimTextSize;
            } else {
                b.posX = b.posX - host.dimTextSize;
            }

            if(anchorPoint.y < b.posY) {
                b.posY = b.posY + host.dimTextSize;
            }


            // Integer division wraps values at or above 360; for example 450 becomes 90. With
            // angleOffset 0, a tip straight up the screen (270) becomes 360 and then 0.
            angleT = Math.round(angleT) + 90 + host.angleOffset;

            if(angleT  >= 360 ) {
                angleT = angleT - ((angleT /360) * 360);
            } else if(angleT < 0) {
                angleT = angleT + 360;
            }

            plot.add(new StrokeState(null, null,
                    new TextLabel(new PointF(b.posX, b.posY), angleT + "°", -1f, dimPaint), null,
                    null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            if(host.chainMode) {
                activeTool.points.add(new PointF(b.posX, b.posY));
                anchorPoint.set(b.posX, b.posY);
            } else {
                firstPointSet = false;
                host.finishShape();
            }
        }

    }

    private void drawAlongPath(Path path) {
        ArrayList<TouchPoint> plot = new ArrayList<>();
        PathMeasure pm = new PathMeasure(path, false);
        float[] coords = {0f, 0f};
        float length = pm.getLength();
        // Samples every 2 px. The endpoint is added after the loop so the path end is included
        // when the length is not a multiple of 2. An empty path still yields that one point, so
        // plot is never empty.
        for (float dist = 0f; dist < length; dist+=2) {
            pm.getPosTan(dist, coords, null);

            plot.add(new TouchPoint(coords[0], coords[1],0, 1));
        }
        pm.getPosTan(pm.getLength(), coords, null);

        plot.add(new TouchPoint(coords[0], coords[1],0, 1));

        currentTool = plot.get(0);
        prevPoint =  currentTool;
        endPoint =  currentTool;

        int alpha = host.brushPaint.getAlpha();
        int cur_one = host.brushPaint.getAlpha();
        float cur_dist = 0;

        for(int i = 1; i < plot.size(); i++){
            if(host.dashedLine) {
                // Distance is measured between the two older points of the three-point window, not
                // to the newest sample, so toggles lag one sample behind.
                cur_dist += (float) new Vector2(endPoint, prevPoint).length();
                if(cur_dist >= host.dashLength) {
                    if(cur_one == 0) {
                        host.brushPaint.setAlpha(alpha);
                        cur_one = alpha;
                    } else {
                        host.brushPaint.setAlpha(0);
                        cur_one = 0;
                    }
                    cur_dist = 0;
                }
            }

            // Dash-dot cycle, worked for dashLength 10: visible up to 20, hidden from 20, visible
            // from 30, hidden from 35, visible again from 45, where the counter resets. That gives
            // a 20 dash, a 10 gap, a 5 dot and a 10 gap. The checks run in this order so the last
            // one reached wins.
            if(host.dashDotLine) {
                cur_dist += (float) new Vector2(endPoint, prevPoint).length();
                if(cur_dist >= host.dashLength * 2) {
                    host.brushPaint.setAlpha(0);
                }
                if(cur_dist >= host.dashLength * 2 + host.dashLength) {
                    host.brushPaint.setAlpha(alpha);
                }
                if(cur_dist >= host.dashLength * 2 + host.dashLength + host.dashLength / 2) {
                    host.brushPaint.setAlpha(0);
                }
                if(cur_dist >= host.dashLength * 2 + host.dashLength + host.dashLength / 2 + host.dashLength) {
                    host.brushPaint.setAlpha(alpha);
                    cur_dist = 0;
                }
            }

            this.firstFrame = true;

            redraw(true);
            endPoint = prevPoint;
            prevPoint = currentTool;
            currentTool = plot.get(i);
        }

        // These extra redraws shift the three-point window past the last sample so that the final
        // segments are drawn too.
        redraw(true);
        endPoint = prevPoint;
        prevPoint = currentTool;

        redraw(true);
        endPoint = prevPoint;

        redraw(true);
        // brushPaint belongs to the host, so the alpha changed by the dash logic is put back here.
        host.brushPaint.setAlpha(alpha);
    }

    private void drawNamedShape(String template, float touchX, float touchY,
                                Paint paint, String placeholder, boolean snap) {
        BrushPoint snapPoint = computeSnapPoint(touchX, touchY, host.snapDistance, snap);

        if (main.toolSettings.isTwoTapMode() && !firstPointSet) {
            helperPath.addCircle(snapPoint.posX, snapPoint.posY, 8, Path.Direction.CCW);
            anchorPoint.set(snapPoint.posX, snapPoint.posY);

            firstPointSet = true;
            if (host.chainMode) {
                arcSelecting = true;
                activeTool.points.add(new PointF(snapPoint.posX, snapPoint.posY));
            }
            host.showMeasurement(new Vector2(0f, 0f), placeholder);
        } else if (!main.toolSettings.isTwoTapMode() || firstPointSet) {
            ShapePaths.addShape(template, strokePath, anchorPoint, snapPoint);

            if (fillShapes && !host.lineTool) {
                Paint fillPaint = new Paint();
                fillPaint.set(host.brushPaint);
                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                fillPaint.setColor(guideColor);

                // The fill is queued before the outline so the outline draws on top. Both entries
                // share the same strokePath object.
                drawOps.add(new StrokeState(strokePath, fillPaint, null, null, null,
                        new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            }
            drawOps.add(new StrokeState(strokePath, paint, null, null, null,
                    new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            if (host.chainMode) {
                activeTool.points.add(new PointF(snapPoint.posX, snapPoint.posY));
                anchorPoint.set(snapPoint.posX, snapPoint.posY);
            } else {
                firstPointSet = false;
                host.finishShape();
            }
        }
    }

    private void onTouchMove(float touchX, float touchY, MotionEvent event){
        labels.clear();

        // Length, area and curve tools keep building helperPath across moves, so it is only reset
        // for other tools.
        if(!host.lengthTool && !host.areaTool && !host.curveTool)
            helperPath.reset();

            if (host.colorPickerTool || host.fillPickerTool || host.strokePickerTool) {

                // The raw touch and the point returned by pointOnArc are each checked against the
                // bitmap size, because getPixel throws for coordinates outside the bitmap.
                if (touchX >= 0 && touchX < baseBitmap.getWidth() && touchY >= 0 && touchY < baseBitmap.getHeight()) {
                    PointF processedTouch = pointOnArc(new PointF(touchX, touchY), new PointerInfo(this.layerId, new PointF(pivotX, pivotY) ));

                    if (processedTouch.x >= 0 && processedTouch.x < baseBitmap.getWidth() && processedTouch.y >= 0 && processedTouch.y < baseBitmap.getHeight()) {
                        colorSample = new PixelSample(overlayBitmap.getPixel((int) processedTouch.x, (int) processedTouch.y), (int) touchX, (int) touchY);
                    }

                }
            } else if (host.selectTool || locked || host.fillTool) {
                // nothing is drawn in these modes while moving
            } else if (host.lineTool) {
                handleTextLabel("line", touchX, touchY, getResources().getString(R.string.line), false);
            } else if (host.vectorTool) {
                handleTextLabel("line", touchX, touchY,  getResources().getString(R.string.vector), false);
            } else if (host.linearDimTool) {
                handleTextLabel("line", touchX, touchY,  getResources().getString(R.string.linear_dim), false);
            } else if (host.radialDimTool && !alignToGrid ) {
                handleTextLabel("line", touchX, touchY,  getResources().getString(R.string.radial_dim), false);
            } else if (host.rectDiagTool) {
                handleTextLabel("rect_diag", touchX, touchY,  getResources().getString(R.string.rect_d), false);
            } else if (host.rectCenterTool) {
                handleTextLabel("rect_center", touchX, touchY,  getResources().getString(R.string.rect_c), false);
            } else if (host.isoRectDiagTool) {
                handleTextLabel("iso_rect_diag", touchX, touchY,  getResources().getString(R.string.iso_rect_d), false);
            } else if (host.isoRectCenterTool) {
                handleTextLabel("iso_rect_center", touchX, touchY,  getResources().getString(R.string.iso_rect_c), false);
            } else  if (host.ellipseCenterTool) {
                handleTextLabel("ellips_1", touchX, touchY,  getResources().getString(R.string.ellips_c), false);
            } else if (host.ellipseDiagTool) {
                handleTextLabel("ellips_2", touchX, touchY,  getResources().getString(R.string.ellips_d), false);
            } else if (host.ovalCenterTool) {
                handleTextLabel("oval", touchX, touchY,  getResources().getString(R.string.oval_c), false);
            } else if (host.ovalDiagTool) {
                handleTextLabel("oval_2", touchX, touchY,  getResources().getString(R.string.oval_d), false);
            } else if (host.isoOvalCenterTool) {
                handleTextLabel("iso_oval", touchX, touchY,  getResources().getString(R.string.iso_oval_c), false);
            } else if (host.isoOvalDiagTool) {
                handleTextLabel("iso_oval_2", touchX, touchY,  getResources().getString(R.string.iso_oval_d), false);
            } else if (host.angleDimTool) {
                handleAngleDimension(touchX, touchY, false);
            } else if (host.rectangleTool) {
                drawRectangle(touchX, touchY);
            } else if (host.curveTool) {
                drawCurveSegment(touchX, touchY);
            } else if (host.circleRadiusTool) {
                drawCircleRadius(touchX, touchY);
            }  else if (host.rect3PointTool) {
                handleRect3Point(touchX, touchY, false);
            } else if (host.radialDimTool && alignToGrid ) {
                drawRadialDimension(touchX, touchY, false);
            } else if (host.oval3PointTool) {
                handleOval3Point(touchX, touchY, false);
            }else if (host.threePointArcTool) {
                drawThreePointArc(touchX, touchY, false);
            } else if (host.angularDimTool || host.angleArcTool) {
                drawAngularDimension(touchX, touchY, false);
            } else  if (host.lengthTool) {
                // Adds the straight distance since the last move event. The path curves through
                // the last point and ends at the midpoint to smooth it. From (0,0) to (10,0) the
                // length grows by 10 and the curve ends at (5,0).
                double length = Math.sqrt(Math.pow(lastX - touchX, 2) + Math.pow(lastY - touchY, 2));
                baseScale = baseScale + (float) length;

                helperPath.quadTo(lastX, lastY, (lastX + touchX) / 2, (lastY + touchY) / 2);

                strokePath.quadTo(lastX, lastY, (lastX + touchX) / 2, (lastY + touchY) / 2);
            } else if(host.areaTool ){
                // Tracks the bounding box, with start as the minimum and touch fields as the
                // maximum. Because of else-if, one point updates at most one side per axis.
                if(touchX < startX) {
                    startX = touchX;
                } else  if (touchX > this.touchX) {
                    this.touchX = touchX;
                }
                if(touchY < startY) {
                    startY = touchY;
                } else  if (touchY > this.touchY) {
                    this.touchY = touchY;
                }

                // add the area of the triangle anchor / last point / current point
                Point centerPoint = new Point((int) anchorPoint.x, (int) anchorPoint.y);
                Point lastPoint = new Point((int) lastX, (int) lastY);
                Point currentPoint = new Point((int) touchX, (int) touchY);
                // Triangle anchor (0,0), last (10,0), current (0,10) adds 50. The absolute values
                // sum to the enclosed area only when every outline point is visible from the
                // anchor. Coordinates are truncated to int first.
                accumulatedArea = accumulatedArea + (float) (0.5 * Math.abs((centerPoint.x - currentPoint.x)*(lastPoint.y - centerPoint.y) - (centerPoint.x - lastPoint.x)*(currentPoint.y - centerPoint.y)));
                helperPath.quadTo( lastX, lastY, (lastX + touchX)/2,  (lastY + touchY)/2);

                strokePath.quadTo( lastX, lastY, (lastX + touchX)/2,  (lastY + touchY)/2);
            } else {
                // Android batches intermediate samples into one move event. Each is converted to
                // canvas space as (screen + pan) / zoom and drawn through the three-point window.
                int size = event.getHistorySize();
                for (int i = 0; i < size; i++) {

                    endPoint = prevPoint;
                    prevPoint = currentTool;
                    hasPendingSample = true;
                    currentTool = new TouchPoint((event.getHistoricalX(i) + panX) /zoom ,( event.getHistoricalY(i) + panY) / zoom, event.getHistoricalEventTime(i), event.getHistoricalPressure(i));
                    expandDirty((event.getHistoricalX(i) + panX) /zoom , (event.getHistoricalY(i) + panY) / zoom);

                    if(currentTool.pressure != 1f && historyCount <= 2) {
                        if(historyCount >= 2) {
                            hasPendingSample = true;
                        }
                        historyCount++;
                    }

                    redraw(hasPendingSample);
                    if (host.brush.getType() == 5) {
                        linePath.reset();
                        linePath.addCircle(touchX, touchY, host.brushPaint.getStrokeWidth() / 2, Path.Direction.CCW);
                    }
                }
            }
        // Updated last because the length and area branches above read the previous position.
        this.lastX = touchX;
        this.lastY = touchY;
    }

 /**
  * Grows dirtyRect to include the point, clamped to [0, canvasWidth] by [0, canvasHeight]. Only
  * one edge per axis can move on a call.
  */
 private void expandDirty(float a1, float a2) {
        if (a1 >= 0 && a1 < dirtyRect.left) {
            dirtyRect.left = a1;
        } else if (a1 < 0 && a1 < dirtyRect.left) {
            dirtyRect.left = 0;
        } else if (a1 <= canvasWidth && a1 > dirtyRect.right) {
            dirtyRect.right = a1;
        } else if (a1 > canvasWidth && a1 > dirtyRect.right) {
            dirtyRect.right = canvasWidth;
        }

        if (a2 >= 0 && a2 < dirtyRect.top) {
            dirtyRect.top = a2;
        } else if (a2 < 0 && a2 < dirtyRect.top) {
            dirtyRect.top = 0;
        } else if (a2 <= canvasHeight && a2 > dirtyRect.bottom) {
            dirtyRect.bottom = a2;
        } else if (a2 > canvasHeight && a2 > dirtyRect.bottom) {
            dirtyRect.bottom = canvasHeight;
        }
    }

    /**
     * Draws bmp into the layer whose id matches, at the region's top-left, then recycles bmp, so
     * callers must not use bmp afterwards. When adding to a selection or cutting, the region is
     * cleared first so transparent pixels in bmp replace the old content instead of blending over
     * it.
     */
    private void drawLayer(int layerId, Bitmap bmp, Rect region, boolean addToSelection, boolean isCutting) {
        if(bmp == null || bmp.isRecycled()) {
            return;
        }
        for (Layer layer : (ArrayList<Layer>) layers) {
            if (layer.getLayerId() == layerId) {
            if (layer.getBitmap() != null && !layer.getBitmap().isRecycled()) {
                if(addToSelection || isCutting) {
                    layer.getCanvas().drawRect(region, clearPaint2);
                }
                layer.getCanvas().drawBitmap(bmp, region.left, region.top, bitmapPaint);
                bmp.recycle();
            }
            else{
                Log.e("DrawingView", "Layer Bitmap status:" + layer.getBitmap() +", recycled is "+ (layer.getBitmap() != null && layer.getBitmap().isRecycled()));
            }

            }
        }
    }

    protected void invalidateDirty() {
        if (drawOps.size() > 0) {
            drawItems(drawOps, drawCanvas);
            updateDirtyBounds(drawOps);
            saveVisibleRegion(false);
        } else if(host.chainMode && firstPointSet && arcSelecting && drawOps.size() == 0) {
            dirtyRect.set(new RectF(0, 0, 0, 0));
            saveVisibleRegion(false);
        }

        // Invalidates the dirty area widened by half the brush size so stroke edges are repainted.
        // For brush size 20 and a dirty span of 100..200, the span becomes 90..210.
        invalidate((int) (dirtyRect.left - host.brush.getSize() / 2), (int) (dirtyRect.top - host.brush.getSize() / 2), (int) (dirtyRect.right + host.brush.getSize() / 2), (int) (dirtyRect.bottom + host.brush.getSize() / 2));
    }

    /**
     * atan2 gives (-180, 180]; negatives are shifted into [0, 360), so -90 becomes 270. Screen y
     * grows downward, so angles increase clockwise.
     */
    float angleDegrees(PointF b, PointF z) {
        float h = (float)Math.toDegrees(Math.atan2(z.y - b.y, z.x - b.x));
        return   h < 0 ? h + 360 : h  ;
    }

    void saveImageAsync(Bitmap bmp, String name) {

        host.imageModified = true;
        new SaveBitmapTask(this.getContext(), bmp, name).executeOnExecutor(main.taskExecutor);

        extraShapes.add(new HistoryStep(name, 1));
        if(host.panMenu != null) {
            host.panMenu.refresh();
        }
    }

    void exportRegionAsync(Bitmap bmp, Bitmap bmp2,  String name, Rect region, boolean addToSelection) {

        host.imageModified = true;
        new SaveLayerBitmapTask(host.getFilesDir().getPath(), bmp, bmp2, name, region, addToSelection).executeOnExecutor(main.taskExecutor);

        extraShapes.add(new HistoryStep(name, activeLayerIndex, region, addToSelection));
    }

    int snapAngle(Point a, Point b) {
        int angle = Math.round((float) Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x)));
        // Adds 20 degrees and moves negative sums up by 360. For example -90 gives -70, which
        // becomes 290; 30 gives 50.
        return  angle + 20 < 0 ? angle + 380 : angle + 20;
    }

     Path buildGrid(float gapPx) {
        Path p = new Path();
        // The margin is about 500 px rounded to whole gaps; for a gap of 30, 500 / 30 = 16.67
        // rounds to 17, giving 510. gapPx must be positive. The outer loop variable runs along y
        // and the inner one along x.
        float tileSize = 500f / gapPx;

        // extend the grid past the canvas edges
        float leftStart = (Math.round(tileSize) * gapPx );
        float topStart  = (Math.round(tileSize) * gapPx );

        for (float pivotX = -topStart; pivotX <= canvasHeight + topStart; pivotX += gapPx) {
            for (float pivotY = -leftStart; pivotY <= canvasWidth + leftStart; pivotY += gapPx) {
                p.addCircle(gridOffsetX + pivotY, gridOffsetY + pivotX, 1f, Path.Direction.CCW);
            }
        }
        return p;
    }

     Path buildGridPath (float sizePx) {
        return main.toolSettings.getGridStyle() != 0 ? buildGrid(sizePx) : buildGrid(sizePx);
    }


    }
