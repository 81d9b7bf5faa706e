package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import androidx.core.view.MotionEventCompat;
import app.brush.BrushUtils;
import app.drawing.ItemLists;
import app.drawing.Layer;
import app.drawing.PaperTypes;
import app.drawing.PixelSample;
import app.drawing.StrokeState;
import app.drawing.TextLabel;
import app.drawing.TouchPoint;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Canvas view that draws the layer stack with previews, guides, a magnifier lens and a scale bar,
 * and turns single-pointer touches into strokes.
 */
public class SketchView extends View {

    private main host;
    float aspectRatio;
    public float zoom = 1f;
    public DisplayMetrics displayMetrics;
    public Canvas drawCanvas;
    public int layerId;
    public ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    ArrayList strokes = new ArrayList();
    private PathEffect dashEffect = new DashPathEffect(new float[]{12f, 4f}, 0f);
    public float panX = 0f, panY = 0;
    float lineWidth = 3;
    private final Paint paint;
    private final Paint anglePaint;
    private final Paint centerPaint;
    private final Paint scalePaint;
    private final TextPaint hintPaint;
    ItemLists activeTool;
    public int canvasWidth, canvasHeight;
    public float pivotX, pivotY;
    private int textSize=28;
    private float labelX = 15;
    private float labelY = 15;

    Canvas overlayCanvas, bitmapCanvas;
    Bitmap overlayBitmap, baseBitmap;
    ArrayList layers = new ArrayList();
    boolean dragging = false;
    private boolean autoSnap = true;
    private PointF crosshairPoint = new PointF();
    int activeLayerIndex = 0;
    private boolean locked = false;
    int guideColor = Color.LTGRAY;
    boolean inputActive = false;
    ArrayList labels = new ArrayList();
   private PixelSample colorSample;
   BitmapShader patternShader;
   private TouchPoint currentTool;
    boolean imperialUnits = false;
    private Paint fillPaint2 = new Paint(), fillOnlyPaint, layerPaint = new Paint();
    float startX , startY , lastX, lastY, touchX, touchY;
    private Paint markPaint = new Paint();
    Path strokePath, helperPath , linePath = new Path(), guidePath = new Path();
    final RectF dirtyRect = new RectF();
    private Paint gridPaint	;
    Matrix transform;
    private float downX, downY;
    Paint bitmapPaint = new Paint();
    Paint labelBackgroundPaint = new Paint();
    private boolean erasing = false;
    private boolean enabled = true;
    private boolean dragging2 = false;
    private boolean active = false;
    private boolean historyChanged = false;
    boolean colorPicking = false;
    private Paint redStrokePaint, redLabelPaint;



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a base bitmap nothing is drawn at all, including overlays and the scale bar.
        if (baseBitmap != null) {
            if (layerId != 0) {
                // The hint rectangle's bounds depend on the pan sign. With panX -100 and zoom 2
                // the left edge is -100 and the right is width / 2.
                float left, top, right, bottom;
                if (panX > 0) {
                    left = 0;
                    right = panX + displayMetrics.widthPixels * 2;
                } else {
                    left = panX * 2 / zoom;
                    right = displayMetrics.widthPixels / zoom;
                }
                if (panY > 0) {
                    top = 0;
                    bottom = panY + displayMetrics.heightPixels * 2;
                } else {
                    top = panY * 2 / zoom;
                    bottom = displayMetrics.heightPixels / zoom;
                }
                canvas.drawRect(left, top, right, bottom, hintPaint);
            }
            canvas.save();
            // onTouchEvent divides by the same aspectRatio, so touches and drawing share one
            // canvas space.
            canvas.scale(aspectRatio, aspectRatio);
            // Layers and paper are turned by minus layerId degrees around the pivot. The rotation
            // back further down keeps the overlays drawn after it upright.
            canvas.rotate(-layerId, pivotX, pivotY);
            // Drawn from the end of the list backwards, so index 0 ends up on top.
            for (int i = layers.size() - 1; i >= 0; i--) {
                if (((Layer) layers.get(i)).isVisible()) {
                    // layerPaint is shared, so its alpha must be set before each layer.
                    layerPaint.setAlpha(((Layer) layers.get(i)).getOpacity());
                    canvas.drawBitmap(((Layer) layers.get(i)).getBitmap(), 0, 0, layerPaint);
                }
            }
            if (main.modifiers.getStyle() != -1 && PaperTypes.getPaperResource(main.modifiers.getStyle()) != 0) {
                Rect filled = new Rect(0, 0, canvasWidth, canvasHeight);
                canvas.drawRect(filled, main.selectionPaint);
            }
            canvas.rotate(layerId, pivotX, pivotY);
            // historyChanged hides the live preview for a single frame. It is cleared below on
            // every draw that has a bitmap.
            if (!locked && !historyChanged) {
                if (host.guidesEnabled && colorPicking) {
                    helperPath.reset();
                }
                if (inputActive) {
                    paint.setColor(BrushUtils.semiTransparent(main.modifiers.getStrokeColor()));
                    paint.setPathEffect(null);
                    canvas.drawPath(linePath, paint);
                    paint.setColor(main.modifiers.getStrokeColor());
                    paint.setPathEffect(null);
                    // The path preview is solid and semi-transparent, and the guide is dashed.
                    // paint keeps the dash effect afterwards, so later draws with paint stay
                    // dashed until the solid preview resets it.
                    paint.setPathEffect(dashEffect);
                    canvas.drawPath(guidePath, paint);
                    if (host.lineActive || host.rectActive || host.circleActive || host.ovalActive || host.polygonActive || host.starActive || host.arrowActive || host.curveActive || host.gridActive || host.eraserActive || host.textActive || host.measureActive || host.angleActive || host.labelActive || host.cropActive || host.selectActive || host.pencilActive || host.pickerActive || host.moveActive || host.guideActive || host.dimensionActive) {

                        canvas.drawPath(helperPath, anglePaint);
                    } else if (host.mirrorH || host.mirrorV || host.mirrorRadial) {
                        canvas.drawPath(helperPath, centerPaint);
                    } else {
                        if (host.toolHolder.getSize() != 4) {
                            canvas.drawPath(helperPath, host.hintPaint);
                        }
                    }

                    if (labels.size() > 0 && (host.lineActive || host.rectActive || host.circleActive || host.ovalActive || host.polygonActive || host.curveActive || host.textActive || host.labelActive || host.measureActive || host.angleActive || host.pencilActive || host.pickerActive || host.moveActive || host.guideActive || host.dimensionActive)) {
                        for (TextLabel label : (ArrayList<TextLabel>) labels
                        ) {
                            Paint textPaintCopy = new Paint();
                            textPaintCopy.setColor(Color.BLACK);
                            textPaintCopy.setTextAlign(Paint.Align.CENTER);
                            textPaintCopy.setStrokeWidth(1);
                            // Text size is divided by zoom, so at zoom 2 the 28 becomes 14.
                            textPaintCopy.setTextSize(textSize / zoom);
                            // The box reaches a little over half the text width on each side, 0.4
                            // of the size above and 0.67 below, and the baseline sits half the
                            // size under the point. Size 14 gives a box from y - 5.6 to y + 9.3
                            // with the baseline at y + 7.
                            canvas.drawRect(label.getPosition().x - textPaintCopy.measureText(label.getText()) / 1.9f, label.getPosition().y - textPaintCopy.getTextSize() / 2.5f, label.getPosition().x + textPaintCopy.measureText(label.getText()) / 1.9f, label.getPosition().y + textPaintCopy.getTextSize() / 1.5f, labelBackgroundPaint);
                            canvas.drawText(label.getText(), label.getPosition().x, label.getPosition().y + textPaintCopy.getTextSize() / 2, textPaintCopy);
                        }
                    }
                } else {
                    if (activeTool != null) {
                        if (host.guideActive) {
                            // The guard keeps the last-point lookup off an empty list.
                            if (activeTool.primary.size() > 0) {
                                canvas.drawCircle(((PointF) activeTool.primary.get(activeTool.primary.size() - 1)).x, ((PointF) activeTool.primary.get(activeTool.primary.size() - 1)).y, 8, anglePaint);
                            }
                        }

                    }
                }
            }
            historyChanged = false;

            if (host.dimensionActive) {
                if (active) {
                    canvas.drawLine(crosshairPoint.x, crosshairPoint.y, crosshairPoint.x, crosshairPoint.y - 50, centerPaint);
                    canvas.drawLine(crosshairPoint.x, crosshairPoint.y, crosshairPoint.x + 50, crosshairPoint.y, centerPaint);
                    canvas.drawLine(crosshairPoint.x, crosshairPoint.y, crosshairPoint.x - 50, crosshairPoint.y, centerPaint);
                    canvas.drawLine(crosshairPoint.x, crosshairPoint.y, crosshairPoint.x, crosshairPoint.y + 50, centerPaint);
                    canvas.drawCircle(crosshairPoint.x, crosshairPoint.y, 16, paint);
                } else {
                    canvas.drawLine(crosshairPoint.x, crosshairPoint.y, crosshairPoint.x, crosshairPoint.y - 50, centerPaint);
                    canvas.drawLine(crosshairPoint.x, crosshairPoint.y, crosshairPoint.x + 50, crosshairPoint.y, centerPaint);
                    canvas.drawLine(crosshairPoint.x, crosshairPoint.y, crosshairPoint.x - 50, crosshairPoint.y, centerPaint);
                    canvas.drawLine(crosshairPoint.x, crosshairPoint.y, crosshairPoint.x, crosshairPoint.y + 50, centerPaint);
                    canvas.drawCircle(pivotX, pivotY, 16, paint);
                }
            }
            if (host.shapeItems.size() > 0) {
                for (ToolHolder holder : (ArrayList<ToolHolder>) host.shapeItems
                ) {
                    // Copies start one step past the base angle, and the original is not drawn
                    // here. With count 4 and step 90 the copies land at 90, 180 and 270, then the
                    // rotation is undone by 270 and by the base angle. With count 1 the undo is
                    // zero.
                    canvas.rotate(holder.c().getAngle() + holder.c().getBaseAngle(),
                            crosshairPoint.x, crosshairPoint.y);

                    if (holder.c().getCount() > 1) {
                        for (int i = 1; i < holder.c().getCount(); i++) {
                            canvas.rotate(holder.c().getStep(),
                                    crosshairPoint.x, crosshairPoint.y);
                            canvas.drawBitmap(holder.a().getBitmap(), null, holder.a().getRect(), fillPaint2);
                        }
                    }
                    canvas.rotate(-(holder.c().getStep() * (holder.c().getCount() - 1)),
                            crosshairPoint.x, crosshairPoint.y);
                    canvas.rotate(-(holder.c().getAngle() + holder.c().getBaseAngle()),
                            crosshairPoint.x, crosshairPoint.y);

                }
            }

            if (host.guidesEnabled) {
                canvas.drawPath(host.dragPath, host.dragPaint);
            }

            if ((host.eyedropperActive || host.fillActive || host.gradientActive) && colorSample != null) {
                    Paint colorPaint = new Paint();
                    colorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // Alpha is forced to 255 so the swatch is opaque whatever the sampled pixel's
                    // alpha.
                    colorPaint.setColor(Color.argb(255, Color.red(colorSample.getColor()),Color.green(colorSample.getColor()),Color.blue(colorSample.getColor())));

                    canvas.drawCircle(colorSample.getX(), colorSample.getY(), (displayMetrics.widthPixels / 12.0f) / zoom, colorPaint);
                    canvas.drawCircle(colorSample.getX(), colorSample.getY(), (displayMetrics.widthPixels / 12.0f) / zoom, gridPaint);


                // This draw has a side effect: every frame stores the sampled colour in
                // host.lastColor for the eyedropper, otherwise in guideColor.
                if (host.eyedropperActive) {
                    host.lastColor = colorPaint.getColor();
               } else {
                    guideColor = colorPaint.getColor();
                }
            }
            // magnifier lens beside the touch point
            if (host.touchActive && host.magnifierEnabled && crosshairPoint != null && !host.mirrorH && !host.mirrorV && !host.mirrorRadial && !host.gradientActive && !host.eyedropperActive && !host.fillActive) {
                transform.reset();
                float gridX, gridY, itemX, itemY;
                // The lens radius is one twelfth of the screen width in canvas units, so 1080 px
                // at zoom 2 gives 45.
                float dimen = displayMetrics.widthPixels / 12.0f / zoom;
                // gridY and itemY hold x coordinates, and gridX and itemX hold y. The lens goes
                // before the touch point when at least 1.5 lens radii of room remain past the pan
                // offset, otherwise after it.
                if (lastX - dimen * 3 / 2 - panX / zoom > 0) {
                    gridY = lastX + dimen;
                    itemY = lastX - dimen;
                } else {
                    gridY = lastX - dimen;
                    itemY = lastX + dimen;
                }
                if (lastY - dimen * 3 / 2 - panY / zoom > 0) {
                    gridX = lastY + dimen;
                    itemX = lastY - dimen;
                } else {
                    gridX = lastY - dimen;
                    itemX = lastY + dimen;

                }
                // The shader maps each layer pixel q to 2q minus the scale centre, so the lens
                // centre shows the touch point at double size. With lastX 500 and dimen 90 the
                // centre is 590 and the lens sits at 410, and (410 + 590) / 2 = 500.
                transform.postScale(2, 2, gridY, gridX);
                // The backing disc is drawn first so the layer shaders paint over it.
                canvas.drawCircle(itemY, itemX, dimen, fillOnlyPaint);
                for (int i = layers.size() - 1; i >= 0; i--) {
                    if (((Layer) layers.get(i)).isVisible()) {
                        // bitmapPaint is shared, and each layer's own shader receives the lens
                        // matrix before it is drawn.
                        bitmapPaint.setShader(((Layer) layers.get(i)).getShader());
                        bitmapPaint.getShader().setLocalMatrix(transform);
                        canvas.drawCircle(itemY, itemX, dimen, bitmapPaint);
                    }
                }
                canvas.drawCircle(itemY, itemX, dimen, gridPaint);
                canvas.drawLine(itemY, itemX - dimen/2, itemY, itemX + dimen/2, gridPaint);
                canvas.drawLine(itemY - dimen/2, itemX, itemY + dimen/2, itemX, gridPaint);
            }
            canvas.restore();
            // V I E W   C A N V A S   S C A L E
            if (host.zoomLevel != 1) {
                // The bar is 10 wide and 200 tall, placed from the screen size and shifted by the
                // pan.
                RectF box = new RectF(displayMetrics.widthPixels-50+panX,
                        displayMetrics.heightPixels-250+panY, displayMetrics.widthPixels-40+panX,
                        displayMetrics.heightPixels-50+panY);
                scalePaint.setStrokeWidth(1);
                scalePaint.setColor(Color.RED);
                canvas.drawLine(box.right,box.top, box.right,box.bottom, scalePaint);
                scalePaint.setStrokeWidth(4);
                canvas.drawLine(box.left, box.top, box.right, box.top, scalePaint);
                canvas.drawLine(box.left, box.bottom, box.right, box.bottom,scalePaint);
                scalePaint.setStrokeWidth(2);
                scalePaint.setColor(Color.BLACK);
                canvas.save();
                // The text is turned a quarter turn counterclockwise beside the bar's midpoint so
                // it runs along the bar.
                canvas.rotate(-90, displayMetrics.widthPixels-60+panX, displayMetrics.heightPixels-150+panY);
                // The reading covers the 200-unit bar: unitScale 1, zoomLevel 2 and zoom 1 give
                // "400.00". The default locale sets the decimal mark.
                canvas.drawText(String.format(Locale.getDefault(), "%.2f", (host.unitScale * 200f * host.zoomLevel / zoom)),  displayMetrics.widthPixels-60+panX,  displayMetrics.heightPixels-140+panY,  redLabelPaint);
                redLabelPaint.setStrokeWidth(2);
                canvas.drawText(host.ratioNumerator +":"+ host.ratioDenominator, displayMetrics.widthPixels-60+panX, displayMetrics.heightPixels-100+panY,  redLabelPaint);
                redLabelPaint.setStrokeWidth(1);
                canvas.restore();
            }

        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        int actionCode = action & MotionEvent.ACTION_MASK;
        // The action index is used to read coordinates, so pointer-down and pointer-up events
        // address the pointer that changed.
        int pointerId = MotionEventCompat.getActionIndex(event);
        // Scroll is added and aspectRatio divided out so points land in the scaled space onDraw
        // uses.
        float x = (event.getX(pointerId) + getScrollX()) / aspectRatio;
        float y = (event.getY(pointerId) + getScrollY()) / aspectRatio;

        // Both detectors see every event, including multi-touch and locked ones that draw nothing.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        // handle touch events by action
        if (event.getPointerCount() != 1 || locked) {

            if (actionCode == MotionEvent.ACTION_UP) {
                locked = false;
            }
        } else if (!main.modifiers.isPenOnly() || event.getToolType(0) ==  MotionEvent.TOOL_TYPE_STYLUS) {
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    if (host.toolHolder.getSize() == 8) {
                        // The last active layer wins, and with none active the top index is used.
                        // The list must not be empty here.
                        int count = layers.size() - 1;
                        for (int i = 0; i < layers.size(); i++) {
                            if(((Layer) layers.get(i)).isActive()) {
                                count = i;
                            }
                        }
                        // A copy of the last layer, flooded with the fill colour, goes under the
                        // active layer in bitmapCanvas. The copy is recycled at once.
                        if(((Layer) layers.get(layers.size()-1)).isVisible()) {
                            Bitmap tileBitmap = Bitmap.createBitmap(((Layer) layers.get(layers.size()-1)).getBitmap());
                            Canvas overlay = new Canvas(tileBitmap);
                            overlay.drawColor(main.modifiers.getFillColor());
                            bitmapCanvas.drawBitmap(tileBitmap, 0, 0, layerPaint);
                            tileBitmap.recycle();
                        }
                    bitmapCanvas.drawBitmap(((Layer) layers.get(count)).getBitmap(), 0, 0, layerPaint);
                    } else {
                        // Otherwise the overlay is cleared and restarted from the active layer's
                        // bitmap at every touch-down.
                        overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        overlayCanvas.drawBitmap(baseBitmap, 0, 0, new Paint());
                    }
                    host.touchActive = true;
                    beginStroke(x, y);
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    onTouchMove(x, y, event);
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    host.touchActive = false;

                        handleTouchDown(x, y, false);
                // The dirty area is padded by half the stroke width on each side, so width 10
                // turns a left edge of 100 into 95.
                invalidate((int)(dirtyRect.left - host.toolHolder.getStrokeWidth() / 2), (int)(dirtyRect.top - host.toolHolder.getStrokeWidth() / 2), (int)(dirtyRect.right + host.toolHolder.getStrokeWidth() / 2), (int)(dirtyRect.bottom + host.toolHolder.getStrokeWidth() / 2));
                if (host.panMenu != null) {
                    host.panMenu.refresh();
                }
                // Erasing draws that same padded box into the layer with redStrokePaint.
                if (erasing) {drawCanvas.drawRect((int)(dirtyRect.left - host.toolHolder.getStrokeWidth() / 2), (int)(dirtyRect.top - host.toolHolder.getStrokeWidth() / 2), (int)(dirtyRect.right + host.toolHolder.getStrokeWidth() / 2), (int)(dirtyRect.bottom + host.toolHolder.getStrokeWidth() / 2), redStrokePaint);}

                    break;
            }



        }
        // Updated for every event, even ones that drew nothing.
        downX = x;
        downY = y;
        // Always consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }



    void drawItems(ArrayList items, Canvas canvas) {

        for (StrokeState stroke : (ArrayList<StrokeState>) items
        ) {
            // Every branch below must leave the rotation as it found it, because the matching undo
            // at the end of the loop body runs before the next stroke.
            canvas.rotate(stroke.getEffect().getAngle(),
                    stroke.getEffect().getPivot().x, stroke.getEffect().getPivot().y);

            if (stroke.getSettings() == null && stroke.getBitmap() == null && stroke.getExtra() == null) {
                if (main.modifiers.isPencilMode() &&
                        host.toolHolder.getSize() != 7

                ) {
                    // The stroke's rotation is lifted around drawAlongPath and put back
                    // afterwards, so the undo at the end of the loop still balances.
                    canvas.rotate(-stroke.getEffect().getAngle(),
                            stroke.getEffect().getPivot().x, stroke.getEffect().getPivot().y);
                    if (host.toolHolder.getSize() != 2) {
                        // The stroke width is saved and restored across the tool switch so
                        // selecting the pencil keeps it.
                        int buffer = host.toolHolder.getStrokeWidth();
                        host.selectTool("pencil");
                        host.toolHolder.setStrokeWidth(buffer);
                    }
                    drawAlongPath(stroke.getPath());
                    canvas.rotate(stroke.getEffect().getAngle(),
                            stroke.getEffect().getPivot().x, stroke.getEffect().getPivot().y);

                } else {
                   if (host.toolHolder.getSize() == 5) {
                       canvas.drawPath(stroke.getPath(), stroke.getPaint());
                   } else {
                       if (host.toolHolder.getSize() == 7) {
                            canvas.drawPath(stroke.getPath(), stroke.getPaint());
                       } else {
                           if (host.toolHolder.getSize() != 6) {
                               host.selectTool("shapes");
                           }
                           canvas.drawPath(stroke.getPath(), stroke.getPaint());
                       }
                    }
               }
            } else if (stroke.getSettings() != null) {
                // A positive length gives wrapped text that starts at the centre point, is length
                // wide and is rotated around the pivot. Otherwise the text is one centred line
                // rotated on the centre point.
                if (stroke.getSettings().getLength() > 0) {
                    canvas.rotate(stroke.getSettings().getAngle(),
                            stroke.getSettings().getPivot().x, stroke.getSettings().getPivot().y);
                    drawWrappedText(canvas, stroke.getSettings().getPaint(),stroke.getSettings().getCenter().x,
                            stroke.getSettings().getCenter().y, stroke.getSettings().getLength() + stroke.getSettings().getCenter().x, stroke.getSettings().getText());
                    canvas.rotate(-stroke.getSettings().getAngle(),
                            stroke.getSettings().getPivot().x, stroke.getSettings().getPivot().y);
                } else {
                    canvas.rotate(stroke.getSettings().getAngle(),
                            stroke.getSettings().getCenter().x, stroke.getSettings().getCenter().y);
                    drawCenteredText(canvas, stroke.getSettings().getText(), stroke.getSettings().getCenter().x,
                            stroke.getSettings().getCenter().y, stroke.getSettings().getPaint());
                    canvas.rotate(-stroke.getSettings().getAngle(),
                            stroke.getSettings().getCenter().x, stroke.getSettings().getCenter().y);
                }
            } else if (stroke.getBitmap() != null) {
                // This uses the same copy scheme as the shape items, skipping a bitmap that is
                // active. A step of 0 draws it once with the stroke's own paint instead of a plain
                // one.
                if (stroke.getEffect().getStep() != 0) {
                    canvas.rotate(stroke.getEffect().getBaseAngle(),
                            stroke.getEffect().getPivot().x, stroke.getEffect().getPivot().y);
                    if (stroke.getEffect().getCount() > 1) {
                        for (int i = 1; i < stroke.getEffect().getCount(); i++) {
                            canvas.rotate(stroke.getEffect().getStep(),
                                    stroke.getEffect().getPivot().x, stroke.getEffect().getPivot().y);
                            if (!stroke.getBitmap().isActive()) {
                                canvas.drawBitmap(stroke.getBitmap().getBitmap(), null, stroke.getBitmap().getRect(), new Paint());
                            }
                        }
                    }
                    canvas.rotate(-(stroke.getEffect().getStep() * (stroke.getEffect().getCount() - 1)),
                            stroke.getEffect().getPivot().x, stroke.getEffect().getPivot().y);
                    canvas.rotate(-stroke.getEffect().getBaseAngle(),
                            stroke.getEffect().getPivot().x, stroke.getEffect().getPivot().y);
                } else {
                    if (!stroke.getBitmap().isActive()) {
                        canvas.drawBitmap(stroke.getBitmap().getBitmap(), null, stroke.getBitmap().getRect(), stroke.getPaint());
                    }
                }
            } else if (stroke.getExtra() != null) {
                // The mark paint is set up even when the marks are not drawn.
                markPaint.setColor(stroke.getExtra().getColor());
                markPaint.setStrokeWidth(4);
                if (stroke.getExtra().isSet()) {
                    drawGridMarks(stroke.getEffect(), canvas, stroke.getExtra().getPoints(), stroke.getExtra().getColor(), stroke.getExtra().getPaint());

                }
            }
            canvas.rotate(-stroke.getEffect().getAngle(),
                    stroke.getEffect().getPivot().x, stroke.getEffect().getPivot().y);
        }
    }


    void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {
        // bounds.top is negative above the baseline, so top -20 and bottom 4 move y down by 8,
        // centring the ink on y.
        Rect bounds = new Rect();

        // Measure the bounds of the text
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Shift the y-coordinate to vertically center the text
        float textY = y - (bounds.bottom + bounds.top) / 2f;

        // Now draw the centered text onto the canvas
        canvas.drawText(text, x, textY, paint);
    }
    /**
     * Exactly one layer ends up active, and baseBitmap and drawCanvas come from it.
     * activeLayerIndex takes its layer id, not its list position.
     */
    public void setActiveLayer(Layer layerRef) {
        for (Layer layer: (ArrayList<Layer>) layers
        ) {
            layer.active=false;
        }
        baseBitmap = layerRef.getBitmap();
        drawCanvas = layerRef.getCanvas();
        layerRef.active = true;
        activeLayerIndex = layerRef.getLayerId();
    }


    void drawWrappedText(Canvas canvas, TextPaint paint, float x, float y, float width, String text) {
        // width is a right edge, so x 100 and width 350 give a layout 250 wide. y is the top of
        // the first line, not a baseline.
        StaticLayout textLayout = new StaticLayout(text, paint, (int)Math.abs(width-x), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        canvas.save();
        canvas.translate(x, y);
        textLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws into the layer's canvas, so the box becomes part of the drawing. The top bar is
     * labelWidth long and lineWidth thick. Side bars are text height plus lineWidth plus a fifth
     * of the height, so height 20 and lineWidth 3 give 27. The left bar appears only when autoSnap
     * is off.
     */
    void drawLabelBox(Paint labelPaintRef, Paint paint,float length) {
        if (host.labelsVisible) {
            String labelText = formatLength(length, imperialUnits, dragging);
            Rect bounds = new Rect();
            labelPaintRef.getTextBounds(labelText, 0, labelText.length(), bounds);
            drawCanvas.drawRect(labelX, labelY, labelX + host.labelWidth, labelY + lineWidth, paint);
            drawCanvas.drawRect(labelX + host.labelWidth, labelY, labelX + host.labelWidth + lineWidth, labelY + bounds.height() + lineWidth + (int) ((float) bounds.height() / 5), paint);
            if(!autoSnap) {
                drawCanvas.drawRect(labelX, labelY, labelX + lineWidth, labelY + bounds.height() + lineWidth + (int) ((float) bounds.height() / 5), paint);
            }
                // bounds.width() / 2 is integer division, so odd text widths sit half a pixel left
                // of centre.
                drawCanvas.drawText(labelText, labelX + host.labelWidth / 2.0f - bounds.width() / 2, labelY  + bounds.height() + lineWidth+(int)((float)bounds.height()/5), labelPaintRef);


        }
    }





}
