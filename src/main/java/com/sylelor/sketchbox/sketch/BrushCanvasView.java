/*
 * Custom View that turns single-finger touch input into brush strokes painted into a fixed-size
 * ARGB bitmap owned by the view, which onDraw then copies to the screen. onTouchEvent drives the
 * flow: ACTION_DOWN resets the shared BrushUtils stroke state and seeds a three-point window
 * (oldestPoint, previousPoint, latestPoint), and ACTION_MOVE feeds the event's historical samples
 * through processMoveHistory, which shifts the window and calls drawSegment once per sample.
 * drawSegment derives a smoothed speed, a smoothed direction angle and a width chosen by brush
 * type. drawStroke then builds Bezier control points and hands the segment to a BrushUtils routine
 * picked by the type id. Smoothed values and the previous width carry over between segments in
 * fields, so samples must be processed in time order. setCurrentBrush and setPaint must be called
 * before touch input reaches the view.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;

import app.brush.BrushUtils;
import app.drawing.BrushSettings;
import app.drawing.PointerInfo;
import app.drawing.TouchPoint;

public class BrushCanvasView extends View {


    /**
     * Weight of the newest speed sample in drawSegment's exponential smoothing; 0.05 keeps 95% of
     * the previous smoothed value.
     */
    private float distanceSmoothing= 0.05f;

    private float sizeSmoothing= 0.05f;

    /**
     * Weight of the newest direction angle when drawSegment blends it with smoothedAngle: 0.4 new
     * to 0.6 old.
     */
    private float angleWeight= 0.4f;


    /**
     * Supplies size and type id; it must be set through setCurrentBrush before touch input,
     * because drawSegment and the ACTION_UP branch dereference it.
     */
    private BrushSettings currentBrush;


    private float lastTouchY = 0;

    private float lastTouchX = 0;

    private Canvas overlayCanvas;

    /**
     * Sliding window of the last three stroke samples, shifted oldest←previous←latest on each new
     * sample; drawStroke renders the span from oldestPoint to previousPoint.
     */
    public TouchPoint latestPoint,previousPoint, oldestPoint;

    private Paint paint,bitmapPaint= new Paint();

    /**
     * These values carry over from one drawSegment call to the next; brushWidth holds the width
     * produced for the previous segment, which becomes the start width of the next one.
     */
    private float smoothedDistance = 0, 	// Distance between current point, previous point (smoothed over time),
            lastPressure= 0, 			// The previous pressure,
            brushWidth, 				// The current brush width
            smoothedAngle= 0, 			// The current angle (smoothed over time)
            offsetX= 0,offsetY= 0,
            downX= 0, downY= 0;

    /**
     * Touch coordinates are mapped into bitmap space as (raw + offset) / zoom.
     */
    private float zoom = 1f;
    private int height, width;


    /**
     * Control point leading out of previousPoint toward latestPoint; it is set at the end of
     * drawStroke so that the next call, after the window shifts, uses it as the control point
     * leaving oldestPoint.
     */
    private TouchPoint controlPointRight = new TouchPoint();
    private TouchPoint controlPointLeft =  new TouchPoint();



    public final Canvas canvas;

    private final Bitmap bitmap;

    /**
     * Area touched by the current stroke, kept inside 0..width and 0..height; ACTION_UP
     * invalidates it padded by half the brush size.
     */
    private final RectF dirtyRect = new RectF();

    /**
     * Bitmaps handed to the pattern (type 2) and image (type 8) stroke routines.
     */
    private ArrayList<Bitmap> pencilBitmaps = new ArrayList<>();

    /**
     * When false, onTouchEvent changes no state and returns false.
     */
    private boolean enabled;

    private Context context;


    /**
     * The backing bitmap is allocated once at the given width and height, independent of the
     * view's laid-out size; width and height also bound the dirty rectangle.
     */
    public BrushCanvasView(Context context, int width, int height,boolean enable) {
        super(context);

        this.height = height;
        this.width = width;
        this.enabled = enable;
        this.context = context;
        bitmapPaint.setFilterBitmap(true);
        bitmap = Bitmap.createBitmap(this.width, this.height,
                Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        canvas = new Canvas(bitmap);
        // The eraser (type 5) clears this view's own bitmap.
        overlayCanvas = canvas;
    }


    /**
     * Renders the curve from oldestPoint to previousPoint. The left control point sits behind
     * previousPoint along the oldest-to-latest direction, offset by a third of Vector2's length
     * between previousPoint and oldestPoint. The right control point saved by the prior call leads
     * out of oldestPoint, so neighbouring segments share a tangent direction. Types 1, 3, 4 and 5
     * use the same plain stroke routine; type ids not listed draw nothing.
     */
    private void drawStroke(Canvas canvas, Paint paint, float wl, float wr, PointerInfo pointerInfo,
                                   int brushType, float distance, BrushSettings brushSetting) {

        // Unit vector from the oldest to the latest point
        final Vector2 diffVector = new Vector2(latestPoint.x - oldestPoint.x, latestPoint.y - oldestPoint.y).normalize();
        // Scales both control offsets; 1.0 leaves them at the plain one-third length.
        float magnitude = 1.0f; // Bezier control node distance scale

        controlPointLeft.x = previousPoint.x - (magnitude * diffVector.vectorX) *
                (float)  ((new Vector2(previousPoint,oldestPoint).length()) / 3.0);
        controlPointLeft.y = previousPoint.y - (magnitude * diffVector.vectorY) *
                (float)  ((new Vector2(previousPoint, oldestPoint).length()) / 3.0);


        switch(brushType) {
            case 1:{
                BrushUtils.drawStroke(canvas, oldestPoint, controlPointRight,
                        controlPointLeft, previousPoint, paint, wl, wr, pointerInfo, brushSetting);
                break;
            }
            case 3:{
                BrushUtils.drawStroke(canvas, oldestPoint, controlPointRight,
                        controlPointLeft, previousPoint, paint, wl, wr, pointerInfo, brushSetting);
                break;
            }
            case 4: {
                BrushUtils.drawStroke(canvas, oldestPoint, controlPointRight,
                        controlPointLeft, previousPoint, paint, wl, wr, pointerInfo, brushSetting);
                break;
            }
            case 5: {
                BrushUtils.drawStroke(canvas, oldestPoint, controlPointRight,
                        controlPointLeft, previousPoint, paint, wl, wr, pointerInfo, brushSetting);
                break;
            }
            case 2:{
                BrushUtils.drawPatternStroke(false,canvas, oldestPoint, controlPointRight,
                        controlPointLeft,previousPoint, paint, wl, wr, pointerInfo,pencilBitmaps, brushSetting);
                break;
            }
            case 8:{
                BrushUtils.drawImageStroke(context, canvas,bitmap, oldestPoint,controlPointRight,
                        controlPointLeft, previousPoint, paint,wl, wr, pointerInfo,pencilBitmaps,brushSetting);
                break;
            }
        }
        // Computed after drawing so it serves the next segment: once the window shifts, this point
        // leads out of the new oldestPoint.
        controlPointRight.x = previousPoint.x + (magnitude * diffVector.vectorX) *
                (float)  ((new Vector2(previousPoint,latestPoint).length()) / 3.0);
        controlPointRight.y = previousPoint.y + (magnitude * diffVector.vectorY) *
                (float)  ((new Vector2(previousPoint,latestPoint).length()) / 3.0);
    }


    /**
     * Grows the dirty rectangle to include (x, y), clamping edges to the bitmap bounds, and the
     * else-if chain moves at most one horizontal and one vertical edge per call. Example with
     * width 500 and a rect from left 100 to right 200: x = 250 moves right to 250, x = 600 sets
     * right to 500, x = -5 sets left to 0, and x = 150 changes nothing.
     */
    private void expandDirtyRect(float x, float y) {

        if (x >= 0 && x < dirtyRect.left) {
            dirtyRect.left = x;
        } else if (x < 0 && x < dirtyRect.left) {
            dirtyRect.left = 0;
        } else if (x <= width && x > dirtyRect.right) {
            dirtyRect.right = x;
        } else if (x > width && x > dirtyRect.right) {
            dirtyRect.right = width;
        }

        if (y >= 0 && y < dirtyRect.top) {
            dirtyRect.top = y;
        } else if (y < 0 && y < dirtyRect.top) {
            dirtyRect.top = 0;
        } else if (y <= height && y > dirtyRect.bottom) {
            dirtyRect.bottom = y;
        } else if (y > height && y > dirtyRect.bottom) {
            dirtyRect.bottom = height;
        }

    }
    /**
     * Copies the four edges so the field keeps its own RectF rather than holding the caller's.
     */
    private void setDirtyRect(RectF dirtyRect) {
        this.dirtyRect.left = dirtyRect.left;
        this.dirtyRect.right = dirtyRect.right;
        this.dirtyRect.top = dirtyRect.top;
        this.dirtyRect.bottom = dirtyRect.bottom;
    }
    /**
     * PorterDuff CLEAR sets every pixel of the backing bitmap to fully transparent, then a redraw
     * is requested.
     */
    public void clearCanvas(){
        canvas.drawColor(Color.TRANSPARENT,
                PorterDuff.Mode.CLEAR);
        invalidate();

    }
    /**
     * Width shrinks as smoothed speed grows, with a floor at 30% of the brush size. Example with
     * size 20: distance 2 gives 18, while distance 16 gives 4, below the floor of 6, so 6 is
     * returned. An infinite result is replaced by 10,000,000.
     */
    private float computeBrushWidth( float distance) {

        float width;

        if ((currentBrush.getCurrentSize() -  distance) <
                currentBrush.getCurrentSize() * 0.3f)
        {
            width = currentBrush.getCurrentSize() * 0.3f;
        }
        else
        {
            width = (currentBrush.getCurrentSize() -   distance);
        }

        if (Float.isInfinite(width))
        {
            width = 100.0f * 100000.0f;
        }

        return width;
    }
    /**
     * Width proportional to pressure, for example size 20 at pressure 0.5 gives 10.
     */
    private float scaleBrushSize(float pressure) {
        float width;

        width = (currentBrush.getCurrentSize() * pressure);

        if (Float.isInfinite(width)) {
            width = 100.0f * 100000.0f;
        }
        return width;
    }
    /**
     * Width follows the sine of the stroke angle minus the speed, floored at 22% of the size.
     * Example with size 20 and angle 30: 20 × 0.5 − 2 = 8, above the 4.4 floor. Angles near 0 or
     * 180 push the width down to the floor.
     */
    private float computeAngledWidth( float distance, float angle) {

        float  sinA = (float)    Math.sin(Math.toRadians(Math.abs(angle)));
        float width;
        if ((currentBrush.getCurrentSize() * sinA) -  distance <
                currentBrush.getCurrentSize() * 0.22f)
        {
            width = currentBrush.getCurrentSize() * 0.22f;
        }
        else
        {
            width = (currentBrush.getCurrentSize() * sinA) -   distance;
        }

        if (Float.isInfinite(width))
        {
            width = 100.0f * 100000.0f;
        }

        return width;
    }
    /**
     * Multiplies the angle-scaled size by the second argument instead of subtracting it;
     * drawSegment passes pressure here. Example with size 20, angle 90 and pressure 0.5: 10, above
     * the floor of 2 (10% of size).
     */
    private float computeSlantedWidth( float distance, float angle) {

        float sinA = (float)	Math.sin(Math.toRadians(Math.abs(angle)));

        float width;


        if ((currentBrush.getCurrentSize() * sinA) *   distance <
                currentBrush.getCurrentSize() * 0.1f) {
            width = currentBrush.getCurrentSize() * 0.1f;
        } else {
            width = (currentBrush.getCurrentSize() * sinA)*  distance;
        }

        if (Float.isInfinite(width)) {
            width =100.0f* 100000.0f;
        }
        return width;
    }
    /**
     * Direction from center to current in whole degrees, shifted by 20 and kept non-negative.
     * atan2 gives -180..180; results of -20 and above become angle + 20, lower ones angle + 380.
     * Example: 45° gives 65, and -90° gives 290.
     */
    public int angleBetween(Point center, Point current){
        int angle = Math.round(
                (float)    Math.toDegrees(Math.atan2(current.y - center.y, current.x - center.x)));
        // Shift by 20 degrees and wrap negative results into the positive range
        int shifted = angle + 20;
        return shifted < 0 ? angle + 380 : shifted;
    }


    /**
     * Resets the dirty rectangle to the box spanned by the down point and (x, y), with each edge
     * clamped to the bitmap bounds. Example with width 500: downX 50 and x -10 give left 0 and
     * right 50.
     */
    private void updateDirtyRect( float x, float y ) {

        dirtyRect.left = (Math.min(downX, x) < 0
                ?  0 : (Math.min(downX, x) > width
                ?  width : (Math.min(downX, x) )))  ;

        dirtyRect.right = (Math.max( downX, x) < 0
                ?  0 : (Math.max( downX, x) > width
                ?  width : (Math.max( downX, x)) ))  ;

        dirtyRect.top = (Math.min(downY, y) < 0
                ?  0 : (Math.min(downY, y) > height
                ?  height : (Math.min(downY, y) )))  ;

        dirtyRect.bottom = (Math.max(downY, y) < 0
                ?  0 : (Math.max( downY, y) > height
                ?  height : (Math.max( downY, y)) ))  ;


    }

    /**
     * Draws one segment per batched historical sample, in time order, shifting the three-point
     * window before each. The event's current coordinates are not drawn here; they only update
     * lastTouchX and lastTouchY. An event with no history draws nothing.
     */
    private void processMoveHistory( float x, float y, MotionEvent event) {

        int addPoints = event.getHistorySize();

        for (int i = 0; i < addPoints ; i++)
        {

            oldestPoint = previousPoint ;
            previousPoint = latestPoint;


            latestPoint = new TouchPoint(
                    (event.getHistoricalX(i) + offsetX) / zoom,   // Values normalised to
                    (event.getHistoricalY(i) + offsetY) / zoom,   // current zoom level
                    event.getHistoricalEventTime(i),
                    event.getHistoricalPressure(i)
            );

            expandDirtyRect( (event.getHistoricalX(i) + offsetX) / zoom,
                    (event.getHistoricalY(i) + offsetY) / zoom);


            // Always passes true, so pressure rather than speed sets the width for types 1, 2 and
            // 3.
            drawSegment( true);



        }
        lastTouchX = x;
        lastTouchY = y;
    }


    /**
     * Computes the width for the newest sample and draws the segment behind it. Speed is smoothed
     * with distanceSmoothing, so a raw 40 after a smoothed 0 yields 40 × 0.05 = 2. The direction
     * from oldestPoint to previousPoint is folded into 0..180 (290 becomes 70) and blended with
     * angleWeight, so 70 after 0 gives 28. Each case passes the previous brushWidth as start width
     * and the new width as end width, so width tapers between samples; types 5 and 8 use the
     * previous width for both ends.
     */
    public void drawSegment( boolean variableStrokeWidth) {

        float wl, wr;

        float distance = latestPoint.speedTo( previousPoint);

        float pressure = latestPoint.pressure;

        int angle = angleBetween(
                new Point((int) previousPoint.x, (int) previousPoint.y),
                new Point((int) oldestPoint.x, (int) oldestPoint.y));

        int normalizedAngle;

        distance = (distance * distanceSmoothing) + (smoothedDistance * (1 - distanceSmoothing));

        if (angle > 180) {
            normalizedAngle = 360 - angle;
        } else {
            normalizedAngle = angle;
        }

        normalizedAngle = (int) ((normalizedAngle * angleWeight) + (smoothedAngle * (1 - angleWeight)));



        // Non-finite speed or pressure is replaced by 10,000,000 before it reaches the width
        // formulas.
        if (Float.isInfinite(distance) || Float.isNaN(distance)) {
            distance = 100.0f * 100000.0f;
        }

        if (Float.isInfinite(pressure) || Float.isNaN(pressure)) {
            pressure = 100.0f * 100000.0f;
        }


        // Default for unknown type ids, which draw nothing and leave brushWidth as it was.
        wl = wr = brushWidth;
        switch (currentBrush.getBrushTypeId()) {
            case 1:{

                if (variableStrokeWidth) {
                    wl = wr = scaleBrushSize(pressure);
                } else {
                    wl = wr = computeBrushWidth(distance / zoom);
                }
                // Add to stroke path and draw


                drawStroke(canvas, paint, brushWidth, wl, new PointerInfo(0, new PointF(0.0f, 0.0f)),
                        1, distance, currentBrush);
                break;
            }
            case 3:{

                if (variableStrokeWidth) {
                    wl = wr = computeSlantedWidth( pressure, normalizedAngle);
                } else {
                    wl = wr = computeAngledWidth( distance / zoom, normalizedAngle);
                }
                drawStroke(canvas, paint, brushWidth, wl, new PointerInfo(0, new PointF(0.0f, 0.0f)),
                        3, distance, currentBrush);
                break;
            }
            case 4: {
                // Type 4 ignores speed, pressure and angle and always uses the full brush size.
                wl = wr = currentBrush.getCurrentSize();
                drawStroke(canvas, paint, brushWidth, wl, new PointerInfo(0, new PointF(0.0f, 0.0f)),
                        4 , distance, currentBrush);

                break;
            }
            case 5: {
                // The new width is only stored for the next segment; this segment is drawn at the
                // previous width on both ends, onto overlayCanvas.
                wl = wr = computeBrushWidth( distance / zoom);
                drawStroke(overlayCanvas, paint, brushWidth, brushWidth, new PointerInfo(0, new PointF(0.0f, 0.0f)),
                        5, distance, currentBrush);

                break;
            }
            case 2:{

                if (variableStrokeWidth) {
                    wl = wr = scaleBrushSize( pressure);
                } else {
                    wl = wr = computeBrushWidth( distance / zoom);
                }

                // Add to stroke path and draw
                drawStroke(canvas, paint, brushWidth, wl, new PointerInfo(0, new PointF(0.0f, 0.0f)), 2, distance, currentBrush);

                break;
            }
            case 8:{

                wl = wr = currentBrush.getCurrentSize();
                drawStroke(canvas, paint, brushWidth, brushWidth, new PointerInfo(0, new PointF(0.0f, 0.0f)), 8, distance, currentBrush);

                break;
            }
            default: break;

        }

        // Must run after drawing, because the calls above still read the previous brushWidth.
        smoothedDistance = distance;
        lastPressure = pressure;
        brushWidth = wl;
        smoothedAngle = normalizedAngle;
    }
    /**
     * Strokes are only ever painted into the backing bitmap, so copying it at the origin here is
     * how they become visible.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.save();
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, new Paint());
            canvas.restore();
        }
    }
    /**
     * Handles only single-pointer events, using pointer 0 plus the view's scroll offset.
     * Multi-pointer events skip drawing but still update downX and downY. Returning enabled tells
     * the framework whether this view consumes the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if(enabled) {
        int actionCode = action & MotionEvent.ACTION_MASK;
        	MotionEventCompat.getActionMasked(event);

        float x = MotionEventCompat.getX(event, 0) + this.getScrollX();
        float y = MotionEventCompat.getY(event, 0) + this.getScrollY();

        if (event.getPointerCount() == 1) {
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN: {
                    startStroke(x,y);
                    // All three window points start at the down position, so the first segments
                    // have no span; controlPointRight is assigned this same TouchPoint object.
                    latestPoint =
                            new TouchPoint(
                                    (event.getX() + offsetX) / zoom,
                                    (event.getY() + offsetY) / zoom,
                                    System.currentTimeMillis());
                    previousPoint = latestPoint;
                    oldestPoint = latestPoint;
                    controlPointRight = latestPoint;

                    downX = x;
                    downY = y;
                    // Since downX and downY were just set to x and y, the dirty rectangle
                    // collapses to the down point.
                    updateDirtyRect(x, y);

                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Instead, we use the X and Y of the
                    // pointing device
                    // by retrieving historical data
                    // (aka points that occurred prior to the actual event call)

                    processMoveHistory(x,y,event);
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    endStroke(x,y,event);

                    // Pads the dirty rectangle by half the brush size on each side; size 20 and
                    // left 100 give a left edge of 90.
                    invalidate((int) (dirtyRect.left - currentBrush.getCurrentSize() / 2),
                            (int) (dirtyRect.top - currentBrush .getCurrentSize() / 2),
                            (int) (dirtyRect.right + currentBrush.getCurrentSize() / 2),
                            (int) (dirtyRect.bottom + currentBrush.getCurrentSize() / 2));


                    break;
                }
            }

        }

        downX = x;
        downY = y;
        }
        return enabled;

    }

    /**
     * Shifts the window once more and replaces previousPoint with the up position, mapped the same
     * way as move samples; no segment is drawn here.
     */
    private void endStroke(float x, float y, MotionEvent event) {
        Paint mStrokePaint = new Paint();
        mStrokePaint.set(paint);

        oldestPoint = previousPoint;
        previousPoint = latestPoint;
        previousPoint = new TouchPoint(
                (event.getX() + offsetX) / zoom,   // Values normalised to
                (event.getY() + offsetY) / zoom,  // current zoom level
                System.currentTimeMillis());

        float pressure = oldestPoint.pressure;

    }
    /**
     * Resets stroke state kept in BrushUtils statics (accumulated distance and the pattern list)
     * and recycles any pattern bitmap, so each stroke starts with no carried-over pattern data.
     */
    private void startStroke(float x, float y) {
        BrushUtils.setStrokeDistance(0.0f);
        BrushUtils.totalDistance = 0.0f;
        BrushUtils.patterns.clear();

        if (BrushUtils.patternBitmap != null) {
            BrushUtils.patternBitmap.recycle();
            BrushUtils.patternBitmap = null;
        }
        lastTouchX = x;
        lastTouchY = y;
        BrushUtils.totalDistance = 0.0f;

    }
    public BrushSettings getCurrentBrush() {
        return currentBrush;
    }

    public void setCurrentBrush(BrushSettings currentBrush) {
        this.currentBrush = currentBrush;
    }



    public ArrayList<Bitmap> getPencilBitmapArray(){
        return pencilBitmaps;
    }

    /**
     * Stores the caller's list reference, so later pattern and image strokes read that list
     * directly.
     */
    public void setPencilBitmapArray(ArrayList<Bitmap> pencilArray){
        this.pencilBitmaps = pencilArray;
    }

    public Paint getPaint() {
        return paint;
    }
    /**
     * Paint passed to every drawStroke call and copied by endStroke; set it before touch input.
     */
    public void setPaint(Paint paint){
        this.paint = paint;
    }


}
