/*
 * Renders a stack of layer bitmaps and turns single-pointer touches into strokes, shapes,
 * dimensions, fills, selections and view rotation on the active layer. onTouchEvent maps each
 * event into canvas space and sends ACTION_DOWN to beginStroke, ACTION_MOVE to onTouchMove (which
 * rebuilds the preview paths) and ACTION_UP to handleTouchDown (which commits StrokeState entries
 * to drawOps). invalidateDirty draws drawOps into the active layer and saveVisibleRegion saves the
 * changed region's pixels as a HistoryStep, which undo and redo later read back. Multi-tap tools
 * share anchorPoint, firstPointSet and the phase flags between calls. setActiveLayer must run
 * before any drawing, because baseBitmap and drawCanvas come from the chosen layer.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.OverScroller;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ScaleGestureDetectorCompat;
import app.drawing.BrushPoint;
import app.drawing.BrushSettings;
import app.drawing.BrushState;
import app.drawing.ItemLists;
import app.drawing.PaperTypes;
import app.drawing.PersistedBitmap;
import app.drawing.PixelSample;
import app.drawing.PointerInfo;
import app.drawing.HistoryStep;
import app.drawing.Layer;
import app.drawing.StrokeState;
import app.drawing.TextLabel;
import app.drawing.TouchPoint;
import app.brush.BrushUtils;
import app.brush.RegionFiller;
import app.task.SaveBitmapTask;
import app.task.SaveLayerBitmapTask;
import isometric.IsoProjection;
import geometry.ArcGeometry;
import geometry.RectGeometry;
import callbacks.ShapePaths;
import com.sylelor.sketchbox.sketch.menu.ColorPickerMenu;
import com.sylelor.sketchbox.sketch.menu.FillColorMenu;
import com.sylelor.sketchbox.sketch.menu.PanMenu;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Custom view for the sketch surface. It holds two canvas-sized offscreen bitmaps and rebuilds the
 * crosshair, snap and isometric guide paths from each snapped touch point.
 *
 * Drawing view whose shape tools rebuild helperPath as a preview on each call. Two- and
 * three-point tools share anchorPoint and firstPointSet: while the modifier is active and no first
 * point is set, a touch only places anchorPoint.
 *
 * View that turns touch points into sketch strokes, circles, closed polygons and measured labels,
 * each tagged with layerId and the pivot.
 *
 * View that turns taps into shape entries appended to the caller's StrokeState lists. Multi-tap
 * tools keep their progress in fields (firstPointSet, cornerLocked, angleToolActive, anchorPoint)
 * between calls.
 *
 * Canvas view that draws the layer stack with previews, guides, a magnifier lens and a scale bar,
 * and turns single-pointer touches into strokes.
 */
public class SketchView extends View {

    public static int NO_SHAPE = -1;
    float currentY;
    /**
     * Colour sampled under the touch by the picker and fill tools, together with the view position
     * it came from. beginStroke sets it to null whenever the view is not locked, so it stays null
     * after a touch that lands off the bitmap. onDraw shows it as a round swatch while the
     * eyedropper, fill or gradient tool is on.
     */
    private PixelSample colorSample;
    /**
     * Bounding square of a circle centred on anchorPoint. Its radius is the distance between the
     * two taps that drawAngleDimension receives. drawAngularDimension previews the circle-mode arc
     * inside it. Half its height is the radius of the start and end marks and of the point where a
     * chain continues.
     */
    private RectF arcBounds;
    /* Параметры для проверки правого-левого угла */
    int startAngle;
    /**
     * Signed arc extent in degrees. A positive value turns clockwise on screen, because y grows
     * downward. drawAngularDimension sets it on each move, and the commit in drawAngleDimension
     * resets it to 0.
     */
    int sweepAngle;
    /**
     * Length of the first radial-dimension leg, recorded by addDimension before radiusPlaced is
     * set. drawRadialDimension puts the arrow tip at this distance from anchorPoint, and the
     * radius prompt starts from it.
     */
    private float angleRadius;
    // Backing bitmap for drawing
    Bitmap baseBitmap;
    /**
     * Square around anchorPoint whose half-side is the current radius truncated to whole pixels.
     * The angle-mode commit draws its arc in it. The rotate preview reuses it with a fixed radius
     * of 200.
     */
    private RectF radiusBounds;
    private Double measuredValue;
    /**
     * Previous touch position in canvas coordinates, updated at the end of onTouchMove and in
     * beginStroke. The smoothing quads use it as their control point, the length and area tools
     * measure from it, and the magnifier lens is placed beside it.
     */
    private float lastX;
    private float lastY;
    /**
     * endPoint, middlePoint and newestPoint form a sliding window over the three latest samples,
     * oldest first. drawCurveHandles draws the segment from endPoint to middlePoint and uses
     * newestPoint only to aim the tangent.
     */
    private TouchPoint middlePoint;
    TouchPoint endPoint;
    private RectGeometry rectGeometry;
    // Parâmetros do objeto Círculo
    private ArcGeometry arcGeometry;
    private TouchPoint guideB;
    private float pathLength;
    // ângulo base para o desenho do texto
    private float baseAngle;
    // Pontos registrados no modo contínuo
    ItemLists chainPoints;
    private float currentSize;
    private float dashLength;
    public Canvas drawCanvas;
    /**
     * StrokeState entries committed by the current release. handleTouchDown gives it a fresh list
     * on every release, and invalidateDirty draws and records whatever it holds.
     */
    ArrayList drawOps;
    private float lastRawX;
    private float lastRawY;
    boolean touchActive;
    // O ponto atual onde o desenho está ocorrendo
    private TouchPoint newestPoint;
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
     * Kept equal to viewScale by applyZoom. Historical move samples and pasted bitmap bounds are
     * divided by it to reach canvas coordinates.
     */
    public float zoom = 1F;
    private final Paint basePaint = new Paint();
    /**
     * Snapped position most recently passed to updateGuides or updateDiagonalGuides. Every guide
     * line passes through it.
     */
    private PointF lastTouch = new PointF(0, 0);
    /**
     * Scratch list for the guide builders. Each guide clears it, adds the PointF where its line
     * meets each of the four canvas edges, and draws only when exactly two were found.
     */
    ArrayList strokes = new ArrayList<>();
    /**
     * Dash pattern of 12 on and 4 off; dottedPaint uses 15 on and 10 off.
     * Dashes of 12 pixels on and 4 off, starting at phase 0.
     */
    // efeito de linha tracejada
    private PathEffect dashEffect = new DashPathEffect(new float[]{12, 4}, 0f);
    /**
     * Scroll offset of the view. onScrollChanged keeps it equal to getScrollX and getScrollY, and
     * a screen point becomes a canvas point as (screen + pan) / zoom.
     */
    public float panX = 0;
    public float panY = 0;
    /**
     * bracketX and labelY place the vertical bracket drawn by drawLabel. drawLabelBox uses labelX
     * and labelY for its horizontal bracket. All of these are in layer pixels.
     */
    private float bracketX = 15;
    private float labelY = 15;
    // Sistema de medição para o label
    boolean imperialUnits = false;
    boolean dragging = false;
    private boolean enabled = true;
    boolean drawingEnabled = true;
    private Point lastPoint = new Point();
    private PointF crosshairPoint = new PointF();
    private PointF dragStart = new PointF();
    private int gridOffsetX = 0;
    private int gridOffsetY = 0;
    /**
     * Weights of the newest sample when drawStrokeSegment smooths speed, pressure and angle. The
     * remaining weight stays with the previous smoothed value, so a smaller number makes the width
     * react more slowly.
     */
    private float speedSmoothing = 0.1f;
    private float pressureSmoothing = 0.05f;
    private float angleSmoothing = 0.3f;
    /**
     * Layer id of the active layer, not its list position. setActiveLayer copies it from
     * getLayerId. The lock checks and the history file names are compared against or built from
     * layer ids.
     */
    int activeLayerIndex = 0;
    /**
     * While true, onScroll consumes scroll gestures without panning. onScaleEnd clears it.
     */
    boolean hasSelection = false;
    /**
     * Upper limit applyZoom keeps viewScale under. The lower limit is fixed at 0.1.
     */
    private float maxZoom = 10f;
    /**
     * Set by onScaleBegin so that a pinch never draws. onTouchEvent ignores every event until the
     * next ACTION_UP clears it. Until then, beginStroke also skips sampling and tool setup.
     */
    private boolean locked = false;
    /**
     * In chain mode this advances to each chord end.
     */
    // ponto de âncora das ferramentas
    PointF anchorPoint = new PointF();
    // cor do preenchimento
    int currentFillColor = Color.LTGRAY;
    /**
     * When true, onDraw draws the guide lines and the helperPath preview. beginStroke sets it.
     * handleTouchDown sets it to whether the tool still waits for another tap or a typed value.
     * The dialog accept buttons clear it.
     */
    boolean inputActive = false;
    // Lista de labels dos objetos
    ArrayList labels = new ArrayList<>();
    /**
     * Base size of the preview text. labelPaint uses four less, and onDraw divides it by zoom so
     * that preview labels keep their size on screen.
     */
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
    private PointF dimensionEnd = new PointF();
    /**
     * Set before each resampled segment in drawAlongPath. The pattern-stroke case of
     * drawCurveHandles receives it and clears it after its first use.
     */
    private boolean firstFrame = false;
    private boolean hasPendingSample = false;
    private PointF guidePivot = new PointF();
    private Paint copyPaint = new Paint();
    /**
     * Index 0 is the top layer. addLayer inserts there, and onDraw paints from the last index down
     * to 0, so lower indexes cover higher ones.
     */
    ArrayList<Layer> layers = new ArrayList<Layer>();
    /**
     * Redo stack of HistoryStep entries. undo pushes onto it and redo pops from it. beginStroke
     * asks the host to discard it once new input starts.
     */
    public ArrayList<HistoryStep> items = new ArrayList<HistoryStep>();
    private TouchPoint midPoint = new TouchPoint();
    // pontos de controle da curva de bezier
    private TouchPoint controlPointA = new TouchPoint();
    // dirty area
    // Retângulo de redesenho parcial da tela
    final RectF dirtyRect = new RectF();
    /**
     * Undo history in the order the steps were written. Each exportRegionAsync or saveImageAsync
     * call appends one step. undo only runs while more than one step remains, so the oldest step
     * is never undone.
     */
    ArrayList<HistoryStep> extraShapes = new ArrayList<HistoryStep>();
    /**
     * Set by undo and redo. The next onDraw skips the previews once and then clears it.
     */
    boolean historyChanged = false;
    /**
     * Faint guide lines, drawn semi-transparent in the line colour: the crosshairs and the
     * perpendicular through the touch.
     */
    Path linePath = new Path();
    /**
     * Guide drawn dashed: the anchor-to-touch line, or an isometric line, shown when a direction
     * snap moved the point.
     */
    Path guidePath = new Path();
    // status do desenho do ponto inicial
    //for start point vector
    boolean firstPointSet = false;
    /**
     * circlePending and anglePending mean drawAngleDimension has fixed the centre and radius of a
     * circle or an angle dimension. The next tap then commits it, using the sweep built by the
     * previews.
     */
    boolean circlePending = false;
    boolean anglePending = false;
    /**
     * Set after addDimension records the first radial-dimension leg. addAngleMeasure clears it
     * when the second leg is committed.
     */
    boolean radiusPlaced = false;
    boolean killToolActive = false;
    // corda do círculo já definida
    boolean cornerLocked = false;
    /**
     * Set by handleArc3Point once the arc's chord is placed, so the next tap commits the arc.
     * While host.arcSnap is on, computeSnapPoint pulls points onto arcGeometry during this phase.
     */
    boolean arcToolActive = false;
    /**
     * Set when a chain-mode tool places its first point. invalidateDirty then records a history
     * step even with nothing drawn. undo clears it when the chain runs out of points.
     */
    boolean arcSelecting = false;
    private Context context;
    // A Activity Main para conseguir referencias e alguns status do fluxo de desenho
    private main host;
    /**
     * Path of the current touch. beginStroke assigns a new Path at touch down, and the commits
     * append the finished shape to it.
     */
    Path strokePath;
    /**
     * Preview drawn by onDraw while inputActive is set. Most move handlers reset and rebuild it on
     * every call. The length, area and polygon tools keep extending it instead.
     */
    Path helperPath;
    public ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OverScroller scroller;
    public DisplayMetrics displayMetrics;
    private Paint gridPaint;
    private Paint fillOnlyPaint;
    private final Paint crosshairPaint;
    final Paint erasePaint;
    private final Paint paint;
    private final Paint dottedPaint;
    // separate paint for angle dimension
    private final Paint anglePaint;
    private final Paint arrowPaint;
    private final Paint clearPaint;
    private final TextPaint labelPaint;
    private Paint redLabelPaint;
    private Paint redPaint;
    private Paint bluePaint;
    private Paint redStrokePaint;
    /**
     * Canvas size in layer pixels. Every layer bitmap and both scratch bitmaps have this size, and
     * the clamps keep edges inside it.
     */
    public int canvasHeight;
    public int canvasWidth;
    private final TextPaint hintPaint;
    /**
     * Current zoom level; applyZoom clamps it to [0.1, maxZoom].
     */
    float viewScale;
    /**
     * Canvas-sized scratch bitmap behind bitmapCanvas. beginStroke and every release clear it. The
     * fill and pick tools composite the visible layers into it. Brush type 8 paints into it before
     * saveVisibleRegion merges it into the layer.
     */
    Bitmap overlayBitmap;
    Canvas bitmapCanvas;
    BitmapShader shader;
    Matrix mat;
    /**
     * Snapshot of the active layer, taken through overlayCanvas at touch down, so that
     * saveVisibleRegion can cut the before-image of a change from it.
     */
    Bitmap cachedBitmap;
    Canvas overlayCanvas;
    /**
     * Pivot of the view rotation, starting at the canvas centre. Every committed StrokeState
     * stores it, and the rotate tool moves it on release.
     */
    public float pivotX;
    public float pivotY;
    private Double radius;
    TouchPoint currentTouch;
    private ArcGeometry arcChord;
    private TouchPoint previousTouch;
    private float prevX;
    private float prevY;
    ItemLists itemLists;
    float x;
    float y;
    boolean nauticalUnits = false;
    private float touchTolerance = 0.05F;
    /**
     * Arc direction chosen from the last two angles by drawAngularDimension and beginStroke. True
     * yields a positive sweep.
     */
    boolean clockwise = false;
    private boolean redrawPending = false;
    public ArrayList shapes = new ArrayList<>();
    Path previewPath = new Path();
    boolean threePointArcStarted = false;
    private final Paint overlayPaint;
    // identificador da camada
    public int layerId;
    BitmapShader patternShader;
    private float zoomFactor;
    /**
     * Rotate-tool switch. handleAngleDimension rotates only while it is false; otherwise it only
     * moves crosshairPoint. The release commits the pivot only while it is true. beginStroke
     * clears it.
     */
    private boolean active = false;
    /**
     * First corner or centre recorded at touch down for the selection, polygon and radius tools.
     * drawRectangle, drawCircleRadius and drawRadius measure from it.
     */
    private PointF circleCenter = new PointF();
    // eixo do retângulo já definido
    boolean angleToolActive = false;

    private final Paint paint2;

    private TouchPoint helperPoint2 = new TouchPoint();
    private boolean drawingActive = false;
    private boolean pointLocked = false;
    private TouchPoint controlPointB = new TouchPoint();

    // comprimento usado no rótulo e na seta de medição
    private float measureLength;

    // Parâmetros do objeto retângulo
    private RectGeometry labelPainter;

    // desenha também o preenchimento
    boolean colorChanged;
    /**
     * accumulatedArea adds up the triangles that each new point forms with anchorPoint and the
     * previous point. That fan gives the area tool's polygon area in square canvas pixels.
     */
    private float baseSize,  accumulatedArea;
    private float scaledSize;
    Canvas cachedCanvas;

    /**
     * When set, drawNamedShape adds a filled copy of each template shape, except while the line
     * tool is on.
     */
    boolean fillShapes;
    private final Paint strokePaint;
    private final Paint previewPaint;
    private TouchPoint prevPoint;
    private TouchPoint scratchPoint = new TouchPoint();
    private int historyCount;
	/**
	 * Smoothed values carried from one drawStrokeSegment call to the next, together with the width
	 * of the last segment.
	 */
	private float smoothedSpeed;
	private float smoothedAngle;
	private float smoothedPressure;
	private float lastStrokeWidth;
	/**
	 * Local matrix for the magnifier shaders. It is created only when host.magnifierEnabled is on,
	 * the same flag onDraw checks before using it.
	 */
	Matrix transform;
	private final Paint centerPaint;
    private final Paint scalePaint;
    private float labelX = 15;
    private Paint markPaint = new Paint();
    private float downX, downY;
    private boolean dragging2 = false;
	private int activeDimension;

	private boolean rotating = false;
	boolean angleLocked = false;

    /**
     * Must be given the host activity, because the context is cast to both main and Activity. A
     * zero width or height falls back to the display size. The starting zoom fits the canvas's
     * longer side: a 2000×1000 canvas on a 1080-pixel-wide display gets 1080 / 2000 = 0.54.
     */
    SketchView(Context context, int w, int h) {
        super(context);
        this.context = context;
        host = (main) context;
        // Clears the will-not-draw flag so that Android calls onDraw for this view.
        setWillNotDraw(false);
        setDrawingCacheQuality(SketchView.DRAWING_CACHE_QUALITY_LOW);
        NO_SHAPE = -1;
        strokePath = new Path();
        helperPath = new Path();
        GestureHandler gestureHandler = new GestureHandler();
        scaleDetector = new ScaleGestureDetector(context, gestureHandler);
        gestureDetector = new GestureDetector(context, gestureHandler);
        scroller = new OverScroller(context);
        // Turned off so that a double tap followed by a drag is not read as a zoom and remains
        // available for drawing.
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
        crosshairPaint.setColor(BrushUtils.contrastColor(main.lineColor));
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setAntiAlias(true);
        crosshairPaint.setStrokeWidth(2);
        crosshairPaint.setDither(true);

        erasePaint = new Paint();
        // CLEAR makes every pixel it covers transparent. undo and redo use it to empty a region
        // before pasting saved pixels, and the angle label uses it to cut a gap in the lines
        // behind the text.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.FILL);

        paint = new Paint();
        paint.setColor(main.lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3f);
        paint.setDither(true);

        copyPaint = new Paint();
        copyPaint.setColor(main.lineColor);
        copyPaint.setStyle(Paint.Style.STROKE);
        copyPaint.setAntiAlias(true);
        copyPaint.setStrokeWidth(2f);
        copyPaint.setDither(true);

        dottedPaint = new Paint();
        dottedPaint.setColor(main.lineColor);
        dottedPaint.setStyle(Paint.Style.STROKE);
        dottedPaint.setAntiAlias(true);
        dottedPaint.setStrokeWidth(2);
        dottedPaint.setPathEffect(new DashPathEffect(new float[]{15, 10}, 0));
        dottedPaint.setDither(true);

        anglePaint = new Paint();
        anglePaint.setAntiAlias(true);
        anglePaint.setStrokeWidth(2f);
        anglePaint.setStyle(Paint.Style.STROKE);
        anglePaint.setColor(main.settings.getAccentColor());
        anglePaint.setDither(true);

        arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setColor(main.settings.getHighlightColor());
        arrowPaint.setDither(true);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setStrokeWidth(1f);
        clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setDither(true);

        labelPaint = new TextPaint();
        labelPaint.setColor(host.dimTextColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.MONOSPACE);
        labelPaint.setStrokeWidth(1);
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

        overlayPaint = new Paint();
        paint2 = new Paint();
        strokePaint = new Paint();
        previewPaint = new Paint();
        centerPaint = new Paint();
        scalePaint = new Paint();
        this.canvasHeight = h;
        this.canvasWidth = w;
        hintPaint = new TextPaint();
        hintPaint.setColor(Color.DKGRAY);

        if (h == 0 || w == 0) {
            canvasHeight = displayMetrics.heightPixels;
            canvasWidth = displayMetrics.widthPixels;
        }
        if (canvasHeight > canvasWidth) {
            zoom = viewScale = displayMetrics.heightPixels / (float) canvasHeight;
        } else
            zoom = viewScale = displayMetrics.widthPixels / (float) canvasWidth;
        // Both scratch bitmaps match the canvas, so regions can be copied between them and the
        // layers at the same offsets.
        overlayBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        overlayBitmap.setHasAlpha(true);
        bitmapCanvas = new Canvas(overlayBitmap);
        // patternShader and transform stay null unless host.useBitmapShader is set, so any code that
        // reads them must check the same flag.
        if (host.magnifierEnabled) {
            patternShader = new BitmapShader(overlayBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            transform = new Matrix();
        }
        cachedBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        cachedBitmap.setHasAlpha(true);
        overlayCanvas = new Canvas(cachedBitmap);

        setBackgroundResource(R.drawable.main_tile_back);
        // The rotation pivot and the crosshair both start at the canvas centre.
        pivotX = canvasWidth / 2.0F;
        pivotY = canvasHeight / 2.0F;
        crosshairPoint.x = pivotX;
        crosshairPoint.y = pivotY;

        host.toolButton.setOnClickListener(v -> onToolClick(v));
    }

    // Snaps a raw touch point to angle, shape and grid constraints and rebuilds the guide paths
    private BrushPoint computeSnapPoint(float rawX, float rawY, float snapSize, boolean finish) {
        BrushPoint snap = new BrushPoint(rawX, rawY);
        // A true finish flag skips every snap: the point stays where it was touched and only the
        // guides are rebuilt. Touch-down previews pass true; moves and releases pass false.
        if (!finish) {
            // Workspace 0 snaps the direction from anchorPoint to the planar angle set. Any other
            // workspace uses the isometric angles.
            if (main.settings.getWorkspace() == 0) {
                BrushUtils.snapToAngle(anchorPoint, snap, main.settings.isSnapToDirection());
                // closed records whether the angle snap moved the point. updateGuides reads it to
                // decide whether to draw the anchor line dashed.
                snap.closed = !(snap.posX == rawX) || !(snap.posY == rawY);
            } else {
                BrushPoint oldSnap = new BrushPoint(snap.posX, snap.posY);
                BrushUtils.snapToIsoAngle(anchorPoint, snap, main.settings.isSnapToIsoDirection());
                // selected plays the same role for the isometric snap and is read by
                // updateDiagonalGuides.
                snap.selected = (!(snap.posX == oldSnap.posX) || !(snap.posY == oldSnap.posY));
            }
            // Once a chord is locked for the oval or arc tools, the point may also be pulled onto
            // arcGeometry.
            if ((host.cornerSnap && cornerLocked) || (host.arcSnap && arcToolActive)) {
                BrushUtils.snapToShape(arcGeometry, snap, main.settings.isSnapToGeometry());
            }
            if (main.settings.isSnapToGrid()) {
                switch (main.settings.getWorkspace()) {
                    // Rounds in isometric coordinates and then maps back, so the point lands on
                    // the isometric lattice rather than the square one.
                    case 1:
                        snap.getPath().reset();
                        IsoProjection.toIso(snap);
                        snap.posX = Math.round(snap.posX / snapSize) * snapSize;
                        snap.posY = Math.round(snap.posY / snapSize) * snapSize;
                        IsoProjection.fromIso(snap);
                        break;
                    default:
                        if (main.settings.isSnapToGrid()) {
                            snap.getPath().reset();
                            // Rounds each axis to the nearest multiple of the step: with snapSize
                            // 20, x = 37 gives round(1.85) × 20 = 40.
                            snap.posX = Math.round(snap.posX / snapSize) * snapSize;
                            snap.posY = Math.round(snap.posY / snapSize) * snapSize;
                        }
                        break;
                }
            }
        }
        // Because !firstPointSet is passed as lockGuide, the anchor-based guides stay hidden until
        // a first point exists.
        if (main.settings.getWorkspace() == 0) {
            updateGuides(snap, snap.closed, !firstPointSet);
        } else {
            updateDiagonalGuides(snap, snap.selected, !firstPointSet);
        }
        return snap;
    }

    /**
     * Rebuilds linePath and guidePath around the snapped point. Crosshairs through the point are
     * always drawn. Once lockGuide is false, it also draws crosshairs through anchorPoint, the
     * perpendicular to the anchor line and the anchor line itself, each clipped to the canvas by
     * intersecting the four borders.
     */
    private void updateGuides(BrushPoint snap, boolean guide, boolean lockGuide) {
        lastTouch.set(snap.posX, snap.posY);
        linePath.reset();
        guidePath.reset();
        // Crosshair guides
        if (main.settings.isShowNGuides()) {

            linePath.moveTo(lastTouch.x, 0);
            linePath.lineTo(lastTouch.x, canvasHeight);
            linePath.moveTo(0, lastTouch.y);
            linePath.lineTo(canvasWidth, lastTouch.y);
            if (!lockGuide) {
                linePath.moveTo(anchorPoint.x, 0);
                linePath.lineTo(anchorPoint.x, canvasHeight);
                linePath.moveTo(0, anchorPoint.y);
                linePath.lineTo(canvasWidth, anchorPoint.y);
                strokes.clear();
                // Turning the anchor-to-touch vector a quarter turn gives a second point, so the
                // line through that point and lastTouch is the perpendicular at the touch.
                Vector2 rotated = new Vector2(lastTouch, anchorPoint);
                rotated = rotated.perpendicular(0);
                PointF perpend = new PointF(lastTouch.x + rotated.vectorX, lastTouch.y + rotated.vectorY);
                // Each border is intersected in turn and the hits are collected, so that the line
                // can be drawn from edge to edge.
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
                // Exactly two edge hits are needed to draw the line; any other count adds nothing.
                if (strokes.size() == 2) {
                    linePath.moveTo(((PointF) strokes.get(0)).x, ((PointF) strokes.get(0)).y);
                    linePath.lineTo(((PointF) strokes.get(1)).x, ((PointF) strokes.get(1)).y);
                }
            }
        }
        // Line through the anchor and the touch point
        if (main.settings.isShowNGuides() || (main.settings.isSnapToDirection() && guide)) {
            // The anchor line is shown when the guides are on, or when the direction snap moved
            // the point.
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
                    // guide is true when the snap moved the point. The line then goes to the
                    // dashed guidePath; otherwise it stays a faint line.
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
     * Isometric counterpart of updateGuides. Here the anchor crosshairs are drawn even while
     * lockGuide is true. Two lines at ±30° through the touch are added when the isometric guides
     * are shown or when the isometric snap moved the point.
     */
    private void updateDiagonalGuides(BrushPoint snap, boolean guide, boolean lockGuide) {
        lastTouch.set(snap.posX, snap.posY);  // Store snapped position
        linePath.reset();
        guidePath.reset();

        // --- Crosshair Guides ---
        if (main.settings.isShowNGuides()) {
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
        if (main.settings.isShowNGuides() || (main.settings.isSnapToDirection() && guide)) {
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
        if (main.settings.isShowNIsoGuides() || (main.settings.isSnapToIsoDirection() && guide && !lockGuide)) {
            // Line at +30° through the touch point
            strokes.clear();
            // The direction (1.73, 1) is about 30° off horizontal, since 1 / 1.73 ≈ tan 30°. The
            // second point only fixes the line's slope through lastTouch.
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
                // The line is dashed only when the isometric snap moved the point and anchor
                // guides are allowed.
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
            // The mirrored direction (−1.73, 1) gives the other isometric axis through the same
            // point.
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
     * Width for the angle brush without pressure: base × sin(angle) minus the speed, never below
     * 22% of base. With base 10, a stroke at 90° and speed 3 gets 7, and a stroke at 0° gets 2.2.
     */
    private float minAngleWidth(float width, float angle) {
        float sin = (float) Math.sin(Math.toRadians(Math.abs(angle)));
        int base = main.baseStrokeWidth;
        float max = Math.max(base * sin - width, base * 0.22f);
        // An infinite width is replaced by 1E07 so that later arithmetic stays finite.
        return Float.isInfinite(max) ? 1E07F : max;
    }

    /**
     * Pressure variant of the angle width: base × sin(angle) × pressure, at least 10% of base.
     * Base 10, angle 30° and pressure 0.8 give 4.
     */
    private float angleWidth(float width, float angle) {
        float sin = (float) Math.sin(Math.toRadians(Math.abs(angle)));
        int base = main.baseStrokeWidth;
        float max = Math.max(base * sin * width, base * 0.1f);
        return Float.isInfinite(max) ? 1E07F : max;
    }

    /**
     * Width that thins as speed rises: base minus the zoom-divided speed, at least 30% of base.
     * Base 10 gives 6 at speed 4, and 3 from speed 7 up.
     */
    private float fitStrokeWidth(float zoom) {
        int base = main.baseStrokeWidth;
        float max = Math.max(base - zoom, base * 0.3f);
        return Float.isInfinite(max) ? 1E07F : max;
    }

    /**
     * Width proportional to pressure: base 10 at pressure 0.5 gives 5.
     */
    private float scaleStrokeWidth(float zoom) {
        float width = main.baseStrokeWidth * zoom;
        return Float.isInfinite(width) ? 1E07F : width;
    }

    /**
     * Format fragment for 0 to 4 decimal places, placed between a dimension's affix and suffix
     * before String.format. Any other value leaves the result null.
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

    /**
     * Switches to the first tool, then opens the tool list for the button that was clicked.
     */
    private void onToolClick(View v) {
        host.selectTool(host.tools[0]);
        host.showTools(v);
    }

    /**
     * Sets dirtyRect to the box between the start point and (x, y), with each edge clamped into
     * the canvas. startX 50 and x -20 on width 100 give left 0 and right 50.
     */
    private void clampBounds(float x, float y) {
        float bottom = 0.0f;
        this.dirtyRect.left = Math.min(this.startX, x) < 0.0f ? 0.0f : Math.min(this.startX, x) > ((float) this.canvasWidth) ? (float) this.canvasWidth : Math.min(this.startX, x);
        this.dirtyRect.right = Math.max(this.startX, x) < 0.0f ? 0.0f : Math.max(this.startX, x) > ((float) this.canvasWidth) ? (float) this.canvasWidth : Math.max(this.startX, x);
        this.dirtyRect.top = Math.min(this.startY, y) < 0.0f ? 0.0f : Math.min(this.startY, y) > ((float) this.canvasHeight) ? (float) this.canvasHeight : Math.min(this.startY, y);
        // If both y values are negative, bottom keeps its starting value of 0.
        if (!(Math.max(this.startY, y) < 0.0f)) {
            bottom = Math.max(this.startY, y) > ((float) this.canvasHeight) ? (float) this.canvasHeight : Math.max(this.startY, y);
        }
        this.dirtyRect.bottom = bottom;
    }

    /**
     * Returns a point at the same distance from p's position as pointF. Its angle is the
     * angleDegrees value plus getCanvasRotation(), less a full turn that cos and sin ignore.
     */
    private PointF pointOnArc(PointF pointF, PointerInfo p) {
        float angleToPoint = angleDegrees(p.getPosition(), pointF);
        double distance = Math.sqrt(Math.pow(pointF.x - p.getPosition().x, 2.0) +
                Math.pow(pointF.y - p.getPosition().y, 2.0));
        PointF onArc = new PointF();
        final float restOfTurn = 360.0f - angleToPoint;
        // With p at (0,0), pointF at (10,0) and a rotation of 90, restOfTurn is 360 and the angle
        // becomes −270°. The result is (0,10), a quarter turn clockwise on screen.
        onArc.set(p.getPosition().x + (float) (Math.cos(Math.toRadians(-(restOfTurn - p.getCanvasRotation()))) * distance),
                p.getPosition().y + (float) (distance * Math.sin(Math.toRadians(-(restOfTurn - p.getCanvasRotation())))));
        return onArc;
    }

    /**
     * Chooses a unit by magnitude. The metric branch shows whole square metres up to 10000, then
     * square kilometres with four decimals, and with two decimals from 1E6: 250000 gives
     * 0.2500km2. The metric branches use the default locale's decimal separator; the imperial and
     * nautical branches append the full double.
     */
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
            format = String.format(Locale.getDefault(), "%.4f", ((double) (f / 1000.0f)) / 100.0 / 10.0) + "km2";
            return format;
        } else {
            format = String.format(Locale.getDefault(), "%.0f", f) + "m2";
            return format;
        }
    }

    /**
     * The metric branch shows whole metres up to 100, kilometres with four decimals above 100, and
     * kilometres with two decimals from 1000: 250 gives 0.2500km and 1500 gives 1.50km. The
     * imperial branch switches from feet (× 3.2808399) to miles at 160.9344. The nautical branch
     * switches from feet to nautical miles at 185.
     */
    private String formatLength(float f, boolean z, boolean z2) {
        String d;
        if (this.imperialUnits) {
            if (f >= 1609.344) {
                d = ((double) f) / 1609.344 + "mi";
                return d;
            }
            if (f >= 160.9344) {
                d = ((double) f) / 160.9344 / 10.0 + "mi";
                return d;
            }
            d = ((double) f) * 3.2808399 + "ft";
            return d;
        } else if (this.nauticalUnits) {
            if (f >= 1852) {
                d = f / 1852 + "nm";
                return d;
            }
            if (f >= 185) {
                d = ((double) f) / 185.2 / 10.0 + "nm";
                return d;
            }
            d = ((double) f) * 3.2808399 + "ft";
            return d;
        } else if (f >= 1000) {
            d = String.format(Locale.getDefault(), "%.2f", f / 1000) + "km";
            return d;
        } else if (f > 100) {
            d = String.format(Locale.getDefault(), "%.4f", ((double) f) / 100.0 / 10.0) + "km";
            return d;
        } else {
            d = String.format(Locale.getDefault(), "%.0f", f) + "m";
            return d;
        }
    }

    /**
     * Each set bit is read as row * canvasWidth + column and marked with a 4×4 square in paint1,
     * on the canvas turned by -getCanvasRotation() degrees about p's position. The loop visits every
     * pixel index.
     */
    private void drawGridMarks(PointerInfo p, Canvas canvas, BitSet bitSet, int n, Paint paint1) {
        int column;
        Paint p2 = new Paint();
        p2.setStyle(android.graphics.Paint.Style.FILL);
        p2.setStrokeWidth(0f);
        p2.setStrokeCap(android.graphics.Paint.Cap.SQUARE);
        p2.setColor(n);
        canvas.rotate(-p.getCanvasRotation(), p.getPosition().x, p.getPosition().y);
        for (int i = 0; i < canvasWidth * canvasHeight; i++) {
            // Integer division i / canvasWidth gives the row and the remainder gives the column:
            // on a 100-pixel-wide canvas, i = 250 is row 2, column 50.
            if (bitSet.get(i)) {
                // bit index -> column / row on the canvas
                column = i - ((int) Math.round(i / canvasWidth) * canvasWidth);
                canvas.drawRect(column - 2, ((float) Math.round(i / canvasWidth)) - 2.0f, column + 2,
                        ((float) Math.round(i / canvasWidth)) + 2.0f, paint1);
                // Together with the loop's own increment, this steps four indices past each hit,
                // so marks along a row are at least four pixels apart.
                i += 3;
            }
        }
        // Turns the canvas back so that the caller's rotation state is unchanged.
        canvas.rotate(p.getCanvasRotation(), p.getPosition().x, p.getPosition().y);
    }

    /**
     * Draw three-point arc
     */
    private void drawThreePointArc(float x, float y, boolean mulTouch) {
        // Preview only. While arcToolActive is false it shows the chord from anchorPoint to the
        // touch; afterwards it shows the arc through the chord's ends and the touch. mulTouch is
        // passed to computeSnapPoint as its finish flag.
        boolean arcMode = this.host.arc3PointTool;
        if (arcMode && !this.arcToolActive) {
            this.tempPath.reset();
            BrushPoint point = computeSnapPoint(x, y, this.host.gridStep, mulTouch);
            // With the modifier on and no first point, a move only repositions anchorPoint under
            // the finger.
            if (main.settings.isExtendedMode() && !this.firstPointSet) {
                this.helperPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);
                this.anchorPoint.set(point.posX, point.posY);
            } else if (!main.settings.isExtendedMode() || this.firstPointSet) {
                // Without the modifier, the first preview already marks the first point as placed.
                if (!this.firstPointSet) {
                    this.firstPointSet = true;
                }

                this.tempPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
                this.tempPath.lineTo(point.posX, point.posY);
                this.tempPath.addCircle(this.anchorPoint.x, this.anchorPoint.y, 8.0f, Path.Direction.CCW);
                this.tempPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);

                this.helperPath.addPath(this.tempPath);
                this.host.showHint(new Vector2(this.anchorPoint, point), getResources().getString(R.string.arc_3p));
            }
        } else if (arcMode) {
            this.helperPath.reset();
            BrushPoint point = computeSnapPoint(x, y, this.host.gridStep, mulTouch);

            //find center of a circle defined by 3 points
            float chordSlope;
            // centerY divides by chordSlope, so a vertical chord uses 1E7 in place of an infinite
            // slope and a horizontal one uses 0.00001 in place of zero.
            if (arcGeometry.getStart().x == arcGeometry.getEnd().x) {
                chordSlope = 1E7f;
            } else if (arcGeometry.getStart().y == arcGeometry.getEnd().y) {
                chordSlope = 0.00001f;
            } else {
                chordSlope = (arcGeometry.getStart().y - arcGeometry.getEnd().y) / (arcGeometry.getStart().x - arcGeometry.getEnd().x);
            }
            // Slope from the chord start to the third point. A vertical pair divides by zero, and
            // the resulting infinity is replaced by 1E7.
            float pointSlope = (point.posY - arcGeometry.getStart().y) / (point.posX - arcGeometry.getStart().x);
            if (Float.isInfinite(pointSlope)) pointSlope = 1E7f;

            // This is where the perpendicular bisectors of start–end and start–point intersect.
            // Collinear points make chordSlope equal pointSlope, so the denominator is zero and the center
            // becomes infinite or NaN.
            float centerX = (chordSlope * pointSlope * (point.posY - arcGeometry.getEnd().y) + (arcGeometry.getStart().x + point.posX) * chordSlope
                    - (arcGeometry.getStart().x + arcGeometry.getEnd().x) * pointSlope) / ((chordSlope - pointSlope) * 2.0f);
            float centerY = -(centerX - (arcGeometry.getStart().x + arcGeometry.getEnd().x) / 2.0f) / chordSlope
                    + (arcGeometry.getStart().y + arcGeometry.getEnd().y) / 2.0f;
            float curveRadius = (float) Math.sqrt(Math.pow(arcGeometry.getStart().x - centerX, 2.0) + Math.pow(arcGeometry.getStart().y - centerY, 2.0));
            if (Float.isInfinite(curveRadius)) curveRadius = 1E7f;
            // Square that bounds the circle, which is the form addArc expects.
            RectF rectF = new RectF(centerX - curveRadius, centerY - curveRadius, centerX + curveRadius, centerY + curveRadius);

            //start angle of the arc
            float arcStartAngle = angleDegrees(new PointF(centerX, centerY), arcGeometry.getStart());
            //sweep angle
            float angle = (float) Math.toDegrees(Math.asin((float) Math.sqrt(Math.pow(arcGeometry.getEnd().x - arcGeometry.getStart().x, 2.0)
                    + Math.pow(arcGeometry.getEnd().y - arcGeometry.getStart().y, 2.0)) / (curveRadius * 2.0f))) * 2.0f;

            //check if the arc needs to be drawn counter-clockwise
            //rotate the chord so that it lies on the X axis
            float tempAngle = angleDegrees(arcGeometry.getEnd(), arcGeometry.getStart());
            // Gives 180 minus the direction from the chord end to its start. Adding it to any
            // direction seen from the chord end turns the chord onto the negative x axis, so
            // comparing a turned point's y with the end's y tells which side of the chord the
            // point lies on.
            tempAngle = (tempAngle >= 180) ? -tempAngle + 180 : 180 - tempAngle;
            //sum of temp angle and the point's angle gives the point's position relative to the rotated chord
            float pointDistance = (float) Math.sqrt(Math.pow(arcGeometry.getEnd().x - point.posX, 2.0) +
                    Math.pow(arcGeometry.getEnd().y - point.posY, 2.0));
            // Turns the third point about the chord end by tempAngle, keeping its distance pointDistance.
            double turnAngle = angleDegrees(arcGeometry.getEnd(), new PointF(point.posX, point.posY)) + tempAngle;
            PointF turnedPoint = new PointF(arcGeometry.getEnd().x + (float) Math.cos(Math.toRadians(turnAngle)) * pointDistance,
                    arcGeometry.getEnd().y + pointDistance * (float) Math.sin(Math.toRadians(turnAngle)));
            // 1 when the turned third point lies below the chord end, 0 otherwise.
            int pointSide = (turnedPoint.y > arcGeometry.getEnd().y) ? 1 : 0;

            turnAngle = angleDegrees(arcGeometry.getEnd(), new PointF(centerX, centerY)) + tempAngle;
            turnedPoint = new PointF(arcGeometry.getEnd().x + (float) Math.cos(Math.toRadians(turnAngle)) * curveRadius,
                    arcGeometry.getEnd().y + curveRadius * (float) Math.sin(Math.toRadians(turnAngle)));
            // The same side test applied to the circle's centre.
            int centerSide = (turnedPoint.y > arcGeometry.getEnd().y) ? 1 : 0;

            //point on the other side of the chord: invert angle from 360
            float sweep = (pointSide != 0) ? -(360 - angle) : angle;
            //center of the circle on the other side of the chord
            if (centerSide == 0) {
                // With the centre on side 0, a point on the same side lies on the long arc (360 −
                // angle), and a point on the other side lies on the short arc, swept the other
                // way.
                sweep = (pointSide == 0) ? 360 - sweep : -angle;
            }

            //draw arc and guides
            this.helperPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
            this.helperPath.lineTo(point.posX, point.posY);
            // A NaN start angle or sweep leaves the arc out of the preview; the guides are still
            // drawn.
            if (!Float.isNaN(arcStartAngle) && !Float.isNaN(sweep)) {
                this.helperPath.addArc(rectF, arcStartAngle, sweep);
            }
            this.helperPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);
            if (!Float.isNaN(centerX) && !Float.isNaN(centerY)) {
                this.helperPath.addCircle(centerX, centerY, 8.0f, Path.Direction.CCW);
            }
            this.helperPath.addPath(this.tempPath);

            this.host.showHint(new Vector2(this.anchorPoint, point), getResources().getString(R.string.arc_3p));
        }
    }

    /**
     * Draw angular dimension or define a center and radius of the circle
     */
    private void drawAngularDimension(float x, float y, boolean mulTouch) {
        // && binds tighter than ||, so the first phase runs in circle mode until circlePending, or
        // in angle mode until anglePending.
        if (this.host.circleMode && !this.circlePending || this.host.angleMode && !this.anglePending) {
            this.tempPath.reset();

            //snap to grid or first point
            BrushPoint point = computeSnapPoint(x, y, this.host.gridStep, mulTouch);
            if (main.settings.isExtendedMode() && !this.firstPointSet) {
                //modifier held: create angle start point
                this.helperPath.addCircle(point.posX, point.posY, 8.0f, Path.Direction.CCW);
                this.anchorPoint.set(point.posX, point.posY);
            } else if (!main.settings.isExtendedMode() || this.firstPointSet) {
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
                    this.host.showHint(new Vector2(this.anchorPoint, point), getResources().getString(R.string.circul));
                } else {
                    this.host.showHint(new Vector2(this.anchorPoint, point), getResources().getString(R.string.angular_dim));
                }
            }
        } else {
            // Second phase: the centre and start angle are fixed, and each move updates the sweep
            // toward the touch.
            this.helperPath.reset();
            //snap to grid or first point
            BrushPoint point = computeSnapPoint(x, y, this.host.gridStep, mulTouch);
            int pointAngle = (int) angleDegrees(this.anchorPoint, new PointF(point.posX, point.posY));
            //if mulTouch is set, keep the arc direction unchanged
            if (!mulTouch) {
                //determine the arc direction from the previous and current angles
                if (this.lastAngle == this.startAngle) {
                    // On the first move lastAngle still equals startAngle, so moving toward a
                    // larger angle means clockwise.
                    this.clockwise = this.startAngle < pointAngle;
                } else if (this.lastAngle < this.startAngle && pointAngle > this.startAngle && Math.abs(this.lastAngle - pointAngle) < 20) {
                    // Crossing the start line from below within 20°, or from above within 10°,
                    // sets the direction from the way it was crossed.
                    this.clockwise = this.lastAngle < pointAngle;
                } else if (this.lastAngle > this.startAngle && pointAngle < this.startAngle && Math.abs(this.lastAngle - pointAngle) < 10) {
                    this.clockwise = this.lastAngle < pointAngle;
                } else if (Math.abs(this.lastAngle - pointAngle) > 350 && (this.startAngle > 350 || this.startAngle < 10)) {
                    // A jump of more than 350° means the finger passed through 0/360 near a start
                    // close to 0, and the jump's sign gives the direction.
                    this.clockwise = (this.lastAngle - pointAngle) > 0;
                }
                this.lastAngle = pointAngle;

                pointAngle = (int) angleDegrees(this.anchorPoint, new PointF(point.posX, point.posY));
                //We know anchorPoint and last point angles, determine sweep angle
                int sweep = 0;
                // A clockwise sweep is the forward distance modulo 360: start 350 and point 20
                // give 30. A counter-clockwise sweep is the rest of the turn, negated: start 30
                // and point 350 give −(360 − 320) = −40.
                if (this.clockwise && this.startAngle != pointAngle) {
                    sweep = (this.startAngle > pointAngle) ? 360 - this.startAngle + pointAngle : pointAngle - this.startAngle;
                } else if (!this.clockwise && this.startAngle != pointAngle) {
                    sweep = 360 - ((this.startAngle > pointAngle) ? 360 - this.startAngle + pointAngle : pointAngle - this.startAngle);
                    sweep = -sweep;
                }
                this.sweepAngle = sweep;
            }

            if (this.host.circleMode) {
                // Circle mode shows the arc on the radius fixed at the second tap, whatever the
                // touch's distance.
                this.helperPath.addArc(this.arcBounds, this.startAngle, this.sweepAngle);
            } else if (this.host.angleMode) {
                // Angle mode draws the dimension arc at the touch's own distance from the centre.
                Double dimRadius = Math.sqrt(Math.pow(anchorPoint.x - point.posX, 2.0) + Math.pow(anchorPoint.y - point.posY, 2.0));
                RectF rectF = new RectF(anchorPoint.x - dimRadius.intValue(), anchorPoint.y - dimRadius.intValue(),
                        anchorPoint.x + dimRadius.intValue(), anchorPoint.y + dimRadius.intValue());
                // nextStart and nextEnd are the smaller and larger ends of the arc whatever the
                // sign of the sweep, so the two heads always face each other along the arc.
                int nextStart = (sweepAngle < 0) ? startAngle + sweepAngle : startAngle;
                int nextEnd = (sweepAngle < 0) ? startAngle : startAngle + sweepAngle;
                Path arrowHead;
                //arrow head at the start of the dimension arc
                arrowHead = new Path();
                // headAngle = atan(50 / r) in degrees, so r = 50 gives 45° and r = 500 about 5.7°. Each
                // arrow tip lies on the arc, with its base 6 px to either side at headAngle inward.
                double headAngle = Math.toDegrees(Math.atan(50.0 / dimRadius));
                arrowHead.moveTo(anchorPoint.x + (float) (dimRadius * Math.cos(Math.toRadians(nextStart))),
                        anchorPoint.y + (float) (dimRadius * Math.sin(Math.toRadians(nextStart))));
                arrowHead.lineTo(anchorPoint.x + (float) ((dimRadius + 6.0) * Math.cos(Math.toRadians(nextStart + headAngle))),
                        anchorPoint.y + (float) ((dimRadius + 6.0) * Math.sin(Math.toRadians(nextStart + headAngle))));
                arrowHead.lineTo(anchorPoint.x + (float) ((dimRadius - 6.0) * Math.cos(Math.toRadians(nextStart + headAngle))),
                        anchorPoint.y + (float) ((dimRadius - 6.0) * Math.sin(Math.toRadians(nextStart + headAngle))));
                arrowHead.lineTo(anchorPoint.x + (float) (dimRadius * Math.cos(Math.toRadians(nextStart))),
                        anchorPoint.y + (float) (dimRadius * Math.sin(Math.toRadians(nextStart))));
                arrowHead.close();
                helperPath.addPath(arrowHead);

                //arrow head at the end of the dimension arc
                arrowHead = new Path();
                arrowHead.moveTo(anchorPoint.x + (float) (dimRadius * Math.cos(Math.toRadians(nextEnd))),
                        anchorPoint.y + (float) (dimRadius * Math.sin(Math.toRadians(nextEnd))));
                arrowHead.lineTo(anchorPoint.x + (float) ((dimRadius + 6.0) * Math.cos(Math.toRadians(nextEnd - headAngle))),
                        anchorPoint.y + (float) ((dimRadius + 6.0) * Math.sin(Math.toRadians(nextEnd - headAngle))));
                arrowHead.lineTo(anchorPoint.x + (float) ((dimRadius - 6.0) * Math.cos(Math.toRadians(nextEnd - headAngle))),
                        anchorPoint.y + (float) ((dimRadius - 6.0) * Math.sin(Math.toRadians(nextEnd - headAngle))));
                arrowHead.lineTo(anchorPoint.x + (float) (dimRadius * Math.cos(Math.toRadians(nextEnd))),
                        anchorPoint.y + (float) (dimRadius * Math.sin(Math.toRadians(nextEnd))));
                arrowHead.close();
                helperPath.addPath(arrowHead);

                if (sweepAngle < 0) {
                    // The arc is trimmed by the truncated headAngle at both ends so it meets the arrow
                    // bases. If 2·headAngle exceeds |sweepAngle|, the trimmed sweep changes sign.
                    helperPath.addArc(rectF, startAngle - (int) Math.toDegrees(Math.atan(50.0 / dimRadius)), sweepAngle + (int) Math.toDegrees(Math.atan(50.0 / dimRadius)) * 2);
                } else {
                    helperPath.addArc(rectF, startAngle + (int) Math.toDegrees(Math.atan(50.0 / dimRadius)), sweepAngle - (int) Math.toDegrees(Math.atan(50.0 / dimRadius)) * 2);
                }
            }

            //Add moving line and circles to the path
            this.helperPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
            this.helperPath.lineTo(point.posX, point.posY);
            // startMark and endMark are where the start and end angles meet a circle around anchorPoint whose
            // radius is half the height of arcBounds.
            PointF startMark = new PointF(this.anchorPoint.x + (float) ((arcBounds.height() / 2) * Math.cos(Math.toRadians(startAngle))),
                    this.anchorPoint.y + (float) ((arcBounds.height() / 2) * Math.sin(Math.toRadians(startAngle))));
            PointF endMark = new PointF(this.anchorPoint.x + (float) ((arcBounds.height() / 2) * Math.cos(Math.toRadians(startAngle + sweepAngle))),
                    this.anchorPoint.y + (float) ((arcBounds.height() / 2) * Math.sin(Math.toRadians(startAngle + sweepAngle))));
            //add helper line and points
            this.helperPath.moveTo(this.anchorPoint.x, this.anchorPoint.y);
            this.helperPath.lineTo(startMark.x, startMark.y);
            this.helperPath.addCircle(startMark.x, startMark.y, 8, Path.Direction.CCW);
            this.helperPath.addCircle(endMark.x, endMark.y, 8, Path.Direction.CCW);
            // The touch gets a larger ring than the two marks so it stands out.
            this.helperPath.addCircle(point.posX, point.posY, 14, Path.Direction.CCW);

            // radius and radiusBounds follow the current point on every call, and the bounds use the
            // radius truncated to whole pixels.
            this.radius = Math.sqrt(Math.pow(this.anchorPoint.x - point.posX, 2.0) +
                    Math.pow(this.anchorPoint.y - point.posY, 2.0));
            float left = this.anchorPoint.x - this.radius.intValue();
            float top = this.anchorPoint.y - this.radius.intValue();
            float right = this.anchorPoint.x + this.radius.intValue();
            float bottom = this.anchorPoint.y + this.radius.intValue();
            this.radiusBounds = new RectF(left, top, right, bottom);

            this.helperPath.addPath(this.tempPath);
            if (this.host.circleMode) {
                this.host.showHint(new Vector2(this.anchorPoint, point), getResources().getString(R.string.circul));
            } else {
                this.host.showHint(new Vector2(this.anchorPoint, point), getResources().getString(R.string.angular_dim));
            }
        }
    }

    /**
     * Axis-aligned rectangle preview from circleCenter to the touch; only the touch end is
     * snapped. If the touch shares an x or a y with the corner, none of the four cases holds and
     * only the two end circles are shown.
     */
    private void drawRectangle(float x, float y) {
        helperPath.reset();
        if (host.snapToGrid) {
            x = Math.round(x / host.gridStep) * host.gridStep;
            y = Math.round(y / host.gridStep) * host.gridStep;
        }
        if (circleCenter.x < x && circleCenter.y < y) {
            helperPath.addRect(circleCenter.x, circleCenter.y, x, y, Path.Direction.CCW);
        }
        else if (circleCenter.x > x && circleCenter.y > y) {
            helperPath.addRect(x, y, circleCenter.x, circleCenter.y, Path.Direction.CCW);
        }
        else if (circleCenter.x > x && circleCenter.y < y) {
            helperPath.addRect(x, circleCenter.y, circleCenter.x, y, Path.Direction.CCW);
        }
        else if (circleCenter.x < x && circleCenter.y > y) {
            helperPath.addRect(circleCenter.x, y, x, circleCenter.y, Path.Direction.CCW);
        }
        helperPath.addCircle(circleCenter.x, circleCenter.y, 8.0f, Path.Direction.CCW);
        helperPath.addCircle(x, y, 8.0f, Path.Direction.CCW);
    }

    /**
     * Extends the preview with a quad whose control point is the last touch and whose end is the
     * midpoint of the last and current touches, which rounds the corners. Last (0,0) and current
     * (10,4) end the piece at (5,2).
     */
    private void drawCurveSegment(float x, float y) {
        helperPath.quadTo(lastX, lastY, (x + lastX) / 2.0f, (y + lastY) / 2.0f);
    }

    /**
     * Circle preview centred on circleCenter, with the radius rounded to whole pixels: centre
     * (0,0) and touch (3,4) give a radius of 5.
     */
    private void drawCircleRadius(float x, float y) {
        helperPath.reset();
        if (host.snapToGrid) {
            x = Math.round(x / host.gridStep) * host.gridStep;
            y = Math.round(y / host.gridStep) * host.gridStep;
        }
        double distance = Math.sqrt(Math.pow(circleCenter.x - x, 2.0d) + Math.pow(circleCenter.y - y, 2.0d));
        helperPath.addCircle(circleCenter.x, circleCenter.y, (float) Math.round(distance), Path.Direction.CW);

        helperPath.addCircle(circleCenter.x, circleCenter.y, 8.0f, Path.Direction.CCW);

        helperPath.addCircle(x, y, 8.0f, Path.Direction.CCW);
    }

    /**
     * Oval preview. Before cornerLocked is set it shows the chord; afterwards it shows the whole
     * circle through the chord's ends and the touch, using the same centre formula as the arc
     * tools. jitterEnabled is passed to computeSnapPoint as its finish flag.
     */
    private void handleOval3Point(float scaledX, float scaledY, boolean jitterEnabled) {
        if (host.oval3PointTool && !cornerLocked) {

            tempPath.reset();
            BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridStep, jitterEnabled);

            if (main.settings.isExtendedMode() && !firstPointSet) {
                helperPath.addCircle(brushPoint.posX, brushPoint.posY, 8f, Path.Direction.CCW);
                anchorPoint.set(brushPoint.posX, brushPoint.posY);
            } else if (!main.settings.isExtendedMode() || firstPointSet) {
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

                host.showHint(
                        new Vector2(anchorPoint, brushPoint),
                        getResources().getString(R.string.oval_3p)
                );
            }
        } else {
            if (host.oval3PointTool) {
                helperPath.reset();
                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridStep, jitterEnabled);


                float chordSlope = (arcGeometry.getStart().x == arcGeometry.getEnd().x) ? 1e7f :
                        (arcGeometry.getStart().y == arcGeometry.getEnd().y) ? 1e-5f :
                                (arcGeometry.getStart().y - arcGeometry.getEnd().y) / (arcGeometry.getStart().x - arcGeometry.getEnd().x);

                float pointSlope = (brushPoint.posY - arcGeometry.getStart().y) / (brushPoint.posX - arcGeometry.getStart().x);
                pointSlope = Float.isInfinite(pointSlope) ? 1e7f : pointSlope;

                float centerX = ((chordSlope * pointSlope) * (brushPoint.posY - arcGeometry.getEnd().y) +
                        (arcGeometry.getStart().x + brushPoint.posX) * chordSlope -
                        (arcGeometry.getStart().x + arcGeometry.getEnd().x) * pointSlope) / (2 * (chordSlope - pointSlope));

                float centerY = -(centerX - (arcGeometry.getStart().x + arcGeometry.getEnd().x) / 2) / chordSlope +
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

                host.showHint(
                        new Vector2(anchorPoint, brushPoint),
                        getResources().getString(R.string.oval_3p)
                );
            }
        }
    }

    /**
     * Preview of the radial dimension's second leg: the line from anchorPoint to the touch with
     * both end marks, plus an arrowhead. The arrow's tip sits angleRadius from anchorPoint toward
     * the touch, and its base lies 50 pixels further out.
     */
    private void drawRadialDimension(float scaledX, float scaledY, boolean jitterEnabled) {
        helperPath.reset();
        BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridStep, jitterEnabled);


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

        // Each base corner is turned by atan(6 / (r + 50)), which places it 6 pixels off the axis
        // at radius r + 50. With r = 100 that is about 2.3°.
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

        host.showHint(
                new Vector2(anchorPoint, brushPoint),
                getResources().getString(R.string.radial_dim)
        );
    }

    /**
     * Move handler of the rotate tool. The change in direction from anchorPoint since the last
     * move is added to layerId, which onDraw uses as the view rotation. The method then previews
     * the rotation as a line and an arc of radius 200 with a degree label.
     */
    private void handleAngleDimension(float scaledX, float scaledY, boolean jitterEnabled) {

        if (host.rotateTool) {
            if (!active) {
                helperPath.reset();
                // The delta is the old direction minus the new one, so turning clockwise on screen
                // gives a negative delta.
                int deltaAngle = startAngle - (int) angleDegrees(anchorPoint, new PointF(scaledX, scaledY));


                startAngle = (int) angleDegrees(anchorPoint, new PointF(scaledX, scaledY));
                // threshold to avoid erratic jumps
                if (deltaAngle > 100) {
                    // Passing through 0/360 makes the raw delta close to ±360; from 350° to 10° it
                    // is 340. The previous delta is then reused and startAngle is set on the
                    // matching side of the wrap.
                    deltaAngle = lastAngle;
                    startAngle = 0;
                } else if (deltaAngle < -100) {
                    deltaAngle = lastAngle;
                    startAngle = 360;
                }

                // store for next event
                lastAngle = deltaAngle;


                layerId = host.normalizeRotation(layerId + deltaAngle);

                // draw the angle indicator unless the rotation is zero
                if (layerId != 0) {
                    if (host.transformListener != null)
                        host.transformListener.onRotationChanged(
                                layerId,
                                pivotX,
                                pivotY
                        );
                    invalidate();
                    if (host.transformListener != null) host.transformListener.onRotationChanged(layerId, pivotX, pivotY);


                    // The preview arc always has a 200-pixel radius.
                    radius = 200.0d;


                    helperPath.moveTo(anchorPoint.x, anchorPoint.y);
                    helperPath.lineTo(
                            anchorPoint.x + (float) (radius * Math.cos(Math.toRadians(-layerId))),
                            anchorPoint.y + (float) (radius * Math.sin(Math.toRadians(-layerId)))
                    );


                    radiusBounds = new RectF(
                            anchorPoint.x - radius.intValue(),
                            anchorPoint.y - radius.intValue(),
                            anchorPoint.x + radius.intValue(),
                            anchorPoint.y + radius.intValue()
                    );
                    // Sweeps from 0° to −layerId, the same angle the preview line points at.
                    helperPath.addArc(
                            radiusBounds,
                            0.0f,
                            -layerId
                    );

                    String label = String.valueOf((float) Math.round(-layerId)) + "°";
                    // -layerId / 2 is integer division, so a layerId of 45 places the label at
                    // −22°.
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
                // While active is set, moves only carry the crosshair, snapped to the grid when
                // that is on.
                if (host.snapToGrid) {
                    scaledX = Math.round(scaledX / host.gridStep) * host.gridStep;
                    scaledY = Math.round(scaledY / host.gridStep) * host.gridStep;
                }
                crosshairPoint.x = scaledX;
                crosshairPoint.y = scaledY;
            }
        }
    }

    /**
     * Three-point rectangle preview. First it shows the axis from anchorPoint to the touch. Once
     * angleToolActive is set, it shows the far side at the touch's perpendicular distance from
     * that axis.
     */
    private void handleRect3Point(float scaledX, float scaledY, boolean jitterEnabled) {

        if (host.rect3PointTool) {
            if (!angleToolActive) {
                tempPath.reset();
                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridStep, jitterEnabled);

                if (main.settings.isExtendedMode() && !firstPointSet) {
                    helperPath.addCircle(
                            brushPoint.posX,
                            brushPoint.posY,
                            8f,
                            Path.Direction.CCW
                    );

                    anchorPoint.set(brushPoint.posX, brushPoint.posY);
                }
                else if (!main.settings.isExtendedMode() || firstPointSet) {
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

                    host.showHint(
                            new Vector2(anchorPoint, brushPoint),
                            getResources().getString(R.string.rect_3p)
                    );
                }
            }
            else {

                helperPath.reset();

                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridStep, jitterEnabled);
                helperPath.moveTo(labelPainter.getStart().x, labelPainter.getStart().y);
                float pointAngle = angleDegrees(new PointF(labelPainter.getStart().x, labelPainter.getStart().y), new PointF(brushPoint.posX, brushPoint.posY));
                // Signed distance of the touch from the axis line: its distance from the axis
                // start times the sine of its angle off the axis.
                float distance = (float) (Math.sqrt(Math.pow(brushPoint.posX - labelPainter.getStart().x, 2) + Math.pow(brushPoint.posY - labelPainter.getStart().y, 2)) * Math.sin(Math.toRadians(pointAngle - labelPainter.getAngle())));

                // (−sin a, cos a) is the axis normal, so on a horizontal axis a distance of 30
                // moves the corner 30 pixels down.
                helperPath.lineTo(labelPainter.getStart().x - (float) Math.sin(Math.toRadians(labelPainter.getAngle())) * distance, labelPainter.getStart().y + (float) Math.cos(Math.toRadians(labelPainter.getAngle())) * distance);
                helperPath.lineTo(labelPainter.getEnd().x - (float) Math.sin(Math.toRadians(labelPainter.getAngle())) * distance, labelPainter.getEnd().y + distance * (float) Math.cos(Math.toRadians(labelPainter.getAngle())));
                helperPath.lineTo(labelPainter.getEnd().x, labelPainter.getEnd().y);
                helperPath.addCircle(brushPoint.posX, brushPoint.posY, 8f, Path.Direction.CCW);
                helperPath.addPath(tempPath);

                host.showHint(
                        new Vector2(anchorPoint, brushPoint),
                        getResources().getString(R.string.rect_3p)
                );


            }
        }
    }

    private float applyZoom(float scaleFactor, boolean incremental) {
        // incremental multiplies the current scale, as pinch steps do; otherwise the factor itself
        // becomes the new scale.
        if (incremental) {
            viewScale *= scaleFactor;
        } else {
            viewScale = scaleFactor;
        }

        // Zoom is kept within [0.1, maxZoom]. Past either end, the returned factor is changed
        // so the caller lands exactly on it: at zoom 8 with factor 1.5 the product is 12, so the
        // factor becomes 1.5·10/12 = 1.25.
        if (viewScale > maxZoom) {
            scaleFactor *= (maxZoom / viewScale);
            viewScale = maxZoom;
        } else if (viewScale < 0.1f) {
            scaleFactor *= (0.1f / viewScale);
            viewScale = 0.1f;
        }
        zoom = viewScale;
        if (host.zoomDialog != null) {
            EditText zoomText = (EditText) host.zoomDialog.findViewById(R.id.et_value);
            // The zoom dialog shows a whole percentage: a zoom of 1.25 reads 125.
            zoomText.setText(String.valueOf((int) (zoom * 100)));
            zoomText.setSelection(zoomText.getText().length());
        }
        if (host.transformListener != null) host.transformListener.onScaleChanged(zoom, panX, panY);
        // scrollScaled uses the returned factor, already adjusted at the limits, to keep the focus
        // point still.
        return scaleFactor;
    }

    /**
     * Two-point preview for template shapes. fontXml names the ShapePaths template, which is drawn
     * with its guides between anchorPoint and the snapped touch. logLabel is the hint text.
     */
    private void handleTextLabel(String fontXml, float scaledX, float scaledY, String logLabel, boolean jitterEnabled) {
        BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridStep, jitterEnabled);

        if (main.settings.isExtendedMode() && !firstPointSet) {
            helperPath.addCircle(
                    brushPoint.posX,
                    brushPoint.posY,
                    8f,
                    Path.Direction.CCW
            );

            anchorPoint.set(brushPoint.posX, brushPoint.posY);
        } else if (!main.settings.isExtendedMode() || firstPointSet) {
            if (!firstPointSet) firstPointSet = true;
            ShapePaths.addShapeWithGuides(fontXml, helperPath, anchorPoint, brushPoint);
            host.showHint(
                    new Vector2(anchorPoint, brushPoint),
                    logLabel
            );
        }
    }

    /**
     * Called after each commit. If the dimension dialog exists, clears its dx, dy, length and tilt
     * fields and refreshes it.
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

    /**
     * Tap handler of the arc tool. The first taps fix the chord in arcGeometry; the next tap
     * commits the arc through the chord's ends and this point as one StrokeState in strokes. The
     * geometry matches drawThreePointArc, so the committed arc lands where the preview showed it.
     */
    private void handleArc3Point(float scaledX, float scaledY, ArrayList strokes, Paint brush, boolean jitterEnabled) {
        if (host.arc3PointTool) {
            if (!arcToolActive) {
                tempPath.reset();
                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridStep, jitterEnabled);

                if (main.settings.isExtendedMode() && !firstPointSet) {


                    helperPath.addCircle(
                            brushPoint.posX,
                            brushPoint.posY,
                            8f,
                            Path.Direction.CCW
                    );
                    anchorPoint.set(brushPoint.posX, brushPoint.posY);
                    // Unlike the preview methods, this commit marks the first point as placed as
                    // soon as it is tapped.
                    firstPointSet = true;
                    if (host.continuousMode) {
                        arcSelecting = true;
                        chainPoints.primary.add(new PointF(
                                brushPoint.posX,
                                brushPoint.posY
                        ));
                    }
                    host.showHint(
                            new Vector2(0.0f, 0.0f),
                            getResources().getString(R.string.arc_3p)
                    );
                } else if (!main.settings.isExtendedMode() || firstPointSet) {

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


                    // Locks the chord, so the next tap commits the arc.
                    arcToolActive = true;


                    float angle = angleDegrees(anchorPoint, new PointF(scaledX, scaledY));

                    arcGeometry = new ArcGeometry(
                            (int) angle,
                            new PointF(anchorPoint.x, anchorPoint.y),
                            new PointF(brushPoint.posX, brushPoint.posY)
                    );


                    if (host.continuousMode) {
                        chainPoints.primary.add(new PointF(
                                brushPoint.posX,
                                brushPoint.posY
                        ));

                        // In continuous mode the next chord starts at this chord's end.
                        anchorPoint.set(brushPoint.posX, brushPoint.posY);
                    }
                }
            } else {
                host.clearHint();
                tempPath.reset();
                helperPath.reset();
                BrushPoint brushPoint = computeSnapPoint(scaledX, scaledY, host.gridStep, jitterEnabled);
                // Unlocked after the snap, so the committed point snaps to the chord as the preview did.
                arcToolActive = false;


                // Slope of the chord from start to end. A vertical chord is replaced by 1e7 and a
                // horizontal one by 1e-5, so the later division by chordSlope never divides by zero.
                float chordSlope = (arcGeometry.getStart().x == arcGeometry.getEnd().x) ? 1e7f :
                        (arcGeometry.getStart().y == arcGeometry.getEnd().y) ? 1e-5f :
                                (arcGeometry.getStart().y - arcGeometry.getEnd().y) / (arcGeometry.getStart().x - arcGeometry.getEnd().x);

                float pointSlope = (brushPoint.posY - arcGeometry.getStart().y) / (brushPoint.posX - arcGeometry.getStart().x);
                pointSlope = Float.isInfinite(pointSlope) ? 1e7f : pointSlope;

                // X of the circle through start, end and the current point. For start (0,0), end
                // (2,2) and current (2,0): chordSlope = 1, pointSlope = 0, centerX = 2 / 2 = 1.
                float centerX = ((chordSlope * pointSlope) * (brushPoint.posY - arcGeometry.getEnd().y) +
                        (arcGeometry.getStart().x + brushPoint.posX) * chordSlope -
                        (arcGeometry.getStart().x + arcGeometry.getEnd().x) * pointSlope) / (2 * (chordSlope - pointSlope));

                // Uses the perpendicular bisector of the chord, y = −(x − midX)/chordSlope + midY. In the
                // example this gives centerY = 1, so the center is (1,1) and the radius is √2.
                float centerY = -(centerX - (arcGeometry.getStart().x + arcGeometry.getEnd().x) / 2) / chordSlope +
                        (arcGeometry.getStart().y + arcGeometry.getEnd().y) / 2;

                float radius = (float) Math.sqrt(
                        Math.pow(arcGeometry.getStart().x - centerX, 2) + Math.pow(arcGeometry.getStart().y - centerY, 2));
                // Collinear points make chordSlope equal pointSlope and the center run off to infinity. The radius
                // is capped at 1e7 in that case.
                radius = Float.isInfinite(radius) ? 1e7f : radius;


                RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                PointF startPoint = arcGeometry.getStart();
                // The arc starts in the direction of the chord start as seen from the centre.
                float angle = angleDegrees(new PointF(centerX, centerY), startPoint);


                float startToEnd = angleDegrees(arcGeometry.getEnd(), arcGeometry.getStart());

                // A chord c on a circle of radius r spans 2·asin(c / 2r). A chord of √2 on r = 1
                // gives 90°. This is the short arc; the side test below switches to the long one
                // when needed.
                float sweepAngle = (float) Math.toDegrees(Math.asin(
                        (float) Math.sqrt(
                                Math.pow(arcGeometry.getEnd().x - arcGeometry.getStart().x, 2) +
                                        Math.pow(arcGeometry.getEnd().y - arcGeometry.getStart().y, 2)
                        ) / (2 * radius)
                )) * 2;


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
                boolean centerClockwise = centerPoint.y > arcGeometry.getEnd().y;


                // Same choice as the preview: a centre and point on the same side of the chord
                // take the long arc, otherwise the short one. The point's side sets the sign.
                if (!centerClockwise) {
                    sweepAngle = clockwise ? -sweepAngle : 360 - sweepAngle;
                } else if (clockwise) {
                    sweepAngle = -(360 - sweepAngle);
                }

                // Add the arc to the stroke path
                strokePath.addArc(oval, angle, sweepAngle);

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
                    firstPointSet = false;
                    host.finishShape();
                }
            }
        }
    }

    /**
     * Tap handler for the circle and angle modes. With the modifier, the first tap places a point.
     * The next tap becomes the centre, while the earlier point gives the radius and start angle.
     * The tap after the sweep preview commits: an arc in circle mode, or walls, arrowheads and a
     * label in angle mode. overrideText replaces the formatted sweep.
     */
    private void drawAngleDimension(float centerX, float centerY,
                                    ArrayList items, Paint arcPaint, Paint textBoxPaint,
                                    String overrideText, boolean snapToGrid) {
        boolean circleMode = host.circleMode;
        // Reached once the active mode's pending flag is set, that is, when the centre and radius
        // are known. With neither mode on, the method returns at once.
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
                strokePath.addArc(radiusBounds, startAngle, sweepAngle);
                String displayText;

                if (overrideText != null) {
                    displayText = overrideText;
                } else {
                    // The label is the rounded absolute sweep, formatted with the angular
                    // dimension's affix, decimal places and suffix.
                    displayText = String.format(main.settings.getAngularDimension().getAffix() + decimalFormat(main.settings.getAngularDimension().getFormat()) + main.settings.getAngularDimension().getSuffix(), Float.valueOf(Math.round(Math.abs(sweepAngle))));
                }

                TextPaint localTextBoxPaint = new TextPaint();
                localTextBoxPaint.setColor(host.dimTextColor);
                localTextBoxPaint.setTextAlign(Paint.Align.CENTER);
                localTextBoxPaint.setTypeface(Typeface.MONOSPACE);
                localTextBoxPaint.setStrokeWidth(1f);
                localTextBoxPaint.setTextSize(main.settings.getAngularDimension().getTextSize());
                localTextBoxPaint.setAntiAlias(true);
                localTextBoxPaint.setDither(true);

                // This local half-width of radiusBounds sizes the arrowheads, while the label
                // positions below use the radius field.
                float radius = radiusBounds.width() / 2f;
                int firstHeadAngle = 0;
                int secondHeadAngle = 0;
                float labelX = 0, labelY = 0;
                // Placement depends on room. Each arrowhead takes atan(50 / r) degrees and the
                // text takes atan(width / r). With r = 200 the two heads take 28.1° and 60 pixels
                // of text take 16.7°, so a 60° sweep keeps the label mid-arc. With room for the
                // heads but not the text, the label goes past the arc end. With no room for the
                // heads, the heads also swap ends.
                if ( sweepAngle < 0) {
                    if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) - Math.toDegrees(Math.atan(localTextBoxPaint.measureText(displayText + " ") / radius)) > 0) {
                        secondHeadAngle = startAngle;
                        firstHeadAngle = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) (this.radius * Math.cos(Math.toRadians(startAngle + sweepAngle / 2)));
                        labelY = anchorPoint.y + (float) (this.radius * Math.sin(Math.toRadians(startAngle + sweepAngle / 2)));
                    } else if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) - Math.toDegrees(Math.atan(localTextBoxPaint.measureText(displayText + " ") / radius)) < 0 && (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) > 0)) {
                        secondHeadAngle = startAngle;
                        firstHeadAngle = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.cos(Math.toRadians(startAngle + sweepAngle)));
                        labelY = anchorPoint.y + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.sin(Math.toRadians(startAngle + sweepAngle)));

                    } else if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) < 0) {

                        secondHeadAngle = sweepAngle + startAngle;
                        firstHeadAngle = startAngle;
                        labelX = anchorPoint.x + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.cos(Math.toRadians(startAngle + sweepAngle)));
                        labelY = anchorPoint.y + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.sin(Math.toRadians(startAngle + sweepAngle)));


                    }
                } else {
                    if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) - Math.toDegrees(Math.atan(localTextBoxPaint.measureText(displayText + " ") / radius)) > 0) {
                        firstHeadAngle = startAngle;
                        secondHeadAngle = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) (this.radius * Math.cos(Math.toRadians(startAngle + sweepAngle / 2)));
                        labelY = anchorPoint.y + (float) (this.radius * Math.sin(Math.toRadians(startAngle + sweepAngle / 2)));
                    } else if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) - Math.toDegrees(Math.atan(localTextBoxPaint.measureText(displayText + " ") / radius)) < 0 && (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) > 0)) {
                        firstHeadAngle = startAngle;
                        secondHeadAngle = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.cos(Math.toRadians(startAngle + sweepAngle)));
                        labelY = anchorPoint.y + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.sin(Math.toRadians(startAngle + sweepAngle)));

                    } else if (Math.abs(sweepAngle) - (2 * Math.toDegrees(Math.atan((50f / radius)))) < 0) {
                        secondHeadAngle = startAngle;
                        firstHeadAngle = sweepAngle + startAngle;
                        labelX = anchorPoint.x + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.cos(Math.toRadians(startAngle + sweepAngle)));
                        labelY = anchorPoint.y + (float) ((this.radius + localTextBoxPaint.getTextSize() * 1.3f) * Math.sin(Math.toRadians(startAngle + sweepAngle)));

                    }
                }
                // Items are drawn in this order: arc and walls, then the CLEAR box under the
                // label, then the text and arrowheads. The box therefore cuts the lines beneath
                // the label but not what is drawn after it.
                final PointerInfo arcInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(strokePath, anglePaint, null, null, null, arcInfo));
                // wall line to describe start and end of arc
                Path startWall = new Path();
                startWall.moveTo(anchorPoint.x, anchorPoint.y);
                // Each wall runs from the centre to 1.2 times the radius along one end of the arc.
                startWall.lineTo(anchorPoint.x + (float) (this.radius * 1.2f * Math.cos(Math.toRadians(startAngle))), anchorPoint.y + (float) (this.radius * 1.2f * Math.sin(Math.toRadians(startAngle))));
                final PointerInfo startWallInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(startWall, anglePaint, null, null, null, startWallInfo));
                Path endWall = new Path();
                endWall.moveTo(anchorPoint.x, anchorPoint.y);
                endWall.lineTo(anchorPoint.x + (float) (this.radius * 1.2f * Math.cos(Math.toRadians(startAngle + sweepAngle))), anchorPoint.y + (float) (this.radius * 1.2f * Math.sin(Math.toRadians(startAngle + sweepAngle))));
                final PointerInfo endWallInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(endWall, anglePaint, null, null, null, endWallInfo));
                // Add angle label
                Path textBoxStroke = new Path();
                textBoxStroke.addRect(labelX - localTextBoxPaint.measureText(displayText + " ") / 2,
                        labelY - localTextBoxPaint.getTextSize(),
                        labelX + localTextBoxPaint.measureText(displayText + " ") / 2,
                        labelY + localTextBoxPaint.getTextSize(),
                        Path.Direction.CCW);
                final PointerInfo textBoxStrokeInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(textBoxStroke, erasePaint, null, null, null, textBoxStrokeInfo));
                TextLabel txt = new TextLabel(
                        new PointF(labelX, labelY),
                        displayText,
                        -1f,
                        localTextBoxPaint
                );
                final PointerInfo txtInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(null, null, txt, null, null, txtInfo));
                Path arcFill = new Path();

                // Arrowhead with its tip on the arc at firstHeadAngle and its base 6 pixels inside
                // and outside the arc, atan(50 / r) degrees further along.
                arcFill.moveTo(anchorPoint.x + (float) (radius * Math.cos(Math.toRadians(firstHeadAngle))),
                        anchorPoint.y + (float) (radius * Math.sin(Math.toRadians(firstHeadAngle))));
                arcFill.lineTo((anchorPoint.x + (float) ((radius + 6f) * Math.cos(Math.toRadians(firstHeadAngle + Math.toDegrees(Math.atan((50f / radius))))))),
                        anchorPoint.y + (float) ((radius + 6f) * Math.sin(Math.toRadians(firstHeadAngle + Math.toDegrees(Math.atan((50f / radius))))))

                );
                arcFill.lineTo((anchorPoint.x + (float) ((radius - 6f) * Math.cos(Math.toRadians(firstHeadAngle + Math.toDegrees(Math.atan((50f / radius))))))),
                        anchorPoint.y + (float) ((radius - 6f) * Math.sin(Math.toRadians(firstHeadAngle + Math.toDegrees(Math.atan((50f / radius))))))

                );
                arcFill.lineTo((anchorPoint.x + (float) ((radius) * Math.cos(Math.toRadians(firstHeadAngle)))),
                        anchorPoint.y + (float) ((radius) * Math.sin(Math.toRadians(firstHeadAngle)))

                );
                arcFill.close();

                final PointerInfo arcFillInfo = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(arcFill, arcPaint, null, null, null, arcFillInfo));
                arcFill = new Path();
                arcFill.moveTo(anchorPoint.x + (float) (radius * Math.cos(Math.toRadians(secondHeadAngle))),
                        anchorPoint.y + (float) (radius * Math.sin(Math.toRadians(secondHeadAngle))));
                arcFill.lineTo((anchorPoint.x + (float) ((radius + 6f) * Math.cos(Math.toRadians(secondHeadAngle - Math.toDegrees(Math.atan((50f / radius))))))),
                        anchorPoint.y + (float) ((radius + 6f) * Math.sin(Math.toRadians(secondHeadAngle - Math.toDegrees(Math.atan((50f / radius))))))

                );
                arcFill.lineTo((anchorPoint.x + (float) ((radius - 6f) * Math.cos(Math.toRadians(secondHeadAngle - Math.toDegrees(Math.atan((50f / radius))))))),
                        anchorPoint.y + (float) ((radius - 6f) * Math.sin(Math.toRadians(secondHeadAngle - Math.toDegrees(Math.atan((50f / radius))))))

                );
                arcFill.lineTo((anchorPoint.x + (float) ((radius) * Math.cos(Math.toRadians(secondHeadAngle)))),
                        anchorPoint.y + (float) ((radius) * Math.sin(Math.toRadians(secondHeadAngle)))

                );
                arcFill.close();

                final PointerInfo arcFillInfo2 = new PointerInfo(layerId, new PointF(pivotX, pivotY));
                items.add(new StrokeState(arcFill, arcPaint, null, null, null, arcFillInfo2));

            }
            // Chain mode continues from the arc's end point on the arcBounds circle.
            if (host.chainMode) {
                // Continue the chain from the end point of the arc
                PointF centerPoint = new PointF(
                        anchorPoint.x + (float) (arcBounds.height() / 2 * Math.cos(Math.toRadians(startAngle + sweepAngle))),
                        anchorPoint.y + (float) (arcBounds.height() / 2 * Math.sin(Math.toRadians(startAngle + sweepAngle)))
                );
                chainPoints.primary.add(centerPoint);
                anchorPoint.set(centerPoint);

            }

            // Reset point flags
            if (!host.chainMode) {
                firstPointSet = false;
                host.finishShape();
            }
            // Reset so that the next dimension's preview starts from zero.
            sweepAngle = 0;
            startAngle = 0;
            return;
        }
        tempPath.reset();
        BrushPoint snapped = computeSnapPoint(centerX, centerY, host.gridStep, snapToGrid);
        // The first tap places the anchor; the next one sets the radius and the start angle
        if (main.settings.isExtendedMode() && !firstPointSet) {
            helperPath.addCircle(snapped.posX, snapped.posY, 8.0F, Path.Direction.CCW);
            anchorPoint.set(snapped.posX, snapped.posY);
            firstPointSet = true;
            if (host.chainMode) {
                arcSelecting = true;
                chainPoints.primary.add(new PointF(snapped.posX, snapped.posY));
            }
            if (host.circleMode) {
                host.showHint(new Vector2(0.0F, 0.0F), getResources().getString(R.string.circul));
            } else {
                host.showHint(new Vector2(0.0F, 0.0F), getResources().getString(R.string.angular_dim));
            }
        } else if (!main.settings.isExtendedMode() || firstPointSet) {
            float newX = snapped.posX;
            float newY = snapped.posY;
            snapped.setPosX(anchorPoint.x);
            snapped.setPosY(anchorPoint.y);
            // The earlier point and this tap swap roles: this tap becomes the centre, and the
            // earlier point fixes the radius and start angle.
            anchorPoint.set(newX, newY);
            Double distance = Math.sqrt(Math.pow(anchorPoint.x - snapped.posX, 2.0) + Math.pow(anchorPoint.y - snapped.posY, 2.0));
            helperPath.moveTo(anchorPoint.x, anchorPoint.y);
            helperPath.lineTo(snapped.posX, snapped.posY);
            // Square around the centre whose half-side is the radius truncated to whole pixels.
            arcBounds = new RectF(anchorPoint.x - distance.intValue(), anchorPoint.y - distance.intValue(),
                    anchorPoint.x + distance.intValue(), anchorPoint.y + distance.intValue());
            // lastAngle starts equal to startAngle, which drawAngularDimension reads as the first
            // move.
            lastAngle = startAngle = (int) angleDegrees(anchorPoint, new PointF(snapped.posX, snapped.posY));
            if (host.circleMode) {
                circlePending = true;
            } else if (host.angleMode) {
                anglePending = true;
            }
        }
    }

    /**
     * Rectangle selection from circleCenter to the touch, snapped to the grid and clipped to the
     * canvas for each of the four drag directions, then passed to host.setSelection as type 1. A
     * touch that shares an x or a y with the start fits no case and yields an empty rectangle.
     */
    private void updateSelectionRect(float currentX, float currentY) {

        if (host.snapToGrid) {
            currentX = Math.round(currentX /host.gridStep) * host.gridStep;
            currentY = Math.round(currentY / host.gridStep) * host.gridStep;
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
        Path pathPath = new Path();
        pathPath.addRect(selectionRect, Path.Direction.CCW);

        host.setSelection(pathPath, 1);

        helperPath.reset();
    }

    /**
     * Builds the fill region with RegionFiller over baseBitmap at the given tolerance and returns
     * the mask produced by fill. dirtyRect is set to the filled bounds, so the history saves only
     * that area.
     */
    private BitSet floodFill(int x, int y, Point canvasSize, int tolerance, boolean contiguous) {
        RegionFiller regionFiller = new RegionFiller(baseBitmap, drawCanvas, x, y, contiguous);
        regionFiller.setTolerance(tolerance);
        BitSet bitSet = regionFiller.fill(canvasSize.x, canvasSize.y);

        dirtyRect.set(regionFiller.getBounds());
        return bitSet;
    }

    /**
     * Closes the freehand lasso at the release point and passes a copy to host.setSelection as
     * type 3. The copy keeps the selection intact when helperPath is reset right afterwards.
     */
    private void finishPolygon(float x, float y) {
        helperPath.lineTo(x, y);
        helperPath.close();
        host.setSelection(new Path(helperPath), 3);
        helperPath.reset();
    }

    /**
     * Area label for the area tool. Square pixels become square units through unitScale² /
     * baseScale², and the text is drawn in white on a black box centred at (middleX, middleY).
     * With unitScale 0.5 and baseScale 1, 40000 square pixels read 10000m2.
     */
    private void addLabel(float area, float middleX, float middleY, ArrayList<StrokeState> strokeItems) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(1);
        textPaint.setTextSize(28f);


        String text = " " + (formatArea(
                host.unitScale * host.unitScale * area / host.baseScale / host.baseScale, imperialUnits, dragging)) + " ";
        float textWidth = textPaint.measureText(text);
        Paint tagPaint = new Paint();
        tagPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tagPaint.setColor(Color.BLACK);
        Path rectPath = new Path();
        rectPath.addRect(middleX - textWidth / 2f, middleY - textPaint.getTextSize(),
                middleX + textWidth / 2f,
                middleY + textPaint.getTextSize() / 4f, Path.Direction.CCW);
        textPaint.setTextAlign(Paint.Align.LEFT);
        strokeItems.add(new StrokeState(rectPath, tagPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
        TextLabel textLabel = new TextLabel(new PointF(middleX - textWidth / 2f, middleY - textPaint.getTextSize() / 4f), text, -1f, textPaint);
        strokeItems.add(new StrokeState(null, null, textLabel, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));


    }

    /**
     * Circular selection around circleCenter with the radius rounded to whole pixels. A copy is
     * passed to host.setSelection as type 2 before helperPath is reset.
     */
    private void drawRadius(float posX, float posY) {
        helperPath.reset();


        if (host.snapToGrid) {
            posX = Math.round(posX / host.gridStep) * host.gridStep;
            posY = Math.round(posY / host.gridStep) * host.gridStep;

        }
        double distance = Math.sqrt(Math.pow(circleCenter.x - posX, 2.0) + Math.pow(circleCenter.y - posY, 2.0));
        float radius = (float) Math.round(distance);

        helperPath.addCircle(circleCenter.x, circleCenter.y, radius, Path.Direction.CW);
        host.setSelection(new Path(helperPath), 2);
        helperPath.reset();
    }

    /**
     * Commits a linear dimension from anchorPoint to point: a line broken for the label, two
     * arrowheads and the text, styled by the linear-dimension settings; txt replaces the measured
     * value. While host.angleMode is on and radiusPlaced is false, the call only records the leg's
     * length and angle for addAngleMeasure and sets radiusPlaced, adding no StrokeState.
     */
    private void addDimension(BrushPoint point, ArrayList<StrokeState> strokeItems, Paint paint, String txt) {
        if (main.settings.isExtendedMode() && !firstPointSet) {
            helperPath.addCircle(point.posX, point.posY, 8, Path.Direction.CCW);
            anchorPoint.set(point.posX, point.posY);
            firstPointSet = true;
            if (host.arcMode) {
                arcSelecting = true;
                chainPoints.primary.add(new PointF(point.posX, point.posY));
            }
            host.showHint(new Vector2(0f, 0f), getResources().getString(R.string.linear_dim));
        } else if (!(main.settings.isExtendedMode())||firstPointSet) {
            double distance = Math.sqrt(Math.pow(point.posX - anchorPoint.x, 2.0) + Math.pow(point.posY - anchorPoint.y, 2.0));
            float angle = angleDegrees(anchorPoint, new PointF(point.posX, point.posY));
            float totalLength = (float) Math.sqrt(
                    (anchorPoint.x - point.posX) * (anchorPoint.x - point.posX) + (anchorPoint.y - point.posY) * (anchorPoint.y - point.posY));
            if (host.angleMode) {
                if (!radiusPlaced) {
                    angleRadius = totalLength;
                    // addAngleMeasure reads the radius under this name.
                    measureLength = totalLength;
                    baseAngle = angle;

                }
            }
            if ((txt == null)) {
                txt = main.settings.getLinearDimension().getAffix() +
                        (decimalFormat(main.settings.getLinearDimension().getFormat())) +
                        main.settings.getLinearDimension().getSuffix();
                // The value is pixels × pixelToUnit × scaleFactor: 200 pixels with 0.1 and a scale
                // of 2 read 40.
                txt = String.format(txt, host.pixelToUnit * host.scaleFactor * totalLength);
            }

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(host.dimTextColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.MONOSPACE);
            textPaint.setStrokeWidth(1);
            textPaint.setTextSize(main.settings.getLinearDimension().getTextSize());
            textPaint.setAntiAlias(true);
            textPaint.setDither(true);
            // One space width is added as padding to the label gap.
            float textLength = textPaint.measureText(" ");
            float textWidth = textPaint.measureText(txt) + textLength;
            // Every call below appends to strokePath. Each moveTo starts a new contour, which
            // leaves a gap in the line where the label goes.
            PointF middleAnchor;
            // dimension line, interrupted where the label goes
            if (totalLength > 100.0 + textWidth) {
                // Long case (more than 100 + textWidth): the line starts and ends 25 pixels inside
                // the points and leaves a textWidth gap in the middle. With textWidth 80 and a
                // length of 300 it runs from 25 to 110 and from 190 to 275.
                strokePath.moveTo(anchorPoint.x + (float) (25 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (25 * Math.sin(Math.toRadians(angle))));
                strokePath.lineTo(anchorPoint.x + (float) ((totalLength - textWidth) / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) ((totalLength - textWidth) / 2 * Math.sin(Math.toRadians(angle))));
                strokePath.moveTo(anchorPoint.x + (float) ((totalLength + textWidth) / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) ((totalLength + textWidth) / 2 * Math.sin(Math.toRadians(angle))));
                strokePath.lineTo(point.posX - (float) (25 * Math.cos(Math.toRadians(angle))), point.posY - (float) (25 * Math.sin(Math.toRadians(angle))));
            } else if (totalLength < 100.0 + textWidth && totalLength > textWidth) {
                // Middle case: a full-length line with the gap, and arrowheads outside the ends.
                strokePath.moveTo(anchorPoint.x, anchorPoint.y);
                strokePath.lineTo(anchorPoint.x + (float) ((totalLength - textWidth) / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) ((totalLength - textWidth) / 2 * Math.sin(Math.toRadians(angle))));
                strokePath.moveTo(anchorPoint.x + (float) ((totalLength + textWidth) / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) ((totalLength + textWidth) / 2 * Math.sin(Math.toRadians(angle))));
                strokePath.lineTo(point.posX, point.posY);
            } else if (totalLength < textWidth * 1.15f) {
                // Short case: an unbroken line, with the label moved beside it further down.
                strokePath.moveTo(anchorPoint.x, anchorPoint.y);
                strokePath.lineTo(point.posX, point.posY);
            }
            dimensionEnd.set(point.posX, point.posY);
            if (!(host.angleMode) || radiusPlaced)
                strokeItems.add(new StrokeState(strokePath, anglePaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            // arrow heads; short dimensions get outward arrows
            if (totalLength > 100.0 + textWidth) {
                Path farArrow = new Path();
                farArrow.moveTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))),
                        anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                // Inward head at the far end: the tip is at the end, and the base lies 50 pixels
                // back at ± atan(6 / length).
                farArrow.lineTo(anchorPoint.x + (float) ((distance - 50) * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0F / totalLength))))),
                        anchorPoint.y + (float) ((distance - 50) * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0F / totalLength))))));

                farArrow.lineTo(anchorPoint.x + (float) ((distance - 50) * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0F / totalLength))))),
                        anchorPoint.y + (float) ((distance - 50) * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0F / totalLength))))));
                farArrow.lineTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))),
                        anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                farArrow.close();
                if (!(host.angleMode) || radiusPlaced)
                    strokeItems.add(new StrokeState(farArrow, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                if (!(host.angleMode) || radiusPlaced) {
                    Path nearArrow = new Path();
                    nearArrow.moveTo(anchorPoint.x, anchorPoint.y);
                    // atan(0.12) at 50 pixels places the base corners 6 pixels off the line.
                    nearArrow.lineTo(anchorPoint.x + (float) (50 * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))),
                            anchorPoint.y + (float) (50 * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))));
                    nearArrow.lineTo(anchorPoint.x + (float) (50 * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))),
                            anchorPoint.y + (float) (50 * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))));
                    farArrow.lineTo(anchorPoint.x, anchorPoint.y);
                    nearArrow.close();
                    strokeItems.add(new StrokeState(nearArrow, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                }

                middleAnchor = new PointF(anchorPoint.x + (float) (totalLength / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (totalLength / 2 * Math.sin(Math.toRadians(angle))));

            } else if (totalLength < 100.0 + textWidth && totalLength > textWidth) {
                Path farArrow = new Path();
                farArrow.moveTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))),
                        anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                // Here the heads sit outside the ends and point back toward the line.
                farArrow.lineTo(anchorPoint.x + (float) ((distance + 50) * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0F / totalLength))))),
                        anchorPoint.y + (float) ((distance + 50) * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0F / totalLength))))));

                farArrow.lineTo(anchorPoint.x + (float) ((distance + 50) * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0F / totalLength))))),
                        anchorPoint.y + (float) ((distance + 50) * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0F / totalLength))))));
                farArrow.lineTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))),
                        anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                farArrow.close();
                if (!(host.angleMode) || radiusPlaced)
                    strokeItems.add(new StrokeState(farArrow, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                if (!(host.angleMode) || radiusPlaced) {
                    Path nearArrow = new Path();
                    nearArrow.moveTo(anchorPoint.x, anchorPoint.y);
                    nearArrow.lineTo(anchorPoint.x - (float) (50 * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))),
                            anchorPoint.y - (float) (50 * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))));
                    nearArrow.lineTo(anchorPoint.x - (float) (50 * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))),
                            anchorPoint.y - (float) (50 * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))));
                    farArrow.lineTo(anchorPoint.x, anchorPoint.y);
                    nearArrow.close();
                    strokeItems.add(new StrokeState(nearArrow, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                }

                middleAnchor = new PointF(anchorPoint.x + (float) (totalLength / 2 * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (totalLength / 2 * Math.sin(Math.toRadians(angle))));

            } else if (totalLength < textWidth * 1.15f) {
                Path farArrow = new Path();
                farArrow.moveTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                farArrow.lineTo(anchorPoint.x + (float) ((distance + 50) * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0 / (distance + 50)))))), anchorPoint.y + (float) ((distance + 50) * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(6.0 / (distance + 50)))))));
                farArrow.lineTo(anchorPoint.x + (float) ((distance + 50) * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (distance + 50)))))), anchorPoint.y + (float) ((distance + 50) * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (distance + 50)))))));
                farArrow.lineTo(anchorPoint.x + (float) (distance * Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (distance * Math.sin(Math.toRadians(angle))));
                farArrow.close();
                if (!(host.angleMode) || radiusPlaced)
                    strokeItems.add(new StrokeState(farArrow, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                Path nearArrow = new Path();
                if (!(host.angleMode) || radiusPlaced) {
                    nearArrow.moveTo(anchorPoint.x, anchorPoint.y);
                    nearArrow.lineTo(anchorPoint.x - (float) (50 * Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))), anchorPoint.y - (float) (50 * Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(.12))))));
                    nearArrow.lineTo(anchorPoint.x - (float) (50 * Math.cos(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))), anchorPoint.y - (float) (50 * Math.sin(Math.toRadians(angle + Math.toDegrees(Math.atan(.12))))));
                    farArrow.lineTo(anchorPoint.x, anchorPoint.y);
                    nearArrow.close();
                    strokeItems.add(new StrokeState(nearArrow, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
                }

                // label is moved beside the line when the dimension is too short for it
                middleAnchor = new PointF(anchorPoint.x + (float) (totalLength / 2 * Math.cos(Math.toRadians(angle))) + (float) (textPaint.getTextSize() * Math.cos(Math.toRadians(angle + 90))), anchorPoint.y + (float) (totalLength / 2 * Math.sin(Math.toRadians(angle))) + (float) (textPaint.getTextSize() * Math.sin(Math.toRadians(angle + 90))));

            } else {
                middleAnchor = null;
            }
            // arcMode chains the next dimension from this end point. Otherwise the tool resets
            // once the dimension is complete.
            if (host.arcMode) {
                chainPoints.primary.add(new PointF(point.posX, point.posY));
                anchorPoint.set(point.posX, point.posY);
            } else if (!host.angleMode || radiusPlaced) {
                firstPointSet = false;
                host.finishShape();
            }


            if (host.angleMode && !radiusPlaced) {
                radiusPlaced = true;
            } else {
                // keep the label text upright
                if (angle > 90f && angle < 270f) {
                    // Angles between 90 and 270 are turned half a turn: 120 becomes 300 and 200
                    // becomes 20.
                    float tempAngle = angle - 180.0f;
                    if (tempAngle < 0)
                        angle = angle + 180.0f;
                    else angle = tempAngle;
                }


                TextLabel textLabel = new TextLabel(middleAnchor, txt, -1f, textPaint, angle);

                strokeItems.add(new StrokeState(null, null, textLabel, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Métodos das classes

    ///////////////////////////////////////////////////////////////////////////////////////////
    // GERENCIADORES DAS FERRAMENTAS DE FORMAS GEOMÉTRICAS

    // OVAL
    private void handleOvalTouch(float x, float y, ArrayList<StrokeState> paths,
                                 Paint fillPaint, Paint paint, boolean shiftHeld) {
        // Tap handler for the oval and circle tools. The first taps fix the chord in arcGeometry
        // and set cornerLocked. The next tap closes a full circle through the chord's ends and
        // this point, with an optional fill, and appends it to paths. shiftHeld is passed to
        // computeSnapPoint as its finish flag.
        if (host.ovalMode && !cornerLocked) { // Ferramenta de oval ativa e ainda não definiu os pontos extremos
            tempPath.reset();

            BrushPoint current = computeSnapPoint(x, y, host.gridStep, shiftHeld);

            // inicia o desenho do primeiro ponto
            if (main.settings.isExtendedMode() && firstPointSet == false) {

                helperPath.addCircle(current.posX, current.posY, 8, Path.Direction.CCW);
                anchorPoint.set(current.posX, current.posY);
                firstPointSet = true;

                // repassa dados ao array chainPoints, se estiver ativado o modo alternativo
                if (host.chainMode) {
                    arcSelecting = true;
                    chainPoints.primary.add(new PointF(current.posX, current.posY));
                }

                host.showHint(new Vector2(0, 0), getResources().getString(R.string.oval_3p));

            }

            // define a corda do oval
            else if (!main.settings.isExtendedMode() || firstPointSet) {

                tempPath.moveTo(anchorPoint.x, anchorPoint.y);
                tempPath.lineTo(current.posX, current.posY);
                tempPath.addCircle(anchorPoint.x, anchorPoint.y, 8, Path.Direction.CCW);
                tempPath.addCircle(current.posX, current.posY, 8, Path.Direction.CCW);
                helperPath.addPath(tempPath);

                // Locks the chord, so the next tap completes the circle.
                cornerLocked = true;

                // ângulo da corda
                int arcAngle = (int) angleDegrees(anchorPoint, new PointF(x,y));

                // Envia apontamentos temporários para cálculo do arco
                arcGeometry = new ArcGeometry(
                        arcAngle,
                        new PointF(anchorPoint.x, anchorPoint.y),
                        new PointF(current.posX, current.posY));

                // transfere os pontos para o chainPoints
                if (host.chainMode) {
                    chainPoints.primary.add(new PointF(current.posX, current.posY));
                    anchorPoint.set(current.posX, current.posY);

                }

            }
        }

        // conclui o círculo pelo terceiro ponto
        else if (host.ovalMode) {
            host.clearHint();
            helperPath.reset();
            tempPath.reset();

            BrushPoint current = computeSnapPoint(x, y, host.gridStep, shiftHeld);
            // Unlocked after the snap, so the committed point snaps to the chord as the preview did.
            cornerLocked = false;

            // Calcula o centro e o raio do círculo que passa pelos três pontos
            float mBC, mAB, xCenter, yCenter, radius;

            // Detecta a inclinação do eixo AB afim de evitar erros de divisão por zero
            if(arcGeometry.getEnd().x == arcGeometry.getStart().x){
                mAB = 1e9f;
            }
            else if(arcGeometry.getEnd().y == arcGeometry.getStart().y){
                mAB = 1e-5f;
            }
            else {
                mAB = (arcGeometry.getEnd().y - arcGeometry.getStart().y) / (arcGeometry.getEnd().x - arcGeometry.getStart().x);
            }

            // The slope of BC, from the chord end to the third tap. A
            // vertical BC yields infinity, which is handled below.
            mBC = (current.posY - arcGeometry.getEnd().y ) / (current.posX - arcGeometry.getEnd().x);

            // Evita erro a partir da inclinação infinita
            if(Float.isInfinite(mBC)){
                mBC = 1e7f;
            }

            // Centro do círculo circunscrito
            xCenter = (mAB * mBC * (current.posY - arcGeometry.getStart().y)
                    + (arcGeometry.getEnd().x + current.posX) * mAB
                    - (arcGeometry.getEnd().x + arcGeometry.getStart().x) * mBC)
                    / ((mAB - mBC) * 2);
            // The x formula above and this y give the point where the perpendicular bisectors of
            // AB and BC cross. This y lies on the AB bisector and divides by mAB, so mAB must
            // never be zero. Example A=(0,0), B=(2,0), C=(0,2): mAB is 1e-5, mBC is −1, and
            // the centre comes out at about (1, 1).
            yCenter = - (xCenter - (arcGeometry.getEnd().x + arcGeometry.getStart().x) / 2) / mAB + (arcGeometry.getEnd().y + arcGeometry.getStart().y) / 2;
            radius = (float) Math.sqrt(Math.pow(arcGeometry.getEnd().x - xCenter, 2) + Math.pow(arcGeometry.getEnd().y - yCenter, 2));

            if(Float.isInfinite(radius)){
                radius = 1e7f;
            }

            // desenha o círculo
            strokePath.addCircle(xCenter, yCenter, radius, Path.Direction.CCW );

            // After a fill colour has been picked, a filled copy is added first so that the
            // outline is drawn over it.
            if(colorChanged) {
                fillPaint.set(host.strokePaint);
                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                fillPaint.setColor(currentFillColor);
                fillPaint.setAntiAlias(true);

                paths.add(new StrokeState(strokePath, fillPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            }
            paths.add(new StrokeState(strokePath, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            if(!host.chainMode) {
                firstPointSet = false;
                // reseta a ferramenta
                host.finishShape();
            }

        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // OUTROS UTILITÁRIOS

    // desenha o segmento da curva de bezier e atualiza os pontos de controle
    private void drawCurveHandles(Canvas canvas, Paint paint, float scale, float displ, PointerInfo pointerInfo, int curveId, BrushSettings brushSettings) {
        // The tangent at middlePoint runs from endPoint toward newestPoint, so the curve passes
        // smoothly through middlePoint.
        Vector2 newTan = new Vector2(newestPoint.x - endPoint.x,
                newestPoint.y - endPoint.y);
        // scale is the previous segment's width and displ the new one, and both pass straight to
        // the brush routine, so the width changes smoothly along the segment.
        newTan = newTan.normalize();
        // Incoming handle: one third of the middlePoint–endPoint distance back along the tangent.
        // Example endPoint (0,0), middlePoint (30,30), newestPoint (60,0): the tangent is (1,0) and the
        // distance is about 42.4, so controlPointA ≈ (15.9, 30).
        controlPointA.x = middlePoint.x - newTan.vectorX * 1f * (float) (new Vector2(middlePoint, endPoint).length() / 3.0);
        controlPointA.y = middlePoint.y - newTan.vectorY * 1f * (float) (new Vector2(middlePoint, endPoint).length() / 3.0);
        // controlPointB still holds the outgoing handle from the previous call, which is why it is
        // updated only after drawing. Curve ids 1, 3, 4 and 5 draw the same stroke; 2 draws with
        // the pattern source.
        switch (curveId) {
            case 1 -> BrushUtils.drawStroke(canvas,endPoint, controlPointB, controlPointA, middlePoint, paint, scale, displ, pointerInfo, brushSettings);
            case 2 -> {
                BrushUtils.drawPatternStroke(firstFrame, canvas, endPoint, controlPointB, controlPointA, middlePoint, paint, scale, displ, pointerInfo, host.patternSource, brushSettings);
                firstFrame = false;
            }
            case 3, 4 -> BrushUtils.drawStroke(canvas,endPoint, controlPointB, controlPointA, middlePoint, paint, scale, displ, pointerInfo, brushSettings);
            case 5 -> BrushUtils.drawStroke(canvas,endPoint, controlPointB, controlPointA, middlePoint, paint, scale, displ, pointerInfo, brushSettings);
            case 8 -> BrushUtils.drawImageStroke(getContext(), canvas, overlayBitmap, endPoint, controlPointB, controlPointA, middlePoint, paint, scale, displ, pointerInfo, host.patternSource, brushSettings);
        }

        // Outgoing handle for the next segment: one third of the middlePoint–newestPoint distance
        // forward along the tangent. In the example above this gives ≈ (44.1, 30).
        controlPointB.x = middlePoint.x + newTan.vectorX * 1f * (float) (new Vector2(middlePoint,newestPoint).length() / 3.0);
        controlPointB.y = middlePoint.y + newTan.vectorY * 1f * (float) (new Vector2(middlePoint,newestPoint).length() / 3.0);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MEDIDORES

    // Labels
    private void addAngleMeasure(float x, float y, ArrayList<StrokeState> paths, String value, boolean shiftHeld) {
        // Second leg of the radial dimension: a leader from anchorPoint to the tap, a horizontal
        // shelf under the label, and an arrow pointing at the circle of radius measureLength.
        // radiusPlaced is cleared so that the next radial dimension starts over.
        tempPath.reset();
        helperPath.reset();

        BrushPoint current = computeSnapPoint(x, y, host.gridStep, shiftHeld);

        host.clearHint();
        radiusPlaced = false;

        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setColor(host.dimTextColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.MONOSPACE);
        mTextPaint.setStrokeWidth(1);
        mTextPaint.setTextSize(main.settings.getLinearDimension().getTextSize());
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);

        float angle      = angleDegrees(anchorPoint, new PointF(current.posX, current.posY));

        if (value == null) {
            value = String.format(main.settings.getLinearDimension().getAffix()
                    + decimalFormat(main.settings.getLinearDimension().getFormat())
                    + main.settings.getLinearDimension().getSuffix(), host.unitScale * measureLength);
        }

        // Desenha a linha de comprimento
        PointF labelPos;
        float shelfScale    = 1.2f;
        // When the first leg pointed left (baseAngle between 90 and 270), the shelf runs left;
        // otherwise it runs right. Its length is 1.2 times the text width, so 100 pixels of text
        // give a 120-pixel shelf.
        if (baseAngle > 90 && baseAngle < 270) {
            strokePath.moveTo(anchorPoint.x, anchorPoint.y);
            strokePath.lineTo(current.posX, current.posY);
            strokePath.lineTo(current.posX - (mTextPaint.measureText(value) * shelfScale), current.posY);

            labelPos = new PointF(current.posX - (mTextPaint.measureText(value) * shelfScale) /2 , current.posY - (mTextPaint.getTextSize()/2)); // novo label para o ângulo de desenho
        }
        else {
            strokePath.moveTo(anchorPoint.x, anchorPoint.y);
            strokePath.lineTo(current.posX, current.posY);
            strokePath.lineTo(current.posX + (mTextPaint.measureText(value) * shelfScale), current.posY);

            labelPos = new PointF(current.posX + (mTextPaint.measureText(value) * shelfScale) /2 , current.posY - (mTextPaint.getTextSize()/2)); // novo label para o ângulo de desenho
        }

        paths.add(new StrokeState(strokePath, anglePaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        // Seta de indicação do ângulo
        Path angleArrow = new Path();
        // The arrow tip lies on the circle toward the tap, and its base lies 50 pixels further
        // out, 6 pixels to each side.
        angleArrow.moveTo(anchorPoint.x + (float) (measureLength*Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (measureLength*Math.sin(Math.toRadians(angle))));
        angleArrow.lineTo(anchorPoint.x + (float) ((measureLength + 50.0)*Math.cos(Math.toRadians(Math.toDegrees(Math.atan(6.0 / (measureLength + 50.0))) + angle))),
                anchorPoint.y + (float) ((measureLength + 50.0)*Math.sin(Math.toRadians(Math.toDegrees(Math.atan(6.0 / (measureLength + 50.0))) + angle))));
        angleArrow.lineTo(anchorPoint.x + (float) ((measureLength + 50.0)*Math.cos(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (measureLength + 50.0)))))),
                anchorPoint.y + (float) ((measureLength + 50.0)*Math.sin(Math.toRadians(angle - Math.toDegrees(Math.atan(6.0 / (measureLength + 50.0)))))));
        angleArrow.lineTo(anchorPoint.x + (float) (measureLength*Math.cos(Math.toRadians(angle))), anchorPoint.y + (float) (measureLength*Math.sin(Math.toRadians(angle))));
        angleArrow.close();

        paths.add(new StrokeState(angleArrow, arrowPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        // Label
        TextLabel labelText = new TextLabel(labelPos, value, -1.0f, mTextPaint);
        paths.add(new StrokeState(null, null, labelText, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        labelPath.reset();

        // reseta para outro traçado
        if(!host.chainMode) {
            firstPointSet = false;
            // reseta a ferramenta
            host.finishShape();
        }
    }

    /**
     * Copies all four edges of rectF into dirtyRect.
     */
    private void setDirtyRect(RectF rectF) {
        dirtyRect.left = rectF.left;
        dirtyRect.right = rectF.right;
        dirtyRect.top = rectF.top;
        dirtyRect.bottom = rectF.bottom;
    }

    /**
     * Tap handler of the three-point rectangle. The first taps fix the axis in labelPainter and
     * set angleToolActive. The next tap commits a closed four-sided path whose far side is offset
     * by the tap's signed distance from the axis.
     */
    private void handleRectTouch(float x, float y, ArrayList<StrokeState> paths,
                                 Paint fillPaint, Paint paint, boolean shiftHeld) {

        if (host.rectMode && !angleToolActive) { // Ferramenta de retângulo ativa e ainda não definiu os pontos extremos
            tempPath.reset();
            BrushPoint current = computeSnapPoint(x, y, host.gridStep, shiftHeld);

            // Define o primeiro ponto o retângulo
            if (main.settings.isExtendedMode() && firstPointSet == false) {

                helperPath.addCircle(current.posX, current.posY, 8, Path.Direction.CCW);
                anchorPoint.set(current.posX, current.posY);
                firstPointSet = true;

                // repassa dados ao array chainPoints, se estiver ativado o modo alternativo
                if (host.chainMode) {
                    arcSelecting = true;
                    chainPoints.primary.add(new PointF(current.posX, current.posY));
                }

                host.showHint(new Vector2(0, 0), getResources().getString(R.string.rect_3p));

            }

            // define o eixo do retângulo
            else if (!main.settings.isExtendedMode() || firstPointSet) {
                tempPath.moveTo(anchorPoint.x, anchorPoint.y);
                tempPath.lineTo(current.posX, current.posY);
                tempPath.addCircle(anchorPoint.x, anchorPoint.y, 8, Path.Direction.CCW);
                tempPath.addCircle(current.posX, current.posY, 8, Path.Direction.CCW);
                helperPath.addPath(tempPath);

                angleToolActive = true;

                int angle = (int) angleDegrees(anchorPoint, new PointF(current.posX, current.posY));

                labelPainter = new RectGeometry(
                        angle,
                        new PointF(anchorPoint.x, anchorPoint.y),
                        new PointF(current.posX, current.posY));

                // transfere os pontos para o chainPoints
                if (host.chainMode) {
                    chainPoints.primary.add(new PointF(current.posX, current.posY));
                    anchorPoint.set(current.posX, current.posY);

                }

            }
        }

        else if (host.rectMode) {
            host.clearHint();
            angleToolActive = false;
            tempPath.reset();
            helperPath.reset();

            BrushPoint current = computeSnapPoint(x, y, host.gridStep, shiftHeld);

            // constrói o retângulo pegando os apontamentos temporários (eixo de referência)
            strokePath.moveTo(labelPainter.getStart().x, labelPainter.getStart().y);
            strokePath.lineTo(labelPainter.getEnd().x, labelPainter.getEnd().y);

            // Calcula a altura do retângulo
            double rectLength = Math.sqrt(Math.pow(current.posX - labelPainter.getStart().x, 2) + Math.pow(current.posY - labelPainter.getStart().y, 2));
            // |axis start→tap|·sin(tap angle − axis angle) is the signed perpendicular offset of the
            // tap from the axis line, rounded to whole pixels. Example axis (0,0)→(100,0), tap
            // (50,30): 58.3·sin(30.96°) = 30.
            int heightRect   = Math.round((float) (rectLength * Math.sin(
                    Math.toRadians(
                            angleDegrees(labelPainter.getStart(),
                                    new PointF(current.posX, current.posY)) - labelPainter.getAngle()))));

            // segunda borda
            labelPainter.setEndCorner(new PointF(labelPainter.getEnd().x - (heightRect * (float) Math.sin(Math.toRadians(labelPainter.getAngle()))) ,
                    (labelPainter.getEnd().y + (heightRect * (float) Math.cos(Math.toRadians(labelPainter.getAngle()))))));
            // With an axis from (0,0) to (100,0) and a height of 30, the corners are (100,30) and
            // then (0,30).
            strokePath.lineTo(labelPainter.getEndCorner().x, labelPainter.getEndCorner().y);

            // terceira borda
            labelPainter.setStartCorner(new PointF(labelPainter.getStart().x - (heightRect * (float) Math.sin(Math.toRadians(labelPainter.getAngle()))),
                    (labelPainter.getStart().y + (heightRect * (float) Math.cos(Math.toRadians(labelPainter.getAngle()))))));
            strokePath.lineTo(labelPainter.getStartCorner().x, labelPainter.getStartCorner().y);

            strokePath.close();

            // A picked fill colour adds a filled copy before the outline.
            if (colorChanged) {
                fillPaint.set(host.strokePaint);
                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                fillPaint.setColor(currentFillColor);
                paths.add(new StrokeState(strokePath, fillPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            }
            paths.add(new StrokeState(strokePath, paint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));


            if(!host.chainMode) {
                firstPointSet = false;
                // reseta a ferramenta
                host.finishShape();
            }


        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    // Rótulo de comprimento
    private void addLengthLabel(float length, float x, float y, ArrayList<StrokeState> paths) {
        // Total-length label for the length tool: circles at both ends, a 30-pixel leader from the
        // tap and a dark rounded box holding the text. The box flips left or below when there is
        // not enough room.
        TextPaint painter = new TextPaint();
        painter.setColor(Color.WHITE);
        painter.setAntiAlias(true);
        painter.setStrokeWidth(1);
        painter.setTextSize(22);

        // Medir a largura da tela
        WindowManager wm = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // configura o comprimento do label
        String lengthText;
        // length is in canvas pixels, as the touch points are, so the reading does not change
        // with zoom.
        lengthText = " l = " + formatLength(host.unitScale * length, imperialUnits, dragging) + " ";

        float labelBoxWidth = painter.measureText(lengthText);

        // define o círculo de âncora
        Path endCircles = new Path();
        endCircles.addCircle(anchorPoint.x, anchorPoint.y, host.strokePaint.getStrokeWidth(), Path.Direction.CCW);
        endCircles.addCircle(x, y, host.strokePaint.getStrokeWidth(), Path.Direction.CCW);

        // define o estilo da linha que desenha os círculos
        Paint pathPainter = new Paint();
        pathPainter.setStyle(Paint.Style.STROKE);
        pathPainter.setStrokeWidth(2);
        pathPainter.setColor(host.strokePaint.getColor());
        pathPainter.setAntiAlias(true);

        paths.add(new StrokeState(endCircles, pathPainter, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        // prepara o ângulo do label
        Path leaderPath = new Path();

        // The box goes left when the tap is at least one box width plus 30 from the left edge and
        // within a box width of the display's right edge.
        boolean inverse  = (x >= (labelBoxWidth + 30) && x > size.x - labelBoxWidth);
        // roomAbove means there is room above the tap for the box; otherwise the box goes below.
        boolean roomAbove       = (y >= (painter.getTextSize() + 30));
        float leaderLength  = 30;
        // In degrees. y grows downward, so 315 is up-right, 225
        // up-left, 45 down-right and 135 down-left. At 315 the leader end is (x+21.2, y−21.2).
        float leaderAngle     = 315;

        // The leader angle follows the chosen corner: 225 for left, 135 or 45 when there is no
        // room above.
        if (inverse) leaderAngle = 225;
        if (!roomAbove) {
            if (inverse) leaderAngle = 135;
            else leaderAngle = 45;
        }

        // A desenhar apontamentos para o line label e ângulos
        leaderPath.moveTo(x, y);
        leaderPath.lineTo(x + (float) (leaderLength * Math.cos(Math.toRadians(leaderAngle))), y + (float) (leaderLength * Math.sin(Math.toRadians(leaderAngle))));

        // configura o aspecto das linhas
        Paint leaderPaint = new Paint();
        leaderPaint.setStyle(Paint.Style.STROKE);
        leaderPaint.setStrokeWidth(2);
        leaderPaint.setColor(Color.BLACK);
        leaderPaint.setAntiAlias(true);

        paths.add(new StrokeState(leaderPath, leaderPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

        // define o fundo do label
        Paint boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        boxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        boxPaint.setColor(Color.DKGRAY);

        if (inverse) {
            Path leftBox = new Path();

            float top    = y + (float) (leaderLength * Math.sin(Math.toRadians(leaderAngle))) - (roomAbove ? 1 : 0) * (painter.getTextSize() + painter.getTextSize() / 15);
            float bottom = (roomAbove ? 0 : 1) * (painter.getTextSize() + painter.getTextSize() / 3);
            leftBox.addPath(BrushUtils.roundedRectPath(x + (float) (leaderLength * Math.cos(Math.toRadians(leaderAngle))) - labelBoxWidth,
                    top,
                    x + (float) (leaderLength * Math.cos(Math.toRadians(leaderAngle))),
                    y + (float) (leaderLength * Math.sin(Math.toRadians(leaderAngle))) + bottom,
                    5, 5, false));

            painter.setTextAlign(Paint.Align.RIGHT);

            paths.add(new StrokeState(leftBox, boxPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
        } else {
            Path rightBox = new Path();

            float top2    = y + (float) (leaderLength * Math.sin(Math.toRadians(leaderAngle))) - (roomAbove ? 1 : 0) * (painter.getTextSize() + painter.getTextSize() / 15);
            float bottom2 = (roomAbove ? 0 : 1) * (painter.getTextSize() + painter.getTextSize() / 2);
            rightBox.addPath(BrushUtils.roundedRectPath(x + (float) (leaderLength * Math.cos(Math.toRadians(leaderAngle))),
                    top2,
                    x + (float) (leaderLength * Math.cos(Math.toRadians(leaderAngle))) + labelBoxWidth,
                    y + (float) (leaderLength * Math.sin(Math.toRadians(leaderAngle))) + bottom2,
                    6, 6, false));
            painter.setTextAlign(Paint.Align.LEFT);

            paths.add(new StrokeState(rightBox, boxPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
        }

        // Label
        float labelY = y + (float) (leaderLength * Math.sin(Math.toRadians(leaderAngle))) - (roomAbove ? 1 : 0) * painter.getTextSize() / 2 + (roomAbove ? 0 : 1) * painter.getTextSize() / 2;
        TextLabel labelT = new TextLabel(new PointF(x + (float) (leaderLength * Math.cos(Math.toRadians(leaderAngle))), labelY), lengthText, -1.0f, painter);
        paths.add(new StrokeState(null, null, labelT, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));
    }

    /**
     * Tap handler of the vector tool. It draws an arrow from anchorPoint to the tap, whose shaft
     * ends at 5/6 of the length, with a filled head, and labels it with a compass-style bearing.
     */
    private void drawAngleDimension(float touchX, float touchY, ArrayList plot, Paint p, Paint regularPaint, boolean start){
        BrushPoint b = computeSnapPoint(touchX, touchY, host.gridStep, start);
        if(main.settings.isExtendedMode() && !firstPointSet) {
            helperPath.addCircle(b.posX, b.posY, 8, Path.Direction.CCW);
            anchorPoint.set(b.posX, b.posY);

            firstPointSet = true;
            if(host.chainMode) {
                arcSelecting = true;
                chainPoints.primary.add(new PointF(b.posX, b.posY));
            }
            host.showHint(new Vector2(0f, 0f), this.getResources().getString(R.string.vector));
        } else if(!main.settings.isExtendedMode() || firstPointSet){
            // Truncated direction in degrees from anchorPoint to the tap, with y growing downward.
            int  bearing = (int)angleDegrees(anchorPoint, new PointF(b.posX, b.posY));

            double arrowLength = Math.sqrt( Math.pow(b.posX - anchorPoint.x, 2) + Math.pow(b.posY - anchorPoint.y, 2));
            // The shaft ends at 5/6 of the full length and the arrow head fills the rest; for arrowLength =
            // 60 the shaft is 50. The shaft must be longer than 1.5 stroke widths, otherwise asin
            // gets an argument above 1 and returns NaN. With stroke 4 and shaftLength = 50 the half angle
            // is asin(0.12), about 6.9 degrees.
            double shaftLength = arrowLength -  (arrowLength/6);

            // half opening angle of the arrow head
            double headHalfAngle = Math.toDegrees(Math.asin(( 1.5 * regularPaint.getStrokeWidth()) / shaftLength) ) ;


            strokePath.moveTo(anchorPoint.x, anchorPoint.y);
            strokePath.lineTo(anchorPoint.x + (float)(shaftLength * Math.cos(Math.toRadians(bearing))), anchorPoint.y + (float)(shaftLength * Math.sin(Math.toRadians(bearing))));
            plot.add(new StrokeState(strokePath,  regularPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            Paint fillPaint = new Paint();
            fillPaint.set(regularPaint);
            fillPaint.setStyle(Paint.Style.FILL);

           Path fillPath = new Path ();
            fillPath.moveTo(anchorPoint.x + (float)(arrowLength * Math.cos(Math.toRadians(bearing))), anchorPoint.y + (float)(arrowLength * Math.sin(Math.toRadians(bearing))));
            fillPath.lineTo(anchorPoint.x + (float)(shaftLength * Math.cos(Math.toRadians(bearing + headHalfAngle))), anchorPoint.y + (float)(shaftLength * Math.sin(Math.toRadians(bearing + headHalfAngle))));
            fillPath.lineTo(anchorPoint.x + (float)(shaftLength * Math.cos(Math.toRadians(bearing - headHalfAngle))), anchorPoint.y + (float)(shaftLength * Math.sin(Math.toRadians(bearing - headHalfAngle))));
            fillPath.lineTo(anchorPoint.x + (float)(arrowLength * Math.cos(Math.toRadians(bearing))), anchorPoint.y + (float)(arrowLength * Math.sin(Math.toRadians(bearing))));

            fillPath.close();

            plot.add(new StrokeState(fillPath, fillPaint, null, null, null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            TextPaint dimPaint = new TextPaint();
            dimPaint.setColor(host.dimTextColor);
            dimPaint.setTextAlign(Paint.Align.CENTER);
            dimPaint.setStrokeWidth(1);
            dimPaint.setTextSize(host.dimTextSize);

            PointF tip = new PointF(b.posX, b.posY);
            // The label is moved one text size beyond the tip horizontally, and also down when the
            // arrow points downward.
            if(anchorPoint.x < b.posX) {
                b.posX = b.posX + host.dimTextSize;
            } else {
                b.posX = b.posX - host.dimTextSize;
            }

            if(anchorPoint.y < b.posY) {
                b.posY = b.posY + host.dimTextSize;
            }


            // Adding 90 turns screen angles into bearings: pointing right (0°) reads 90, and
            // pointing up (270°) reads 360, which wraps to 0. angleOffset shifts every reading.
            bearing = Math.round(bearing) + 90 + host.angleOffset;

            if(bearing  >= 360 ) {
                bearing = bearing - ((bearing /360) * 360);
            } else if(bearing < 0) {
                bearing = bearing + 360;
            }

            plot.add(new StrokeState(null, null,
                    new TextLabel(new PointF(b.posX, b.posY), bearing + "°", -1f, dimPaint), null,
                    null, new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            if(host.chainMode) {
                chainPoints.primary.add(tip);
                anchorPoint.set(tip.x, tip.y);
            } else {
                firstPointSet = false;
                host.finishShape();
            }
        }

    }

    /**
     * Redraws a path with the current brush. It resamples the path every 2 pixels into TouchPoints
     * with pressure 1, feeds them through the same three-point window as freehand input, and calls
     * drawStrokeSegment for each sample. It draws on drawCanvas, or on bitmapCanvas for brush type
     * 8, and toggles host.strokePaint's alpha to make dashes.
     */
    private void drawAlongPath(Path path) {
        ArrayList<TouchPoint> plot = new ArrayList<>();
        PathMeasure pm = new PathMeasure(path, false);
        float[] coords = {0f, 0f};
        float length = pm.getLength();
        for (float dist = 0f; dist < length; dist+=2) {
            pm.getPosTan(dist, coords, null);

            plot.add(new TouchPoint(coords[0], coords[1],0, 1));
        }
        pm.getPosTan(pm.getLength(), coords, null);

        plot.add(new TouchPoint(coords[0], coords[1],0, 1));

        // All three window slots start at the first sample, so the first segments have zero
        // length.
        newestPoint = plot.get(0);
        middlePoint =  newestPoint;
        endPoint =  newestPoint;

        int alpha = host.strokePaint.getAlpha();
        int currentAlpha = host.strokePaint.getAlpha();
        float dashDistance = 0;

        for(int i = 1; i < plot.size(); i++){
            // Dashed line: every dashLength of travel toggles the alpha between 0 and the original
            // value.
            if(host.dashedLine) {
                dashDistance += (float) new Vector2(endPoint, middlePoint).length();
                if(dashDistance >= host.dashLength) {
                    if(currentAlpha == 0) {
                        host.strokePaint.setAlpha(alpha);
                        currentAlpha = alpha;
                    } else {
                        host.strokePaint.setAlpha(0);
                        currentAlpha = 0;
                    }
                    dashDistance = 0;
                }
            }

            if(host.dashDotLine) {
                dashDistance += (float) new Vector2(endPoint, middlePoint).length();
                // Dash-dot: 2L drawn, L gap, L/2 drawn, L gap, then repeat. With L = 10 that is 20
                // on, 10 off, 5 on, 10 off.
                if(dashDistance >= host.dashLength * 2) {
                    host.strokePaint.setAlpha(0);
                }
                if(dashDistance >= host.dashLength * 2 + host.dashLength) {
                    host.strokePaint.setAlpha(alpha);
                }
                if(dashDistance >= host.dashLength * 2 + host.dashLength + host.dashLength / 2) {
                    host.strokePaint.setAlpha(0);
                }
                if(dashDistance >= host.dashLength * 2 + host.dashLength + host.dashLength / 2 + host.dashLength) {
                    host.strokePaint.setAlpha(alpha);
                    dashDistance = 0;
                }
            }

            this.firstFrame = true;

            drawStrokeSegment(true);
            endPoint = middlePoint;
            middlePoint = newestPoint;
            newestPoint = plot.get(i);
        }

        // Three more calls move the last samples through the window so that the path's end is
        // drawn.
        drawStrokeSegment(true);
        endPoint = middlePoint;
        middlePoint = newestPoint;

        drawStrokeSegment(true);
        endPoint = middlePoint;

        drawStrokeSegment(true);
        // strokePaint belongs to the host, so its original alpha is restored after the dashes.
        host.strokePaint.setAlpha(alpha);
    }

    /**
     * Tap handler for the template shapes. The first tap with the modifier places anchorPoint. The
     * next tap has ShapePaths draw the template between anchorPoint and the snapped point into
     * strokePath, with an optional fill, and queues both in drawOps.
     */
    private void drawNamedShape(String template, float touchX, float touchY,
                                Paint paint, String placeholder, boolean snap) {
        BrushPoint snapPoint = computeSnapPoint(touchX, touchY, host.gridStep, snap);

        if (main.settings.isExtendedMode() && !firstPointSet) {
            helperPath.addCircle(snapPoint.posX, snapPoint.posY, 8, Path.Direction.CCW);
            anchorPoint.set(snapPoint.posX, snapPoint.posY);

            firstPointSet = true;
            if (host.chainMode) {
                arcSelecting = true;
                chainPoints.primary.add(new PointF(snapPoint.posX, snapPoint.posY));
            }
            host.showHint(new Vector2(0f, 0f), placeholder);
        } else if (!main.settings.isExtendedMode() || firstPointSet) {
            ShapePaths.addShape(template, strokePath, anchorPoint, snapPoint);

            // Lines get no fill even when fillShapes is set.
            if (fillShapes && !host.lineTool) {
                Paint fillPaint = new Paint();
                fillPaint.set(host.strokePaint);
                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                fillPaint.setColor(currentFillColor);

                drawOps.add(new StrokeState(strokePath, fillPaint, null, null, null,
                        new PointerInfo(layerId, new PointF(pivotX, pivotY))));
            }
            drawOps.add(new StrokeState(strokePath, paint, null, null, null,
                    new PointerInfo(layerId, new PointF(pivotX, pivotY))));

            if (host.chainMode) {
                chainPoints.primary.add(new PointF(snapPoint.posX, snapPoint.posY));
                anchorPoint.set(snapPoint.posX, snapPoint.posY);
            } else {
                firstPointSet = false;
                host.finishShape();
            }
        }
    }

    /**
     * Move handler. It clears the preview labels and dispatches on the active tool: pickers sample
     * a colour, shape tools rebuild their previews, and the length and area tools accumulate. With
     * no special tool, the move draws freehand strokes from the event's historical samples.
     */
    private void onTouchMove(float touchX, float touchY, MotionEvent event){
        labels.clear();

        // The length, area and polygon tools keep extending helperPath across moves; every other
        // tool rebuilds it from scratch.
        if(!host.lengthTool && !host.areaTool && !host.polygonTool)
            helperPath.reset();

            if (host.colorPickerTool || host.fillPickerTool || host.strokePickerTool) {

                // The touch is range-checked, then mapped through the view rotation by pointOnArc
                // and checked again, because getPixel throws outside the bitmap. The swatch keeps
                // the unmapped position.
                if (touchX >= 0 && touchX < baseBitmap.getWidth() && touchY >= 0 && touchY < baseBitmap.getHeight()) {
                    PointF processedTouch = pointOnArc(new PointF(touchX, touchY), new PointerInfo(this.layerId, new PointF(pivotX, pivotY) ));

                    if (processedTouch.x >= 0 && processedTouch.x < baseBitmap.getWidth() && processedTouch.y >= 0 && processedTouch.y < baseBitmap.getHeight()) {
                        colorSample = new PixelSample(overlayBitmap.getPixel((int) processedTouch.x, (int) processedTouch.y), (int) touchX, (int) touchY);
                    }

                }
            } else if (host.selectionTool || locked || host.fillTool) {
                // nothing is drawn in these modes while moving
            } else if (host.lineTool) {
                handleTextLabel("line", touchX, touchY, getResources().getString(R.string.line), false);
            } else if (host.vectorTool) {
                handleTextLabel("line", touchX, touchY,  getResources().getString(R.string.vector), false);
            } else if (host.linearDimTool) {
                handleTextLabel("line", touchX, touchY,  getResources().getString(R.string.linear_dim), false);
            } else if (host.radialDimTool && !radiusPlaced ) {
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
            } else if (host.rotateTool) {
                handleAngleDimension(touchX, touchY, false);
            } else if (host.rectangleTool) {
                drawRectangle(touchX, touchY);
            } else if (host.polygonTool) {
                drawCurveSegment(touchX, touchY);
            } else if (host.radiusTool) {
                drawCircleRadius(touchX, touchY);
            }  else if (host.rect3PointTool) {
                handleRect3Point(touchX, touchY, false);
            } else if (host.radialDimTool && radiusPlaced ) {
                drawRadialDimension(touchX, touchY, false);
            } else if (host.oval3PointTool) {
                handleOval3Point(touchX, touchY, false);
            }else if (host.arc3PointTool) {
                drawThreePointArc(touchX, touchY, false);
            } else if (host.angularDimTool || host.angleArcTool) {
                drawAngularDimension(touchX, touchY, false);
            } else  if (host.lengthTool) {
                // Adds the straight distance between consecutive moves to the running length,
                // while the path itself is smoothed with quads.
                double length = Math.sqrt(Math.pow(lastX - touchX, 2) + Math.pow(lastY - touchY, 2));
                pathLength = pathLength + (float) length;

                helperPath.quadTo(lastX, lastY, (lastX + touchX) / 2, (lastY + touchY) / 2);

                strokePath.quadTo(lastX, lastY, (lastX + touchX) / 2, (lastY + touchY) / 2);
            } else if(host.areaTool ){
                // startX and startY keep the smallest x and y seen, and the touchX and touchY
                // fields keep the largest. The area label is centred in this box.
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
                // Fan triangle from anchorPoint: anchor (0,0), last (10,0) and current (10,10)
                // give 0.5·|0 + 100| = 50.
                accumulatedArea = accumulatedArea + (float) (0.5 * Math.abs((centerPoint.x - currentPoint.x)*(lastPoint.y - centerPoint.y) - (centerPoint.x - lastPoint.x)*(currentPoint.y - centerPoint.y)));
                helperPath.quadTo( lastX, lastY, (lastX + touchX)/2,  (lastY + touchY)/2);

                strokePath.quadTo( lastX, lastY, (lastX + touchX)/2,  (lastY + touchY)/2);
            } else {
                // Each historical sample shifts the window, is mapped to canvas coordinates as
                // (screen + pan) / zoom, grows dirtyRect and draws one segment.
                int size = event.getHistorySize();
                for (int i = 0; i < size; i++) {

                    endPoint = middlePoint;
                    middlePoint = newestPoint;
                    hasPendingSample = true;
                    newestPoint = new TouchPoint((event.getHistoricalX(i) + panX) /zoom ,( event.getHistoricalY(i) + panY) / zoom, event.getHistoricalEventTime(i), event.getHistoricalPressure(i));
                    expandDirty((event.getHistoricalX(i) + panX) /zoom , (event.getHistoricalY(i) + panY) / zoom);

                    if(newestPoint.pressure != 1f && historyCount <= 2) {
                        if(historyCount >= 2) {
                            hasPendingSample = true;
                        }
                        historyCount++;
                    }

                    drawStrokeSegment(hasPendingSample);
                    // Brush type 5 shows a circle the size of the stroke at the touch.
                    if (host.brush.getBrushTypeId() == 5) {
                        linePath.reset();
                        linePath.addCircle(touchX, touchY, host.strokePaint.getStrokeWidth() / 2, Path.Direction.CCW);
                    }
                }
            }
        this.lastX = touchX;
        this.lastY = touchY;
    }

 /**
  * Grows dirtyRect to take in (x, y), clamping to the canvas: x = −5 with left at 10 sets left to
  * 0. On each axis, only one of the two edges can move per call.
  */
 private void expandDirty(float x, float y) {
        if (x >= 0 && x < dirtyRect.left) {
            dirtyRect.left = x;
        } else if (x < 0 && x < dirtyRect.left) {
            dirtyRect.left = 0;
        } else if (x <= canvasWidth && x > dirtyRect.right) {
            dirtyRect.right = x;
        } else if (x > canvasWidth && x > dirtyRect.right) {
            dirtyRect.right = canvasWidth;
        }

        if (y >= 0 && y < dirtyRect.top) {
            dirtyRect.top = y;
        } else if (y < 0 && y < dirtyRect.top) {
            dirtyRect.top = 0;
        } else if (y <= canvasHeight && y > dirtyRect.bottom) {
            dirtyRect.bottom = y;
        } else if (y > canvasHeight && y > dirtyRect.bottom) {
            dirtyRect.bottom = canvasHeight;
        }
    }

    /**
     * Pastes a saved region bitmap into the layer with the given id, at the region's top-left
     * corner. With addToSelection or isCutting set, the region is cleared first, so the pasted
     * pixels replace the old ones instead of blending. bmp is recycled after drawing.
     */
    private void drawLayer(int layerId, Bitmap bmp, Rect region, boolean addToSelection, boolean isCutting) {
        if(bmp == null || bmp.isRecycled()) {
            return;
        }
        for (Layer layer : layers) {
            if (layer.getLayerId() == layerId) {
            if (layer.getBitmap() != null && !layer.getBitmap().isRecycled()) {
                if(addToSelection || isCutting) {
                    layer.getCanvas().drawRect(region, erasePaint);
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

    /**
     * Draws the queued drawOps into the active layer, grows dirtyRect to their bounds and records
     * a history step. Then it invalidates dirtyRect padded by half the brush size.
     */
    protected void invalidateDirty() {
        if (drawOps.size() > 0) {
            drawItems(drawOps, drawCanvas);
            updateDirtyBounds(drawOps);
            saveVisibleRegion(false);
        } else if(host.chainMode && firstPointSet && arcSelecting && drawOps.size() == 0) {
            dirtyRect.set(new RectF(0, 0, 0, 0));
            saveVisibleRegion(false);
        }

        invalidate((int) (dirtyRect.left - host.brush.getCurrentSize() / 2), (int) (dirtyRect.top - host.brush.getCurrentSize() / 2), (int) (dirtyRect.right + host.brush.getCurrentSize() / 2), (int) (dirtyRect.bottom + host.brush.getCurrentSize() / 2));
    }

    /**
     * Direction from b to z in degrees, in [0, 360). Because y grows downward, 90 is straight
     * down: b (0,0) and z (0,−5) give −90, which becomes 270.
     */
    float angleDegrees(PointF b, PointF z) {
        float h = (float)Math.toDegrees(Math.atan2(z.y - b.y, z.x - b.x));
        return   h < 0 ? h + 360 : h  ;
    }

    /**
     * Writes bmp on main.saveExecutor and records a history step for it. undo and redo wait while
     * that executor is busy, so they never read a file that is still being written.
     */
    void saveImageAsync(Bitmap bmp, String name) {

        host.modified = true;
        new SaveBitmapTask(this.getContext(), bmp, name).executeOnExecutor(main.saveExecutor);

        extraShapes.add(new HistoryStep(name, 1));
        if(host.panMenu != null) {
            host.panMenu.refresh();
        }
    }

    /**
     * Writes the removed and added region bitmaps to one file on main.saveExecutor and appends a
     * HistoryStep with the active layer, the region and the flag that makes undo clear the region
     * before pasting.
     */
    void exportRegionAsync(Bitmap bmp, Bitmap bmp2,  String name, Rect region, boolean addToSelection) {

        host.modified = true;
        new SaveLayerBitmapTask(host.getFilesDir().getPath(), bmp, bmp2, name, region, addToSelection).executeOnExecutor(main.saveExecutor);

        extraShapes.add(new HistoryStep(name, activeLayerIndex, region, addToSelection));
    }

    /**
     * Rounded direction from a to b plus 20, kept in [0, 360): −90 gives 290 and 45 gives 65.
     */
    int snapAngle(Point a, Point b) {
        int angle = Math.round((float) Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x)));
        return  angle + 20 < 0 ? angle + 380 : angle + 20;
    }

     /**
      * Dot grid: a one-pixel circle at every gap step, shifted by gridOffsetX and gridOffsetY. The
      * dots extend past the canvas by the margin below, and their number grows with (canvas /
      * gap)².
      */
     Path buildGrid(float gapPx) {
        Path p = new Path();
        // The margin is about 500 px rounded to whole gaps; for a gap of 30, 500 / 30 = 16.67
        // rounds to 17, giving 510. gapPx must be positive.
        float tileSize = 500f / gapPx;

        // extend the grid past the canvas edges
        float leftStart = (Math.round(tileSize) * gapPx );
        float topStart  = (Math.round(tileSize) * gapPx );

        for (float rowY = -topStart; rowY <= canvasHeight + topStart; rowY += gapPx) {
            for (float columnX = -leftStart; columnX <= canvasWidth + leftStart; columnX += gapPx) {
                p.addCircle(gridOffsetX + columnX, gridOffsetY + rowY, 1f, Path.Direction.CCW);
            }
        }
        return p;
    }

     Path buildGridPath (float sizePx) {
        return buildGrid(sizePx);
    }

	public void refresh(){
		invalidate();
	}

	/**
	 * The event is passed to the children first, so this view's own handling always runs. The
	 * return value only says whether the active layer is unlocked, and every event on a locked
	 * layer shows the toast. It returns false when no layer has activeLayerIndex as its id.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);	
		boolean dispatch = false;	
		for (Layer l : layers){
			if (l.getLayerId() == activeLayerIndex){
				if (l.isLocked()){					
					Toast.makeText(host, R.string.layer_is_locked,
							Toast.LENGTH_SHORT).show();
				}
				else
					dispatch = true;
				break;
			}
		}					
		return dispatch;
	}

	/**
	 * Get unique layerId for current set of layers
	 * @return one more than the highest layer id in use, 0 if there are no layers
	 */
	int getLayerIDCounter(){	
		// With no layers, max stays −1 and the result is 0.
		int c = layers.size();
		int max = -1;
		if (c > 0){	
			for (Layer l : layers){			
				if (l.getLayerId() > max) 
					max = l.getLayerId(); // keep the highest layer id
			}
		}
		return ++max;
	}

	/**
	 * Zooms by the given factor and then scrolls by (factor − 1) × (focus + scroll), which keeps
	 * the content under the focus fixed. A factor of 1.1 with focus x 500 and scroll x 100 scrolls
	 * 60 pixels.
	 */
	public void scrollScaled(float absoluteScale, int ax, int wx, int ay, int wy, boolean add){
		float s = applyZoom(absoluteScale, add) - 1;
		scrollBy((int)(s * (ax + wx)), (int)(s * (ay + wy)));
	}

	
	//clear the active layer
	void clearActiveLayer(){		
			// Snapshots the layer into cachedBitmap first, so that saveVisibleRegion can save the
			// before-image. Then it clears the whole layer with erasePaint and records a
			// full-canvas history step.
			overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Paint p = new Paint();			
			overlayCanvas.drawBitmap(baseBitmap, 0, 0, p);				
			RectF r = new RectF(0, 0, canvasWidth, canvasHeight);
			drawCanvas.drawRect(r, erasePaint);
			setDirtyRect(r);		 
			saveVisibleRegion(true);				
			refresh();
			if (host.layerPanel != null)
				host.layerPanel.update();
					
	}

	/**
	 * Update dirty rect based on stroke bounds of selected items
	 * @param shape items whose bounds are added to the dirty rect
	 */
	protected void updateDirtyBounds(ArrayList<StrokeState> shape) {
		//we are interested in rect which changed and thus is going to be drawn
		for (StrokeState o : shape){				 
			// A path with zero width or zero height is widened by the brush size on both sides, so
			// that a straight horizontal or vertical line still yields a visible area.
			RectF r = new RectF();
			Rect textBounds = new Rect();
			if (o.getPath() != null){ //item drawn as a path
				o.getPath().computeBounds(r, true);
				if (r.right == r.left){ //zero width path, widen it by brush size
					r.right = r.right + host.brush.getCurrentSize();
					r.left = r.left - host.brush.getCurrentSize();
				} 
				else if (r.top == r.bottom){ //zero height path, heighten it by brush size
					r.top = r.top - host.brush.getCurrentSize();
					r.bottom = r.bottom + host.brush.getCurrentSize();
				}		
				dirtyRect.union(r);
			}
			else if (o.getSettings() != null){ //for text
				// Text items use their measured bounds, moved to the label position and padded by
				// one label text size on every side.
				o.getSettings().getPaint().getTextBounds(        
						o.getSettings().getText(), 0, o.getSettings().getText().length(), textBounds);   
				textBounds.offset((int)o.getSettings().getPosition().x
						- (int)labelPaint.getTextSize(), 
						(int)o.getSettings().getPosition().y + 
						(int)labelPaint.getTextSize() / 2); 
				textBounds.set(textBounds.left - (int)labelPaint.getTextSize(),
						textBounds.top - (int)labelPaint.getTextSize(),
						textBounds.right + (int)labelPaint.getTextSize(),
						textBounds.bottom + (int)labelPaint.getTextSize());
				dirtyRect.union(new RectF(textBounds));
			}
			 
		}		
	}

	
	/**
	 * The new layer gets an id one above the highest in use, goes on top at index 0 and becomes
	 * the active layer.
	 */
	public void addLayer(){				
		int layerIdCounter = getLayerIDCounter();
		Layer l = new Layer(layerIdCounter,
				Bitmap.createBitmap(canvasWidth, canvasHeight,
				Bitmap.Config.ARGB_8888), getResources().getString(
						R.string.layer) + " " + String.valueOf(layerIdCounter));		
		layers.add(0, l);
		setActiveLayer(layers.get(0));								 
	}

	//smooth speed, pressure and angle of the last segment and draw it with the current brush
	void drawStrokeSegment(boolean usePressure) {
		// distanceTo between the middle and newest samples stands in for speed, and the middle
		// sample's pressure is used.
		float distance = middlePoint.distanceTo(newestPoint);
		float pressure = middlePoint.pressure;
		int angle = snapAngle(new Point((int) newestPoint.x, (int) newestPoint.y),
				new Point((int) endPoint.x, (int) endPoint.y));
		// Each value is smoothed exponentially, with speedSmoothing, pressureSmoothing and angleSmoothing as the
		// weights of the new sample; a distance of 20 after a smoothed speed of 10 gives 20 * 0.1
		// + 10 * 0.9 = 11.
		float speed = distance * speedSmoothing + (1f - speedSmoothing) * smoothedSpeed;
		float smoothPressure = pressure * pressureSmoothing + (1f - pressureSmoothing) * smoothedPressure;
		// Folds the direction into 0..180, so opposite directions count as the same: 290 becomes
		// 70.
		int foldedAngle = angle > 180 ? 360 - angle : angle;
		int smoothAngle = (int) (foldedAngle * angleSmoothing + (1f - angleSmoothing) * smoothedAngle);
		if (Float.isInfinite(speed) || Float.isNaN(speed))
			speed = 1E07F;
		if (Float.isInfinite(smoothPressure) || Float.isNaN(smoothPressure))
			smoothPressure = 1E07F;
		// Brush types 1 and 2 vary width with pressure or speed, type 3 also with angle, and types
		// 4 and 6 keep the brush size. Type 5 keeps the last width, and type 8 paints into
		// bitmapCanvas with the host's bitmapPaint.
		int brushType = host.brush.getBrushTypeId();
		float width;
		switch (brushType) {
		case 1:
		case 2:
			if (usePressure)
				width = scaleStrokeWidth(smoothPressure);
			else
				width = fitStrokeWidth(speed / zoom);
			drawCurveHandles(drawCanvas, host.strokePaint, lastStrokeWidth, width,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), brushType, host.brush);
			break;
		case 3:
			if (usePressure)
				width = angleWidth(smoothPressure, smoothAngle);
			else
				width = minAngleWidth(speed / zoom, smoothAngle);
			drawCurveHandles(drawCanvas, host.strokePaint, lastStrokeWidth, width,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), 3, host.brush);
			break;
		// The shapes pen (Freehand in the shapes menu) draws like the marker, at its own width.
		case 6:
		case 4:
			width = host.brush.getCurrentSize();
			drawCurveHandles(drawCanvas, host.strokePaint, lastStrokeWidth, width,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), 4, host.brush);
			break;
		case 5:
			width = fitStrokeWidth(speed / zoom);
			drawCurveHandles(drawCanvas, host.strokePaint, lastStrokeWidth, lastStrokeWidth,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), 5, host.brush);
			break;
		case 8:
			width = host.brush.getCurrentSize();
			drawCurveHandles(bitmapCanvas, host.bitmapPaint, lastStrokeWidth, lastStrokeWidth,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), 8, host.brush);
			break;
		default:
			width = 0;
			break;
		}
		smoothedSpeed = speed;
		smoothedPressure = smoothPressure;
		lastStrokeWidth = width;
		smoothedAngle = smoothAngle;
	}

	/**
	 * Centres the canvas on the display once attached. For a landscape canvas 1000 pixels high at
	 * zoom 0.54 on a 2000-pixel-high display, panY is −(2000 − 540) / 2 = −730, and the view
	 * scrolls by that amount.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		//landscape or square canvas, center vertically
		if (canvasWidth >= canvasHeight){
			panX = 0;
			panY = -(int)(displayMetrics.heightPixels - canvasHeight * zoom) / 2f;
		
		}
		//portrait canvas, center horizontally
		else { 
			panX = -(int)(displayMetrics.widthPixels - canvasWidth * zoom) / 2f;
			panY = 0; 
		}
		
		scrollBy((int) panX, (int) panY);	
	}

	/**
	 * Pastes bitmap b onto the active layer unless that layer is locked. boundsRect is given in
	 * screen coordinates and is rewritten in place to canvas coordinates, then used as the history
	 * region. b is recycled once drawn.
	 */
	void drawBitmapToLayer(Bitmap b, int paintAlpha, RectF boundsRect) {			
		for (Layer l : layers){
			if (l.getLayerId() == activeLayerIndex){
				if (l.isLocked()){
					 
					Toast.makeText(host, R.string.layer_is_locked,
							Toast.LENGTH_SHORT).show();
					 
				}
				else {					 
					Paint p = new Paint();
					p.setAlpha(paintAlpha);
					//convert bounds from screen to canvas coordinates
					boundsRect.set((boundsRect.left + panX) / zoom,
							(boundsRect.top + panY) / zoom,
							(boundsRect.right + panX) / zoom,
							(boundsRect.bottom + panY) / zoom);
					//create persisted bitmap
					PersistedBitmap mBitmap = new PersistedBitmap(b, null, boundsRect);
					//create arrayList of items to paint from the persistedBitmap
					ArrayList<StrokeState> drawTmp = new ArrayList<StrokeState>();
					drawTmp.add(new StrokeState(null, p, null,
							mBitmap, null,
							new PointerInfo(layerId, new PointF(pivotX, pivotY))));
					//clear the overlay canvas and paint the cached bitmap into it
					overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// Refreshes the before-image snapshot so that the history step saves the layer
					// as it was before the paste.
					overlayCanvas.drawBitmap(baseBitmap, 0, 0, new Paint());					

					this.drawItems(drawTmp, drawCanvas);

					b.recycle();
					setDirtyRect(boundsRect);
					System.gc();
					saveVisibleRegion(false);									
					refresh();

					if (host.layerPanelVisible){
						host.layerPanel.update();
					}
				}
				break;		
			}
		}				
	}

	//find next history step marks and redo it
	void redo() {
		// Redo is refused while any history file is still being written.
		if (main.saveExecutor.getActiveCount() == 0)
			if (items.size() > 0){				
				// The popped step goes back to the top of the history.
				extraShapes.add(items.remove(items.size() - 1)); //move last history step from redo list back to history
				// With undo guides on, the chain point that undo removed is restored and
				// anchorPoint follows it.
				if (host.undoGuides && chainPoints != null)
				if (chainPoints.secondary.size() > 0){ //if guide is active
					chainPoints.primary.add(chainPoints.secondary.remove(chainPoints.secondary.size() - 1)); //add to primary, remove from secondary
					anchorPoint.set(((PointF) chainPoints.primary.get(chainPoints.primary.size() - 1)).x,
						((PointF) chainPoints.primary.get(chainPoints.primary.size() - 1)).y);
				}
								
				HistoryStep step = extraShapes.get(extraShapes.size() - 1); //history step
				// Pastes the first image stored in the step's file; the region is cleared first
				// only for eraser steps.
				drawLayer(step.getLayerId(), loadCachedBitmap(step.getFileName()), step.getDirtyRect(), false, step.isEraser()); //redraw it into given layer
				// Lets the next onDraw skip the previews once.
				historyChanged = true; //repaint in onDraw()
				if (host.layerPanel != null)
					host.layerPanel.layerAdapter.refresh(); //update layerlist, user might changes currently screen thumbnail
				host.modified = true; //user might draw on screen
				invalidate();
				if (host.panMenu != null)
					host.panMenu.refresh();
				
				
			} else {
				Toast.makeText(getContext(), R.string.nothing_redo, Toast.LENGTH_SHORT).show();
			}
	}

	//find previous history step marks and undo it
	void undo() {
		// Undo is refused while any history file is still being written, and it keeps at least one
		// step in the history.
		if (main.saveExecutor.getActiveCount() == 0)
			if (extraShapes.size() > 1){
				try {
					HistoryStep step = extraShapes.get(extraShapes.size() - 1);
					// Pastes the second image stored in the step's file, clearing the region
					// first. If the file cannot be read, the IOException skips the rest, so the
					// step stays on the history stack.
					drawLayer(step.getLayerId(), loadCachedBitmapChecked(step.getFileName()), step.getDirtyRect(), true, step.isEraser());					

					if (host.undoGuides && chainPoints != null)
					if (chainPoints.primary.size() > 0){
						// Moves the chain's last point to secondary for redo and points
						// anchorPoint at the new last point. Once one point or none is left, the
						// chain and its first-point state are cleared.
						chainPoints.secondary.add(chainPoints.primary.remove(chainPoints.primary.size() - 1));
						int l = chainPoints.primary.size() - 1;
						if (l > -1)
							anchorPoint.set(((PointF) chainPoints.primary.get(l)).x,
								((PointF) chainPoints.primary.get(l)).y);
						if (l < 1){
							chainPoints.primary.clear();
							arcSelecting = false;
							firstPointSet = false;
						}
					}
					historyChanged = true;
					// The undone step moves to the redo stack.
					items.add(extraShapes.remove(extraShapes.size() - 1)); 
					if (host.layerPanel != null)
						host.layerPanel.layerAdapter.refresh();
					host.modified = true;
					invalidate();
					if (host.panMenu != null)
						host.panMenu.refresh();				
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} else {
    			Toast.makeText(getContext(), R.string.nothin_undo, Toast.LENGTH_SHORT).show();
			}
	}

	Bitmap loadCachedBitmap(String name) {
		Bitmap b;

		int offset;
	    byte[] colors = null;
	    int size = 0;
	    try {
	        RandomAccessFile r = new RandomAccessFile(host.getFilesDir().
	        		getPath() + File.separator + name, "r");
	        // The file starts with a four-byte length, read by BrushUtils.bytesToInt. That many
	        // bytes starting at offset 21 are decoded as the first image.
	        int seekPos = 0;
	        r.seek(seekPos);
	        byte[] len = new byte[4];
	        r.read(len);
	        int insertion = BrushUtils.bytesToInt(len);
	        seekPos = 21;
	        r.seek(seekPos);
	        colors = new byte[size = insertion];
			r.read(colors);
			offset = 0;
			b = BitmapFactory.decodeByteArray(colors, offset, size);	
	        r.close();
	    } catch (IOException e) {
	    	// A read error returns null, which drawLayer treats as nothing to paste.
	    	b = null;
	        e.printStackTrace();
	    }	    
	    return b;
	}

	
	Bitmap loadCachedBitmapChecked(String name) throws IOException {
		Bitmap b;
		int size;
		byte[] colors;
		int offset; 
		 
	        // Unlike loadCachedBitmap, this throws on problems so that undo can skip the step.
	        RandomAccessFile r = new RandomAccessFile(host.getFilesDir().getPath() + File.separator + name, "r");


	        // An empty file, or one shorter than its header says, is taken as still being written.
	        if (r.length() > 0){	
	        	
		        	
			        int ins = 0;
			        r.seek(ins);
			        byte[] len = new byte[4];
			        r.read(len);
			        ins = BrushUtils.bytesToInt(len);
			        
			        // Here the image bytes start after the 21-byte header and the first image and
			        // run to the file end; a 1000-byte file with a value of 100 gives 879 bytes
			        // read from offset 121.
			        r.seek(21 + ins);
			        if ((int)r.length() - 21 - ins >= 0){
				        colors = new byte[size = (int) r.length() - 21 - ins];
				        r.read(colors);
			
				        offset = 0;
				        b = BitmapFactory.decodeByteArray(colors, offset, size);
				        r.close();
			        }
			        else
			        	throw new IOException("File is under write process, skip...");			        
		        
			    
	        }        
	        else {

	        	throw new IOException("File is under write process, skip...");

	        }
	        return b;	      	        
	}

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing happens only once a layer is active. The order is: layers rotated about the
        // pivot, paper, unrotated previews and guides, tool overlays, swatch and magnifier, then
        // the scale bar in view coordinates.
        super.onDraw(canvas);
        if (baseBitmap != null) {
            // When the view is rotated, a dark rectangle around the viewport is drawn with
            // hintPaint before the layers.
            if (layerId != 0) {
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
            // onTouchEvent divides by the same viewScale, so touches and drawing share one
            // canvas space.
            canvas.scale(viewScale, viewScale);
            // Layers are turned by −layerId about the pivot; each committed shape stored the same
            // rotation and pivot.
            canvas.rotate(-layerId, pivotX, pivotY);
            // Painted from the last index to 0, so index 0 ends up on top. Each layer uses its own
            // opacity.
            for (int i = layers.size() - 1; i >= 0; i--) {
                if (layers.get(i).isVisible()) {
                    layerPaint.setAlpha(layers.get(i).getOpacity());
                    canvas.drawBitmap(layers.get(i).getBitmap(), 0, 0, layerPaint);
                }
            }
            // When a paper with a resource is chosen, it covers the whole canvas above the layers
            // with main.paperPaint.
            if (main.settings.getPaperId() != -1 && PaperTypes.getPaperResource(main.settings.getPaperId()) != 0) {
                Rect filled = new Rect(0, 0, canvasWidth, canvasHeight);
                canvas.drawRect(filled, main.paperPaint);
            }
            // Turns back before the previews, which are in the same unrotated space as the touch
            // points.
            canvas.rotate(layerId, pivotX, pivotY);
            if (!locked && !historyChanged) {
                if (host.guidesEnabled && colorPicking) {
                    helperPath.reset();
                }
                // linePath is drawn faint and guidePath dashed, both in the line colour.
                if (inputActive) {
                    paint.setColor(BrushUtils.semiTransparent(main.lineColor));
                    paint.setPathEffect(null);
                    canvas.drawPath(linePath, paint);
                    paint.setColor(main.lineColor);
                    paint.setPathEffect(null);
                    paint.setPathEffect(dashEffect);
                    canvas.drawPath(guidePath, paint);
                    // Shape and measure tools draw the preview in anglePaint and mirror modes in
                    // centerPaint. Any other tool uses the host's hint paint, except brush type 4,
                    // which draws no preview.
                    if (host.lineTool || host.rectActive || host.circleActive || host.ovalActive || host.polygonTool || host.starActive || host.arrowTool || host.curveTool || host.gridActive || host.eraserActive || host.textActive || host.measureActive || host.angleActive || host.labelActive || host.cropActive || host.selectionTool || host.pencilActive || host.pickerActive || host.moveTool || host.guideActive || host.dimensionActive) {

                        canvas.drawPath(helperPath, anglePaint);
                    } else if (host.mirrorH || host.mirrorV || host.mirrorRadial) {
                        canvas.drawPath(helperPath, centerPaint);
                    } else {
                        if (host.brush.getBrushTypeId() != 4) {
                            canvas.drawPath(helperPath, host.hintPaint);
                        }
                    }

                    if (labels.size() > 0 && (host.lineTool || host.rectActive || host.circleActive || host.ovalActive || host.polygonTool || host.curveTool || host.textActive || host.labelActive || host.measureActive || host.angleActive || host.pencilActive || host.pickerActive || host.moveTool || host.guideActive || host.dimensionActive)) {
                        for (TextLabel label : (ArrayList<TextLabel>) labels
                        ) {
                            Paint textPaintCopy = new Paint();
                            textPaintCopy.setColor(Color.BLACK);
                            textPaintCopy.setTextAlign(Paint.Align.CENTER);
                            textPaintCopy.setStrokeWidth(1);
                            // Dividing the text size by zoom keeps preview labels the same size on
                            // screen at any zoom.
                            textPaintCopy.setTextSize(textSize / zoom);
                            canvas.drawRect(label.getPosition().x - textPaintCopy.measureText(label.getText()) / 1.9f, label.getPosition().y - textPaintCopy.getTextSize() / 2.5f, label.getPosition().x + textPaintCopy.measureText(label.getText()) / 1.9f, label.getPosition().y + textPaintCopy.getTextSize() / 1.5f, labelBackgroundPaint);
                            canvas.drawText(label.getText(), label.getPosition().x, label.getPosition().y + textPaintCopy.getTextSize() / 2, textPaintCopy);
                        }
                    }
                } else {
                    // With no input pending, the guide tool marks the chain's last point with a
                    // ring.
                    if (chainPoints != null) {
                        if (host.guideActive) {
                            if (chainPoints.primary.size() > 0) {
                                canvas.drawCircle(((PointF) chainPoints.primary.get(chainPoints.primary.size() - 1)).x, ((PointF) chainPoints.primary.get(chainPoints.primary.size() - 1)).y, 8, anglePaint);
                            }
                        }

                    }
                }
            }
            // historyChanged suppresses the previews for exactly one frame.
            historyChanged = false;

            // The dimension crosshair is always drawn at crosshairPoint. Its ring marks
            // crosshairPoint while active is set, and the rotation pivot otherwise.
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
                for (ToolHolder holder : host.shapeItems
                ) {
                    canvas.rotate(holder.getOptions().getCanvasRotation() + holder.getOptions().getStartAngle(),
                            crosshairPoint.x, crosshairPoint.y);

                    // Draws repeatCount − 1 copies of the tool bitmap, each repeatAngle further
                    // around crosshairPoint, then undoes every turn.
                    if (holder.getOptions().getRepeatCount() > 1) {
                        for (int i = 1; i < holder.getOptions().getRepeatCount(); i++) {
                            canvas.rotate(holder.getOptions().getRepeatAngle(),
                                    crosshairPoint.x, crosshairPoint.y);
                            canvas.drawBitmap(holder.getTool().getBitmap(), null, holder.getTool().getBounds(), copyPaint);
                        }
                    }
                    canvas.rotate(-(holder.getOptions().getRepeatAngle() * (holder.getOptions().getRepeatCount() - 1)),
                            crosshairPoint.x, crosshairPoint.y);
                    canvas.rotate(-(holder.getOptions().getCanvasRotation() + holder.getOptions().getStartAngle()),
                            crosshairPoint.x, crosshairPoint.y);

                }
            }

            if (host.guidesEnabled) {
                canvas.drawPath(host.dragPath, host.dragPaint);
            }

            // Fully opaque swatch of the sampled colour at the sample point, its radius one
            // twelfth of the screen width at any zoom.
            if ((host.eyedropperActive || host.fillActive || host.gradientActive) && colorSample != null) {
                    Paint colorPaint = new Paint();
                    colorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    colorPaint.setColor(Color.argb(255, Color.red(colorSample.getColor()),Color.green(colorSample.getColor()),Color.blue(colorSample.getColor())));

                    canvas.drawCircle(colorSample.getX(), colorSample.getY(), (displayMetrics.widthPixels / 12.0f) / zoom, colorPaint);
                    canvas.drawCircle(colorSample.getX(), colorSample.getY(), (displayMetrics.widthPixels / 12.0f) / zoom, gridPaint);


                // This draw has a side effect: every frame stores the sampled colour in
                // host.lastColor for the eyedropper, otherwise in currentFillColor.
                if (host.eyedropperActive) {
                    host.lastColor = colorPaint.getColor();
               } else {
                    currentFillColor = colorPaint.getColor();
                }
            }
            // magnifier lens beside the touch point
            if (host.touchActive && host.magnifierEnabled && crosshairPoint != null && !host.mirrorH && !host.mirrorV && !host.mirrorRadial && !host.gradientActive && !host.eyedropperActive && !host.fillActive) {
                // Magnifier: the lens sits one radius from the touch. The 2× scale is about the
                // point one radius on the other side of the touch, so the lens centre L samples (L
                // + c) / 2, which is exactly the touch point.
                transform.reset();
                float scaleCenterX, scaleCenterY, lensX, lensY;
                float dimen = displayMetrics.widthPixels / 12.0f / zoom;
                // The lens goes before the touch point when at least 1.5 lens radii of room remain
                // past the pan offset, otherwise after it.
                if (lastX - dimen * 3 / 2 - panX / zoom > 0) {
                    // The lens goes before the touch on each axis when 1.5 lens radii fit inside
                    // the visible area, and after it otherwise.
                    scaleCenterX = lastX + dimen;
                    lensX = lastX - dimen;
                } else {
                    scaleCenterX = lastX - dimen;
                    lensX = lastX + dimen;
                }
                if (lastY - dimen * 3 / 2 - panY / zoom > 0) {
                    scaleCenterY = lastY + dimen;
                    lensY = lastY - dimen;
                } else {
                    scaleCenterY = lastY - dimen;
                    lensY = lastY + dimen;

                }
                transform.postScale(2, 2, scaleCenterX, scaleCenterY);
                canvas.drawCircle(lensX, lensY, dimen, fillOnlyPaint);
                for (int i = layers.size() - 1; i >= 0; i--) {
                    if (layers.get(i).isVisible()) {
                        // Each visible layer's shader is drawn through the same matrix, so the
                        // lens shows the whole stack.
                        bitmapPaint.setShader(layers.get(i).getShader());
                        bitmapPaint.getShader().setLocalMatrix(transform);
                        canvas.drawCircle(lensX, lensY, dimen, bitmapPaint);
                    }
                }
                canvas.drawCircle(lensX, lensY, dimen, gridPaint);
                canvas.drawLine(lensX, lensY - dimen/2, lensX, lensY + dimen/2, gridPaint);
                canvas.drawLine(lensX - dimen/2, lensY, lensX + dimen/2, lensY, gridPaint);
            }
            canvas.restore();
            // V I E W   C A N V A S   S C A L E
            if (host.zoomLevel != 1) {
                // Scale bar drawn after restore, so it sits at a fixed place on screen; adding pan
                // follows the view's scroll. The number is the canvas length covered by the
                // 200-pixel bar: unitScale × 200 × zoomLevel / zoom.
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
                canvas.rotate(-90, displayMetrics.widthPixels-60+panX, displayMetrics.heightPixels-150+panY);
                canvas.drawText(String.format(Locale.getDefault(), "%.2f", (host.unitScale * 200f * host.zoomLevel / zoom)),  displayMetrics.widthPixels-60+panX,  displayMetrics.heightPixels-140+panY,  redLabelPaint);
                redLabelPaint.setStrokeWidth(2);
                canvas.drawText(host.scaleFrom +":"+ host.scaleTo, displayMetrics.widthPixels-60+panX, displayMetrics.heightPixels-100+panY,  redLabelPaint);
                redLabelPaint.setStrokeWidth(1);
                canvas.restore();
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Single-pointer input drives every tool; more pointers or the locked flag divert the
        // event to the gesture detectors only.
        int action = event.getAction();

        int actionCode = action & MotionEvent.ACTION_MASK;
        int actionIndex = MotionEventCompat.getActionIndex(event);
        // Scroll is added and viewScale divided out so points land in the scaled space onDraw
        // uses.
        float x = (event.getX(actionIndex) + getScrollX()) / viewScale;
        float y = (event.getY(actionIndex) + getScrollY()) / viewScale;

        // Both detectors see every event, so pan and pinch work while drawing is suppressed.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        // handle touch events by action
        if (event.getPointerCount() != 1 || locked) {

            // The lift that ends a pinch unlocks drawing for the next touch.
            if (actionCode == MotionEvent.ACTION_UP) {
                locked = false;
            }
        } else if (!main.settings.isPenOnly() || event.getToolType(0) ==  MotionEvent.TOOL_TYPE_STYLUS) {
            // With the pen-only setting, only a stylus under the first pointer draws.
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    // Brush type 8 composes its source in bitmapCanvas: a copy of the bottom layer
                    // filled with currentFillColor, when that layer is visible, and then the
                    // active layer.
                    if (host.brush.getBrushTypeId() == 8) {
                        int activeIndex = layers.size() - 1;
                        for (int i = 0; i < layers.size(); i++) {
                            if(layers.get(i).isActive()) {
                                activeIndex = i;
                            }
                        }
                        if(layers.get(layers.size()-1).isVisible()) {
                            Bitmap tileBitmap = Bitmap.createBitmap(layers.get(layers.size()-1).getBitmap());
                            Canvas overlay = new Canvas(tileBitmap);
                            overlay.drawColor(currentFillColor);
                            bitmapCanvas.drawBitmap(tileBitmap, 0, 0, layerPaint);
                            tileBitmap.recycle();
                        }
                    bitmapCanvas.drawBitmap(layers.get(activeIndex).getBitmap(), 0, 0, layerPaint);
                    } else {
                        // Every other brush snapshots the active layer into cachedBitmap as the
                        // before-image for the history.
                        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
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

                        // Release commits the tool's shape or stroke.
                        handleTouchDown(x, y, false);
                invalidate((int)(dirtyRect.left - host.brush.getCurrentSize() / 2), (int)(dirtyRect.top - host.brush.getCurrentSize() / 2), (int)(dirtyRect.right + host.brush.getCurrentSize() / 2), (int)(dirtyRect.bottom + host.brush.getCurrentSize() / 2));
                if (host.panMenu != null) {
                    host.panMenu.refresh();
                }
                // While erasing, the padded dirty area is outlined in red on the layer.
                if (erasing) {drawCanvas.drawRect((int)(dirtyRect.left - host.brush.getCurrentSize() / 2), (int)(dirtyRect.top - host.brush.getCurrentSize() / 2), (int)(dirtyRect.right + host.brush.getCurrentSize() / 2), (int)(dirtyRect.bottom + host.brush.getCurrentSize() / 2), redStrokePaint);}

                    break;
            }



        }
        downX = x;
        downY = y;
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    void drawItems(ArrayList items, Canvas canvas) {

        // Each item is turned by the rotation it was drawn with, about its pivot, so it lands in
        // layer space, and is turned back afterwards.
        for (StrokeState stroke : (ArrayList<StrokeState>) items
        ) {
            canvas.rotate(stroke.getEffect().getCanvasRotation(),
                    stroke.getEffect().getPosition().x, stroke.getEffect().getPosition().y);

            if (stroke.getSettings() == null && stroke.getBitmap() == null && stroke.getExtra() == null) {
                // With pencils on and a brush other than 7, path items are redrawn through
                // drawAlongPath with a brush texture. drawAlongPath draws onto drawCanvas or
                // bitmapCanvas rather than the canvas passed in, so the rotation is undone around
                // it.
                if (main.settings.isUsePencils() &&
                        host.brush.getBrushTypeId() != 7

                ) {
                    canvas.rotate(-stroke.getEffect().getCanvasRotation(),
                            stroke.getEffect().getPosition().x, stroke.getEffect().getPosition().y);
                    // Switching to the pencil tool keeps the current brush size, except for brush
                    // type 2, which stays selected.
                    if (host.brush.getBrushTypeId() != 2) {
                        int buffer = host.brush.getCurrentSize();
                        host.selectTool("pencil");
                        host.brush.setCurrentSize(buffer);
                    }
                    drawAlongPath(stroke.getPath());
                    canvas.rotate(stroke.getEffect().getCanvasRotation(),
                            stroke.getEffect().getPosition().x, stroke.getEffect().getPosition().y);

                } else {
                   // Plain path drawing. Outside brush types 5, 6 and 7, the host is switched to
                   // the shapes tool first.
                   if (host.brush.getBrushTypeId() == 5) {
                       canvas.drawPath(stroke.getPath(), stroke.getPaint());
                   } else {
                       if (host.brush.getBrushTypeId() == 7) {
                            canvas.drawPath(stroke.getPath(), stroke.getPaint());
                       } else {
                           if (host.brush.getBrushTypeId() != 6) {
                               host.selectTool("shapes");
                           }
                           canvas.drawPath(stroke.getPath(), stroke.getPaint());
                       }
                    }
               }
            } else if (stroke.getSettings() != null) {
                // Text with a length wraps inside that width and turns about its pivot; other text
                // is centred on its position and turns about it.
                if (stroke.getSettings().getLength() > 0) {
                    canvas.rotate(stroke.getSettings().getAngle(),
                            stroke.getSettings().getPivot().x, stroke.getSettings().getPivot().y);
                    drawWrappedText(canvas, stroke.getSettings().getPaint(),stroke.getSettings().getPosition().x,
                            stroke.getSettings().getPosition().y, stroke.getSettings().getLength() + stroke.getSettings().getPosition().x, stroke.getSettings().getText());
                    canvas.rotate(-stroke.getSettings().getAngle(),
                            stroke.getSettings().getPivot().x, stroke.getSettings().getPivot().y);
                } else {
                    canvas.rotate(stroke.getSettings().getAngle(),
                            stroke.getSettings().getPosition().x, stroke.getSettings().getPosition().y);
                    drawCenteredText(canvas, stroke.getSettings().getText(), stroke.getSettings().getPosition().x,
                            stroke.getSettings().getPosition().y, stroke.getSettings().getPaint());
                    canvas.rotate(-stroke.getSettings().getAngle(),
                            stroke.getSettings().getPosition().x, stroke.getSettings().getPosition().y);
                }
            } else if (stroke.getBitmap() != null) {
                // A repeated bitmap is drawn repeatCount − 1 times, each repeatAngle further
                // around its pivot, and only while it is not on disk.
                if (stroke.getEffect().getRepeatAngle() != 0) {
                    canvas.rotate(stroke.getEffect().getStartAngle(),
                            stroke.getEffect().getPosition().x, stroke.getEffect().getPosition().y);
                    if (stroke.getEffect().getRepeatCount() > 1) {
                        for (int i = 1; i < stroke.getEffect().getRepeatCount(); i++) {
                            canvas.rotate(stroke.getEffect().getRepeatAngle(),
                                    stroke.getEffect().getPosition().x, stroke.getEffect().getPosition().y);
                            if (!stroke.getBitmap().isOnDisk()) {
                                canvas.drawBitmap(stroke.getBitmap().getBitmap(), null, stroke.getBitmap().getBounds(), new Paint());
                            }
                        }
                    }
                    canvas.rotate(-(stroke.getEffect().getRepeatAngle() * (stroke.getEffect().getRepeatCount() - 1)),
                            stroke.getEffect().getPosition().x, stroke.getEffect().getPosition().y);
                    canvas.rotate(-stroke.getEffect().getStartAngle(),
                            stroke.getEffect().getPosition().x, stroke.getEffect().getPosition().y);
                } else {
                    if (!stroke.getBitmap().isOnDisk()) {
                        canvas.drawBitmap(stroke.getBitmap().getBitmap(), null, stroke.getBitmap().getBounds(), stroke.getPaint());
                    }
                }
            } else if (stroke.getExtra() != null) {
                // Fill results: the bit mask is painted as small squares with the stored paint.
                markPaint.setColor(stroke.getExtra().getColor());
                markPaint.setStrokeWidth(4);
                if (stroke.getExtra().isSet()) {
                    drawGridMarks(stroke.getEffect(), canvas, stroke.getExtra().getPoints(), stroke.getExtra().getColor(), stroke.getExtra().getPaint());

                }
            }
            // Every branch leaves the canvas rotation as it found it.
            canvas.rotate(-stroke.getEffect().getCanvasRotation(),
                    stroke.getEffect().getPosition().x, stroke.getEffect().getPosition().y);
        }
    }

    void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {
        // Centres on the glyph bounds: bounds from −20 to 5 move the baseline to y + 7.5.
        Rect bounds = new Rect();

        // Measure the bounds of the text
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Shift the y-coordinate to vertically center the text
        float textY = y - (bounds.bottom + bounds.top) / 2f;

        // Now draw the centered text onto the canvas
        canvas.drawText(text, x, textY, paint);
    }

    /**
     * Must run before any drawing: baseBitmap, which the picker and fill tools read, and
     * drawCanvas, which receives committed shapes, both come from the layer given here. Every
     * other layer is marked inactive.
     */
    public void setActiveLayer(Layer layerRef) {
        for (Layer layer: layers
        ) {
            layer.active=false;
        }
        baseBitmap = layerRef.getBitmap();
        drawCanvas = layerRef.getCanvas();
        layerRef.active = true;
        activeLayerIndex = layerRef.getLayerId();
    }

    void drawWrappedText(Canvas canvas, TextPaint paint, float x, float y, float width, String text) {
        // The wrap width is |width − x|; callers pass length + x, so the wrap width equals the
        // text's length.
        StaticLayout textLayout = new StaticLayout(text, paint, (int)Math.abs(width-x), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        canvas.save();
        canvas.translate(x, y);
        textLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws the length bracket and its text on the active layer when labels are visible. The top
     * and right edges are always drawn, and the left edge only while autoSnap is off.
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
                drawCanvas.drawText(labelText, labelX + host.labelWidth / 2.0f - bounds.width() / 2, labelY  + bounds.height() + lineWidth+(int)((float)bounds.height()/5), labelPaintRef);


        }
    }

	public void beginStroke(float x, float y) {
		// Resets the whole per-touch state: guides, menus, the shared brush state in BrushUtils,
		// the scratch bitmap and the paths. After that come colour sampling, the anchor for
		// two-point tools, rotate and selection setup, touch-down previews and hints.
		active = false;
		activeDimension = 0;

		linePath.reset();
		guidePath.reset();

		main ma = this.host;
		ma.closeToolMenu();
		ma.closeLayerMenu();
		ma.selectTextSticker(null);
		ma.closeColorMenu();
		ma.closeSizeMenu();

		// The scratch bitmap starts every touch empty.
		bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		strokePath = new Path();
		strokePath.moveTo(x, y);

		currentSize = baseSize = main.baseStrokeWidth;
		dragStartY = dashLength = 0.0f;
		// Stroke distance, patterns and layer lists live in static BrushUtils fields shared by all
		// strokes, so each new stroke clears them.
		BrushUtils.setStrokeDistance(0f);
		BrushUtils.totalDistance = 0;
		BrushUtils.strokeOffset = 0;
		BrushUtils.patterns.clear();
		BrushUtils.layerList.clear();

		if (BrushUtils.patternBitmap != null) {
			BrushUtils.patternBitmap.recycle();
			BrushUtils.patternBitmap = null;
		}

		labels.clear();

		pathLength = accumulatedArea = 0.0f;

		startX = x;
		touchX = x;

		startY = y;
		touchY = y;

		// Fill and pick tools composite the active layer and every visible layer below it into the
		// scratch bitmap, each with its own opacity, bottom first.
		if (ma.fillMode || ma.pickMode || ma.mixMode) {
			int start = layers.size() - 1;
			for (int i = 0; i < layers.size(); i++) {
				if (layers.get(i).isActive()) {
					start = i;
				}
			}
			for (int i = layers.size() - 1; i >= Math.max(start, 0); i--) {
				if (layers.get(i).isVisible()) {
					layerPaint.setAlpha(layers.get(i).getOpacity());
					bitmapCanvas.drawBitmap(layers.get(i).getBitmap(), 0, 0, layerPaint);
				}
			}
		}

		if (!locked) {
			colorSample = null;
			if ((ma.fillMode || ma.pickMode || ma.mixMode) && x >= 0 && y >= 0) {
				PointF point = new PointF(x, y);
				PointerInfo rotationInfo = new PointerInfo(this.layerId, new PointF(pivotX, pivotY));
				PointF turnedTouch = pointOnArc(point, rotationInfo);

				// getPixel throws outside the bitmap, so the arc-mapped point is range-checked
				// first. A miss leaves this touch without a colorSample.
				if (turnedTouch.x >= 0 && turnedTouch.x < baseBitmap.getWidth() && turnedTouch.y >= 0 && turnedTouch.y < baseBitmap.getHeight()) {
					// The fill and pick tools sample the active layer only, at the touch mapped
					// through the view rotation.
					int color = baseBitmap.getPixel((int) turnedTouch.x, (int) turnedTouch.y);
					colorSample = new PixelSample(color, (int) x, (int) y);
				}
			}

			// New input makes the redo steps obsolete.
			ma.discardRedoSteps(items);

			strokePath = new Path();
			strokePath.moveTo(x, y);

			helperPath.reset();
			helperPath.moveTo(x, y);

			// Two-point tools take their anchor at this touch, snapped to the grid, but only when
			// no point is pending from an earlier tap.
			if ((ma.lineTool || ma.linearDimTool || ma.angleDimTool && !angleLocked && !anglePending || ma.cornerDimTool && !cornerLocked || ma.radialDimTool && !radiusPlaced || ma.rectDiagTool || ma.rectCenterTool || ma.isoRectDiagTool || ma.isoRectCenterTool || ma.ovalCenterTool || ma.ovalDiagTool || ma.isoOvalCenterTool || ma.isoOvalDiagTool || ma.ellipseCenterTool || ma.ellipseDiagTool || (ma.oval3PointTool && !arcSelecting) || (ma.arc3PointTool && !arcToolActive) || ma.polygonTool || ma.arrowTool || ma.curveTool || (ma.rect3PointTool && !angleToolActive) || ma.polylineTool || ma.moveTool || ma.freeMoveTool || ma.copyTool || ma.lengthTool || ma.areaTool) && !anglePending && !firstPointSet) {
				if (ma.snapToGrid) {
					anchorPoint.set(Math.round(x / ma.gridStep) * ma.gridStep, Math.round(y / ma.gridStep) * ma.gridStep);
				} else {
					anchorPoint.set(x, y);
				}
			}

			// Рассчитываем для проверки правого-левого угла
			if ((ma.angleDimTool || ma.cornerDimTool) && (ma.angleDimTool && angleLocked || ma.cornerDimTool && cornerLocked)) {
				// For angle tools with a locked first leg, the arc direction comes from the jump
				// since the last angle; a jump of more than 180° passed through 0/360.
				int start = (int) angleDegrees(anchorPoint, new PointF(x, y));
				if (lastAngle == startAngle && Math.abs(lastAngle - start) <= 180) {
					clockwise = startAngle < start;
				} else if (Math.abs(lastAngle - start) > 180) {
					clockwise = lastAngle - start > 0;
				}
				lastAngle = start;
			}

			if (ma.rotateTool) {
				ma.actionMode = 2;
				ma.actionButton.setImageResource(R.drawable.ic_action_rotate);
				// Pivot hit square with a half-side of one fifteenth of the screen width: 72
				// pixels on a 1080-pixel display.
				RectF pivotRect = new RectF(pivotX - displayMetrics.widthPixels / 15.0F, pivotY - displayMetrics.widthPixels / 15.0F, pivotX + displayMetrics.widthPixels / 15.0F, pivotY + displayMetrics.widthPixels / 15.0F);

				// A touch outside the square starts a rotation about the pivot. A touch inside
				// resets the rotation to 0 and starts moving the pivot.
				if (!pivotRect.contains(x, y) && !rotating) {
					rotating = false;

					anchorPoint.set((int) pivotX, (int) pivotY);
					startAngle = (int) angleDegrees(anchorPoint, new PointF(x, y));
					lastAngle = layerId;

					lastPoint.set((int) pivotX, (int) pivotY);
				} else {

					if (ma.snapToGrid) {
						x = Math.round(x / ma.gridStep) * ma.gridStep;
						y = Math.round(y / ma.gridStep) * ma.gridStep;
					}
					lastAngle = layerId;
					layerId = 0;

					if (ma.transformListener != null) {
						ma.transformListener.onRotationChanged(0, pivotX, pivotY);
					}

					rotating = true;
					dragStart.set(x, y);
				}
			}

			if (ma.selectionTool) {
				if (ma.snapToGrid) {
					x = Math.round(x / ma.gridStep) * ma.gridStep;
					y = Math.round(y / ma.gridStep) * ma.gridStep;
				}

				circleCenter.x = x;
				circleCenter.y = y;
			} else if (ma.polygonTool) {
				circleCenter.x = x;
				circleCenter.y = y;
			} else if (ma.radiusTool) {
				if (ma.snapToGrid) {
					x = Math.round(x / ma.gridStep) * ma.gridStep;
					y = Math.round(y / ma.gridStep) * ma.gridStep;
				}

				circleCenter.x = x;
				circleCenter.y = y;
			}

			// The polyline tool creates its chain list on first use.
			if (ma.polylineTool) {
				if (chainPoints == null) {
					chainPoints = new ItemLists();
				}
			}

			if (ma.measureOverlay != null) {
				ma.measureOverlay.reset();
			}

			// With an angle pending or a polyline, the preview appears at touch down with the
			// finish flag set, so the point is not snapped.
			if (anglePending || ma.polylineTool) {
				if (ma.lineTool) {
					handleTextLabel("line", x, y, getResources().getString(R.string.line), true);
				} else if (ma.linearDimTool) {
					handleTextLabel("line", x, y, getResources().getString(R.string.linear_dim), true);
				} else if (ma.radialDimTool && !radiusPlaced) {
					handleTextLabel("line", x, y, getResources().getString(R.string.radial_dim), true);
				} else if (ma.lineTool || ma.linearDimTool || (ma.radialDimTool && !radiusPlaced)) {
					handleTextLabel("line", x, y, getResources().getString(R.string.line), true);
				} else if (ma.radialDimTool && radiusPlaced) {
					drawRadialDimension(x, y, true);
				} else if (ma.rectDiagTool) {
					handleTextLabel("rect_diag", x, y, getResources().getString(R.string.rect_d), true);
				} else if (ma.rectCenterTool) {
					handleTextLabel("rect_center", x, y, getResources().getString(R.string.rect_c), true);
				} else if (ma.ovalCenterTool) {
					handleTextLabel("oval", x, y, getResources().getString(R.string.oval_c), true);
				} else if (ma.ovalDiagTool) {
					handleTextLabel("oval_2", x, y, getResources().getString(R.string.oval_d), true);
				} else if (ma.ellipseCenterTool) {
					handleTextLabel("ellips_1", x, y, getResources().getString(R.string.ellips_c), true);
				} else if (ma.ellipseDiagTool) {
					handleTextLabel("ellips_2", x, y, getResources().getString(R.string.ellips_d), true);
				} else if (ma.oval3PointTool) {
					handleOval3Point(x, y, true);
				} else if (ma.arc3PointTool) {
					drawThreePointArc(x, y, true);
				} else if (ma.rect3PointTool) {
					handleRect3Point(x, y, true);
				} else if (ma.angleDimTool || ma.cornerDimTool) {
					drawAngularDimension(x, y, true);
				}
			}

			// First step of a two-step tool shows one hint, the second step the other
			if ((ma.cornerDimTool && !cornerLocked) || (ma.radialDimTool && !radiusPlaced) || (ma.angleDimTool && !angleLocked) || (ma.rect3PointTool && !angleToolActive) || (ma.oval3PointTool && !arcSelecting) || (ma.arc3PointTool && !arcToolActive)) {
				// Two-step tools show the first-step hint before their lock flag is set and the
				// second-step hint after.
				ma.showFirstStepHint();
			} else if ((ma.cornerDimTool && cornerLocked) || (ma.radialDimTool && radiusPlaced) || (ma.angleDimTool && angleLocked) || (ma.rect3PointTool && angleToolActive) || (ma.oval3PointTool && arcSelecting) || (ma.arc3PointTool && arcToolActive)) {
				ma.showSecondStepHint();
			}
		}

		lastX = x;
		lastY = y;
		// The window restarts at the touch point, and controlPointB with it, so the first curve
		// starts with no handle.
		newestPoint = new TouchPoint(x, y, System.currentTimeMillis());
		middlePoint = newestPoint;
		endPoint = newestPoint;
		controlPointB = newestPoint;
		currentSize = 0.0f;
		downX = x;
		downY = y;
		// dirtyRect starts as the single touch point.
		clampBounds(x, y);

		inputActive = true;
	}

	/**
	 * When autoSnap is on, draws a vertical bracket at bracketX on the active layer with the
	 * formatted length turned 90° beside it; the top edge is left out for compact labels.
	 */
	void drawLabel(Paint paint, Paint paint2, float h) {
		if (autoSnap) {
			String text = formatLength(h, imperialUnits, dragging);
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			double textHeight = bounds.height();
			drawCanvas.drawRect(bracketX, labelY, bracketX + lineWidth, labelY + host.labelHeight, paint2);
			drawCanvas.drawRect(bracketX, labelY + host.labelHeight, bracketX + bounds.height() + lineWidth + (int) (textHeight / 5),
								labelY + host.labelHeight + lineWidth, paint2);
			if (!host.compactLabel) {
				drawCanvas.drawRect(bracketX, labelY, bracketX + bounds.height() + lineWidth + (int) (textHeight / 5),
									labelY + lineWidth, paint2);
			}
			float rx = bracketX + bounds.height() + lineWidth + (int) (textHeight / 5);
			float ry = labelY + host.labelHeight / 2 + bounds.width() / 2;
			drawCanvas.rotate(-90f, rx, ry);
			drawCanvas.drawText(text, rx, (int) (textHeight / 5) + ry, paint);
			drawCanvas.rotate(90f, rx, ry);
		}
	}

	
	
	void handleTouchDown(float x, float y, boolean isEnd) {
        // Release handler: it settles colour picks, runs the fill tools, or dispatches to the tool
        // commits through a fresh drawOps. Some dimension tools first open a value dialog whose
        // accept button commits. Afterwards it clears the scratch bitmap and guides.
        float snapX = x;
        float snapY = y;
        // a value dialog is still expected for the active tool
        boolean awaitingInput = ((SketchView.this.host.arcDimTool && !circlePending) || 
				(SketchView.this.host.angleDimTool 
						&& main.settings.isDimPromptInput()
						&& SketchView.this.firstPointSet)
				|| (SketchView.this.host.radialDimTool
						&& main.settings.isDimPromptInput()
						&& SketchView.this.firstPointSet)
				||(SketchView.this.host.linearDimTool
						&& main.settings.isDimPromptInput()
						&& SketchView.this.firstPointSet) 
						|| (SketchView.this.host.rectTool && !angleToolActive) 
						|| (SketchView.this.host.circleTool && !cornerLocked)
						|| (SketchView.this.host.arcTool && !arcToolActive)
						|| (SketchView.this.host.arcSelectTool && !arcSelecting)
						|| (main.settings.isExtendedMode() && !firstPointSet));
		// Keeps the previews visible while the tool still waits for another tap or a value.
		inputActive = awaitingInput;
		final Paint guidePaint = new Paint();
		// Committed shapes get a copy of the host's stroke paint, so later paint changes do not
		// restyle them.
		guidePaint.set(SketchView.this.host.strokePaint);
		Paint shapeFillPaint = new Paint();
		
		if ((SketchView.this.host.pickLineColor || SketchView.this.host.pickFillColor) && colorSample == null)
		{
			// A touch off the canvas sampled nothing: the pick waits for a touch on the canvas.
		}
		else if (SketchView.this.host.pickLineColor)
		{
			// Brush type 5 keeps its colour; only the colour buttons and bar are refreshed.
			if (SketchView.this.host.brush.getBrushTypeId() != 5)
			{
				SketchView.this.host.pickLineColor = false;
				SketchView.this.host.brush.setColor(colorSample.getColor());
				SketchView.this.host.strokePaint.setColor(colorSample.getColor());
				SketchView.this.host.previewPaint.setColor(colorSample.getColor());
				SketchView.this.host.brush.setOpacity(Color.alpha(colorSample.getColor()));
				BrushUtils.updateBrushPreview(SketchView.this.host, SketchView.this.host.brush, SketchView.this.host.strokePaint, main.brushSample, SketchView.this.host.toolButton);
			}
			SketchView.this.host.refreshColorButtons();
			SketchView.this.host.colorBar.setLineColor(SketchView.this.host.lineColor);
			ColorPickerMenu lineMenu = SketchView.this.host.lineColorMenus[0];
			if (lineMenu != null)
			{
				lineMenu.addRecentColor(colorSample.getColor());
			}
		}
		else if (SketchView.this.host.pickFillColor)
		{
			// Picking a fill colour also sets colorChanged, so later rectangles and ovals get
			// filled copies.
			SketchView.this.host.pickFillColor = false;
			colorChanged = true;		    
		    SketchView.this.host.colorBar.setFillColor(colorSample.getColor());
		    FillColorMenu fillMenu = SketchView.this.host.fillColorMenus[0];
		    if (fillMenu != null)
		    {
		    	fillMenu.addRecentColor(colorSample.getColor());
		    }
		}
		else if (SketchView.this.host.pickTextColor)
		{
			SketchView.this.host.pickTextColor = false;
			TextStickerView textBox = SketchView.this.host.textBox;
		    if (textBox != null)
            {
              PixelSample sample = colorSample;
              if (sample != null) 
              {
                textBox.setTextColor(sample.getColor());
              }
            }
		}
		else
		{
				// Flood-fills from the touch, mapped through the rotation, and draws the mask in
				// currentFillColor on the active layer, then records the change.
				if (SketchView.this.host.fillTool && !locked)
				{
                   		try {
                   			// The touch is checked in view coordinates, then checked again after
                   			// pointOnArc maps it through the layer pivot, because getPixel
                   			// throws for coordinates outside the bitmap.
                   			if (x >= 0 && x < baseBitmap.getWidth() && y >= 0 && y < baseBitmap.getHeight()) 
                   			{
                                PointF arcPoint = pointOnArc(new PointF(x, y), new PointerInfo(layerId,new PointF(pivotX,pivotY)));
                                if (arcPoint.x >= 0 && arcPoint.x < baseBitmap.getWidth() && arcPoint.y >= 0 && arcPoint.y < baseBitmap.getHeight()) 
                                {                              
                                    colorSample = new PixelSample(baseBitmap.getPixel((int) arcPoint.x, (int) arcPoint.y), (int) x, (int) y);
                                    BitSet fillMask = floodFill(colorSample.getColor(), colorSample.getColor(), new Point((int) arcPoint.x, (int) arcPoint.y), this.host.brush.getTolerance(), true);
                                    shapeFillPaint.setColor(currentFillColor);
                                    int newColor = Color.argb(255, Color.red(colorSample.getColor()), Color.green(colorSample.getColor()), Color.blue(colorSample.getColor()));
                                    BrushState brush = new BrushState(newColor, fillMask, shapeFillPaint);
                                    ArrayList<StrokeState> localItems = new ArrayList<>();
                                    localItems.add(new StrokeState(null, null, null, null, brush, new PointerInfo(layerId,new PointF(pivotX,pivotY))));                               
                                    drawItems(localItems, drawCanvas);                        
                                    saveVisibleRegion(false);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }				
                }
                else if (SketchView.this.host.patternFillTool && !locked)
                {
                   		try {
                   			if (x >= 0 && x < baseBitmap.getWidth() && y >= 0 && y < baseBitmap.getHeight()) 
                   			{                       
                                PointF arcPoint = pointOnArc(new PointF(x, y), new PointerInfo(layerId,new PointF(pivotX,pivotY)));
                                if (arcPoint.x >= 0 && arcPoint.x < baseBitmap.getWidth() && arcPoint.y >= 0 && arcPoint.y < baseBitmap.getHeight()) 
                                {                              
                                    colorSample = new PixelSample(baseBitmap.getPixel((int) arcPoint.x, (int) arcPoint.y), (int) arcPoint.x, (int) arcPoint.y);
                                    BitSet mask = floodFill(colorSample.getColor(), colorSample.getColor(), new Point((int) arcPoint.x, (int) arcPoint.y), this.host.brush.getTolerance(), true);
                                    // Pattern fill: the same mask painted with a shader that tiles
                                    // the brush's pattern in both directions.
                                    BitmapShader shaderlocal = new BitmapShader(main.makePatternBitmap(this.host.brush, this.host.strokePaint), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                    basePaint.setColor(Color.WHITE);
                                    basePaint.setStyle(Paint.Style.FILL);
                                    basePaint.setShader(shaderlocal);                            
                                    Paint patternPaint = new Paint();
                                    patternPaint.set(basePaint);
                                    int newColor = Color.argb(255, Color.red(colorSample.getColor()), Color.green(colorSample.getColor()), Color.blue(colorSample.getColor()));
                                    BrushState brush = new BrushState(newColor, mask, patternPaint);
                                    ArrayList<StrokeState> localItems = new ArrayList<>();            
                                    localItems.add(new StrokeState(null, null, null, null, brush, new PointerInfo(layerId,new PointF(pivotX,pivotY))));                               
                                    drawItems(localItems, drawCanvas);   
                                    saveVisibleRegion(false);
                                }
                            }
                        } 
                      catch (Exception ex) 
                      {
                            ex.printStackTrace();
                      }
               }
				else if (!this.host.fillTool && !this.host.patternFillTool)
				{
				// Each release starts with an empty drawOps, so invalidateDirty records only this
				// commit.
				drawOps = new ArrayList();
				
					if (SketchView.this.host.lineTool)
					{						
					drawNamedShape("line", x, y, guidePaint, getResources().getString(R.string.line), isEnd);
					invalidateDirty();
					}
					else if (SketchView.this.host.vectorTool)
					{
					// The vector: an arrow from the first point with its bearing as the label.
					drawAngleDimension(x, y, drawOps, arrowPaint, guidePaint, isEnd);
					invalidateDirty();
					}
					else if (SketchView.this.host.ellipseDiagTool)
					{						
					drawNamedShape("ellips_2", x, y, guidePaint, getResources().getString(R.string.ellips_d), isEnd);				
					invalidateDirty();	
					}
					else if (SketchView.this.host.rectDiagTool)
					{				
					drawNamedShape("rect_diag", x, y, guidePaint, getResources().getString(R.string.rect_d), isEnd);	
					invalidateDirty();
					}
					else if (SketchView.this.host.rectCenterTool)
					{
					drawNamedShape("rect_center", x, y, guidePaint, getResources().getString(R.string.rect_c), isEnd);			
					invalidateDirty();	
					}
					else if (SketchView.this.host.isoRectDiagTool)
					{
					drawNamedShape("iso_rect_diag", x, y, guidePaint, getResources().getString(R.string.iso_rect_d), isEnd);			
					invalidateDirty();
					}	
					else if (SketchView.this.host.isoRectCenterTool)
					{				
					drawNamedShape("iso_rect_center", x, y, guidePaint, getResources().getString(R.string.iso_rect_c), isEnd);				
					invalidateDirty();	
					}
					else if (SketchView.this.host.ellipseCenterTool)
					{
					drawNamedShape("ellips_1", x, y, guidePaint, getResources().getString(R.string.ellips_c), isEnd);	
					invalidateDirty();
					}	
					else if (SketchView.this.host.ovalCenterTool)
					{
					drawNamedShape("oval", x, y, guidePaint, getResources().getString(R.string.oval_c), isEnd);			
					invalidateDirty();
					}	
					else if (SketchView.this.host.ovalDiagTool)
					{
					drawNamedShape("oval_2", x, y, guidePaint, getResources().getString(R.string.oval_d), isEnd);		
					invalidateDirty();
					}	
					else if (SketchView.this.host.isoOvalCenterTool)
					{				
					drawNamedShape("iso_oval", x, y, guidePaint, getResources().getString(R.string.iso_oval_c), isEnd);				
					invalidateDirty();
					}	
					else if (SketchView.this.host.isoOvalDiagTool)
					{
					drawNamedShape("iso_oval_2", x, y, guidePaint, getResources().getString(R.string.iso_oval_d), isEnd);	
					invalidateDirty();
					}	
					else if (SketchView.this.host.selectionTool)
					{						
					updateSelectionRect(x, y);
					invalidateDirty();
					}
					else if (SketchView.this.host.polygonTool)
					{
					finishPolygon(x, y);
					invalidateDirty();	
					}	
					else if (SketchView.this.host.radiusTool)
					{						
					drawRadius(x, y);		
					invalidateDirty();
					}	
					else if (SketchView.this.host.rotateTool)
					{							 
						if (active)
						{
						// Applies the rotation reached while dragging and tells the listener.
						int angle = layerId = lastAngle;
						TransformListener listener = host.transformListener;
						if (listener != null) 
							listener.onRotationChanged(angle, pivotX, pivotY);

						invalidate();

						// The new pivot snaps to the grid plus the grid offset.
						if (host.snapToGrid) 
						{
							// snap the new pivot to the grid
							snapX = (Math.round(x / host.gridStep) * host.gridStep) + gridOffsetX;
							snapY = (Math.round(y / host.gridStep) * host.gridStep) + gridOffsetY;							
						}
						active = false;
						pivotX = snapX;
		                pivotY = snapY;		
						}	
						invalidateDirty();
					}
					else if (SketchView.this.host.rectTool)
					{
						handleRectTouch(x, y, drawOps, shapeFillPaint, guidePaint, isEnd);
						invalidateDirty();
					}
					else if (SketchView.this.host.ovalTool)
					{
						handleOvalTouch(x, y, drawOps, shapeFillPaint, guidePaint, isEnd);
						invalidateDirty();
					}
					else if (SketchView.this.host.linearDimTool)
					{				
						final BrushPoint linPoint = computeSnapPoint(x, y, SketchView.this.host.gridStep, isEnd);
						
							// The first tap with the modifier only places the start point.
							if (main.settings.isExtendedMode() 
						&& !this.firstPointSet) 
							{
						addDimension(linPoint, drawOps, arrowPaint, null);							
							}
						else if (main.settings.isDimPromptInput() || this.host.pickScale)
						{

						// Prompt mode: the dialog shows the measured value, and accept commits the
						// dimension with the text as typed.
						final InputBarDialog dimlinDialog = new InputBarDialog(SketchView.this.host, R.layout.input_bar_dim_lin);
						ImageButton acceptValues = dimlinDialog.findViewById(R.id.ib_accept_values);
						TextView caption = dimlinDialog.findViewById(R.id.tv_caption);
						final EditText editText = dimlinDialog.findViewById(R.id.et_value);
					
						// Length of the dimension in canvas pixels.
						final float pixelLength = (float) Math.sqrt(((SketchView.this.anchorPoint.x - linPoint.posX)*(SketchView.this.anchorPoint.x - linPoint.posX)) 
							+ (((SketchView.this.anchorPoint.y - linPoint.posY)*(SketchView.this.anchorPoint.y - linPoint.posY))));
							
						String fieldText;
						if (this.host.pickScale)
						{				
						caption.setText(context.getResources().getString(R.string.pick_scale) + " (" + main.settings.getLinearDimension().getSuffix() + ")");					
						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); 
						// A plain number, so the field can be parsed back with Float.parseFloat on
						// accept. With pixelToUnit 0.1, scale 2 and pixelLength 50 it shows 10.0.
						fieldText = String.valueOf(this.host.pixelToUnit * this.host.scaleFactor * pixelLength);
						}
						else
						{
						caption.setText(R.string.linear_dim);
						editText.setInputType(InputType.TYPE_CLASS_TEXT); 
						fieldText = String.format(main.settings.getLinearDimension().getAffix()
							+ SketchView.this.decimalFormat(main.settings.getLinearDimension().getFormat())
							+ main.settings.getLinearDimension().getSuffix() , this.host.pixelToUnit * this.host.scaleFactor * pixelLength);
						}	
					editText.setText(fieldText);
						
					// Shows the keyboard once the field has focus.
					if (editText.requestFocus()) {
						InputMethodManager manager = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						Objects.requireNonNull(manager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
						
					acceptValues.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){	

						if (SketchView.this.host.pickScale)
						{								
							float entered;
							try {
								entered = Float.parseFloat(editText.getText().toString());
							} catch (NumberFormatException e) {
								// An empty or unreadable entry keeps the dialog open for another.
								Toast.makeText(SketchView.this.host, R.string.no_valid_val, Toast.LENGTH_SHORT).show();
								return;
							}
							String scaled = String.format(main.settings.getLinearDimension().getAffix()
							+ SketchView.this.decimalFormat(main.settings.getLinearDimension().getFormat())
							+ main.settings.getLinearDimension().getSuffix() 
							, Float.valueOf(entered));
							addDimension(linPoint, drawOps, arrowPaint, scaled);
							// The new scale solves pixelToUnit * scale * pixelLength = entered value. For
							// an entry of 25 with pixelLength 50 and pixelToUnit 0.1, scale becomes 5, and
							// 0.1 * 5 * 50 gives back 25.
							SketchView.this.host.scaleFactor = entered / pixelLength / SketchView.this.host.pixelToUnit;		
							// The new scale is saved to the settings and unitScale is rebuilt from
							// it, so later measures use it.
							main.settings.setScale(SketchView.this.host.scaleFactor);	
							SketchView.this.host.unitScale = SketchView.this.host.pixelToUnit * SketchView.this.host.scaleFactor;
							SketchView.this.host.scaleMultiplier = 1;
							SketchView.this.host.roundedScale = Math.round(SketchView.this.host.scaleFactor * 100.00f) / 100.00f;		
							SketchView.this.host.pickScale = false;
							dimlinDialog.dismiss();
							invalidateDirty();
						}
						else
						{
						addDimension(linPoint, drawOps, arrowPaint, editText.getText().toString());
						dimlinDialog.dismiss();
						invalidateDirty();
						}

						InputMethodManager manager = (InputMethodManager) SketchView.this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						Objects.requireNonNull(manager).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						inputActive = false;
						}
					});	
					dimlinDialog.show();
						}
						else
						{
							addDimension(linPoint, drawOps, arrowPaint, null);	
							invalidateDirty();							
							}	
							
					}		
					else if (this.host.radialDimTool && !radiusPlaced)
					{
					// First radial leg: addDimension records the radius and sets radiusPlaced.
					addDimension(computeSnapPoint(x, y, SketchView.this.host.gridStep, isEnd), drawOps, arrowPaint, null);
					}
					else if (this.host.radialDimTool & radiusPlaced)
					{
						
					// Second radial leg, with an optional prompt for the label.
					if (main.settings.isDimPromptInput())
					{
					final InputBarDialog dimangDialog = new InputBarDialog(SketchView.this.host, R.layout.input_bar_dim_rad);
					ImageButton acceptValues = dimangDialog.findViewById(R.id.ib_accept_values);
					final EditText editText2 = dimangDialog.findViewById(R.id.et_value);
											
					// The suggested radius is pixelToUnit times scale times angleRadius.
					editText2.setText(String.format(main.settings.getRadialDimension().getAffix()
						+ SketchView.this.decimalFormat(main.settings.getRadialDimension().getFormat())
						+ main.settings.getRadialDimension().getSuffix()
						, Float.valueOf(this.host.pixelToUnit * this.host.scaleFactor * angleRadius)));
																	
					if (editText2.requestFocus()) {
						InputMethodManager manager = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				
					acceptValues.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
						addAngleMeasure(x, y, drawOps, editText2.getText().toString(), isEnd);
						dimangDialog.dismiss();
						invalidateDirty();
						InputMethodManager manager = (InputMethodManager) SketchView.this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						inputActive = false;
						}
					});
					dimangDialog.show();									
					}							
					else
					{
					addAngleMeasure(x, y, drawOps, null, isEnd);
					invalidateDirty();		
					}														
					}		
					else if (SketchView.this.host.circleTool)
					{
					handleOvalTouch(x, y, drawOps, shapeFillPaint, guidePaint, isEnd);
					invalidateDirty();
					}
					else if (SketchView.this.host.arcTool)
					{
					handleArc3Point(x, y, drawOps, guidePaint, isEnd);
					invalidateDirty();
					}
					else if (SketchView.this.host.arcDimTool || SketchView.this.host.angleDimTool)
					{					
					// The dialog for an angle dimension opens only when the centre and radius are
					// fixed, so the value is the sweep about to be committed.
					if( SketchView.this.host.angleDimTool && anglePending)
					{
						if (main.settings.isDimPromptInput())
					{
					final InputBarDialog dimangDialog = new InputBarDialog(SketchView.this.host, R.layout.input_bar_dim_rad);
					ImageButton acceptValues = dimangDialog.findViewById(R.id.ib_accept_values);
					final EditText editText2 = dimangDialog.findViewById(R.id.et_value);
											
					editText2.setText(String.format(main.settings.getAngularDimension().getAffix()
						+ SketchView.this.decimalFormat(main.settings.getAngularDimension().getFormat())
						+ main.settings.getAngularDimension().getSuffix()
						, Float.valueOf(Math.round(Math.abs(sweepAngle)))));
									
					if (editText2.requestFocus()) {
						InputMethodManager manager = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				
					acceptValues.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
						drawAngleDimension(x, y, drawOps, arrowPaint, guidePaint, editText2.getText().toString(), isEnd);
						dimangDialog.dismiss();
						invalidateDirty();
						InputMethodManager manager = (InputMethodManager) SketchView.this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						inputActive = false;
						}
					});
					dimangDialog.show();									
					}								
					else
					{
					drawAngleDimension(x, y, drawOps, arrowPaint, guidePaint, null, isEnd);
					invalidateDirty();		
					}												
					}						
					else
					{
					drawAngleDimension(x, y, drawOps, arrowPaint, guidePaint, null, isEnd);
					invalidateDirty();		
					}										
					}
					else
					{
          
					// Adds the last piece to the measured path and labels the total at the release
					// point.
					if (SketchView.this.host.lengthTool)
					{
					helperPath.reset();	
					strokePath.lineTo(x, y);
					drawOps.add(new StrokeState(strokePath, guidePaint, null, null, null, new PointerInfo(layerId,new PointF(pivotX,pivotY))));
                    pathLength += (float) Math.sqrt(Math.pow((lastX - x), 2.0) + Math.pow((lastY - y), 2.0));
                    addLengthLabel(pathLength, x, y, drawOps);                    
					}		
					else if (SketchView.this.host.areaTool)
					{										
					// Closes the area polygon, fills it and outlines it.
					helperPath.reset();
					shapeFillPaint.set(this.host.strokePaint);				
					shapeFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					shapeFillPaint.setColor(currentFillColor);
					drawOps.add(new StrokeState(strokePath, shapeFillPaint, null, null, null, new PointerInfo(layerId,new PointF(pivotX,pivotY))));
                    strokePath.lineTo(x, y);
                    strokePath.close();
					drawOps.add(new StrokeState(strokePath, guidePaint, null, null, null, new PointerInfo(layerId,new PointF(pivotX,pivotY))));
                    // The triangle formed by the last point, the release point and anchorPoint
                    // completes the fan.
                    Point A = new Point((int)anchorPoint.x, (int)anchorPoint.y);
					Point B = new Point((int)lastX, (int)lastY);
					Point C = new Point((int)x, (int)y);
					// area of the triangle the new point adds to the polygon
					float area = (float) (0.5 * Math.abs((double)((A.x - C.x) * (B.y - A.y) - (A.x - B.x) * (C.y - A.y))));
					accumulatedArea = accumulatedArea + area;
                    // The label is centred in the bounding box tracked during the moves.
                    float labelX = startX + (touchX - startX) / 2;
                    float labelY = startY + (touchY - startY) / 2;
					if (drawingEnabled)
					{
					addLabel(accumulatedArea, labelX, labelY, drawOps);
					}
					}
					else
						{
							// Freehand release: the stroke has already been drawn segment by
							// segment, so only the history is recorded here.
							endPoint = middlePoint;
							middlePoint = newestPoint;
							middlePoint = new TouchPoint(x, y, System.currentTimeMillis());
							saveVisibleRegion(true);
					}
						invalidateDirty();						
					}
					// Dimension dialog fields go back to 0 after every release.
					resetDimensionFields();
				}
			}
		if (this.host.layerPanelVisible) this.host.layerPanel.update();
		// The scratch bitmap and guides are cleared after every release, whatever the tool.
		if (bitmapCanvas != null) bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (linePath != null) linePath.reset();
		if (guidePath != null) guidePath.reset();
    	}

    /**
     * Pan and pinch for the view. Single-finger scrolls are left to the drawing tools; two-finger
     * scrolls move the view; pinches zoom about their focus and lock drawing until the lift.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            // While a selection is held, scrolls are swallowed.
            if(hasSelection){
                return  true;
            }

            // single-finger moves are left to drawing
            if(e2.getPointerCount()==1){

                return  true;
            }
            // pan follows the new scroll so that touch mapping stays aligned.
            scrollBy( (int)distanceX,(int)distanceY) ;

            panY=getScrollY();
            panX=getScrollX();

            if (host.transformListener != null) {
                host.transformListener.onScaleChanged(zoom, panX, panY);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling.
            scroller.forceFinished(true);

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaler) {
            // Zooms about the pinch focus and updates pan from the resulting scroll.
            scrollScaled(scaler.getScaleFactor(), (int)scaler.getFocusX(),getScrollX(),(int)scaler.getFocusY(),getScrollY(),true);
            panY=getScrollY();
            panX=getScrollX();
            if(zoom!=1) {
                host.onZoomChanged();
            }
            host.onViewportChanged();
                host.refreshViewport();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaler) {
            // Locks drawing so the pinch's pointers do not paint; onTouchEvent unlocks on the last
            // lift.
            locked=true;
            host.onScaleStarted();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaler) {
            hasSelection=false;
        }
    }

    void saveVisibleRegion(boolean cache){
        // Records a history step for dirtyRect: the region before and after the change, cut from
        // the snapshot and the layer, written in the background.
        if(!enabled ) return;

        try{
            // Under a rotation, dirtyRect is mapped to layer space; mapRect yields the rotated
            // box's bounds, which grow at angles other than multiples of 90.
            if(layerId!=0  ){
                Matrix matrix = new Matrix();
                matrix.setRotate(layerId,pivotX,pivotY);
                matrix.mapRect(dirtyRect);
            }
            // region around the dirty rect, padded by the brush size and kept inside the canvas
            int left= ((int) (dirtyRect.left-host.brush.getCurrentSize())<=0?0:(int) (dirtyRect.left-host.brush.getCurrentSize()));
            // Pads by the brush size and clamps to the canvas. Left 100, width 50 and size 10 give
            // 90 to 160. Left 980, width 30 and size 10 on a 1000-pixel canvas give 970 to 1000.
            int top= ((int) (dirtyRect.top-host.brush.getCurrentSize())<=0?0:(int) (dirtyRect.top-host.brush.getCurrentSize()));
            int width= ((int) (dirtyRect.left+dirtyRect.width()+host.brush.getCurrentSize())>=canvasWidth?(canvasWidth-(int) dirtyRect.left+host.brush.getCurrentSize()):((int) (dirtyRect.width()+host.brush.getCurrentSize()*2)));
            int height =((int) (dirtyRect.top+dirtyRect.height()+host.brush.getCurrentSize())>=canvasHeight?(canvasHeight-(int) dirtyRect.top+host.brush.getCurrentSize()):((int) (dirtyRect.height()+host.brush.getCurrentSize()*2)));
            Rect rect=new Rect(left,top,left+width,top+height) ;


            if(width>canvasWidth) width=canvasWidth;
            if(height>canvasHeight) height=canvasHeight;

            Bitmap removed;Bitmap added;
            // Brush type 8: the before-image comes from the layer, and the scratch region is
            // merged into the layer as the after-image.
            if(host.brush.getBrushTypeId()==8){
                removed=Bitmap.createBitmap(baseBitmap,left,top,width,height);

                // merge base changes
                added=Bitmap.createBitmap(overlayBitmap,left,top,width,height);
                drawCanvas.drawBitmap(added, left,top,bitmapPaint);

                bitmapCanvas.drawColor(Color.TRANSPARENT,  PorterDuff.Mode.CLEAR);
            }else{
                // Other brushes: the before-image comes from the snapshot taken at touch down, and
                // the after-image from the layer.
                removed=Bitmap.createBitmap(cachedBitmap,left,top,width,height);

                added=Bitmap.createBitmap(baseBitmap,left,top,width,height);
            }

            // A session, layer and random id make each file name unique.
            exportRegionAsync(removed,added,host.sessionId+"-"+this.activeLayerIndex+"-"+UUID.randomUUID(),rect,cache||host.brush.getBrushTypeId()!=8);




        }catch(Exception e){
            // Errors and out-of-memory are only logged, and no history step is recorded.
            Log.e("error",e.getMessage());
        }
        catch(OutOfMemoryError e){
            Log.e("error",e.getMessage());
        }

    }

    /**
     * panX and panY are the scroll offset under another name (touch moves are mapped with them),
     * so they follow every scroll: gestures, the pan menu, reset view and zoom.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Keeps pan equal to the scroll offset, whatever caused the scroll.
        super.onScrollChanged(l, t, oldl, oldt);
        panX = l;
        panY = t;
    }

    DisplayMetrics getMetrics(){
        return displayMetrics;
    }

    public float getTranslateX() {
        return panX;
    }

    public float getTranslateY() {
        return panY;
    }

    public float getmScaleFactor() {
        return zoom;
    }

    /**
     * Colour of a new eraser (BrushSettings); the eraser's paint clears pixels (CLEAR), so the
     * colour shows only on its sample.
     */
    public static int eraserColor = Color.WHITE;

    /** The grid's dots, built by updateGrid at host.gridStep and drawn by the host's grid overlay. */
    Path gridPath;

    // ---- Shapes, dimensions and measures ----

    /** Pen mode of the shapes tool; picking the freehand shape turns it off. */
    boolean penMode;

    /**
     * A new tool was picked: the points a multi-tap shape or dimension had collected so far are
     * dropped, so its first tap starts afresh.
     */
    void resetShapeProgress() {
        // Clears every phase flag of the multi-tap tools, so the next tap of any tool counts as
        // its first.
        firstPointSet = false;
        cornerLocked = false;
        angleToolActive = false;
        arcToolActive = false;
        arcSelecting = false;
        circlePending = false;
        anglePending = false;
        radiusPlaced = false;
        // The chain is dropped; the polyline tool creates a new one on its next touch down.
        chainPoints = null;
        helperPath.reset();
        invalidate();
    }

    // ---- Menus: grid, scale, colours and file ----

    /** The grid step in canvas pixels for a grid size of the grid dialog (pixels, 3 at least). */
    float getGridStep(float gridSize) {
        // Grid steps below 3 pixels are raised to 3, so a size of 2 gives 3.
        return Math.max(gridSize, 3f);
    }

    /**
     * The grid dialog or the scale dialog was applied: measures use the new scale, and the grid
     * is drawn at the new step with the new paint.
     */
    void updateGrid() {
        // unitScale is the unit size of one canvas pixel: pixelToUnit 0.1 at scale 2 gives 0.2.
        host.unitScale = host.pixelToUnit * host.scaleFactor;
        host.gridStep = getGridStep(host.currentGridSize);
        // The dot grid is rebuilt at the new step and drawn on the next refresh.
        gridPath = buildGridPath(host.gridStep);
        host.refreshViewport();
        invalidate();
    }
}
