/*
 * The drawing editor. It reads a new project's size and theme from the intent, or a saved
 * project's state from preferences keyed by the project id. It then builds the SketchView and its
 * overlays and wires each toolbar button to a floating menu or a tool. Tools are plain boolean
 * flags here: listeners clear them with resetTools, raise the ones they need, and the view reads
 * them on each touch. Menus, stickers and the selection frame call back here, and their results
 * become bitmaps put onto the active layer through the view. Saving hands the state to background
 * tasks.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylelor.sketchbox.sketch.menu.AddMenuView;
import com.sylelor.sketchbox.sketch.menu.BasicShapesMenu;
import com.sylelor.sketchbox.sketch.menu.BrushSizeMenu;
import com.sylelor.sketchbox.sketch.menu.ColorPickerMenu;
import com.sylelor.sketchbox.sketch.menu.DimensionMenu;
import com.sylelor.sketchbox.sketch.menu.FileMenu;
import com.sylelor.sketchbox.sketch.menu.FillColorMenu;
import com.sylelor.sketchbox.sketch.menu.MapToolsMenu;
import com.sylelor.sketchbox.sketch.menu.PanMenu;
import com.sylelor.sketchbox.sketch.menu.RotationMenu;
import com.sylelor.sketchbox.sketch.menu.StyleMenu;
import com.sylelor.sketchbox.sketch.menu.VertMenuView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.brush.BrushUtils;
import app.dialog.HatchSettingsDialog;
import app.drawing.BrushSettings;
import app.drawing.ColorItem;
import app.drawing.ColorPalette;
import app.drawing.HistoryStep;
import app.drawing.Layer;
import app.drawing.Paper;
import app.drawing.PaperTypes;
import app.drawing.PencilSet;
import app.drawing.StrokeState;
import app.drawing.TextLabel;
import app.drawing.PointerInfo;
import app.drawing.Theme;
import app.task.LoadLayersTask;
import app.task.SaveAndFinishTask;
import app.task.SaveSelectionTask;
import app.task.SaveStatesTask;
import app.task.SaveWithDialogTask;

/**
 * The editor. Started by CreateProjectClickListener for a new project (isNew, et_width, et_height,
 * project_id, project_name, project_theme) or by the project list for a saved one (project_id,
 * project_name). It builds the SketchView, the status bar and the toolbar, opens the menus the
 * toolbar buttons name, and holds the values the view, the menus and their listeners share.
 */
public class main extends AppCompatActivity implements StatusBarView.StatusBarListener, BrushSizeMenu.BrushSizeListener,
        ColorPickerMenu.ColorPickerListener, StyleMenu.StyleListener, DimensionMenu.Listener,
        FileMenu.Listener, MapToolsMenu.MapToolsListener, PanMenu.PanListener,
        RotationMenu.RotationListener, CopyPasteFrame.SelectionCallbacks, PaperAdapter.PaperListener,
        StickerView.StickerListener, TextStickerView.TextEditListener,
        HatchSettingsDialog.HatchListener {

    /**
     * LoadLayersTask reports the active layer once every saved layer bitmap is decoded.
     */
    public interface LayerListener {
        void onLayersLoaded(Layer selected);
    }

    /**
     * The project's pencils as the brush editor reaches them: the list of main.pencilSet.
     */
    public static class PencilRegistry {
        /**
         * Reads the static pencilSet, which onCreate replaces for each opened project, so callers
         * always get the current project's pencils.
         */
        public static ArrayList<BrushSettings> getPencils() {
            return pencilSet.getPencils();
        }

        /** Index of the pencil with this id (BrushSettings.getPencilId), or -1. */
        public static int indexOfPencil(String pencilId) {
            return pencilSet.indexOfName(pencilId);
        }
    }

    /**
     * The current line colour, for the selection frame's outline and for new pencils.
     */
    public static class ModifierState {
        public static int getColor() {
            return lineColor;
        }
    }

    // Request codes. 9 (editor) belongs to the project list, 10 to the brush editor's own picker.
    static final int REQUEST_IMAGE = 15;
    /**
     * REQUEST_IMAGE is answered by a picker Uri or by FileBrowser; REQUEST_PICTURE by a picker
     * whose image goes on to GalleryActivity under REQUEST_GALLERY.
     */
    static final int REQUEST_BRUSH_EDITOR = 11;
    static final int REQUEST_EXPORT = 16;
    static final int REQUEST_PICTURE = 17;
    static final int REQUEST_GALLERY = 18;

    // ---- Values shared with the other classes of the app (static, one editor at a time) ----

    /** The project's settings: theme colours, paper, grid, units, scale and the shape options. */
    public static Theme settings = new Theme();
    /** Recent colours of the project (preferences key projectId_colors). */
    public static ColorPalette colorHistory = new ColorPalette();
    /** The project's pencils (projectId_pencils), edited by BrushRedactor through PencilRegistry. */
    public static PencilSet pencilSet = new PencilSet();
    /** The current line colour (ModifierState.getColor()). */
    public static int lineColor = Color.BLACK;
    /** The three grid size presets of the grid dialog, in pixels. */
    public static float smallGrid = 10;
    public static float mediumGrid = 20;
    public static float bigGrid = 50;
    /** Stroke width of the shapes tool. */
    public static float shapeStrokeWidth = 3;
    /** Suggested file name for FileBrowser. */
    public static String currentFileName;
    /** Width of the current brush, the base that pressure and speed scale. */
    public static int baseStrokeWidth = 3;
    /** Sample of the current brush, drawn by BrushUtils.updateBrushPreview. */
    public static Bitmap brushSample;
    /** Paper texture laid over the layers; without a paper it has no shader. */
    public static final Paint paperPaint = new Paint();
    /** One thread, so history records are written in order; undo and redo wait while it runs. */
    public static final ThreadPoolExecutor saveExecutor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    // ---- The project ----

    long sketchId = -1;
    String projectName;
    int canvasWidth;
    int canvasHeight;
    /**
     * Starts the names of this session's history files, <sessionId>-<layer>-<uuid>: without dashes
     * of its own, so that importProject reads the number between the first two.
     */
    String sessionId = String.valueOf(System.currentTimeMillis());
    /**
     * Raised by changes to the canvas, layers or paper; cleared by saveProject when the editor
     * stays open, or through setChanged.
     */
    boolean modified;
    private SharedPreferences preferences;

    // ---- Views ----

    /** Holds every floating menu, popup and panel, over the canvas. */
    RelativeLayout mainLayout;
    /** Holds the SketchView and the grid overlay. */
    FrameLayout canvasLayout;
    LinearLayout toolbarLayout;
    LinearLayout firstToolGroup, secondToolGroup, canvasToolGroup;
    /** The pen button: SketchView opens the pen chooser from it. */
    ImageButton toolButton;
    /** The canvas group's action button; its image shows the canvas action. */
    ImageButton actionButton;
    int actionMode;
    SketchView drawingView;
    StatusBarView colorBar;
    TextView hintView;
    View gridOverlay;
    LayerPanel layerPanel;
    boolean layerPanelVisible;
    LayerMenu layerMenu;
    PanMenu panMenu;
    CopyPasteFrame selectionView;
    TextStickerView textBox;
    InputBarDialog zoomDialog;
    InputBarDialog dimensionDialog;
    /**
     * Set by the selection frame through setAdjustListener and dropped again in closeSelection.
     */
    TransformListener transformListener;
    /** The floating menu opened last from the toolbar. */
    View openMenu;
    /**
     * The one button in the whole editor that is shown selected; highlightToolButton swaps it.
     */
    private View highlightedButton;

    // Menus in one-element holders: a slot is cleared when its menu leaves the layout.
    AddMenuView[] addMenus = new AddMenuView[1];
    /**
     * Typed as View, so closeToolMenu checks that it holds a BasicShapesMenu before reading its
     * pin.
     */
    View[] subMenus = new View[1];
    ColorPickerMenu[] lineColorMenus = new ColorPickerMenu[1];
    FillColorMenu[] fillColorMenus = new FillColorMenu[1];
    /**
     * Built on first use in selectTool and kept for the life of the editor, pinned or not.
     */
    BrushSizeMenu sizeMenu;
    StyleMenu styleMenu;
    DimensionMenu dimensionMenu;
    MapToolsMenu mapToolsMenu;
    FileMenu fileMenu;
    RotationMenu rotationMenu;
    // The vertical popups of the add menu and of the shapes menu.
    VertMenuView copyMenu, vertMenu, fillMenu, lineMenu, ovalMenu, rectMenu, circleMenu;

    // ---- Brush and paints ----

    BrushSettings brush;
    /** Pen types of the pen chooser, the last used first. */
    String[] tools = {"ballPen", "pencil", "inkPen", "marker", "blender", "eraser"};
    /**
     * The paint of the next stroke: applyBrush sets its colour and opacity, width, blur and erase
     * mode.
     */
    Paint strokePaint = new Paint();
    /**
     * Copies strokePaint's settings once in onCreate; after that only its colour follows
     * setLineColor.
     */
    Paint previewPaint = new Paint();
    Paint bitmapPaint = new Paint();
    Paint gridPaint = new Paint();
    Paint hintPaint = new Paint();
    Paint dragPaint = new Paint();
    Path dragPath = new Path();
    Path measureOverlay = new Path();
    /** Tips of the pencil or blender (BrushUtils.generatePatterns), drawn along its strokes. */
    ArrayList patternSource = new ArrayList();
    /** Copies being moved on the canvas (CopyPasteFrame), drawn by the view. */
    ArrayList<ToolHolder> shapeItems = new ArrayList<>();
    int lastColor;
    boolean dashedLine, dashDotLine;
    /**
     * Given to StyleMenu as an int when that menu is first built, and replaced by
     * onDashSizeChanged.
     */
    float dashLength = 20;

    // ---- Grid, units and scale ----

    boolean gridEnabled;
    /** Grid size in pixels as set in the grid dialog. */
    float currentGridSize = 20;
    /** Snap and grid step in canvas pixels. */
    float gridStep = 20;
    /**
     * Set from the theme when the project opens, and from gridSnapOn by applyGridSnap.
     */
    boolean snapToGrid;
    /** Project units per canvas pixel, from the theme's unit and dpi. */
    float pixelToUnit = 1;
    /** Drawing scale (scaleTo / scaleFrom), kept in the theme too. */
    float scaleFactor = 1;
    float scaleFrom = 1, scaleTo = 1;
    /** pixelToUnit * scaleFactor: units per pixel of a measured length. */
    float unitScale = 1;
    float baseScale = 1;
    float roundedScale = 1;
    float scaleMultiplier = 1;
    /** The canvas zoom as last reported by the view. */
    float zoomLevel = 1;
    boolean pickScale;

    // ---- Labels ----

    int dimTextColor = Color.BLACK;
    /**
     * Text size of new text stickers (addTextSticker).
     */
    float dimTextSize = 28;
    /**
     * Heading chosen in the compass panel, taken from the mode argument of onItemsSelected.
     */
    int angleOffset;
    float labelWidth = 120, labelHeight = 40;
    boolean compactLabel;
    boolean labelsVisible = true;
    boolean guidesEnabled = true;
    boolean undoGuides = true;
    boolean touchActive;

    // ---- Tool state: which tool the next touch uses. resetTools clears these. ----

    boolean lineTool, polylineTool, vectorTool, curveTool, polygonTool, arrowTool,
            rectangleTool, rectDiagTool, rectCenterTool, isoRectDiagTool,
            isoRectCenterTool, rect3PointTool, rectTool, ovalDiagTool, ovalCenterTool,
            isoOvalDiagTool, isoOvalCenterTool, oval3PointTool, ovalTool, ellipseDiagTool,
            ellipseCenterTool, circleTool,
            arc3PointTool, arcTool, arcSelectTool, radiusTool;
    /**
     * Dimension and measuring tools, raised by the dimension and map menus' callbacks below.
     */
    boolean linearDimTool, angleDimTool, angularDimTool, angleArcTool, arcDimTool, cornerDimTool,
            radialDimTool, lengthTool, areaTool;
    /**
     * rotateTool is raised by startRotate, selectionTool by the rectangle selection listener.
     */
    boolean moveTool, freeMoveTool, copyTool, selectionTool, rotateTool;
    /**
     * mixMode is set by applyBrush from the brush type as well as cleared by resetTools.
     */
    boolean fillTool, patternFillTool, fillMode, pickMode, mixMode;
    boolean colorPickerTool, fillPickerTool, strokePickerTool;
    boolean pickLineColor, pickFillColor, pickTextColor;
    // The kind of tool that is on, as the view reads it for its guides and colour sample.
    boolean rectActive, circleActive, ovalActive, starActive, gridActive, eraserActive, textActive,
            measureActive, angleActive, labelActive, cropActive, pencilActive, pickerActive,
            guideActive, dimensionActive, eyedropperActive, fillActive, gradientActive;
    /**
     * Modes that the three-point tools add on top of their tool flags, e.g. ovalMode with ovalTool
     * and oval3PointTool.
     */
    boolean circleMode, angleMode, arcMode, ovalMode, rectMode;
    /**
     * cornerSnap is raised by the three-point oval listener; resetTools clears it with the rest.
     */
    boolean chainMode, continuousMode, cornerSnap, arcSnap;
    boolean mirrorH, mirrorV, mirrorRadial, magnifierEnabled;
    /**
     * gridSnapOn is the shape settings' switch; snapToGrid is the value applyGridSnap copies from
     * it.
     */
    boolean multilineStarted, toolSelected, shapesMode, gridSnapOn;
    // Which toolbar button was used last (set by the tool group listeners).
    boolean firstGroupFirstToolPicked, firstGroupSecondToolPicked, firstGroupThirdToolPicked,
            firstGroupFourthToolPicked, firstGroupFifthToolPicked, firstGroupSixthToolPicked,
            secondGroupFirstToolPicked, secondGroupSecondToolPicked, secondGroupThirdToolPicked,
            secondGroupFourthToolPicked, secondGroupFifthToolPicked, canvasMovePicked,
            canvasRotatePicked, sharedToolPicked;
    /** Multi-rotation of copies (RotationMenu): step angle, copies and start angle. */
    int rotationStep = 30, rotationCount = 3, rotationStart;

    /**
     * Order matters: the theme, units, grid and paints must be set before SketchView is built, the
     * view's size is needed before layers and history, and the status bar must exist before
     * refreshToolbar fills it and the pen button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        mainLayout = findViewById(R.id.rl_main);
        canvasLayout = findViewById(R.id.fl_canvas);
        toolbarLayout = findViewById(R.id.ll_toolbar);
        firstToolGroup = findViewById(R.id.ll_first_group);
        secondToolGroup = findViewById(R.id.ll_second_group);
        canvasToolGroup = findViewById(R.id.ll_canvas_group);
        toolButton = findViewById(R.id.ib_tool);
        actionButton = findViewById(R.id.ib_canvas_action);
        hintView = findViewById(R.id.tv_hint);

        Intent intent = getIntent();
        // -1 when the intent has no id; every preferences key read below is then prefixed "-1_".
        sketchId = intent.getLongExtra("project_id", -1);
        projectName = intent.getStringExtra("project_name");
        // FileBrowser is offered the project's name until an export replaces it with name.png.
        currentFileName = projectName;
        boolean isNew = intent.getBooleanExtra("isNew", false);

        ArrayList<Layer> savedLayers = new ArrayList<>();
        // A new project takes its theme from the intent, its size from the form's text, and a
        // fresh palette and pencils in the theme's line colour.
        if (isNew) {
            Theme theme = (Theme) intent.getSerializableExtra("project_theme");
            settings = theme != null ? theme : new Theme();
            // parseSize gives 0 for missing or unreadable text; the size is read back from the
            // view once it is built.
            canvasWidth = parseSize(intent.getStringExtra("et_width"));
            canvasHeight = parseSize(intent.getStringExtra("et_height"));
            colorHistory = new ColorPalette();
            pencilSet = new PencilSet();
            pencilSet.setPencils(PencilSet.createPencils(settings.getLinesColor()));
        } else {
            // Fills savedLayers and sets the canvas size from the first layer file that can be
            // read.
            loadProjectState(savedLayers);
        }
        lineColor = settings.getLinesColor();
        dimTextColor = lineColor;
        applyUnits();
        loadGridValues();
        // A sketch saved with snap to grid on opens with it on.
        gridSnapOn = snapToGrid = settings.isSnapToGrid();
        setupPaper();

        // The view reads settings, toolButton and the paints from here while it is built.
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(lineColor);
        previewPaint.set(strokePaint);
        hintPaint.setStyle(Paint.Style.STROKE);
        hintPaint.setColor(Color.GRAY);
        hintPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        dragPaint.setStyle(Paint.Style.STROKE);
        dragPaint.setColor(Color.BLUE);
        // Reopens with the pen last used in this project, stored under <id>_current_pen_type, else
        // the ball pen.
        brush = loadBrush(preferences.getString(sketchId + "_current_pen_type", "ballPen"));
        // A brush saved with the project brings back the line colour it was drawing with.
        if (brush.getBrushTypeId() != 5 && preferences.contains(sketchId + "_" + brush.getBrushTypeName())) {
            lineColor = brush.getColor();
            strokePaint.setColor(lineColor);
        }
        // colorBar is still null here, so applyBrush skips the status bar; refreshToolbar below
        // fills it.
        applyBrush();

        // From here on the view's canvasWidth and canvasHeight are used, not the values passed in.
        drawingView = new SketchView(this, canvasWidth, canvasHeight);
        canvasLayout.addView(drawingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        canvasWidth = drawingView.canvasWidth;
        canvasHeight = drawingView.canvasHeight;
        // The snap step goes through the view's conversion of the grid size, so it can be computed
        // only once the view exists.
        gridStep = drawingView.getGridStep(currentGridSize);
        zoomLevel = drawingView.zoom;

        colorBar = new StatusBarView(this, this, this);
        ((LinearLayout) findViewById(R.id.ll_status_bar)).addView(colorBar);
        setupToolbar();

        // A new project, or a saved one without a layer list, gets a background layer in the theme
        // colour and one more layer from addLayer, then its history.
        if (isNew || savedLayers.isEmpty()) {
            addBackgroundLayer();
            drawingView.addLayer();
            startHistory();
        } else {
            // The saved layers have no bitmaps yet; LoadLayersTask decodes them and calls
            // onLayersLoaded, which also starts the history, so history never loads before the
            // layers.
            drawingView.layers.addAll(savedLayers);
            new LoadLayersTask(this::onLayersLoaded, drawingView.layers, this).execute();
        }
        refreshColorButtons();
        refreshToolbar();
        if (gridEnabled) {
            showGrid();
        }
    }

    private static int parseSize(String text) {
        // The form checks the range (10..4000); anything unreadable falls back to the display.
        try {
            // Decimal text is accepted and rounded: "12.6" gives 13.
            return Math.round(Float.parseFloat(text));
        } catch (NumberFormatException | NullPointerException e) {
            // A missing intent extra lands here through NullPointerException, as does text like
            // "abc" through NumberFormatException.
            return 0;
        }
    }

    /**
     * Reads what BrushUtils.saveProject stored under projectId_ keys: theme, colours, pencils,
     * history and layers. The canvas size is the size of the first saved layer bitmap.
     */
    private void loadProjectState(ArrayList<Layer> layers) {
        Gson gson = new Gson();
        // A missing key gives null here, and each value then falls back to a fresh default.
        String json = preferences.getString(sketchId + "_theme", null);
        Theme theme = json != null ? gson.fromJson(json, Theme.class) : null;
        settings = theme != null ? theme : new Theme();
        colorHistory = new ColorPalette();
        json = preferences.getString(sketchId + "_colors", null);
        if (json != null) {
            List<ColorItem> colors = gson.fromJson(json, new TypeToken<List<ColorItem>>() {}.getType());
            if (colors != null) {
                // The palette is cleared first, so only the saved colours remain in it.
                colorHistory.colors.clear();
                colorHistory.colors.addAll(colors);
            }
        }
        pencilSet = new PencilSet();
        json = preferences.getString(sketchId + "_pencils", null);
        List<BrushSettings> pencils = json != null
                ? gson.<List<BrushSettings>>fromJson(json, new TypeToken<List<BrushSettings>>() {}.getType()) : null;
        // Without saved pencils a new set is made in the theme's line colour; a saved list is
        // copied into an ArrayList for setPencils.
        pencilSet.setPencils(pencils != null ? new ArrayList<>(pencils) : PencilSet.createPencils(settings.getLinesColor()));
        json = preferences.getString(sketchId + "_layers", null);
        if (json != null) {
            List<Layer> saved = gson.fromJson(json, new TypeToken<List<Layer>>() {}.getType());
            if (saved != null) {
                layers.addAll(saved);
            }
        }
        // The first layer whose file gives a positive size sets the canvas; if none does,
        // canvasWidth and canvasHeight stay 0.
        for (Layer layer : layers) {
            if (readBitmapSize(layer.getThumbName())) {
                break;
            }
        }
    }

    /**
     * Sets canvasWidth and canvasHeight from a saved layer file (a PNG wrapped in an
     * ObjectOutputStream). Returns false when the file can't be read.
     */
    private boolean readBitmapSize(String fileName) {
        if (fileName == null) {
            return false;
        }
        // ObjectInputStream's constructor reads the stream header, and BitmapFactory then reads
        // the bytes that follow it.
        try (FileInputStream in = openFileInput(fileName); ObjectInputStream stream = new ObjectInputStream(in)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            // BitmapFactory leaves outWidth at -1 when decoding fails; max makes it 0, and the
            // method then returns false.
            canvasWidth = Math.max(options.outWidth, 0);
            canvasHeight = Math.max(options.outHeight, 0);
            return canvasWidth > 0 && canvasHeight > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads one history list under <id><key>; a missing key or a null parse gives an empty list,
     * and the result is always a new ArrayList the view can add to.
     */
    private ArrayList<HistoryStep> loadHistory(String key) {
        String json = preferences.getString(sketchId + key, null);
        List<HistoryStep> steps = json != null
                ? new Gson().<List<HistoryStep>>fromJson(json, new TypeToken<List<HistoryStep>>() {}.getType()) : null;
        return steps != null ? new ArrayList<>(steps) : new ArrayList<HistoryStep>();
    }

    /**
     * The saved undo steps (the view's extraShapes) and redo steps (its items) come back; an empty
     * history starts with the blank base image, which undo never removes (undo needs two entries).
     */
    private void startHistory() {
        // extraShapes gets the undo steps and items the redo steps. The lists are appended to, so
        // this runs once per open, from onCreate or from onLayersLoaded.
        drawingView.extraShapes.addAll(loadHistory("_globalStatesArray"));
        drawingView.items.addAll(loadHistory("_globalStatesArrayUndo"));
        if (drawingView.extraShapes.isEmpty()) {
            // The base entry is a blank canvas-sized bitmap named after the session, e.g.
            // "42-0-base" for session 42.
            drawingView.saveImageAsync(Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888),
                    sessionId + "-0-base");
        }
    }

    /** LoadLayersTask decoded the saved layer bitmaps; selected is the active one, if any. */
    void onLayersLoaded(Layer selected) {
        // A layer whose file was missing gets a blank bitmap of the canvas size.
        for (Layer layer : drawingView.layers) {
            if (layer.getBitmap() == null) {
                layer.setBitmap(Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
                layer.setCanvas(new Canvas(layer.getBitmap()));
            }
        }
        // With no active layer reported, the first in the list becomes active; the list is not
        // empty because it was filled from the saved layers.
        drawingView.setActiveLayer(selected != null ? selected : drawingView.layers.get(0));
        // History is loaded only now, after every layer has a bitmap.
        startHistory();
        drawingView.invalidate();
        if (panMenu != null) {
            panMenu.refresh();
        }
    }

    /** Units per pixel for the theme's unit (0 mm .. 6 mi, 7 px) at its dpi. */
    private void applyUnits() {
        // Project units per inch: 25.4 mm, 2.54 cm, 0.0254 m, 0.0000254 km, 1 in, 1/12 ft, 1/63360
        // mi.
        float perInch;
        switch (settings.getUnit()) {
            case 0: perInch = 25.4f; break;
            case 1: perInch = 2.54f; break;
            case 2: perInch = 0.0254f; break;
            case 3: perInch = 0.0000254f; break;
            case 4: perInch = 1f; break;
            case 5: perInch = 1f / 12f; break;
            case 6: perInch = 1f / 63360f; break;
            // Unit 7 (pixels) and any unknown value give 0, which makes pixelToUnit 1.
            default: perInch = 0f;
        }
        // A dpi of 0 or below counts as 1, so the division below never divides by zero.
        int dpi = Math.max(settings.getDpi(), 1);
        // For millimetres at 300 dpi: 25.4 / 300 ≈ 0.0847 mm per pixel.
        pixelToUnit = perInch == 0f ? 1f : perInch / dpi;
        scaleFactor = settings.getScale() > 0 ? settings.getScale() : 1f;
        // The theme keeps the factor alone: it reads back as 1 : factor.
        scaleFrom = 1;
        scaleTo = scaleFactor;
        // E.g. 0.0847 mm per pixel at a scale of 100 gives 8.47 mm per measured pixel.
        unitScale = pixelToUnit * scaleFactor;
    }

    /** Grid values kept per sketch by the grid dialog, as ints or floats. */
    private void loadGridValues() {
        gridEnabled = settings.isGridOn();
        MainMenuListener.readGridSizes(this);
        // A new Paint each time, so nothing from an earlier grid carries over.
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setStrokeWidth(settings.getGridLineWidth());
        gridPaint.setColor(settings.getGridColor());
    }

    /** The theme's paper is tiled over the layers with paperPaint. */
    private void setupPaper() {
        // reset drops the old shader and blend mode, so a paper id without a resource leaves a
        // plain paint.
        paperPaint.reset();
        int res = PaperTypes.getPaperResource(settings.getPaperId());
        if (res != 0) {
            Bitmap paper = BitmapFactory.decodeResource(getResources(), res);
            if (paper != null) {
                paperPaint.setShader(new BitmapShader(paper, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                // MULTIPLY darkens the layers by the paper's texture where it is drawn over them;
                // white paper pixels leave them unchanged.
                paperPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            }
        }
    }

    // ---- Toolbar ----

    private void setupToolbar() {
        // One ToolbarListener, holding this activity, is shared by every toolbar button's handler
        // and later by the shapes menu.
        ToolbarListener toolbarListener = new ToolbarListener(this);
        findViewById(R.id.ib_add_menu).setOnClickListener(new FirstGroupFirstToolClickListener(toolbarListener));
        findViewById(R.id.ib_shapes).setOnClickListener(new FirstGroupSecondToolClickListener(toolbarListener));
        findViewById(R.id.ib_brush_size).setOnClickListener(new FirstGroupThirdToolClickListener(toolbarListener));
        findViewById(R.id.ib_line_style).setOnClickListener(new FirstGroupFourthToolClickListener(toolbarListener));
        findViewById(R.id.ib_line_color).setOnClickListener(new FirstGroupFifthToolClickListener(toolbarListener));
        findViewById(R.id.ib_fill_color).setOnClickListener(new FirstGroupSixthToolClickListener(toolbarListener));
        findViewById(R.id.ib_eraser).setOnClickListener(new FirstGroupSharedToolClickListener(toolbarListener));
        findViewById(R.id.ib_dimensions).setOnClickListener(new SecondGroupFirstToolClickListener(toolbarListener));
        findViewById(R.id.ib_map_tools).setOnClickListener(new SecondGroupSecondToolClickListener(toolbarListener));
        findViewById(R.id.ib_text).setOnClickListener(new SecondGroupThirdToolClickListener(toolbarListener));
        findViewById(R.id.ib_eyedropper).setOnClickListener(new SecondGroupFourthToolClickListener(toolbarListener));
        findViewById(R.id.ib_file).setOnClickListener(new SecondGroupFifthToolClickListener(toolbarListener));
        findViewById(R.id.ib_canvas_move).setOnClickListener(new CanvasMoveToolClickListener(toolbarListener));
        findViewById(R.id.ib_canvas_rotate).setOnClickListener(new CanvasRotateToolClickListener(toolbarListener));
        actionButton.setOnClickListener(new CanvasGroupSharedToolClickListener(toolbarListener));
        // Kept for the BasicShapesMenu that selectTool builds on first use.
        subMenuListener = toolbarListener;
    }

    private ToolbarListener subMenuListener;

    /**
     * A toolbar button of one of the three groups: it is marked selected and its menu or tool is
     * opened. A second tap on the button of an open menu closes the menu.
     */
    void selectTool(View view, LinearLayout group) {
        // The button is highlighted even when this tap closes its menu.
        highlightToolButton(view, group);
        int id = view.getId();
        if (id == R.id.ib_add_menu) {
            if (addMenus[0] == null) {
                // Each menu is built on its first use and reused after; the add menu is given
                // vertMenu as it stands at that moment.
                addMenus[0] = new AddMenuView(this, new MainMenuListener(this), vertMenu);
            }
            toggleMenu(addMenus[0]);
        } else if (id == R.id.ib_shapes) {
            if (subMenus[0] == null) {
                subMenus[0] = new BasicShapesMenu(this, subMenuListener);
            }
            toggleMenu(subMenus[0]);
        } else if (id == R.id.ib_brush_size) {
            if (sizeMenu == null) {
                sizeMenu = new BrushSizeMenu(this, this);
            }
            toggleMenu(sizeMenu);
        } else if (id == R.id.ib_line_style) {
            if (styleMenu == null) {
                styleMenu = new StyleMenu(this, this, (int) dashLength);
            }
            toggleMenu(styleMenu);
        } else if (id == R.id.ib_line_color) {
            if (lineColorMenus[0] == null) {
                lineColorMenus[0] = new ColorPickerMenu(this, this,
                        (int) getResources().getDimension(R.dimen.icon_width));
            }
            toggleMenu(lineColorMenus[0]);
        } else if (id == R.id.ib_fill_color) {
            showFillOptions(view);
        } else if (id == R.id.ib_eraser) {
            // The eraser is a pen, not a menu: the flags are cleared, then the eraser brush is
            // loaded.
            resetTools();
            selectTool("eraser");
        } else if (id == R.id.ib_dimensions) {
            if (dimensionMenu == null) {
                dimensionMenu = new DimensionMenu(this, this, settings);
            }
            toggleMenu(dimensionMenu);
        } else if (id == R.id.ib_map_tools) {
            if (mapToolsMenu == null) {
                mapToolsMenu = new MapToolsMenu(this, this);
            }
            toggleMenu(mapToolsMenu);
        } else if (id == R.id.ib_text) {
            addTextSticker();
        } else if (id == R.id.ib_eyedropper) {
            showEyedropperOptions(view);
        } else if (id == R.id.ib_file) {
            if (fileMenu == null) {
                fileMenu = new FileMenu(this, this);
            }
            toggleMenu(fileMenu);
        } else if (id == R.id.ib_canvas_move) {
            if (panMenu == null) {
                panMenu = new PanMenu(this, this);
            }
            toggleMenu(panMenu);
            // The pan thumbnail gets the visible rectangle as soon as the menu is added;
            // onViewportChanged does nothing when this tap removed the menu.
            onViewportChanged();
        } else if (id == R.id.ib_canvas_rotate) {
            startRotate();
        } else if (id == R.id.ib_canvas_action) {
            resetView();
        }
    }

    /** Shows a menu above the toolbar, or removes it when it is already shown. */
    private void toggleMenu(View menu) {
        // closeMenus removes only the vertical popups; the toolbar menus are handled below.
        closeMenus();
        // A menu that already has a parent is on screen, so this tap takes it away.
        if (menu.getParent() != null) {
            mainLayout.removeView(menu);
            if (openMenu == menu) {
                openMenu = null;
            }
            return;
        }
        // Only one toolbar menu at a time: the one open before is removed, pinned or not.
        if (openMenu != null && openMenu != menu) {
            mainLayout.removeView(openMenu);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.hsv_toolbar);
        mainLayout.addView(menu, params);
        setOpenMenu(menu);
    }

    /** Removes a menu after a choice, unless it is pinned. */
    private void closeMenu(View menu, boolean pinned) {
        if (!pinned && menu != null) {
            mainLayout.removeView(menu);
            if (openMenu == menu) {
                openMenu = null;
            }
        }
    }

    void setOpenMenu(View menu) {
        openMenu = menu;
    }

    /**
     * Selects a pen by type name ("ballPen", "pencil", "shapes", ...): the brush saved for this
     * project under that name, else the type's defaults. The pen chooser lists the last used first.
     */
    void selectTool(String type) {
        // The outgoing brush is saved under its type before it is replaced, so switching back
        // restores its size and colour; before the view exists nothing is saved.
        if (brush != null && drawingView != null) {
            BrushUtils.saveBrush(brush, this, sketchId);
        }
        brush = loadBrush(type);
        applyBrush();
        // Moves the chosen type to the front: with {ballPen, pencil, inkPen, ...} and "inkPen" (i
        // = 2), entries 0..1 shift to 1..2 and inkPen becomes entry 0. A type not in the list,
        // such as "shapes", leaves the order as it is.
        for (int i = 0; i < tools.length; i++) {
            if (tools[i].equals(type)) {
                System.arraycopy(tools, 0, tools, 1, i);
                tools[0] = type;
                break;
            }
        }
        // onCreate reads this key next time, so the project reopens with this pen.
        preferences.edit().putString(sketchId + "_current_pen_type", type).apply();
        refreshToolbar();
    }

    private BrushSettings loadBrush(String type) {
        // Key <id>_<type>, e.g. "12_pencil".
        String json = preferences.getString(sketchId + "_" + type, null);
        BrushSettings loaded = null;
        if (json != null) {
            try {
                loaded = new Gson().fromJson(json, BrushSettings.class);
            } catch (RuntimeException e) {
                loaded = null;
            }
        }
        if (loaded == null && "pencil".equals(type) && !PencilRegistry.getPencils().isEmpty()) {
            // The pencil starts as the first of the project's pencils, as the brush editor lists them.
            return PencilRegistry.getPencils().get(0);
        }
        return loaded != null ? loaded : new BrushSettings(type);
    }

    /**
     * The brush takes the line colour (the eraser keeps its own) and sets the stroke paint as the
     * brush editor does: the eraser clears pixels, the other brushes paint the line colour at their
     * opacity, through their blur. Pencils and the blender draw with tips cut from their pattern.
     */
    private void applyBrush() {
        // Type 5 keeps its own colour. Every other type takes the line colour with its opacity as
        // alpha, e.g. opacity 128 on pure red gives a half-transparent red.
        if (brush.getBrushTypeId() != 5) {
            brush.setColor(lineColor);
            strokePaint.setXfermode(null);
            strokePaint.setColor(Color.argb(brush.getOpacity(), Color.red(lineColor), Color.green(lineColor),
                    Color.blue(lineColor)));
        } else {
            // CLEAR erases whatever the stroke covers on the layer.
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        strokePaint.setMaskFilter(new BlurMaskFilter(brush.getThickness(), brush.getBlurStyle()));
        // Never below 1, so a size of 0 still draws a 1 px line.
        baseStrokeWidth = Math.max(brush.getCurrentSize(), 1);
        strokePaint.setStrokeWidth(baseStrokeWidth);
        // The blender smears the layers under it: the view composes them at each touch-down.
        mixMode = brush.getBrushTypeId() == 8;
        if (brush.getBrushTypeId() == 2 || brush.getBrushTypeId() == 8) {
            // The pattern is read from its file in the app's files directory only when not yet in
            // memory; if it is still missing, one is generated.
            if (brush.getPatternBitmap() == null && brush.getPatternBitmapFileName() != null) {
                brush.setPatternBitmap(BitmapFactory.decodeFile(
                        new File(getFilesDir(), brush.getPatternBitmapFileName()).getPath()));
            }
            if (brush.getPatternBitmap() == null) {
                BrushUtils.generatePatternBitmap(this, brush, sketchId);
            }
            BrushUtils.generatePatterns(this, brush, strokePaint, brush.getCurrentSize(), patternSource);
        }
        // Null while onCreate runs, before the status bar exists.
        if (colorBar != null) {
            colorBar.setBrushSize(brush.getCurrentSize());
        }
    }

    public BrushSettings getBrushSettings() {
        return brush;
    }

    /** The pen chooser: one entry per pen type. */
    void showTools(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        Menu menu = popup.getMenu();
        // Item ids are indices into tools, but the click handler reads the title, which is the
        // type name.
        for (int i = 0; i < tools.length; i++) {
            menu.add(Menu.NONE, i, i, tools[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                resetTools();
                selectTool(item.getTitle().toString());
                return true;
            }
        });
        popup.show();
    }

    /** Marks one button selected; the button marked before is cleared. */
    void highlightToolButton(View button, View group) {
        // Only one button in the whole editor is shown selected at a time.
        if (highlightedButton != null) {
            highlightedButton.setSelected(false);
        }
        highlightedButton = button;
        if (button != null) {
            button.setSelected(true);
        }
    }

    /**
     * A tool from a shapes submenu: the button is highlighted and the tool flags start clean. In
     * the line menu the second button is the single line (the first, multiline, is started by
     * startMultiline); the other submenus' listeners set their own tool.
     */
    void selectMenuTool(View button, VertMenuView menu) {
        resetTools();
        highlightToolButton(button, menu);
        if (menu != null && menu == lineMenu && menu.contentLayout.indexOfChild(button) == 1) {
            lineTool = true;
        }
        // Shape tools draw with the shapes pen: unless the brush type id is already 6, selectTool
        // switches to it and saves the pen in use.
        if (brush.getBrushTypeId() != 6) {
            selectTool("shapes");
        }
        refreshToolbar();
    }

    /** The multiline: lines chained end to start until a new tool is chosen. */
    void startMultiline() {
        lineTool = true;
        polylineTool = true;
        chainMode = true;
        showFirstStepHint();
    }

    /** Clears every tool flag, so the next touch draws with the pen unless a tool is chosen. */
    void resetTools() {
        lineTool = polylineTool = vectorTool = curveTool = polygonTool = arrowTool = false;
        rectangleTool = rectDiagTool = rectCenterTool = false;
        isoRectDiagTool = isoRectCenterTool = rect3PointTool = rectTool = false;
        ovalDiagTool = ovalCenterTool = isoOvalDiagTool = isoOvalCenterTool = oval3PointTool = false;
        ovalTool = ellipseDiagTool = ellipseCenterTool = false;
        circleTool = false;
        arc3PointTool = arcTool = arcSelectTool = radiusTool = false;
        linearDimTool = angleDimTool = angularDimTool = angleArcTool = arcDimTool = false;
        cornerDimTool = radialDimTool = lengthTool = areaTool = false;
        moveTool = freeMoveTool = copyTool = selectionTool = rotateTool = false;
        fillTool = patternFillTool = fillMode = pickMode = mixMode = false;
        colorPickerTool = fillPickerTool = strokePickerTool = false;
        pickLineColor = pickFillColor = pickTextColor = false;
        rectActive = circleActive = ovalActive = starActive = gridActive = eraserActive = false;
        textActive = measureActive = angleActive = labelActive = cropActive = pencilActive = false;
        pickerActive = guideActive = dimensionActive = eyedropperActive = fillActive = false;
        gradientActive = false;
        circleMode = angleMode = arcMode = ovalMode = rectMode = false;
        chainMode = continuousMode = false;
        cornerSnap = arcSnap = false;
        multilineStarted = toolSelected = shapesMode = false;
        // The hint bar goes too, and the view drops any half-drawn shape; before the view exists
        // only the flags are cleared.
        clearHint();
        if (drawingView != null) {
            drawingView.resetShapeProgress();
        }
    }

    /** The status bar shows the pen's icon and width and the colours. */
    void refreshToolbar() {
        if (colorBar == null) {
            return;
        }
        // A brush without a label image keeps the previous icon and sample.
        int icon = brush.getLabelImageResource();
        if (icon != 0) {
            colorBar.setCurrentTool(getResources().getDrawable(icon), null, null);
            toolButton.setImageResource(icon);
            // The eyedropper tints this sample of the pen in the picked colour on the pen button.
            brushSample = BitmapFactory.decodeResource(getResources(), icon);
        }
        colorBar.setBrushSize(brush.getCurrentSize());
        refreshColorButtons();
    }

    /** Removes the shape submenus and add-menu popups, except keep. */
    void hideOtherMenus(VertMenuView keep) {
        // The array is built on each call, so popups created since the last call are included;
        // null slots are skipped.
        VertMenuView[] menus = {copyMenu, vertMenu, fillMenu, lineMenu, ovalMenu, rectMenu, circleMenu};
        for (VertMenuView menu : menus) {
            if (menu != null && menu != keep) {
                mainLayout.removeView(menu);
            }
        }
    }

    /** Removes the popups (shape submenus, add-menu popups); pinned menus stay. */
    void closeMenus() {
        hideOtherMenus(null);
    }

    /** Slides the layer panel out and removes the layer menu. */
    void closePanels() {
        if (layerPanel != null && layerPanelVisible) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The panel slides to the right edge with 15 dp still showing: densityDpi / 160 is the
            // dp scale, so at 480 dpi 45 px stay in view.
            layerPanel.setX(metrics.widthPixels - metrics.densityDpi / 160.0f * 15.0f);
            layerPanelVisible = false;
        }
        closeLayerMenu();
    }

    // The view closes what it covers when a stroke starts; pinned menus stay.
    void closeToolMenu() {
        closeMenus();
        // The add menu and shapes menu slots are emptied as well, so their next opening builds
        // fresh menus.
        if (addMenus[0] != null && !addMenus[0].isPinned()) {
            mainLayout.removeView(addMenus[0]);
            addMenus[0] = null;
        }
        if (subMenus[0] instanceof BasicShapesMenu && !((BasicShapesMenu) subMenus[0]).isPinned()) {
            mainLayout.removeView(subMenus[0]);
            subMenus[0] = null;
        }
    }

    /** A paper picked in the background's menu is tiled over the layers and kept in the theme. */
    @Override
    public void onPaperSelected(View itemView, Paper paper) {
        settings.setPaperId(paper.getId());
        setupPaper();
        modified = true;
        drawingView.invalidate();
    }

    void closeLayerMenu() {
        if (layerMenu != null) {
            mainLayout.removeView(layerMenu);
            layerMenu = null;
        }
    }

    void closeColorMenu() {
        // Only unpinned menus leave the layout; their slots keep the objects for reuse.
        if (lineColorMenus[0] != null && !lineColorMenus[0].pinned) {
            mainLayout.removeView(lineColorMenus[0]);
        }
        if (fillColorMenus[0] != null && !fillColorMenus[0].pinned) {
            mainLayout.removeView(fillColorMenus[0]);
        }
    }

    void closeSizeMenu() {
        if (sizeMenu != null && !sizeMenu.pinned) {
            mainLayout.removeView(sizeMenu);
        }
    }

    /**
     * Snap to grid, an option of the shape settings, is switched on the first time it is applied:
     * the canvas then snaps to the grid step.
     */
    void applyGridSnap() {
        snapToGrid = gridSnapOn;
        // The step is recomputed from the current grid size on each call.
        gridStep = drawingView.getGridStep(currentGridSize);
    }

    // ---- Layout getters ----

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    LinearLayout getToolbarLayout() {
        return toolbarLayout;
    }

    public SketchView getDrawingView() {
        return drawingView;
    }

    LayerPanel getLayersPanel() {
        return layerPanel;
    }

    LayerMenu getLayerMenu() {
        return layerMenu;
    }

    void setLayerMenu(LayerMenu menu) {
        layerMenu = menu;
    }

    public CopyPasteFrame getSelectionView() {
        return selectionView;
    }

    /**
     * A frame that was built but taken off the layout counts as inactive.
     */
    public boolean isSelectionActive() {
        return selectionView != null && selectionView.getParent() != null;
    }

    /** The visible layers flattened at the canvas size. */
    public Bitmap getCanvasBitmap() {
        return BrushUtils.flattenLayers(drawingView.layers, canvasWidth, canvasHeight);
    }

    /** The visible layers flattened into a bitmap of the given size (the pan thumbnail). */
    public Bitmap getScaledCanvasBitmap(int width, int height) {
        // Sizes below 1 are raised to 1, so a thumbnail that is not laid out yet still gets a
        // bitmap.
        return BrushUtils.flattenLayers(drawingView.layers, Math.max(width, 1), Math.max(height, 1));
    }

    // ---- Grid and units ----

    /** Pixels to the project's units, rounded to two decimals for the dialog fields. */
    float toDisplayUnits(float pixels) {
        // The drawing scale is not applied here, unlike in the hint. E.g. 1000 px in millimetres
        // at 300 dpi: 1000 × 0.084667 × 100 ≈ 8466.7, rounded to 8467, shown as 84.67.
        return Math.round(pixels * pixelToUnit * 100f) / 100f;
    }

    float fromDisplayUnits(float units) {
        // The inverse of toDisplayUnits, without the rounding.
        return units / pixelToUnit;
    }

    /** Puts the grid overlay over the canvas. */
    void showGrid() {
        // Built once and added back whenever it was taken off the layout.
        if (gridOverlay == null) {
            gridOverlay = new GridOverlay();
        }
        if (gridOverlay.getParent() == null) {
            canvasLayout.addView(gridOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        gridStep = drawingView.getGridStep(currentGridSize);
        drawingView.updateGrid();
    }

    /**
     * Draws the grid (the view's gridPath, see updateGrid) with gridPaint, following the canvas
     * zoom, scroll and rotation. It takes no touches.
     */
    private class GridOverlay extends View {
        GridOverlay() {
            super(main.this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (drawingView.gridPath == null) {
                return;
            }
            // Same transform as the canvas: the scroll, then the zoom, then a turn by -layerId
            // degrees about the view's pivot, clipped to the canvas.
            canvas.save();
            canvas.translate(-drawingView.getScrollX(), -drawingView.getScrollY());
            canvas.scale(drawingView.zoom, drawingView.zoom);
            canvas.rotate(-drawingView.layerId, drawingView.pivotX, drawingView.pivotY);
            canvas.clipRect(0, 0, canvasWidth, canvasHeight);
            canvas.drawPath(drawingView.gridPath, gridPaint);
            canvas.restore();
        }
    }

    // ---- Callbacks of the view ----

    void onZoomChanged() {
        // zoomLevel follows the view before the grid and the selection frame are told.
        zoomLevel = drawingView.zoom;
        refreshViewport();
    }

    /** The pan thumbnail shows the visible part of the canvas. */
    void onViewportChanged() {
        if (panMenu != null && panMenu.getParent() != null) {
            float zoom = drawingView.zoom;
            // Scroll offsets are in zoomed pixels, so dividing by zoom gives canvas pixels: at
            // zoom 2 and scrollX 400 the left edge is canvas x 200.
            panMenu.setViewRect(new RectF(drawingView.getScrollX() / zoom, drawingView.getScrollY() / zoom,
                    (drawingView.getScrollX() + drawingView.getWidth()) / zoom,
                    (drawingView.getScrollY() + drawingView.getHeight()) / zoom));
        }
    }

    void refreshViewport() {
        if (gridOverlay != null) {
            gridOverlay.invalidate();
        }
        if (transformListener != null) {
            transformListener.onScaleChanged(drawingView.zoom, drawingView.getScrollX(), drawingView.getScrollY());
        }
    }

    /** A pinch starts: popups close so they don't cover the canvas. */
    void onScaleStarted() {
        closeMenus();
    }

    /** An angle in degrees brought into 0..359. */
    int normalizeRotation(int angle) {
        // Adding 360 before the second modulo handles negatives: -30 % 360 is -30, plus 360 is
        // 330, and 330 % 360 stays 330.
        return ((angle % 360) + 360) % 360;
    }

    /**
     * A new stroke begins: the steps that were undone can't be redone any more, so their files
     * are deleted and the redo list is emptied.
     */
    void discardRedoSteps(ArrayList<HistoryStep> redo) {
        for (HistoryStep step : redo) {
            // The step files live in the app's files directory under each step's file name.
            File file = new File(getFilesDir(), step.getFileName());
            if (file.exists()) {
                file.delete();
            }
        }
        // The list is emptied even when a delete failed.
        redo.clear();
        modified = true;
    }

    /** The hint bar: the tool's name, and the length and angle of the vector when it has one. */
    void showHint(Vector2 vector, String name) {
        StringBuilder text = new StringBuilder(name);
        // A null or zero-length vector shows the tool name alone.
        if (vector != null && vector.length() > 0) {
            // The length goes through unitScale, so the drawing scale is included: 100 px at
            // 0.0847 mm per pixel and scale 100 reads 846.67 mm.
            text.append("  ").append(String.format(Locale.getDefault(), "%.2f",
                    vector.length() * unitScale)).append(BrushUtils.unitFor(settings.getUnit()));
            text.append("  ").append(Math.round(vector.angle())).append('°');
        }
        hintView.setText(text);
        hintView.setVisibility(View.VISIBLE);
    }

    void clearHint() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    void showFirstStepHint() {
        showHint(null, getString(R.string.hint_first_point));
    }

    void showSecondStepHint() {
        showHint(null, getString(R.string.hint_second_point));
    }

    /** A shape is committed: the next tap starts a new one. */
    void finishShape() {
        clearHint();
        multilineStarted = false;
    }

    /** A dimension is about to be committed onto the layer. */
    void prepareShapeCommit() {
        modified = true;
        clearHint();
    }

    /**
     * A selection outline (1 rectangle, 2 round, 3 free) was drawn: the selection frame opens over
     * it, in screen position.
     */
    void setSelection(Path path, int mode) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // An outline less than a pixel wide or high opens no frame.
        if (bounds.width() < 1 || bounds.height() < 1) {
            return;
        }
        // Only one frame at a time: an earlier one is taken off first.
        if (selectionView != null) {
            mainLayout.removeView(selectionView);
        }
        float zoom = drawingView.zoom;
        // The frame gets the current zoom, scroll, turn and pivot so it shows the area as the
        // canvas does; shapeItems.size() becomes its id, the index its rotated copies take in
        // onCopyUpdated.
        selectionView = new CopyPasteFrame(this, this, zoom, drawingView.getScrollX(), drawingView.getScrollY(),
                bounds, shapeItems.size(), drawingView.layerId, drawingView.pivotX, drawingView.pivotY, path, mode,
                new PointF());
        // The frame is placed by its top-left corner, which sits one side margin outside the
        // selection.
        float margin = getResources().getDimension(R.dimen.copy_frame_sides_margin);
        int[] canvasPos = new int[2];
        int[] mainPos = new int[2];
        drawingView.getLocationInWindow(canvasPos);
        mainLayout.getLocationInWindow(mainPos);
        // The frame sizes itself to the selection and its margins: margins past the layout's right
        // and bottom keep a frame larger than the room it is added in whole.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = params.bottomMargin = -Short.MAX_VALUE;
        mainLayout.addView(selectionView, params);
        // Canvas coordinates times zoom minus scroll give view coordinates, e.g. left 100 at zoom
        // 2 with scrollX 50 is 150 px into the view; the window offsets and the margin are then
        // applied.
        selectionView.setX(bounds.left * zoom - drawingView.getScrollX() + canvasPos[0] - mainPos[0] - margin);
        selectionView.setY(bounds.top * zoom - drawingView.getScrollY() + canvasPos[1] - mainPos[1] - margin);
    }

    /** The line and fill colour buttons show the current colours. */
    void refreshColorButtons() {
        if (brush != null && brush.getBrushTypeId() != 5) {
            // The brush's colour is taken as the line colour, except for type 5.
            lineColor = brush.getColor();
        }
        if (colorBar != null) {
            colorBar.setLineColor(lineColor);
            if (drawingView != null) {
                colorBar.setFillColor(drawingView.currentFillColor);
            }
        }
    }

    /** The line colour of the next strokes; it joins the recent colours. */
    void setLineColor(int color) {
        lineColor = color;
        if (brush.getBrushTypeId() != 5) {
            brush.setColor(color);
        }
        applyBrush();
        previewPaint.setColor(color);
        // Every line colour, chosen from a menu or picked from the canvas, joins the recent
        // colours.
        colorHistory.addColor(color);
        refreshColorButtons();
    }

    /** The fill colour of the fill tool and of filled shapes; a transparent one fills no shape. */
    void setFillColor(int color) {
        drawingView.currentFillColor = color;
        // colorChanged is true only for a fill with some opacity, so alpha 0 turns filled shapes
        // off.
        drawingView.colorChanged = Color.alpha(color) != 0;
        colorHistory.addColor(color);
        refreshColorButtons();
    }

    /** A text sticker was tapped (null: none): it takes colours picked from the canvas. */
    void selectTextSticker(TextStickerView sticker) {
        // The touch that picks the text colour from the canvas keeps the sticker.
        if (sticker != null || !pickTextColor) {
            textBox = sticker;
        }
    }

    /**
     * The text sticker's colour picker asks for a colour from the canvas: the sticker stays
     * selected and the next tap on the canvas takes its colour for the text.
     */
    void pickTextColorFromCanvas(boolean keepSelection) {
        // Without keepSelection the sticker is let go and no pick starts.
        if (!keepSelection) {
            textBox = null;
            return;
        }
        // resetTools clears pickTextColor as well, so the pick flags are raised after it.
        resetTools();
        pickTextColor = true;
        colorPickerTool = true;
        eyedropperActive = true;
        pickMode = true;
    }

    public void addHistoryStep(HistoryStep step) {
        drawingView.extraShapes.add(step);
        modified = true;
    }

    public void setChanged(boolean changed) {
        modified = changed;
    }

    // ---- Layers ----

    /** A layer added from the layer panel gets a bitmap of the canvas size. */
    void setupLayer(Layer layer) {
        if (layer.getBitmap() == null) {
            layer.setBitmap(Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
            layer.setCanvas(new Canvas(layer.getBitmap()));
        }
        if (!drawingView.layers.contains(layer)) {
            // New layers go to index 0 of the list.
            drawingView.layers.add(0, layer);
        }
        modified = true;
        drawingView.invalidate();
    }

    /** Deletes the history steps (and their files) of a removed layer, then saves the history. */
    void deleteLayerHistory(Layer layer) {
        ArrayList[] lists = {drawingView.extraShapes, drawingView.items};
        for (ArrayList list : lists) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                HistoryStep step = (HistoryStep) it.next();
                if (step.getLayerId() == layer.getLayerId()) {
                    File file = new File(getFilesDir(), step.getFileName());
                    // A step leaves the list when its file is gone or could be deleted; if the
                    // delete fails, the step stays.
                    if (!file.exists() || file.delete()) {
                        it.remove();
                    }
                }
            }
        }
        // SaveStatesTask gets the undo list together with the layers.
        new SaveStatesTask(this, drawingView.extraShapes, drawingView.layers, sketchId).execute();
    }

    /** After a layer is removed the canvas shows the remaining layers. */
    void updateLayerControls() {
        modified = true;
        if (drawingView.layers.isEmpty()) {
            // The view always keeps at least one layer.
            drawingView.addLayer();
        }
        drawingView.invalidate();
        if (panMenu != null) {
            panMenu.refresh();
        }
    }

    // ---- Add menu (MainMenuListener) ----

    /** The fill tool: a tap floods the closed area with the fill colour. */
    void handleFill(View view) {
        resetTools();
        fillTool = true;
        highlightToolButton(view, null);
    }

    void showFillOptions(View view) {
        if (fillColorMenus[0] == null) {
            fillColorMenus[0] = new FillColorMenu(this, new FillListener(), drawingView);
        }
        toggleMenu(fillColorMenus[0]);
    }

    /** The texture tool: a tap fills the closed area with the hatch pattern. */
    void applyTexture(View view) {
        resetTools();
        // selectTool comes after resetTools and before the flag, since resetTools would clear
        // patternFillTool.
        selectTool("hatch");
        patternFillTool = true;
        highlightToolButton(view, null);
    }

    void showTextureOptions(View view) {
        // The dialog works on a hatch brush loaded fresh from preferences; onHatchSelected saves
        // what it returns.
        new HatchSettingsDialog(this, loadBrush("hatch"), strokePaint, this).show();
    }

    @Override
    public void onHatchSelected(BrushSettings hatch) {
        BrushUtils.saveBrush(hatch, this, sketchId);
        // The hatch replaces the current brush only when the current brush is of the same type.
        if (brush.getBrushTypeId() == hatch.getBrushTypeId()) {
            brush = hatch;
            applyBrush();
        }
    }

    /** The canvas zoom is typed in percent. */
    void showZoomDialog() {
        // A new dialog each time; the field holds it only while it is shown.
        zoomDialog = new InputBarDialog(this, R.layout.input_bar_dim_rad);
        final EditText value = zoomDialog.findViewById(R.id.et_value);
        // Shown in percent: a zoom of 1.5 reads 150.
        value.setText(String.valueOf((int) (drawingView.zoom * 100)));
        zoomDialog.findViewById(R.id.ib_accept_values).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    float zoom = Float.parseFloat(value.getText().toString()) / 100f;
                    if (zoom > 0) {
                        // Applied as a step from the current zoom, like a pinch about the view's middle.
                        drawingView.scrollScaled(zoom / drawingView.zoom, drawingView.getWidth() / 2, drawingView.getScrollX(),
                                drawingView.getHeight() / 2, drawingView.getScrollY(), true);
                        drawingView.invalidate();
                        refreshViewport();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(main.this, R.string.no_valid_val, Toast.LENGTH_SHORT).show();
                }
                // Closed after any input, valid or not.
                zoomDialog.dismiss();
                zoomDialog = null;
            }
        });
        zoomDialog.show();
    }

    /** Canvas rotation: a drag turns the canvas about its pivot, a tap on the pivot resets it. */
    void startRotate() {
        resetTools();
        rotateTool = true;
        actionMode = 2;
    }

    /**
     * The rotated copies: angle step, count and start angle, for the canvas (frame null) or for a
     * selection frame.
     */
    void showRotateOptions(View anchor, CopyPasteFrame frame) {
        if (rotationMenu == null) {
            rotationMenu = new RotationMenu(this, this);
        }
        // Toggled like the toolbar menus, so a second request closes the rotation menu; the frame
        // is recorded either way.
        toggleMenu(rotationMenu);
        rotatedFrame = frame;
        updateRotatedCopies();
    }

    @Override
    public void onAngleChanged(int angle) {
        rotationStep = angle;
        updateRotatedCopies();
        drawingView.invalidate();
    }

    @Override
    public void onCountChanged(int count) {
        rotationCount = count;
        // More than one copy turns radial mirroring on.
        mirrorRadial = count > 1;
        updateRotatedCopies();
        drawingView.invalidate();
    }

    @Override
    public void onStartChanged(int startAngle) {
        rotationStart = startAngle;
        updateRotatedCopies();
        drawingView.invalidate();
    }

    /** The magnifier was switched on: the canvas is redrawn without leftovers of the last touch. */
    void showMagnifier() {
        magnifierEnabled = true;
        clearHint();
        drawingView.invalidate();
    }

    /** Zoom to fit and no rotation. */
    void resetView() {
        // layerId is the turn in degrees here, as GridOverlay uses it; 0 undoes any rotation.
        drawingView.layerId = 0;
        // The opening view: the longer side fitted to the display and the canvas centred on it.
        DisplayMetrics metrics = drawingView.getMetrics();
        // Fit by the longer side: a 2000 x 1000 canvas on a 1080 px wide display gives 1080 / 2000
        // = 0.54.
        float fit = canvasHeight > canvasWidth ? metrics.heightPixels / (float) canvasHeight : metrics.widthPixels / (float) canvasWidth;
        drawingView.scrollScaled(fit, 0, 0, 0, 0, false);
        if (canvasWidth >= canvasHeight) {
            // Centres on the other axis: that canvas at 0.54 is 540 px high, so on a 2280 px high
            // display (2280 - 540) / 2 = 870 and the scroll is -870.
            drawingView.scrollTo(0, -(int) (metrics.heightPixels - canvasHeight * fit) / 2);
        } else {
            drawingView.scrollTo(-(int) (metrics.widthPixels - canvasWidth * fit) / 2, 0);
        }
        if (transformListener != null) {
            // An open selection frame is told the turn is back to 0.
            transformListener.onRotationChanged(0, drawingView.pivotX, drawingView.pivotY);
        }
        refreshViewport();
        drawingView.invalidate();
    }

    // ---- Eyedropper and text ----

    /** The eyedropper: the next tap on the canvas takes its colour for the line, fill or text. */
    private void showEyedropperOptions(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        // Item ids 0, 1 and 2 are the targets startColorPick takes.
        popup.getMenu().add(Menu.NONE, 0, 0, R.string.line_color);
        popup.getMenu().add(Menu.NONE, 1, 1, R.string.fill_color);
        popup.getMenu().add(Menu.NONE, 2, 2, R.string.text_color);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startColorPick(item.getItemId());
                return true;
            }
        });
        popup.show();
    }

    /** The next tap on the canvas takes its colour for the line (0), the fill (1) or the text (2). */
    private void startColorPick(int target) {
        resetTools();
        pickLineColor = target == 0;
        pickFillColor = target == 1;
        pickTextColor = target == 2;
        colorPickerTool = true;
        // The view keeps the sampled colour as the fill colour unless the eyedropper is on.
        eyedropperActive = target != 1;
        fillActive = target == 1;
        pickMode = true;
    }

    private void addTextSticker() {
        TextStickerView sticker = new TextStickerView(this, this, dimTextSize, lineColor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(sticker, params);
        // The new sticker becomes the one that colours picked from the canvas go to.
        textBox = sticker;
    }

    /** A rect in the main layout to the screen coordinates of the canvas view. */
    private RectF toView(RectF rect) {
        int[] canvasPos = new int[2];
        int[] mainPos = new int[2];
        drawingView.getLocationInWindow(canvasPos);
        mainLayout.getLocationInWindow(mainPos);
        RectF view = new RectF(rect);
        // Offsetting by main minus canvas position maps main-layout coordinates into the view's:
        // with the layout at y 0 and the canvas at y 120, a top of 300 becomes 180.
        view.offset(mainPos[0] - canvasPos[0], mainPos[1] - canvasPos[1]);
        return view;
    }

    /**
     * Puts a bitmap drawn at screen scale, turned by rotation degrees about its centre, onto the
     * active layer in a rect of the canvas view; the view maps it to the canvas.
     */
    private void commitBitmap(Bitmap bitmap, int alpha, float rotation, RectF viewRect) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            // createBitmap with a rotation grows to the turned bounds, so the rect is rebuilt
            // around the old centre at the new size.
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            viewRect = new RectF(viewRect.centerX() - turned.getWidth() / 2f, viewRect.centerY() - turned.getHeight() / 2f,
                    viewRect.centerX() + turned.getWidth() / 2f, viewRect.centerY() + turned.getHeight() / 2f);
            bitmap = turned;
        }
        drawingView.drawBitmapToLayer(bitmap, alpha, viewRect);
        modified = true;
    }

    @Override
    public void onTextConfirmed(int originX, int originY, PointF textOrigin, String text, float textSize, int color,
                                float width, float height, float rotation, View container, boolean bold, boolean italic) {
        // The text is drawn as the sticker shows it: in a bitmap of the sticker's size, from the
        // text origin, wrapped at the given width; the sticker's box and turn place it.
        if (text != null && !text.isEmpty() && width >= 1 && container.getWidth() > 0 && container.getHeight() > 0) {
            // The bitmap matches the sticker's container, so the text lands where the sticker
            // showed it.
            Bitmap bitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setTextSize(textSize);
            // The style flags combine: bold and italic together give BOLD_ITALIC.
            int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
            TextStickerView.drawMultilineText(canvas, paint, textOrigin.x, textOrigin.y, textOrigin.x + width, text);
            commitBitmap(bitmap, 255, rotation, toView(new RectF(container.getX(), container.getY(),
                    container.getX() + container.getWidth(), container.getY() + container.getHeight())));
        }
        // The sticker is removed whether or not any text was drawn.
        removeSticker(container);
    }

    @Override
    public void onTextCancelled(View container) {
        removeSticker(container);
    }

    private void removeSticker(View container) {
        View sticker = container;
        // Walks up from the given view to the child of mainLayout, so the whole sticker is removed
        // rather than an inner view.
        while (sticker != null && sticker.getParent() != mainLayout && sticker.getParent() instanceof View) {
            sticker = (View) sticker.getParent();
        }
        if (sticker != null) {
            mainLayout.removeView(sticker);
        }
        if (textBox == sticker) {
            textBox = null;
        }
    }

    // ---- Inserted images (StickerView) ----

    private void insertImage(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(this, R.string.image_not_loaded, Toast.LENGTH_SHORT).show();
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Fits the image into half the display's shorter side, keeping its ratio: a 4000 x 2000
        // image on a 1080 x 2280 display gets side 540 and ratio 0.135, so 540 x 270.
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
        float ratio = Math.min(side / (float) bitmap.getWidth(), side / (float) bitmap.getHeight());
        int width = Math.max((int) (bitmap.getWidth() * ratio), 1);
        int height = Math.max((int) (bitmap.getHeight() * ratio), 1);
        StickerView sticker = new StickerView(this, width, height, bitmap, this);
        // The sticker has the size it is built with; its handles sit in its edges.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(sticker, params);
    }

    @Override
    public void onRemove(View v) {
        mainLayout.removeView(v);
    }

    @Override
    public void onCapture(View v, Bitmap dest, int alpha, float rotationDegrees, RectF rectF) {
        // dest is already turned by rotationDegrees.
        commitBitmap(dest, alpha, 0, toView(rectF));
        mainLayout.removeView(v);
    }

    // ---- Selection frame (CopyPasteFrame) ----

    @Override
    public void onSaveBitmap(Bitmap bitmap) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The pictures folder of app-specific external storage when there is one, else the
        // internal files directory; the name is a random UUID.
        File file = new File(dir != null ? dir : getFilesDir(), UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(this, file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * OK: the copy, as the frame shows it (already turned), goes onto the active layer; the frame
     * stays for another paste.
     */
    @Override
    public void onTextCopied(Bitmap bitmap, float rotation, RectF bounds, RelativeLayout layout) {
        commitSelection(bitmap, bounds, layout, new PointerInfo(drawingView.layerId,
                new PointF(drawingView.pivotX, drawingView.pivotY)));
    }

    /** OK with rotated copies: the copies go onto the active layer. */
    @Override
    public void onTextOk(ToolHolder holder, int id, RelativeLayout container) {
        commitSelection(holder.getTool().getBitmap(), holder.getTool().getBounds(), container, holder.getOptions());
    }

    @Override
    public void onCopyStarted() {
        closeMenus();
    }

    /** The copy moved: the view draws its rotated copies at the new place. */
    @Override
    public void onCopyUpdated(ToolHolder holder, int id) {
        if (holder.getOptions() == null) {
            // No rotated copies: the frame shows the copy itself.
            return;
        }
        // The view draws the copies in canvas coordinates; the frame gives them in the layout.
        RectF view = toView(holder.getTool().getBounds());
        float zoom = drawingView.zoom;
        // The inverse of the screen mapping: view coordinates plus scroll, divided by zoom, give
        // canvas coordinates.
        holder.getTool().setBounds(new RectF((view.left + drawingView.getScrollX()) / zoom,
                (view.top + drawingView.getScrollY()) / zoom, (view.right + drawingView.getScrollX()) / zoom,
                (view.bottom + drawingView.getScrollY()) / zoom));
        // A known id replaces its slot; any other id appends.
        if (id >= 0 && id < shapeItems.size()) {
            shapeItems.set(id, holder);
        } else {
            shapeItems.add(holder);
        }
        drawingView.invalidate();
    }

    @Override
    public void onCopyChanged(ToolHolder holder, int id) {
        onCopyUpdated(holder, id);
    }

    @Override
    public void onCancelSelection(CopyPasteFrame frame, int id) {
        mainLayout.removeView(frame);
        // The frame's floating menu and compass button live in other parents and are removed from
        // them.
        mainLayout.removeView(frame.floatingMenu);
        toolbarLayout.removeView(frame.compassButton);
        if (frame == selectionView) {
            // Only the main selection frame clears the shared copies and the transform listener.
            closeSelection();
        }
    }

    /** The copy is put down once more and the frame stays for another. */
    @Override
    public void onDuplicate(CopyPasteFrame frame) {
        ToolHolder holder = frame.getCopyResult();
        // Without rotated copies the copy is put down once, with the canvas's current turn and
        // pivot.
        commitSelection(holder.getTool().getBitmap(), holder.getTool().getBounds(), frame.rootLayout,
                holder.getOptions() != null ? holder.getOptions()
                        : new PointerInfo(drawingView.layerId, new PointF(drawingView.pivotX, drawingView.pivotY)));
    }

    @Override
    public void onRotateRequested(CopyPasteFrame frame) {
        showRotateOptions(frame, frame);
    }

    /** Cut and delete: the selected area of the active layer is cleared, as one undo step. */
    @Override
    public void onPathSelected(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Cut order: the overlay canvas is wiped and given the base bitmap, the outline is then
        // cleared on drawCanvas, and only then is the region within the outline's bounds saved.
        drawingView.overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawingView.overlayCanvas.drawBitmap(drawingView.baseBitmap, 0, 0, null);
        Paint clear = new Paint();
        clear.setStyle(Paint.Style.FILL);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawingView.drawCanvas.drawPath(path, clear);
        drawingView.dirtyRect.set(bounds);
        drawingView.saveVisibleRegion(false);
        modified = true;
        drawingView.invalidate();
    }

    @Override
    public void setAdjustListener(TransformListener listener) {
        transformListener = listener;
    }

    private void closeSelection() {
        if (selectionView != null) {
            mainLayout.removeView(selectionView);
            selectionView = null;
        }
        // The rotated copies belong to the frame, so they go with it.
        shapeItems.clear();
        transformListener = null;
        drawingView.invalidate();
    }

    // ---- Status bar ----

    @Override
    public void onBrushStatusClick(boolean isClipped) {
        // The brush editor edits the brush saved under projectId_<type>; save it first.
        BrushUtils.saveBrush(brush, this, sketchId);
        // brush_name carries the type name used in the key <id>_<type>.
        Intent intent = new Intent(this, BrushRedactor.class);
        intent.putExtra("brush_name", brush.getBrushTypeName());
        intent.putExtra("project_id", sketchId);
        startActivityForResult(intent, REQUEST_BRUSH_EDITOR);
    }

    @Override
    public void onCurrentToolClick(boolean isClipped) {
        showTools(colorBar);
    }

    /** The colour dialog's pick-from-canvas button (StatusBarView's onPickFromCanvas). */
    @Override
    public void onFillColorReset(boolean isClipped) {
        startColorPick(1);
    }

    @Override
    public void onFillColorSelected(int color, boolean isClipped) {
        setFillColor(color);
    }

    @Override
    public void onLineColorReset(boolean isClipped) {
        startColorPick(0);
    }

    @Override
    public void onLineColorSelected(int color, boolean isClipped) {
        setLineColor(color);
    }

    @Override
    public void onRedo(boolean isClipped) {
        drawingView.redo();
    }

    @Override
    public void onUndo(boolean isClipped) {
        drawingView.undo();
    }

    // ---- Brush size and line style ----

    @Override
    public void onBrushSelected(int size, boolean pinned, View v) {
        onSizeChanged(size);
        closeMenu(sizeMenu, pinned);
    }

    @Override
    public void onSizeChanged(int size) {
        // The size lives in the brush, so it is saved per pen type with it.
        brush.setCurrentSize(size);
        applyBrush();
    }

    @Override
    public void onSolidClick(boolean pinned) {
        // Solid clears both dash flags; dashed and dash-dot exclude each other.
        dashedLine = false;
        dashDotLine = false;
        closeMenu(styleMenu, pinned);
    }

    @Override
    public void onDashClick(boolean pinned) {
        dashedLine = true;
        dashDotLine = false;
        closeMenu(styleMenu, pinned);
    }

    @Override
    public void onDashDotClick(boolean pinned) {
        dashedLine = false;
        dashDotLine = true;
        closeMenu(styleMenu, pinned);
    }

    @Override
    public void onDashSizeChanged(int size, boolean pinned) {
        dashLength = size;
        closeMenu(styleMenu, pinned);
    }

    // ---- Colours ----

    @Override
    public void onPickerColorSelected(int color, boolean pinned) {
        setLineColor(color);
        closeMenu(lineColorMenus[0], pinned);
    }

    @Override
    public void onColorSelected(int color, boolean pinned) {
        setLineColor(color);
        closeMenu(lineColorMenus[0], pinned);
    }

    @Override
    public void onPickFromCanvas(boolean pinned) {
        closeMenu(lineColorMenus[0], pinned);
        startColorPick(0);
    }

    /** FillColorMenu's callbacks: the fill colour (its onColorSelected clashes with the line one). */
    private class FillListener implements FillColorMenu.Listener {
        @Override
        public void onColorChanged(int color, boolean pinned) {
            // A colour change keeps the fill menu open; a confirmed choice below closes it unless
            // it is pinned.
            setFillColor(color);
        }

        @Override
        public void onPickFromCanvas(boolean pinned) {
            closeMenu(fillColorMenus[0], pinned);
            startColorPick(1);
        }

        @Override
        public void onColorSelected(int color, boolean pinned) {
            setFillColor(color);
            closeMenu(fillColorMenus[0], pinned);
        }
    }

    // ---- Dimensions and measures ----

    @Override
    public void onLinearDimClick(boolean pinned, View view) {
        resetTools();
        linearDimTool = true;
        dimensionActive = true;
        // selectTool loads the "dim" brush; of the tool flags it can only change mixMode, through
        // applyBrush, so the flags above stay.
        selectTool("dim");
        closeMenu(dimensionMenu, pinned);
    }

    @Override
    public void onArcDimClick(boolean pinned, View view) {
        resetTools();
        // The arc dimension raises both angle dimension flags along with angleMode.
        angleDimTool = true;
        angularDimTool = true;
        angleMode = true;
        dimensionActive = true;
        selectTool("dim");
        closeMenu(dimensionMenu, pinned);
    }

    @Override
    public void onRadiusDimClick(boolean pinned, View view) {
        resetTools();
        radialDimTool = true;
        angleMode = true;
        dimensionActive = true;
        selectTool("dim");
        closeMenu(dimensionMenu, pinned);
    }

    @Override
    public void onAreaClick(boolean pinned, View view) {
        resetTools();
        // Area and odometer are measuring tools that keep the current pen, unlike the dimensions.
        areaTool = true;
        measureActive = true;
        closeMenu(mapToolsMenu, pinned);
    }

    @Override
    public void onOdometerClick(boolean pinned, View view) {
        resetTools();
        lengthTool = true;
        measureActive = true;
        closeMenu(mapToolsMenu, pinned);
    }

    @Override
    public void onVectorClick(boolean pinned, View view) {
        resetTools();
        // The vector is drawn as an arrow; its bearing is turned by angleOffset from the compass.
        vectorTool = true;
        arrowTool = true;
        measureActive = true;
        closeMenu(mapToolsMenu, pinned);
    }

    /** No map service is built in: the map app of the device is asked to open. */
    @Override
    public void onGoogleMapClick(boolean pinned) {
        try {
            // A geo URI at 0,0 asks a map app to open; without one a toast says so.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_map_app, Toast.LENGTH_SHORT).show();
        }
        closeMenu(mapToolsMenu, pinned);
    }

    @Override
    public void onCompassClick(boolean pinned) {
        closeMenus();
    }

    @Override
    public void onDragMoved(int posX, int posY) {
    }

    @Override
    public void onItemsSelected(ArrayList selected, boolean pinned, int mode) {
        angleOffset = mode;
        // pasteCompass places the dial at mapToolsMenu's posX and posY.
        pasteCompass(selected);
        closeMenu(mapToolsMenu, pinned);
        drawingView.invalidate();
    }

    @Override
    public void onPanned(float dX, float dY) {
        // The thumbnail's delta is in canvas pixels and is scaled by zoom for scrollBy: 10 at zoom
        // 3 scrolls 30 px.
        drawingView.scrollBy((int) (dX * drawingView.zoom), (int) (dY * drawingView.zoom));
        refreshViewport();
    }

    // ---- File menu ----

    @Override
    public void onSave(boolean pinned) {
        // With no result intent the editor stays open after saving.
        closeMenu(fileMenu, pinned);
        saveProject(null);
    }

    @Override
    public void onClean(boolean pinned) {
        closeMenu(fileMenu, pinned);
        new AlertDialog.Builder(this, R.style.RoundedDialog)
                .setMessage(R.string.start_new)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the active layer is cleared.
                        drawingView.clearActiveLayer();
                        modified = true;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void onInfo(boolean pinned) {
        closeMenu(fileMenu, pinned);
        String unit = BrushUtils.unitFor(settings.getUnit());
        // E.g. 3000 x 2000 px in millimetres at 300 dpi and no scale reads 254.0 x 169.33 mm, 300
        // dpi, 1.0 : 1.0.
        String message = canvasWidth + " x " + canvasHeight + " px\n"
                + toDisplayUnits(canvasWidth) + " x " + toDisplayUnits(canvasHeight) + " " + unit + "\n"
                + settings.getDpi() + " dpi\n" + scaleFrom + " : " + scaleTo;
        new AlertDialog.Builder(this, R.style.RoundedDialog)
                .setTitle(projectName)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The image is written as a PNG where FileBrowser points. */
    @Override
    public void onExport(boolean pinned) {
        closeMenu(fileMenu, pinned);
        // FileBrowser offers this name, e.g. "Garden.png" for a project named Garden.
        currentFileName = projectName + ".png";
        Intent intent = new Intent(this, FileBrowser.class);
        intent.putExtra("MIMETYPE", "image/png");
        startActivityForResult(intent, REQUEST_EXPORT);
    }

    /** A picture is picked, turned in GalleryActivity, and inserted as an image. */
    @Override
    public void onPic(boolean pinned) {
        closeMenu(fileMenu, pinned);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PICTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.image_not_loaded, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onShare(View v, boolean pinned) {
        closeMenu(fileMenu, pinned);
        BrushUtils.startExport(this, drawingView.layers, canvasWidth, canvasHeight, null, projectName);
    }

    @Override
    public void onAppSettings(boolean pinned) {
        closeMenu(fileMenu, pinned);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- Saving ----

    /**
     * Saves the project (BrushUtils.saveProject): with a result intent the editor then returns to
     * the project list (SaveAndFinishTask), else it stays open (SaveWithDialogTask).
     */
    void saveProject(Intent resultIntent) {
        BrushUtils.saveBrush(brush, this, sketchId);
        // The pen type is stored so the project reopens with it.
        preferences.edit().putString(sketchId + "_current_pen_type", brush.getBrushTypeName()).apply();
        // The grid switch is copied into the theme before the theme is handed to the task.
        settings.setGridEnabled(gridEnabled);
        // The preview is flattened on this thread before the task starts.
        Bitmap preview = BrushUtils.flattenLayersScaled(drawingView.layers, canvasWidth, canvasHeight);
        if (resultIntent != null) {
            new SaveAndFinishTask(this, preview, drawingView.extraShapes, drawingView.items, drawingView.layers,
                    settings, pencilSet, colorHistory, sketchId, resultIntent).execute();
        } else {
            new SaveWithDialogTask(this, preview, drawingView.extraShapes, drawingView.items, drawingView.layers,
                    settings, pencilSet, colorHistory, sketchId, false).execute();
            // modified is cleared as soon as the task is started, not when it finishes.
            modified = false;
        }
    }

    /** Back saves the project and returns its id to the project list. */
    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("project_id", sketchId);
        // super.onBackPressed is not called; the editor leaves through SaveAndFinishTask, and the
        // project list rereads this id from the result.
        saveProject(result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed, the editor's name no longer names the file that the browser offers.
        currentFileName = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The brush editor's answer is handled whatever its result code or data, by rereading the
        // brush from preferences.
        if (requestCode == REQUEST_BRUSH_EDITOR) {
            // The brush editor saved the brush (and the pencils) for this project.
            brush = loadBrush(brush.getBrushTypeName());
            applyBrush();
            refreshToolbar();
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (requestCode == REQUEST_IMAGE) {
            // A document Uri from a picker, or folder and file from FileBrowser.
            Bitmap bitmap = null;
            try {
                // A picker Uri is used before any browser extras.
                if (data.getData() != null) {
                    bitmap = BrushUtils.loadScaledBitmap(this, data.getData(), canvasWidth, canvasHeight, metrics);
                } else if (data.getStringExtra("file") != null) {
                    // A browser answer gives a folder and a file name, joined into one path.
                    bitmap = BrushUtils.decodeSampledFile(this, data.getStringExtra("folder") + File.separator
                            + data.getStringExtra("file"), canvasWidth, canvasHeight);
                }
            } catch (IOException e) {
                bitmap = null;
            }
            insertImage(bitmap);
        } else if (requestCode == REQUEST_PICTURE && data.getData() != null) {
            Intent gallery = new Intent(this, GalleryActivity.class);
            gallery.setData(data.getData());
            // The picked Uri goes on to GalleryActivity, whose result comes back under
            // REQUEST_GALLERY with a private file name.
            startActivityForResult(gallery, REQUEST_GALLERY);
        } else if (requestCode == REQUEST_GALLERY) {
            // A missing file name or an unreadable file inserts nothing and shows the load toast.
            insertImage(readPrivateImage(data.getStringExtra("filename")));
        } else if (requestCode == REQUEST_EXPORT && data.getStringExtra("file") != null) {
            File file = new File(data.getStringExtra("folder"), data.getStringExtra("file"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The export writes the visible layers flattened at the full canvas size.
                getCanvasBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                Toast.makeText(this, file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** GalleryActivity's result: a JPEG wrapped in an ObjectOutputStream in a private file. */
    private Bitmap readPrivateImage(String fileName) {
        if (fileName == null) {
            return null;
        }
        // As with the layer files, the bytes after the object stream header are decoded;
        // decodeStream returns null for unreadable data.
        try (FileInputStream in = openFileInput(fileName); ObjectInputStream stream = new ObjectInputStream(in)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- Hatch patterns ----

    /**
     * One tile of a hatch: patternWidth x patternHeight, a line every tile at angle * 45 degrees,
     * currentSize wide, in the paint's colour (stroke style 1 dashed, 2 dash-dot). A hatch made
     * from an image uses its pattern bitmap instead.
     */
    public static Bitmap makePatternBitmap(BrushSettings hatch, Paint paint) {
        // Each side is at least 2 px.
        int width = Math.max(hatch.getPatternWidth(), 2);
        int height = Math.max(hatch.getPatternHeight(), 2);
        if (hatch.getPatternBitmap() != null) {
            // An image hatch is scaled to the tile size and gets no line.
            return Bitmap.createScaledBitmap(hatch.getPatternBitmap(), width, height, true);
        }
        Bitmap tile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        // The lines take the paint's colour, black without a paint.
        line.setColor(paint != null ? paint.getColor() : Color.BLACK);
        line.setStrokeWidth(Math.max(hatch.getCurrentSize(), 1));
        if (hatch.getStrokeStyle() == 1) {
            // Dashed is 4 on, 4 off; dash-dot is 6 on, 3 off, 2 on, 3 off.
            line.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
        } else if (hatch.getStrokeStyle() == 2) {
            line.setPathEffect(new DashPathEffect(new float[]{6, 3, 2, 3}, 0));
        }
        // The diagonals are drawn once more a tile away, so the lines meet across tile edges.
        switch (((hatch.getAngle() % 4) + 4) % 4) {
            case 0:
                canvas.drawLine(0, height / 2f, width, height / 2f, line);
                break;
            case 1:
                for (int k = -1; k <= 1; k++) {
                    canvas.drawLine(k * width, height, (k + 1) * width, 0, line);
                }
                break;
            case 2:
                canvas.drawLine(width / 2f, 0, width / 2f, height, line);
                break;
            default:
                for (int k = -1; k <= 1; k++) {
                    canvas.drawLine(k * width, 0, (k + 1) * width, height, line);
                }
                break;
        }
        return tile;
    }

    // ---- Shapes, dimensions and measures ----

    /**
     * The compass panel's OK: its dial (paths and the heading label, in panel coordinates) goes
     * onto the active layer where the panel stood. Its heading (angleOffset) turns the bearings
     * that the vector tool writes.
     */
    private void pasteCompass(ArrayList shapes) {
        RectF bounds = new RectF();
        RectF one = new RectF();
        for (Object o : shapes) {
            StrokeState stroke = (StrokeState) o;
            if (stroke.getPath() != null) {
                stroke.getPath().computeBounds(one, true);
                bounds.union(one);
            }
        }
        // Nothing is pasted without any path, or when the map menu was never built.
        if (bounds.isEmpty() || mapToolsMenu == null) {
            return;
        }
        // The bitmap starts at the panel's origin and reaches the right and bottom bounds plus 4
        // px: a right bound of 200.3 gives ceil 201, so a width of 205.
        int width = (int) Math.ceil(bounds.right) + 4;
        int height = (int) Math.ceil(bounds.bottom) + 4;
        Bitmap dial = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dial);
        for (Object o : shapes) {
            StrokeState stroke = (StrokeState) o;
            if (stroke.getPath() != null && stroke.getPaint() != null) {
                canvas.drawPath(stroke.getPath(), stroke.getPaint());
            } else if (stroke.getSettings() != null) {
                TextLabel label = stroke.getSettings();
                drawingView.drawCenteredText(canvas, label.getText(), label.getPosition().x, label.getPosition().y,
                        label.getPaint());
            }
        }
        // The dial lands where the compass panel stands, in main-layout coordinates mapped to the
        // view.
        float left = mapToolsMenu.posX;
        float top = mapToolsMenu.posY;
        commitBitmap(dial, 255, 0, toView(new RectF(left, top, left + width, top + height)));
    }

    // ---- Layers, selection, text and images ----

    /** The selection frame that asked for rotated copies (RotationMenu), or null. */
    CopyPasteFrame rotatedFrame;

    /**
     * The bottom layer of a new canvas, in the theme's background colour. Its name "background"
     * keeps it last in the layer panel, where it is neither moved nor edited.
     */
    void addBackgroundLayer() {
        drawingView.addLayer();
        // Reads the layer at index 0 as the one just added; onCreate calls this while the list is
        // empty.
        Layer background = drawingView.layers.get(0);
        background.setName("background");
        background.getCanvas().drawColor(settings.getBackgroundColor());
    }

    /**
     * The rotated copies of the frame that asked for them: the canvas turn about its pivot, then
     * rotationCount - 1 copies rotationStep apart from rotationStart. The view previews them.
     */
    private void updateRotatedCopies() {
        // Nothing is previewed once the frame has left the layout or none asked.
        if (rotatedFrame == null || rotatedFrame.getParent() == null) {
            return;
        }
        PointerInfo info = new PointerInfo(drawingView.layerId, new PointF(drawingView.pivotX, drawingView.pivotY));
        info.setRepeat(rotationStep, rotationStart, rotationCount);
        rotatedFrame.textData = info;
        // The copies are then placed like a moved copy, in the frame's slot of shapeItems.
        onCopyUpdated(rotatedFrame.getCopyResult(), rotatedFrame.getId());
    }

    /**
     * The copy goes onto the active layer through SaveSelectionTask, which writes its undo step:
     * bounds (in the main layout) are mapped to the canvas, the copy is drawn turned as info says
     * into the view's scratch bitmap and from there onto the layer.
     */
    private void commitSelection(Bitmap bitmap, RectF bounds, RelativeLayout frameLayout, PointerInfo info) {
        // If the active layer is locked the copy is refused with a toast and the frame stays.
        for (Layer layer : drawingView.layers) {
            if (layer.isActive() && layer.isLocked()) {
                Toast.makeText(this, R.string.layer_is_locked, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The scratch canvas is cleared before the task draws the copy into it.
        drawingView.bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The task runs on saveExecutor, behind any history write already queued there.
        new SaveSelectionTask(this, drawingView, bitmap, drawingView.zoom, toView(bounds), canvasWidth, canvasHeight,
                drawingView.overlayBitmap, drawingView.baseBitmap, drawingView.drawCanvas, drawingView.bitmapCanvas,
                drawingView.activeLayerIndex, (int) sketchId, frameLayout, info).executeOnExecutor(saveExecutor);
    }
}
