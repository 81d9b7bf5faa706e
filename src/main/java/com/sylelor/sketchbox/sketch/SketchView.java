package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;
import androidx.core.view.ScaleGestureDetectorCompat;
import app.drawing.BrushPoint;
import app.drawing.ItemLists;
import app.drawing.PixelSample;
import app.drawing.TouchPoint;
import app.brush.BrushUtils;
import iso.IsoProjection;
import geometry.ArcGeometry;
import geometry.LabelPainter;
import java.util.ArrayList;

/**
 * Custom view for the sketch surface. It holds two canvas-sized offscreen bitmaps and rebuilds the
 * crosshair, snap and isometric guide paths from each snapped touch point.
 */
public class SketchView extends View {

    public static int NO_SHAPE = -1;
    float currentY;
    private PixelSample colorSample;
    private RectF arcBounds;
    int startAngle;
    int sweepAngle;
    private float angleRadius;
    Bitmap baseBitmap;
    private RectF arcBounds2;
    private Double measuredValue;
    private float lastX;
    private float lastY;
    private TouchPoint guideA;
    TouchPoint endPoint;
    private LabelPainter rectGeometry;
    private ArcGeometry arcGeometry;
    private TouchPoint guideB;
    private float baseScale;
    private float baseAngle;
    ItemLists activeTool;
    private float currentSize;
    private float dashLength;
    public Canvas drawCanvas;
    ArrayList drawOps;
    private float lastRawX;
    private float lastRawY;
    boolean touchActive;
    public int currentTool;
    private boolean scaling;
    float startX;
    private boolean panning;
    float startY;
    private int currentToolId;
    float touchX;
    float touchY;
    float currentX;
    private float dragStartY;
    /**
     * The start value of 1 is replaced in the constructor by the fit-to-display ratio.
     */
    public float zoom = 1F;
    private final Paint basePaint = new Paint();
    private PointF lastTouch = new PointF(0, 0);
    ArrayList strokes = new ArrayList<>();
    /**
     * Dash pattern of 12 on and 4 off; dottedPaint uses 15 on and 10 off.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[]{12, 4}, 0f);
    public float panX = 0;
    public float panY = 0;
    private float brushSpacing = 15;
    private float labelY = 15;
    boolean imperialUnits = false;
    boolean dragging = false;
    private boolean enabled = true;
    boolean drawingEnabled = true;
    private Point lastPoint = new Point();
    private PointF crosshairPoint = new PointF();
    private PointF dragStart = new PointF();
    private int gridOffsetX = 0;
    private int gridOffsetY = 0;
    private float minScale = 0.1f;
    private float scaleStep = 0.05f;
    private float maxScale = 0.3f;
    int activeLayerIndex = 0;
    boolean hasSelection = false;
    private float handleSize = 10f;
    private boolean locked = false;
    PointF anchorPoint = new PointF();
    int guideColor = Color.LTGRAY;
    boolean inputActive = false;
    ArrayList labels = new ArrayList<>();
    private int textSize = 28;
    float lineWidth = 3.0F;
    private boolean erasing = false;
    private boolean autoSnap = true;
    private boolean zooming = false;
    Paint bitmapPaint = new Paint();
    private Paint layerPaint = new Paint();
    Paint labelBackgroundPaint = new Paint();
    private Paint fadePaint = new Paint();
    private int lastAngle = 0;
    boolean colorPicking = false;
    Path tempPath = new Path();
    private Path labelPath = new Path();
    private PointF lastPoint2 = new PointF();
    private boolean firstFrame = false;
    private boolean hasPendingSample = false;
    private PointF guidePivot = new PointF();
    private Paint fillPaint2 = new Paint();
    ArrayList layers = new ArrayList<>();
    public ArrayList items = new ArrayList<>();
    private TouchPoint midPoint = new TouchPoint();
    private TouchPoint controlPointA = new TouchPoint();
    final RectF dirtyRect = new RectF();
    ArrayList extraShapes = new ArrayList<>();
    boolean historyChanged = false;
    Path linePath = new Path();
    Path guidePath = new Path();
    boolean firstPointSet = false;
    boolean circlePending = false;
    boolean anglePending = false;
    boolean alignToGrid = false;
    boolean killToolActive = false;
    boolean cornerLocked = false;
    boolean arcToolActive = false;
    boolean arcSelecting = false;
    private Context context;
    private main host;
    Path strokePath;
    Path helperPath;
    public ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OverScroller scroller;
    public DisplayMetrics displayMetrics;
    private Paint gridPaint;
    private Paint fillOnlyPaint;
    private final Paint crosshairPaint;
    final Paint clearPaint2;
    private final Paint paint;
    private final Paint dottedPaint;
    private final Paint anglePaint;
    private final Paint fillPaint3;
    private final Paint clearPaint;
    private final TextPaint labelPaint;
    private Paint redLabelPaint;
    private Paint redPaint;
    private Paint bluePaint;
    private Paint redStrokePaint;
    public int canvasHeight;
    public int canvasWidth;
    private final TextPaint hintPaint;
    float aspectRatio;
    Bitmap overlayBitmap;
    Canvas bitmapCanvas;
    BitmapShader shader;
    Matrix mat;
    Bitmap cachedBitmap;
    Canvas overlayCanvas;
    public float pivotX;
    public float pivotY;

    SketchView(Context context, int w, int h) {
        super(context);
        this.context = context;
        // The context must be the main activity. Any other context fails this cast, and the
        // Activity cast below, at construction.
        host = (main) context;
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        setDrawingCacheQuality(SketchView.DRAWING_CACHE_QUALITY_LOW);
        NO_SHAPE = -1;
        strokePath = new Path();
        helperPath = new Path();
        GestureHandler gestureHandler = new GestureHandler();
        scaleDetector = new ScaleGestureDetector(context, gestureHandler);
        gestureDetector = new GestureDetector(context, gestureHandler);
        scroller = new OverScroller(context);
        // Quick scale (double-tap then drag) is turned off, so that gesture is not read as a zoom.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false);
        displayMetrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        bitmapPaint.setFilterBitmap(true);
        layerPaint.setFilterBitmap(true);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.BLACK);

        fillOnlyPaint = new Paint();
        fillOnlyPaint.setStyle(Paint.Style.FILL);
        fillOnlyPaint.setColor(Color.WHITE);

        labelBackgroundPaint.setColor(Color.GRAY);
        labelBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelBackgroundPaint.setStrokeWidth(main.baseStrokeWidth);

        crosshairPaint = new Paint();
        crosshairPaint.setColor(BrushUtils.contrastColor(main.settings.lineColor()));
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setAntiAlias(true);
        crosshairPaint.setStrokeWidth(2);
        crosshairPaint.setDither(true);

        clearPaint2 = new Paint();
        // CLEAR mode erases the covered pixels to fully transparent instead of painting over them.
        clearPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint2.setStyle(Paint.Style.FILL);

        paint = new Paint();
        paint.setColor(main.settings.lineColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3f);
        paint.setDither(true);

        fillPaint2 = new Paint();
        fillPaint2.setColor(main.settings.lineColor());
        fillPaint2.setStyle(Paint.Style.STROKE);
        fillPaint2.setAntiAlias(true);
        fillPaint2.setStrokeWidth(2f);
        fillPaint2.setDither(true);

        dottedPaint = new Paint();
        dottedPaint.setColor(main.settings.lineColor());
        dottedPaint.setStyle(Paint.Style.STROKE);
        dottedPaint.setAntiAlias(true);
        dottedPaint.setStrokeWidth(2);
        dottedPaint.setPathEffect(new DashPathEffect(new float[]{15, 10}, 0));
        dottedPaint.setDither(true);

        anglePaint = new Paint();
        anglePaint.setAntiAlias(true);
        anglePaint.setStrokeWidth(2f);
        anglePaint.setStyle(Paint.Style.STROKE);
        anglePaint.setColor(main.settings.angleColor());
        anglePaint.setDither(true);

        fillPaint3 = new Paint();
        fillPaint3.setAntiAlias(true);
        fillPaint3.setStyle(Paint.Style.FILL);
        fillPaint3.setColor(main.settings.fillColor());
        fillPaint3.setDither(true);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setStrokeWidth(1f);
        clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setDither(true);

        labelPaint = new TextPaint();
        labelPaint.setColor(main.settings.textColor());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.MONOSPACE);
        labelPaint.setStrokeWidth(1);
        // Label text is 4 px smaller than textSize, so 24 at the default of 28.
        labelPaint.setTextSize(textSize - 4);
        labelPaint.setAntiAlias(true);
        labelPaint.setDither(true);

        redLabelPaint = new Paint();
        redLabelPaint.setColor(Color.RED);
        redLabelPaint.setTextAlign(Paint.Align.CENTER);
        redLabelPaint.setStrokeWidth(1);
        redLabelPaint.setTextSize(textSize - 4);
        redLabelPaint.setAntiAlias(true);
        redLabelPaint.setDither(true);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(8f);
        redPaint.setDither(true);

        bluePaint = new Paint();
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStrokeWidth(6f);
        bluePaint.setDither(true);

        redStrokePaint = new Paint();
        redStrokePaint.setColor(Color.RED);
        redStrokePaint.setStrokeWidth(2f);
        redStrokePaint.setDither(true);
        redStrokePaint.setStyle(Paint.Style.STROKE);
        this.canvasHeight = h;
        this.canvasWidth = w;
        hintPaint = new TextPaint();
        hintPaint.setColor(Color.DKGRAY);

        // A zero width or height falls back to the display size, because Bitmap.createBitmap below
        // throws on a zero dimension.
        if (h == 0 || w == 0) {
            canvasHeight = displayMetrics.heightPixels;
            canvasWidth = displayMetrics.widthPixels;
        }
        // The longer canvas side is fitted to the matching display side. For example, a 2160x1080
        // canvas on a display 1080 px wide starts at zoom 0.5, and a 1000x3000 canvas on a display
        // 1920 px high starts at 0.64.
        if (canvasHeight > canvasWidth) {
            zoom = aspectRatio = displayMetrics.heightPixels / (float) canvasHeight;
        } else
            zoom = aspectRatio = displayMetrics.widthPixels / (float) canvasWidth;
        // Each ARGB_8888 bitmap costs 4 bytes per pixel, so a 2000x1000 canvas takes 8 MB here and
        // another 8 MB for cachedBitmap.
        overlayBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        overlayBitmap.setHasAlpha(true);
        bitmapCanvas = new Canvas(overlayBitmap);
        // shader and mat stay null unless host.useBitmapShader is set, so any code that reads them
        // must check the same flag.
        if (host.useBitmapShader) {
            shader = new BitmapShader(overlayBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mat = new Matrix();
        }
        cachedBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        cachedBitmap.setHasAlpha(true);
        overlayCanvas = new Canvas(cachedBitmap);

        setBackgroundResource(R.drawable.main_tile_back);
        // The pivot and the crosshair start at the canvas centre, for example (1080, 540) on a
        // 2160x1080 canvas.
        pivotX = canvasWidth / 2.0F;
        pivotY = canvasHeight / 2.0F;
        crosshairPoint.x = pivotX;
        crosshairPoint.y = pivotY;

        // setOnClickListener replaces any earlier listener, so the most recently built view owns
        // the tool button.
        host.toolButton.setOnClickListener(v -> onToolClick(v));
    }

    // Snaps a raw touch point to angle, shape and grid constraints and rebuilds the guide paths
    private BrushPoint computeSnapPoint(float rawX, float rawY, float snapSize, boolean finish) {
        // Snapping runs in a fixed order: angle or iso-angle first, then shape, then grid. The
        // grid rounding comes last so it wins, and the returned point always sits on the grid when
        // grid snapping is on, even if the angle snap moved it off the snapped angle.
        BrushPoint snap = new BrushPoint(rawX, rawY);
        // When finish is true, all snapping is skipped, but the guides are still rebuilt from the
        // raw point.
        if (!finish) {
            if (main.settings.gridMode() == 0) {
                BrushUtils.snapToAngle(anchorPoint, snap, main.settings.snapToAngles());
                // closed records only whether the angle snap moved the point, because grid
                // snapping happens after this test. updateGuides reads it to choose guidePath over
                // linePath.
                snap.closed = !(snap.posX == rawX) || !(snap.posY == rawY);
            } else {
                // A copy is kept so the result of the iso-angle snap can be compared with the
                // point before it.
                BrushPoint oldSnap = new BrushPoint(snap.posX, snap.posY);
                BrushUtils.snapToIsoAngle(anchorPoint, snap, main.settings.snapToIsoAngles());
                snap.selected = (!(snap.posX == oldSnap.posX) || !(snap.posY == oldSnap.posY));
            }
            // Shape snapping applies only with corner snap and cornerLocked, or with arc snap and
            // the arc tool active.
            if ((host.cornerSnap && cornerLocked) || (host.arcSnap && arcToolActive)) {
                BrushUtils.snapToShape(arcGeometry, snap, main.settings.snapToShapes());
            }
            if (main.settings.snapToGrid()) {
                switch (main.settings.gridMode()) {
                    case 1:
                        snap.getPath().reset();
                        // The point is rounded in isometric space and then mapped back, so it
                        // lands on the iso grid rather than the square one. Round trip: toIso,
                        // round, fromIso.
                        IsoProjection.toIso(snap);
                        // Example: snapSize 15 and x 37 give round(2.47) = 2, so x becomes 30.
                        // snapSize must be positive; with 0, every coordinate ends up 0.
                        snap.posX = Math.round(snap.posX / snapSize) * snapSize;
                        snap.posY = Math.round(snap.posY / snapSize) * snapSize;
                        IsoProjection.fromIso(snap);
                        break;
                    default:
                        if (main.settings.snapToGrid()) {
                            snap.getPath().reset();
                            snap.posX = Math.round(snap.posX / snapSize) * snapSize;
                            snap.posY = Math.round(snap.posY / snapSize) * snapSize;
                        }
                        break;
                }
            }
        }
        if (main.settings.gridMode() == 0) {
            // Until the first point is set, lockGuide is true and the guides that depend on the
            // anchor are skipped.
            updateGuides(snap, snap.closed, !firstPointSet);
        } else {
            updateDiagonalGuides(snap, snap.selected, !firstPointSet);
        }
        return snap;
    }

    /**
     * Rebuilds linePath and guidePath from scratch on every call. strokes is reused as a scratch
     * list for edge hits and is cleared before each line.
     */
    private void updateGuides(BrushPoint snap, boolean guide, boolean lockGuide) {
        lastTouch.set(snap.posX, snap.posY);
        linePath.reset();
        guidePath.reset();
        // Crosshair guides
        if (main.settings.showGuides()) {

            linePath.moveTo(lastTouch.x, 0);
            linePath.lineTo(lastTouch.x, canvasHeight);
            linePath.moveTo(0, lastTouch.y);
            linePath.lineTo(canvasWidth, lastTouch.y);
            // The anchor crosshairs and the perpendicular are drawn only once an anchor exists,
            // that is after the first point.
            if (!lockGuide) {
                linePath.moveTo(anchorPoint.x, 0);
                linePath.lineTo(anchorPoint.x, canvasHeight);
                linePath.moveTo(0, anchorPoint.y);
                linePath.lineTo(canvasWidth, anchorPoint.y);
                strokes.clear();
                // This builds a line through the touch point along the vector returned by
                // Vector2.perpendicular, then clips it to the canvas edges.
                Vector2 rotated = new Vector2(lastTouch, anchorPoint);
                rotated = rotated.perpendicular(0);
                PointF perpend = new PointF(lastTouch.x + rotated.vectorX, lastTouch.y + rotated.vectorY);
                PointF top = Vector2.intersect(new PointF(0f, 0f), new PointF(canvasWidth, 0f), perpend, lastTouch);
                if (top != null) {
                    strokes.add(top);
                }
                PointF right = Vector2.intersect(new PointF(canvasWidth, 0f), new PointF(canvasWidth, canvasHeight), perpend, lastTouch);
                if (right != null) {
                    strokes.add(right);
                }
                PointF bottom = Vector2.intersect(new PointF(0f, canvasHeight), new PointF(canvasWidth, canvasHeight), perpend, lastTouch);
                if (bottom != null) {
                    strokes.add(bottom);
                }
                PointF left = Vector2.intersect(new PointF(0f, 0f), new PointF(0f, canvasHeight), perpend, lastTouch);
                if (left != null) {
                    strokes.add(left);
                }
                // A guide line is drawn only when exactly two edge hits are found; any other count
                // leaves it out.
                if (strokes.size() == 2) {
                    linePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                    linePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                }
            }
        }
        // Line through the anchor and the touch point
        if (main.settings.showGuides() || (main.settings.snapToAngles() && guide)) {
            strokes.clear();

            if (!lockGuide) {
                PointF top = Vector2.intersect(new PointF(0f, 0f), new PointF(canvasWidth, 0f), anchorPoint, lastTouch);
                if (top != null) {
                    strokes.add(top);
                }
                PointF right = Vector2.intersect(new PointF(canvasWidth, 0f), new PointF(canvasWidth, canvasHeight), anchorPoint, lastTouch);
                if (right != null) {
                    strokes.add(right);
                }
                PointF bottom = Vector2.intersect(new PointF(0f, canvasHeight), new PointF(canvasWidth, canvasHeight), anchorPoint, lastTouch);
                if (bottom != null) {
                    strokes.add(bottom);
                }
                PointF left = Vector2.intersect(new PointF(0f, 0f), new PointF(0f, canvasHeight), anchorPoint, lastTouch);
                if (left != null) {
                    strokes.add(left);
                }
                if (strokes.size() == 2) {
                    // If snapping moved the point, the anchor-to-touch line goes into guidePath so
                    // it can be drawn apart from the plain guides in linePath.
                    if (guide) {
                        guidePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                        guidePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                    } else {
                        linePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                        linePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                    }
                }
            }
        }
    }

    /**
     * Same as updateGuides, plus two isometric lines through the touch point. The selected flag
     * from the iso-angle snap arrives here as guide.
     */
    private void updateDiagonalGuides(BrushPoint snap, boolean guide, boolean lockGuide) {
        lastTouch.set(snap.posX, snap.posY);  // Store snapped position
        linePath.reset();
        guidePath.reset();

        // --- Crosshair Guides ---
        if (main.settings.showGuides()) {
            // Crosshairs through the snapped position
            linePath.moveTo(lastTouch.x, 0);
            linePath.lineTo(lastTouch.x, canvasHeight);
            linePath.moveTo(0, lastTouch.y);
            linePath.lineTo(canvasWidth, lastTouch.y);

            // Anchor point crosshairs (previous position)
            linePath.moveTo(anchorPoint.x, 0);
            linePath.lineTo(anchorPoint.x, canvasHeight);
            linePath.moveTo(0, anchorPoint.y);
            linePath.lineTo(canvasWidth, anchorPoint.y);

            if (!lockGuide) {
                // Perpendicular guideline through the touch point
                strokes.clear();
                Vector2 rotated = new Vector2(lastTouch, anchorPoint);
                rotated = rotated.perpendicular(0);
                PointF perpend = new PointF(lastTouch.x + rotated.vectorX, lastTouch.y + rotated.vectorY);

                PointF top = Vector2.intersect(new PointF(0f, 0f), new PointF(canvasWidth, 0f), perpend, lastTouch);
                if (top != null) {
                    strokes.add(top);
                }
                PointF right = Vector2.intersect(new PointF(canvasWidth, 0f), new PointF(canvasWidth, canvasHeight), perpend, lastTouch);
                if (right != null) {
                    strokes.add(right);
                }
                PointF bottom = Vector2.intersect(new PointF(0f, canvasHeight), new PointF(canvasWidth, canvasHeight), perpend, lastTouch);
                if (bottom != null) {
                    strokes.add(bottom);
                }
                PointF left = Vector2.intersect(new PointF(0f, 0f), new PointF(0f, canvasHeight), perpend, lastTouch);
                if (left != null) {
                    strokes.add(left);
                }
                if (strokes.size() == 2) {
                    linePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                    linePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                }
            }
        }

        // --- Line through the anchor and the touch point ---
        if (main.settings.showGuides() || (main.settings.snapToAngles() && guide)) {
            strokes.clear();
            if (!lockGuide) {
                PointF top = Vector2.intersect(new PointF(0f, 0f), new PointF(canvasWidth, 0f), anchorPoint, lastTouch);
                if (top != null) {
                    strokes.add(top);
                }
                PointF right = Vector2.intersect(new PointF(canvasWidth, 0f), new PointF(canvasWidth, canvasHeight), anchorPoint, lastTouch);
                if (right != null) {
                    strokes.add(right);
                }
                PointF bottom = Vector2.intersect(new PointF(0f, canvasHeight), new PointF(canvasWidth, canvasHeight), anchorPoint, lastTouch);
                if (bottom != null) {
                    strokes.add(bottom);
                }
                PointF left = Vector2.intersect(new PointF(0f, 0f), new PointF(0f, canvasHeight), anchorPoint, lastTouch);
                if (left != null) {
                    strokes.add(left);
                }
                if (strokes.size() == 2) {
                    if (guide) {
                        guidePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                        guidePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                    } else {
                        linePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                        linePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                    }
                }
            }
        }

        // --- Isometric Guides ---
        if (main.settings.showIsoGuides() || (main.settings.snapToIsoAngles() && guide && !lockGuide)) {
            // Line at +30° through the touch point
            strokes.clear();
            // The direction (1.73, 1) has slope 1 / 1.73 ≈ 0.578 ≈ tan 30°. Because canvas y grows
            // downward, this line falls to the right.
            PointF top = Vector2.intersect(new PointF(0f, 0f), new PointF(canvasWidth, 0f), new PointF(lastTouch.x + 1.73F, lastTouch.y + 1), lastTouch);
            if (top != null) {
                strokes.add(top);
            }
            PointF right = Vector2.intersect(new PointF(canvasWidth, 0f), new PointF(canvasWidth, canvasHeight), new PointF(lastTouch.x + 1.73F, lastTouch.y + 1), lastTouch);
            if (right != null) {
                strokes.add(right);
            }
            PointF bottom = Vector2.intersect(new PointF(0f, canvasHeight), new PointF(canvasWidth, canvasHeight), new PointF(lastTouch.x + 1.73F, lastTouch.y + 1), lastTouch);
            if (bottom != null) {
                strokes.add(bottom);
            }
            PointF left = Vector2.intersect(new PointF(0f, 0f), new PointF(0f, canvasHeight), new PointF(lastTouch.x + 1.73F, lastTouch.y + 1), lastTouch);
            if (left != null) {
                strokes.add(left);
            }
            if (strokes.size() == 2) {
                // With lockGuide set, the iso lines go to linePath even when the snap moved the
                // point.
                if (guide && !lockGuide) {
                    guidePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                    guidePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                } else {
                    linePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                    linePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                }
            }

            // Line at -30° through the touch point
            strokes.clear();
            // Mirrored direction (-1.73, 1), also 30° from horizontal.
            top = Vector2.intersect(new PointF(0f, 0f), new PointF(canvasWidth, 0f), new PointF(lastTouch.x - 1.73F, lastTouch.y + 1), lastTouch);
            if (top != null) {
                strokes.add(top);
            }
            right = Vector2.intersect(new PointF(canvasWidth, 0f), new PointF(canvasWidth, canvasHeight), new PointF(lastTouch.x - 1.73F, lastTouch.y + 1), lastTouch);
            if (right != null) {
                strokes.add(right);
            }
            bottom = Vector2.intersect(new PointF(0f, canvasHeight), new PointF(canvasWidth, canvasHeight), new PointF(lastTouch.x - 1.73F, lastTouch.y + 1), lastTouch);
            if (bottom != null) {
                strokes.add(bottom);
            }
            left = Vector2.intersect(new PointF(0f, 0f), new PointF(0f, canvasHeight), new PointF(lastTouch.x - 1.73F, lastTouch.y + 1), lastTouch);
            if (left != null) {
                strokes.add(left);
            }
            if (strokes.size() == 2) {
                if (guide && !lockGuide) {
                    guidePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                    guidePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                } else {
                    linePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                    linePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                }
            }
        }
    }

    /**
     * Width is base × sin(|angle|) − width, floored at 22% of base. Example: base 10, angle 30,
     * width 2 gives 10 × 0.5 − 2 = 3, which is above the 2.2 floor. Only infinity is capped; a NaN
     * result passes through.
     */
    private float minAngleWidth(float width, float angle) {
        float sin = (float) Math.sin(Math.toRadians(Math.abs(angle)));
        int base = main.baseStrokeWidth;
        float max = Math.max(base * sin - width, base * 0.22f);
        return Float.isInfinite(max) ? 1E07F : max;
    }

    /**
     * Width is base × sin(|angle|) × width, floored at 10% of base. Example: base 10, angle 90,
     * width 3 gives 30; angle 0 gives the floor of 1.
     */
    private float angleWidth(float width, float angle) {
        float sin = (float) Math.sin(Math.toRadians(Math.abs(angle)));
        int base = main.baseStrokeWidth;
        float max = Math.max(base * sin * width, base * 0.1f);
        return Float.isInfinite(max) ? 1E07F : max;
    }

    /**
     * Width is base − zoom, floored at 30% of base. Example: base 10 gives 8 at zoom 2 and the
     * floor of 3 at zoom 9.
     */
    private float fitStrokeWidth(float zoom) {
        int base = main.baseStrokeWidth;
        float max = Math.max(base - zoom, base * 0.3f);
        return Float.isInfinite(max) ? 1E07F : max;
    }

    /**
     * Stroke width grows linearly with zoom. Example: base 10 at zoom 0.5 gives 5. An infinite
     * product is capped at 1E07.
     */
    private float scaleStrokeWidth(float zoom) {
        float width = main.baseStrokeWidth * zoom;
        return Float.isInfinite(width) ? 1E07F : width;
    }

    /**
     * Covers 0 to 4 decimals only. Any other value returns null, which String.format rejects, so
     * callers must stay in that range.
     */
    private String decimalFormat(int appliedRound) {
        String format = null;
        switch (appliedRound) {
            case 0:
                format = "%.0f";
                break;
            case 1:
                format = "%.1f";
                break;
            case 2:
                format = "%.2f";
                break;
            case 3:
                format = "%.3f";
                break;
            case 4:
                format = "%.4f";
                break;
        }
        return format;
    }

    private void onToolClick(View v) {
        // The first entry of host.tools is selected before the chooser opens.
        host.selectTool(host.tools[0]);
        host.showTools(v);
    }
}
