/*
 * A movable, resizable and rotatable selection frame laid over the drawing canvas that lifts a
 * region of the canvas bitmap, lets it be transformed and hands the result back through
 * SelectionCallbacks. The constructor sizes the frame from the selection bounds and the current
 * zoom. setupViews then builds the dashed outline and wires every button and touch handler.
 * startSelection cuts the pixels under the frame out of the canvas bitmap, optionally masked by
 * the selection path, and swaps the copy/cut/delete controls for transform controls. Resizing,
 * flipping, rotating and recolouring change the held bitmap or the frame size, and getCopyResult
 * renders that state into a rotated square bitmap with bounds for the listener. Zoom, pan and
 * canvas rotation reach the frame through a TransformListener registered with the listener.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.compass.CompassButton;
import app.dialog.ColorPickerDialog;
import app.drawing.PersistedBitmap;
import app.drawing.PointerInfo;
import callbacks.ColorCallback;
import com.sylelor.sketchbox.sketch.menu.CopyScaleMenu;
import com.sylelor.sketchbox.sketch.menu.RotationMenu;
import com.sylelor.sketchbox.sketch.menu.VertMenuView;

public class CopyPasteFrame extends RelativeLayout {


    /**
     * Frame size, margins included, at the moment the image was fixed by setBitmap or
     * startSelection; later scale factors are measured against it.
     */
    private float baseWidth;
    private float baseHeight;
    private TransformListener transformListener;
    /**
     * Finger offset from the frame centre during a rotate gesture, recomputed on every touch
     * event.
     */
    float touchDx;
    float touchDy;
    RotationMenu sketchMenu;
    /**
     * Last result built by getCopyResult or buildCopyResult; each build replaces it.
     */
    ToolHolder copyResult;
    public CompassButton compassButton;
    public CopyScaleMenu floatingMenu;
    public RelativeLayout rootLayout;
    private FrameLayout multiRotateFrame;
    private FrameLayout flipHorFrame;
    private FrameLayout flipVertFrame;
    private FrameLayout sizeAnchorFrame;
    private ImageButton copyPasteButton;
    private FrameLayout copyPasteFrame;
    private ImageButton cancelButton;
    private FrameLayout cutFrame;
    private FrameLayout deleteFrame;

    private FrameLayout okFrame;
    /**
     * Selection bounds in canvas coordinates as given to the constructor; setupViews uses its
     * top-left corner to move basePath to the origin.
     */
    private RectF originalBounds = new RectF();
    /**
     * Space around the image inside the frame on each side, in pixels, read from resources in the
     * constructor.
     */
    private float sideMargin = 0f;
    private DisplayMetrics metrics;
    /**
     * Outline drawn by the dashed overlay: basePath stretched to the frame's content, shifted by
     * the margin and scaled by the zoom.
     */
    private Path selectionPath;

    /**
     * Ratio of the current content size to the content size at baseWidth/baseHeight, recomputed by
     * updateSelectionPath.
     */
    private float scaleX;
    private float scaleY;
    /**
     * basePath is the selection shape moved to start at the origin in canvas units and is flipped
     * along with the image; copyPath keeps the shape in its given canvas coordinates and is what
     * delete and cut report.
     */
    private Path basePath;
    private Path copyPath;
    private VertMenuView actionMenu;
    /**
     * Canvas rotation and its pivot; startSelection turns the canvas bitmap back by this angle
     * before clipping.
     */
    private float pivotX;
    private float pivotY;
    private float rotationAngle;
    /**
     * Capture style for startSelection: 1 takes the plain rectangle, 2 and 3 also clear the pixels
     * outside basePath.
     */
    private int mode;

    private FrameLayout rotateFrame;

    private boolean menuShown;
    private TextView degreeText;

    private RelativeLayout textLayout;
    private ImageView backImage;
    private int viewId;
    /**
     * Smallest content size the resize handle allows, margins not included.
     */
    static int minWidth = 100;
    static int minHeight = 100;
    /**
     * Current frame size with margins, written into textLayout's layout params whenever it
     * changes.
     */
    private float frameWidth;
    private float frameHeight;
    /**
     * Distance the resize handle moved since the previous touch event, in raw screen pixels.
     */
    private int dragDx;
    private int dragDy;
    /**
     * Frame rotation in whole degrees, set by the rotate handle and applied when the result is
     * rendered.
     */
    private float rotationDegrees;
    /**
     * Offset placed before the image when it is saved; a zero offset saves the bitmap unchanged.
     */
    private PointF pasteOffset;
    /**
     * Flipped on each startSelection call; while true, resize, rotate and scale-menu changes push
     * new results to the listener.
     */
    private boolean selectionActive = false;
    boolean isEditing = false;

    public PointF getPasteOffset() {
        return pasteOffset;
    }

    PointerInfo textData;
    private Context context;
    public SelectionCallbacks listener;
    /**
     * Colour last applied by recolouring, used as the colour picker's starting value.
     */
    private int colorValue;

    /**
     * Frame size is the selection bounds times the zoom plus a margin on each side; bounds of 100
     * by 50 at zoom 2 with a margin of 20 give 240 by 140. The path is copied twice so basePath
     * can be normalised and flipped while copyPath keeps the original coordinates. setupViews must
     * run last because it reads the sizes, paths and zoom set here.
     */
    CopyPasteFrame(Context context, SelectionCallbacks listener, float scale,
               float offsetX, float offsetY, RectF bounds, int id,
               float rotationAngle, float pivotX, float pivotY, Path path, int mode, PointF pasteOffset) {
        super(context);

        this.scaleX = 1;
        this.scaleY = 1;

        basePath = new Path();
        copyPath = new Path();
        this.pasteOffset = new PointF();
        // A ViewGroup skips its own drawing by default; clearing the flag lets invalidate() redraw
        // this frame.
        setWillNotDraw(false);
        originalBounds.set(bounds);
        this.pasteOffset.set(pasteOffset);
        this.context = context;
        this.viewId = id;

        this.listener = listener;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rotationAngle = rotationAngle;
        this.pivotX = pivotX;
        this.pivotY = pivotY;

        this.basePath.set(path);
        this.copyPath.set(path);
        this.mode = mode;
        colorValue = main.ModifierState.getColor();


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this frame as root attaches the layout to it and returns the frame
        // itself, so rootLayout.getX()/getY() are the frame's position in its parent.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.copy_container, this);
        metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        textLayout = rootLayout.findViewById(R.id.rl_text_layout);
        sideMargin = getResources().getDimension(R.dimen.copy_frame_sides_margin);
        frameHeight = bounds.height() * scale + sideMargin * 2;
        frameWidth = bounds.width() * scale + sideMargin * 2;

        setupViews();
    }

    /**
     * Canvas pan offsets and zoom, first set by the constructor and later updated through the
     * TransformListener; startSelection uses them to map the frame onto canvas pixels.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    private float scale = 1;

    /**
     * Rebuilds the outline for a frame of w by h. The factors compare content sizes without
     * margins: a base frame of 240 with a margin of 20 has content 200, so a new width of 340
     * gives 300 / 200 = 1.5. basePath is stretched by these factors, moved inside the margin and
     * then zoomed around the margin corner so it lines up with the image on screen.
     */
    private void updateSelectionPath(float w, float h) {
        scaleX = (w - getResources().getDimension(R.dimen.copy_frame_sides_margin) * 2) / (baseWidth - getResources().getDimension(R.dimen.copy_frame_sides_margin) * 2);
        scaleY = (h - getResources().getDimension(R.dimen.copy_frame_sides_margin) * 2) / (baseHeight - getResources().getDimension(R.dimen.copy_frame_sides_margin) * 2);

        // Starting again from basePath each time keeps repeated resizes from compounding.
        selectionPath.set(basePath);
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY);
        selectionPath.transform(scaleMatrix);
        selectionPath.offset(sideMargin, sideMargin);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale, getResources().getDimension(R.dimen.copy_frame_sides_margin), getResources().getDimension(R.dimen.copy_frame_sides_margin));

        selectionPath.transform(matrix);
    }

    private Bitmap bitmap;

    /**
     * Returns a new mirrored copy of the source: type 1 mirrors top to bottom, type 2 left to
     * right, and any other type returns null.
     */
    public static Bitmap flipBitmap(Bitmap source, int type) {
        Matrix matrix = new Matrix();
        if (type == 1) {
            matrix.preScale(1f, -1f);
        } else if (type == 2) {
            matrix.preScale(-1f, 1f);
        } else {
            return null;
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Mirrors the path in place around the centre of a w by h box and returns the same object, so
     * src itself changes. Type 1 flips vertically and type 2 horizontally; for other types the
     * matrix stays the identity.
     */
    public static Path flipPath(Path src, int type, float w, float h) {
        Matrix matrix = new Matrix();
        if (type == 1) {
            matrix.setScale(1f, -1f, w/2, h/2);
        } else if (type == 2) {
            matrix.setScale(-1f, 1f,w/2, h/2);
        }
        src.transform(matrix);
        return src;
    }

    /**
     * Mirrors the held image left to right together with its outline, then reports the new result;
     * nothing happens before an image is held.
     */
    private void onFlipHorizontal(View selection, View view) {
        if (bitmap != null) {
            bitmap = flipBitmap(bitmap, 2);
            backImage.setImageBitmap(bitmap);
            if (basePath != null) {
                // basePath has no margins and no zoom, so it is mirrored within the content size in
                // canvas units. The outline is rebuilt afterwards so it follows the flipped path.
                basePath = flipPath(basePath, 2, (baseWidth - 2 * sideMargin) / scale, (baseHeight - 2 * sideMargin) / scale);
                updateSelectionPath(frameWidth, frameHeight);
                selection.invalidate();
            }
            // The listener gets a freshly rendered result so that its copy matches the flipped
            // image.
            listener.onCopyChanged(getCopyResult(), getId());
        }
    }
    /**
     * Same steps as the horizontal flip, but top to bottom, using type 1 for both the bitmap and
     * the path.
     */
    private void onFlipVertical(View selection, View view) {
        if (bitmap != null) {
            bitmap = flipBitmap(bitmap, 1);
            backImage.setImageBitmap(bitmap);
            if (basePath != null) {
                basePath = flipPath(basePath, 1, (baseWidth - 2 * sideMargin) / scale, (baseHeight - 2 * sideMargin) / scale);
                updateSelectionPath(frameWidth, frameHeight);
                selection.invalidate();
            }
            listener.onCopyChanged(getCopyResult(), getId());
        }
    }

    private void onMultiRotateClick(View view) {
        listener.onRotateRequested(this);
    }

    /**
     * The id passed is viewId, the same value getId returns.
     */
    private void onCancelClick(View view) {
        listener.onCancelSelection(this, viewId);
    }

    /**
     * Renders the current state first. For an image selection (no textData) the listener receives
     * the rotated bitmap, the angle and its bounds. With textData set, a second rendering from
     * buildCopyResult goes to onTextOk instead.
     */
    private void onOkClick(View view) {
        ToolHolder result = getCopyResult();
        PersistedBitmap pb = result.getTool();
        if (textData == null) {
            listener.onTextCopied(pb.getBitmap(), rotationDegrees, pb.getBounds(), rootLayout);
        } else {
            listener.onTextOk(buildCopyResult(), viewId, rootLayout);
        }
    }

    /**
     * Captures the pixels under the frame now (endSelect is false), tells the listener a copy
     * began and puts the action button into the toolbar. Unlike cut, the source outline is not
     * reported.
     */
    private void onCopyPasteClick(View view) {
        startSelection(1, false);
        listener.onCopyStarted();
        showFreeSelectButton();
    }

    /**
     * Reports the selection outline in its original canvas coordinates and closes the frame
     * without capturing any pixels.
     */
    private void onDeleteClick(View view) {
        listener.onPathSelected(copyPath);
        listener.onCancelSelection(this, viewId);
    }

    /**
     * Runs the same steps as copy and then reports the outline. Because the pixels are captured
     * first, the copy still holds the original content.
     */
    private void onCutClick(View view) {
        startSelection(1, false);
        listener.onCopyStarted();
        listener.onPathSelected(copyPath);
        showFreeSelectButton();
    }

    /**
     * Sizes the content layout to the frame, registers the transform listener, builds the outline
     * overlay and attaches the button and touch handlers. The handlers read fields of this frame
     * when they run, so they see the current paths, sizes and bitmap rather than the values at
     * setup time.
     */
    private void setupViews() {

        PreferenceManager.getDefaultSharedPreferences(context);

        ViewGroup.LayoutParams params = textLayout.getLayoutParams();
        params.width = (int) frameWidth;
        params.height = (int) frameHeight;
        textLayout.setLayoutParams(params);

        // Receives canvas rotation and zoom changes so that startSelection and updateSelectionPath
        // work with the current canvas transform.
        TransformListener copyListener = new TransformListener() {
            @Override
            public void onRotationChanged(float rotation, float pivotX, float pivotY) {
                CopyPasteFrame.this.rotationAngle = rotation;
                CopyPasteFrame.this.pivotX = pivotX;
                CopyPasteFrame.this.pivotY = pivotY;
            }

            @Override
            public void onScaleChanged(float scale, float offsetX, float offsetY) {
                CopyPasteFrame.this.scale = scale;
                CopyPasteFrame.this.offsetX = offsetX;
                CopyPasteFrame.this.offsetY = offsetY;
            }
        };

        transformListener = copyListener;
        listener.setAdjustListener(copyListener);
        degreeText = (TextView) findViewById(R.id.tv_degree);
        backImage = (ImageView) findViewById(R.id.iv_back);
        // Dashed outline in the current drawing colour: 15 px dashes with 10 px gaps, 2 px wide.
        final Paint outlinePaint = new Paint();

        outlinePaint.setColor(main.ModifierState.getColor());
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setPathEffect(new DashPathEffect(new float[]{15f, 10f}, 0f));
        outlinePaint.setDither(true);

        int[] coord = new int[2];
        backImage.getLocationInWindow(coord);

        selectionPath = new Path();
        // Moves basePath so the selection's top-left corner sits at the origin; bounds starting at
        // (300, 200) shift every point by (-300, -200). startSelection relies on this when it
        // paints basePath as a mask into a bitmap the size of the clip.
        Matrix normalize = new Matrix();
        normalize.postTranslate(-originalBounds.left, -originalBounds.top);
        basePath.transform(normalize);
        selectionPath.set(basePath);
        selectionPath.offset(getResources().getDimension(R.dimen.copy_frame_sides_margin),
                        getResources().getDimension(R.dimen.copy_frame_sides_margin));
        Matrix matrix = new Matrix();
        // Zooming around the margin corner keeps the margin itself fixed while the shape grows
        // with the canvas zoom.
        matrix.postScale(scale, scale, getResources().getDimension(R.dimen.copy_frame_sides_margin),
                        getResources().getDimension(R.dimen.copy_frame_sides_margin));

        selectionPath.transform(matrix);

        // Overlay that only strokes selectionPath; after updateSelectionPath changes the path,
        // callers invalidate this view to show it.
        View view = new View(context) {
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                canvas.drawPath(selectionPath, outlinePaint);
                canvas.restore();
            }
        };
        RelativeLayout selectionBounds = (RelativeLayout) findViewById(R.id.rl_selection_borders);
        selectionBounds.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        copyPasteButton = (ImageButton) findViewById(R.id.ib_copy_paste);
        cancelButton = (ImageButton) rootLayout.findViewById(R.id.iv_cancel);

        rotateFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_text_rotate);
        copyPasteFrame = (FrameLayout) findViewById(R.id.fl_copy_paste);
        okFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_ok);
        FrameLayout cancelFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_cancel);
        cutFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_text_cut);
        deleteFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_text_delete);

        sizeAnchorFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_size_anchor);

        multiRotateFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_multy_rotate);
        flipHorFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_flip_hor);
        flipVertFrame = (FrameLayout) rootLayout.findViewById(R.id.fl_flip_vert);

        // This is textLayout's own params object, shared with the resize handler; changing its
        // width and height and setting it back resizes the frame.
        final ViewGroup.LayoutParams layoutParams = textLayout.getLayoutParams();

        flipHorFrame.setOnClickListener((View view2) -> { onFlipHorizontal(view, view2); });
        flipVertFrame.setOnClickListener((View view2) -> { onFlipVertical(view, view2); });
        multiRotateFrame.setOnClickListener((View view2) -> { onMultiRotateClick(view2); });
        cancelFrame.setOnClickListener((View view2) -> { onCancelClick(view2); });
        okFrame.setOnClickListener((View view2) -> { onOkClick(view2); });
        copyPasteFrame.setOnClickListener((View view2) -> { onCopyPasteClick(view2); });
        deleteFrame.setOnClickListener((View view2) -> { onDeleteClick(view2); });
        cutFrame.setOnClickListener((View view2) -> { onCutClick(view2); });

        // Resize handle: each move adds the finger's movement since the previous event to the
        // current layout size, clamps it to the minimum and rebuilds the outline.
        sizeAnchorFrame.setOnTouchListener(new View.OnTouchListener() {

            PointF startPoint;
            PointF lastPoint;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        float mx = event.getRawX();
                        float my = event.getRawY();
                        // With grid snapping the raw point is converted to canvas units, rounded
                        // to the grid and scaled back; zoom 2, step 10 and raw x 57 give 28.5,
                        // which rounds to 3 steps, so x becomes 60.
                        if (((main) context).snapToGrid) {
                            float xx = event.getRawX() / scale;
                            float yy = event.getRawY() / scale;
                            mx = Math.round(xx / ((main) context).gridStep) * ((main) context).gridStep * scale;
                            my = Math.round(yy / ((main) context).gridStep) * ((main) context).gridStep * scale;
                        }
                        startPoint = new PointF(mx, my);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        if (((main) context).snapToGrid) {
                            float xx = event.getRawX() / scale;
                            float yy = event.getRawY() / scale;
                            mx = Math.round(xx / ((main) context).gridStep) * ((main) context).gridStep * scale;
                            my = Math.round(yy / ((main) context).gridStep) * ((main) context).gridStep * scale;
                        }
                        lastPoint = new PointF(mx, my);
                        // This delta is measured from the previous event, not from the start of
                        // the drag, because startPoint moves to the current point right after.
                        dragDx = -(int) (startPoint.x - lastPoint.x);
                        dragDy = -(int) (startPoint.y - lastPoint.y);
                        startPoint = new PointF(mx, my);

                        // Minimum content plus both margins; with a margin of 20 the frame is
                        // never narrower than 140.
                        float minW = minWidth + sideMargin * 2;
                        float minH = minHeight + sideMargin * 2;

                        // textLayout.getWidth() is the size from the last layout pass, so each
                        // move adds the new delta to the last laid-out size.
                        frameWidth = (textLayout.getWidth() + dragDx) < minW ? minW : textLayout.getWidth() + dragDx;
                        frameHeight = (textLayout.getHeight() + dragDy) < minH ? minH : textLayout.getHeight() + dragDy;

                        updateSelectionPath(frameWidth, frameHeight);

                        layoutParams.width = (int) frameWidth;
                        layoutParams.height = (int) frameHeight;

                        textLayout.setLayoutParams(layoutParams);
                        textLayout.invalidate();

                        break;
                }
                // Results are pushed only after a capture; before that, resizing only changes the
                // frame.
                if (selectionActive) {
                    listener.onCopyUpdated(getCopyResult(), viewId);
                }
                return true;
            }
        });

        rotateFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Finger offset from the frame's centre. The angle below is taken from this
                // vector, so the frame turns to follow the finger around its middle. The raw
                // point is on the screen and getX/Y in the parent, whose place is taken off.
                int[] parent = new int[2];
                ((View) getParent()).getLocationOnScreen(parent);
                touchDx = event.getRawX() - parent[0] - getWidth() / 2 - getX();
                touchDy = event.getRawY() - parent[1] - getHeight() / 2 - getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The degree label is visible only while the finger is down.
                        degreeText.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // atan(dy/dx) is turned into an angle from 0 to 360 measured clockwise
                        // from the right, since screen y points down. dx 10, dy 10 gives 45; dx
                        // 10, dy -10 gives -45 + 360 = 315; dx -10, dy -10 gives 45 + 180 = 225;
                        // dx -10, dy 10 gives -45 + 180 = 135. When either offset is exactly zero
                        // no case matches and the previous angle stays.
                        if (touchDx > 0 && touchDy > 0) {
                            rotationDegrees = Double.valueOf(Math.atan(Double.parseDouble(Float.valueOf(touchDy / touchDx).toString())) * (180 / Math.PI)).floatValue();
                        } else if (touchDx > 0 && touchDy < 0) {
                            rotationDegrees = Double.valueOf(Math.atan(Double.parseDouble(Float.valueOf(touchDy / touchDx).toString())) * (180 / Math.PI)).floatValue() + 360f;
                        } else if (touchDx < 0 && touchDy < 0) {
                            rotationDegrees = Double.valueOf(Math.atan(Double.parseDouble(Float.valueOf(touchDy / touchDx).toString())) * (180 / Math.PI)).floatValue() + 180f;
                        } else if (touchDx < 0 && touchDy > 0) {
                            rotationDegrees = Double.valueOf(Math.atan(Double.parseDouble(Float.valueOf(touchDy / touchDx).toString())) * (180 / Math.PI)).floatValue() + 180f;
                        }
                        // Rounding to whole degrees makes the snap windows below exact: 358, 359,
                        // 1 and 2 become 0, 88 to 92 become 90, and the same holds around 180 and
                        // 270.
                        rotationDegrees = Math.round(rotationDegrees);
                        // snap to the nearest right angle when within 3 degrees of it
                        rotationDegrees = (rotationDegrees > 357 && rotationDegrees < 360) || (rotationDegrees > 0 && rotationDegrees < 3) ? 0 : rotationDegrees;
                        rotationDegrees = (rotationDegrees > 87 && rotationDegrees < 93) ? 90 : rotationDegrees;
                        rotationDegrees = (rotationDegrees > 177 && rotationDegrees < 183) ? 180 : rotationDegrees;
                        rotationDegrees = (rotationDegrees > 267 && rotationDegrees < 273) ? 270 : rotationDegrees;

                        // Rotates the whole frame view about its pivot, which is its centre by
                        // default.
                        setRotation(rotationDegrees);
                        degreeText.setText(String.valueOf(Math.round(rotationDegrees)) + "°");
                        // Counter-rotating the label keeps its text upright while the frame turns.
                        degreeText.setRotation(-rotationDegrees);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        degreeText.setVisibility(View.INVISIBLE);
                        break;
                }
                // Sent on every touch event while a capture is active, including down and up, so
                // the listener also gets the final angle on release.
                if (selectionActive) {
                    listener.onCopyChanged(getCopyResult(), viewId);
                }
                return true;
            }
        });
    }

    /**
     * Shows or hides the floating scale menu. The menu and its listeners are built once and kept,
     * so a later open reuses the same instance and places it again with the rules below.
     */
    private void toggleMenu() {
        if (!menuShown) {
            menuShown = true;

            if (floatingMenu == null) {
                CopyScaleMenu.ScaleListener menuListener = new CopyScaleMenu.ScaleListener() {
                    final ViewGroup.LayoutParams layoutParams = textLayout.getLayoutParams();
                    @Override
                    public void onScaleXY(int val) {
                        if (selectionActive) {
                            // Values from the menu count as percent, and the sign picks grow or
                            // shrink: 150 gives kf 0.5 and 1.5 times the base size, -150 gives 0.5
                            // times, and 100 or -100 give the base size.
                            float kf = (Math.abs(val) - 100) / 100f;
                            // Both sides scale from baseWidth/baseHeight, which include the
                            // margins, so the margin part grows and shrinks with the image here.
                            frameWidth = val > 0 ? baseWidth * (1 + kf) : baseWidth * (1 - kf);
                            frameHeight = val > 0 ? baseHeight * (1 + kf) : baseHeight * (1 - kf);
                            updateSelectionPath(frameWidth, frameHeight);
                            layoutParams.width = (int) frameWidth;
                            layoutParams.height = (int) frameHeight;
                            textLayout.setLayoutParams(layoutParams);
                            textLayout.invalidate();
                            listener.onCopyUpdated(getCopyResult(), viewId);
                        }
                    }

                    @Override
                    public void onScaleY(int val) {
                        if (selectionActive) {
                            float kf = (Math.abs(val) - 100) / 100f;
                            frameHeight = val > 0 ? baseHeight * (1 + kf) : baseHeight * (1 - kf);
                            layoutParams.width = (int) frameWidth;
                            layoutParams.height = (int) frameHeight;
                            updateSelectionPath(frameWidth, frameHeight);
                            textLayout.setLayoutParams(layoutParams);
                            textLayout.invalidate();
                            listener.onCopyUpdated(getCopyResult(), viewId);
                        }
                    }

                    @Override
                    public void onScaleX(int val) {
                        if (selectionActive) {
                            float kf = (Math.abs(val) - 100) / 100f;
                            frameWidth = val > 0 ? baseWidth * (1 + kf) : baseWidth * (1 - kf);
                            layoutParams.width = (int) frameWidth;
                            layoutParams.height = (int) frameHeight;
                            updateSelectionPath(frameWidth, frameHeight);
                            textLayout.setLayoutParams(layoutParams);
                            textLayout.invalidate();
                            listener.onCopyUpdated(getCopyResult(), viewId);
                        }
                    }
                };

                floatingMenu = new CopyScaleMenu(context, menuListener);

                // Drag handler for the menu: dX and dY keep the menu's offset from the finger at
                // touch-down, so the menu moves with the finger without jumping to it.
                floatingMenu.setOnTouchListener(new View.OnTouchListener() {
                    float dX, dY;

                    @Override
                    public boolean onTouch(View view, MotionEvent ev) {
                        switch (ev.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                dX = floatingMenu.posX - ev.getRawX();
                                dY = floatingMenu.posY - ev.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                floatingMenu.posX = (int) (ev.getRawX() + dX);
                                floatingMenu.posY = (int) (ev.getRawY() + dY);
                                view.setX(floatingMenu.posX);
                                view.setY(floatingMenu.posY);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
            }

            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int[] coord = new int[2];
            getLocationInWindow(coord);
            // Menu size worked out from dimensions: one icon high plus two margins and the picker
            // height, three icons wide plus four margins.
            int h = (int) (getResources().getDimension(R.dimen.icon_width_2) + getResources().getDimension(R.dimen.text_frame_sides_margin) * 2 + getResources().getDimension(R.dimen.num_picker_hieght));
            int w = (int) (getResources().getDimension(R.dimen.icon_width_2) * 3 + getResources().getDimension(R.dimen.text_frame_sides_margin) * 4);

            // A menu wider than the frame is centred over it, unless that would cross the left
            // screen edge, where it starts at the frame's left plus a margin, or the right edge,
            // where its right side ends a margin short of the frame's right. A narrower menu is
            // simply centred.
            if (w >= getWidth()) {
                if (coord[0] - ((w - getWidth()) / 2) < 0) {
                    layout.leftMargin = coord[0] + (int) getResources().getDimension(R.dimen.copy_frame_sides_margin);
                } else if (coord[0] + getWidth() + ((w - getWidth()) / 2) > ((main) context).getDrawingView().getMetrics().widthPixels) {
                    layout.leftMargin = coord[0] - (w - getWidth()) - (int) getResources().getDimension(R.dimen.text_frame_sides_margin);
                } else {
                    layout.leftMargin = coord[0] - ((w - getWidth()) / 2);
                }
            } else {
                layout.leftMargin = coord[0] + ((getWidth() - w) / 2);
            }

            // Placed above the frame when there is room, otherwise just below it.
            if (coord[1] - h > 0) {
                layout.topMargin = (coord[1] - h);
            } else {
                layout.topMargin = (coord[1] + getHeight());
            }

            ((main) context).closeMenus();
            ((main) context).getMainLayout().addView(floatingMenu, layout);
            // The stored position is where later drags start from.
            floatingMenu.posX = layout.leftMargin;
            floatingMenu.posY = layout.topMargin;
            ((main) context).getDrawingView().invalidate();
        } else {

            // The view is only detached; floatingMenu stays set so the next open reuses it.
            if (floatingMenu != null) {
                ((main) context).getMainLayout().removeView(floatingMenu);
            }

            menuShown = false;
            ((main) context).getDrawingView().invalidate();
        }
    }

    /**
     * Puts one action button at the start of the toolbar, removing earlier buttons of the same
     * type first. Its click toggles a horizontal menu of save, recolour and scale buttons: the
     * menu is built on the first click, added back if it has been detached, and removed and
     * dropped when open so the next click builds it again.
     */
    public void showFreeSelectButton() {
        compassButton = new CompassButton(context);
        compassButton.setBackgroundResource(R.drawable.button_2state_drawer);
        compassButton.setImageResource(R.drawable.ic_action_sel_free);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            compassButton.setElevation(1f);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.icon_width), (int) getResources().getDimension(R.dimen.icon_width));
        compassButton.setLayoutParams(params);
        for (int i = 0; i < ((main) context).getToolbarLayout().getChildCount(); i++) {
            if (((main) context).getToolbarLayout().getChildAt(i) instanceof CompassButton) {
                ((main) context).getToolbarLayout().removeView(((main) context).getToolbarLayout().getChildAt(i));
            }
        }
        ((main) context).getToolbarLayout().addView(compassButton, 0);
        compassButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionMenu == null) {
                    ((main) context).closeMenus();
                    ((main) context).setOpenMenu(null);

                    actionMenu = new VertMenuView(context);
                    ImageButton loadButton = new ImageButton(context);
                    ImageButton saveButton = new ImageButton(context);
                    ImageButton recolorButton = new ImageButton(context);
                    ImageButton scaleButton = new ImageButton(context);
                    ImageButton settingsButton = new ImageButton(context);
                    ViewGroup.MarginLayoutParams vertLayout = new LinearLayout.LayoutParams(
                            (int) getResources().getDimension(R.dimen.icon_width), (int) getResources().getDimension(R.dimen.icon_width));

                    vertLayout.setMargins(0, 3, 0, 2);
                    actionMenu.contentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    actionMenu.contentLayout.addView(saveButton, vertLayout);
                    actionMenu.contentLayout.addView(recolorButton, vertLayout);
                    actionMenu.contentLayout.addView(scaleButton, vertLayout);

                    settingsButton.setImageResource(R.drawable.ic_action_image_tune);
                    scaleButton.setImageResource(R.drawable.ic_action_scale);
                    recolorButton.setImageResource(R.drawable.ic_action_set_color);
                    saveButton.setImageResource(R.drawable.ic_action_content_save);
                    loadButton.setImageResource(R.drawable.ic_action_folder_open);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        settingsButton.setElevation(1f);
                        scaleButton.setElevation(1f);
                        recolorButton.setElevation(1f);
                        saveButton.setElevation(1f);
                        loadButton.setElevation(1f);
                    }
                    settingsButton.setBackgroundResource(R.drawable.button_enabled_settings);
                    loadButton.setBackgroundResource(R.drawable.button_2state);
                    saveButton.setBackgroundResource(R.drawable.button_2state);
                    recolorButton.setBackgroundResource(R.drawable.button_2state);
                    scaleButton.setBackgroundResource(R.drawable.button_2state);

                    settingsButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((main) context).getDrawingView().refresh();
                        }
                    });

                    // Closes the action menu and toggles the floating scale menu.
                    scaleButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((main) context).getMainLayout().removeView(actionMenu);
                            toggleMenu();
                            ((main) context).getDrawingView().refresh();
                        }
                    });

                    recolorButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((main) context).getMainLayout().removeView(actionMenu);
                            ColorCallback colorCallback = new ColorCallback() {

                                @Override
                                public void onPickFromCanvas() {
                                }

                                @Override
                                public void onColorSelected(boolean b, int i) {
                                    if (bitmap != null) {
                                        // A bitmap filled with the picked colour is drawn into
                                        // result, then the held image is drawn over it with
                                        // DST_IN, so result takes the new colour with the image's
                                        // own alpha.
                                        Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(mask);
                                        canvas.drawColor(i);
                                        Bitmap bitmapCopy = Bitmap.createBitmap(bitmap);
                                        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                                        canvas = new Canvas(mask);
                                        canvas.setBitmap(result);
                                        Paint paint = new Paint();
                                        paint.setFilterBitmap(false);
                                        canvas.drawBitmap(mask, 0, 0, paint);

                                        // keep the new color only where the copied image is opaque
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        canvas.drawBitmap(bitmapCopy, 0, 0, paint);
                                        paint.setXfermode(null);
                                        bitmapCopy.recycle();
                                        // The held bitmap becomes a copy of result, and colorValue
                                        // records the pick as the dialog's next starting colour.
                                        bitmap = Bitmap.createBitmap(result);
                                        backImage.setImageBitmap(bitmap);
                                        result.recycle();
                                        colorValue = i;
                                        listener.onCopyChanged(getCopyResult(), viewId);
                                    }
                                }
                            };
                            ColorPickerDialog dialog = new ColorPickerDialog(context, colorCallback, colorValue, colorValue);
                            dialog.show();
                            ((main) context).getDrawingView().refresh();
                        }
                    });

                    saveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((main) context).getMainLayout().removeView(actionMenu);

                            // Without an offset the held bitmap is saved directly. With one it is
                            // drawn into a larger transparent bitmap at the offset; a 100 by 50
                            // image with offset (10, 5) is saved as 110 by 55 with empty strips
                            // along the top and left.
                            if (pasteOffset.x == 0 && pasteOffset.y == 0) {
                                listener.onSaveBitmap(bitmap);
                            } else {
                                Bitmap newBmp = Bitmap.createBitmap(bitmap.getWidth() + (int) pasteOffset.x, bitmap.getHeight() + (int) pasteOffset.y, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(newBmp);
                                canvas.drawBitmap(bitmap, (int) pasteOffset.x, (int) pasteOffset.y, new Paint());
                                listener.onSaveBitmap(newBmp);
                            }
                            ((main) context).getDrawingView().refresh();
                        }
                    });

                    loadButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((main) context).getMainLayout().removeView(actionMenu);
                            listener.onDuplicate(CopyPasteFrame.this);
                            ((main) context).getDrawingView().refresh();
                        }
                    });

                    int[] coords = new int[2];
                    v.getLocationInWindow(coords);

                    ((main) context).getMainLayout().addView(actionMenu);
                    // The menu opens to the left of the button, three icon widths across, level
                    // with the button's top.
                    actionMenu.setX((coords[0]) - (int) getResources().getDimension(R.dimen.icon_width) * 3);
                    actionMenu.setY(coords[1]);
                    actionMenu.bringToFront();
                } else {
                    // A menu that has been detached is shown again; an attached one is removed and
                    // forgotten.
                    if (actionMenu.getParent() == null) {
                        ((main) context).closeMenus();
                        ((main) context).setOpenMenu(null);
                        ((main) context).getMainLayout().addView(actionMenu);
                    } else {
                        ((main) context).getMainLayout().removeView(actionMenu);
                        actionMenu = null;
                    }
                }
            }
        });

    }

    /**
     * Replaces the held image, recycling the previous one, and resets the frame to the bitmap size
     * plus margins. baseWidth and baseHeight take this size, so later scale factors start at 1,
     * and both outlines become the bitmap's rectangle; here the outline is not multiplied by the
     * zoom.
     */
    public void setBitmap(Bitmap bmp) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = bmp;
        backImage.setImageBitmap(bitmap);


        ViewGroup.LayoutParams params = textLayout.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        ((main) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        params.width = bitmap.getWidth() + (int) rootLayout.getResources().getDimension(R.dimen.copy_frame_sides_margin) * 2;
        params.height = bitmap.getHeight() + (int) rootLayout.getResources().getDimension(R.dimen.copy_frame_sides_margin) * 2;

        baseWidth = params.width;
        baseHeight = params.height;
        textLayout.setLayoutParams(params);
        textLayout.invalidate();
        basePath.reset();
        basePath.addRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), Path.Direction.CCW);
        selectionPath.set(basePath);
        selectionPath.offset(sideMargin, sideMargin);
        invalidate();
    }

    /**
     * Renders the same square as getCopyResult and also recycles the resampled intermediate after
     * drawing.
     */
    private ToolHolder buildCopyResult() {
        final int length = (int) (Math.sqrt((backImage.getWidth() / 2) * (backImage.getWidth() / 2)
                + (backImage.getHeight() / 2) * (backImage.getHeight() / 2)) * 2);
        Bitmap returnedBitmap = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        float kx = (float) backImage.getWidth() / (float) bitmap.getWidth();
        float ky = (float) backImage.getHeight() / (float) bitmap.getHeight();
        Matrix mat = new Matrix();
        mat.postScale(kx, ky);
        Bitmap resampled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees, length / 2, length / 2);
        canvas.setMatrix(matrix);

        canvas.drawBitmap(resampled, length / 2 - resampled.getWidth() / 2, length / 2 - resampled.getHeight() / 2, new Paint());
        int dx = length / 2 - backImage.getWidth() / 2;
        int dy = length / 2 - backImage.getHeight() / 2;

        copyResult = new ToolHolder(new PersistedBitmap(returnedBitmap, null,
                new RectF(
                        rootLayout.getX() + backImage.getLeft() - dx,
                        rootLayout.getY() + backImage.getTop() - dy,
                        rootLayout.getX() + backImage.getLeft() + length - dx,
                        rootLayout.getY() + backImage.getTop() + length - dy)
        ), textData, viewId);

        if (!resampled.isRecycled()) resampled.recycle();
        return copyResult;
    }

    /**
     * Worked size: a 300 by 400 view has half sizes 150 and 200, a half diagonal of 250 and so a
     * side of 500. The held bitmap is first scaled to the view's on-screen size (kx, ky), then
     * drawn centred in the square under a rotation of rotationDegrees about the square's centre.
     */
    public ToolHolder getCopyResult() {
        // square side large enough to hold the image at any rotation
        int length = (int) (Math.sqrt((backImage.getWidth() / 2) * (backImage.getWidth() / 2)
                + (backImage.getHeight() / 2) * (backImage.getHeight() / 2)) * 2);
        Bitmap returnedBitmap = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        float kx = (float) backImage.getWidth() / (float) bitmap.getWidth();
        float ky = (float) backImage.getHeight() / (float) bitmap.getHeight();
        Matrix mat = new Matrix();
        mat.postScale(kx, ky);
        Bitmap resampled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees, length / 2, length / 2);
        canvas.setMatrix(matrix);

        canvas.drawBitmap(resampled, length / 2 - resampled.getWidth() / 2, length / 2 - resampled.getHeight() / 2, new Paint());
        // The square is placed so its centre matches the image view's centre in the frame's
        // parent; in the example dx = 250 - 150 = 100 and dy = 250 - 200 = 50, so the bounds
        // extend 100 px left of and 50 px above the view.
        int dx = length / 2 - backImage.getWidth() / 2;
        int dy = length / 2 - backImage.getHeight() / 2;

        // textData and viewId travel with the bitmap so the listener can match the result to this
        // frame.
        copyResult = new ToolHolder(new PersistedBitmap(returnedBitmap, null,
                new RectF(
                        rootLayout.getX() + backImage.getLeft() - dx,
                        rootLayout.getY() + backImage.getTop() - dy,
                        rootLayout.getX() + backImage.getLeft() + length - dx,
                        rootLayout.getY() + backImage.getTop() + length - dy)
        ), textData, viewId);

        return copyResult;
    }

    void startSelection(int gestureMode, boolean endSelect) {
        // Captures from the drawing view's base bitmap; baseWidth/baseHeight are reset to the
        // current frame size so scale factors restart at 1.
        Bitmap bmp = ((main) context).getDrawingView().baseBitmap;

        int[] coord = new int[2];
        backImage.getLocationInWindow(coord);
        baseHeight = getHeight();
        baseWidth = getWidth();

        // The window position is taken relative to the canvas view, whose own window position
        // depends on the bars above it.
        int[] canvasCoord = new int[2];
        ((main) context).getDrawingView().getLocationInWindow(canvasCoord);
        coord[0] -= canvasCoord[0];
        coord[1] -= canvasCoord[1];
        // Canvas-relative screen position to canvas pixels: add the pan offset and divide by the
        // zoom. A view at (100, 60) with no pan and zoom 2 gives clipStart (50, 30), and a 300 px
        // wide view covers 150 canvas pixels.
        Point clipStart = new Point((int) ((coord[0] + offsetX) / scale), (int) ((coord[1] + offsetY) / scale));
        int bmpWidth = (int) (backImage.getWidth() / scale);
        int bmpHeight = (int) (backImage.getHeight() / scale);
        Rect clipRect = new Rect(clipStart.x, clipStart.y, clipStart.x + bmpWidth, clipStart.y + bmpHeight);
        Log.i("copy_paste", coord[0] + ", " + coord[1] + " rect: " + clipRect);

        // rough size of the selection in megabytes
        int mem = (int) (bmpWidth * bmpHeight * 2 / 1000000);
        // Width times height times 2 over a million; a 4000 by 4000 clip gives 32, so only clips
        // that reach 120 or more are refused with a toast.
        if (mem < 120) {
            try {
                if (!endSelect) {
                    Matrix matrix = new Matrix();
                    // Undoing the canvas rotation around its pivot first means the clip rectangle
                    // is taken from the canvas in its unrotated frame.
                    matrix.setRotate(-rotationAngle, pivotX, pivotY);
                    Bitmap rotated = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(rotated);
                    canvas.drawBitmap(bmp, matrix, new Paint());

                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    // Mode 1 copies the rectangle. Modes 2 and 3 paint basePath as an opaque mask
                    // the size of the clip and keep only the pixels inside it (DST_IN), leaving
                    // the rest transparent; basePath already starts at the origin, so it lines up
                    // with the clip.
                    if (mode == 1) {
                        bitmap = Bitmap.createBitmap(rotated, clipStart.x, clipStart.y, bmpWidth, bmpHeight);
                    } else if (mode == 3 || mode == 2) {
                        Bitmap result = Bitmap.createBitmap(rotated, clipStart.x, clipStart.y, bmpWidth, bmpHeight);
                        Canvas c = new Canvas(result);
                        Paint paint = new Paint();
                        paint.setAntiAlias(false);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setColor(Color.BLACK);
                        Bitmap mask = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                        Canvas maskCanvas = new Canvas(mask);

                        maskCanvas.drawPath(basePath, paint);
                        Paint paint2 = new Paint();
                        paint2.setAntiAlias(false);
                        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        c.drawBitmap(mask, 0, 0, paint2);
                        bitmap = result;
                        mask.recycle();
                    }
                    rotated.recycle();
                    backImage.setImageBitmap(bitmap);
                }

                // The toggle and control swap also run when endSelect is true and the capture is
                // skipped: transform controls appear, and copy, cut and delete are hidden.
                selectionActive = !selectionActive;
                rotateFrame.setVisibility(VISIBLE);
                okFrame.setVisibility(VISIBLE);
                flipHorFrame.setVisibility(VISIBLE);
                flipVertFrame.setVisibility(VISIBLE);
                multiRotateFrame.setVisibility(VISIBLE);
                sizeAnchorFrame.setVisibility(VISIBLE);
                cutFrame.setVisibility(INVISIBLE);
                deleteFrame.setVisibility(INVISIBLE);
                copyPasteFrame.setVisibility(INVISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.out_of_limits_selection, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.too_bit_selection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports viewId instead of the View's own id, and setId writes only viewId; the callbacks
     * receive the same number.
     */
    @Override
    public int getId() {
        return viewId;
    }

    @Override
    public void setId(int id) {
        this.viewId = id;
    }

    /**
     * Callbacks from the frame to the owner of the canvas. Results arrive as ToolHolder objects
     * built by getCopyResult or buildCopyResult, and setAdjustListener is called from setupViews
     * to register the receiver of canvas rotation and zoom changes.
     */
    interface SelectionCallbacks {
        void onSaveBitmap(Bitmap bitmap);

        void onTextCopied(Bitmap bitmap, float rotation, RectF bounds, RelativeLayout layout);

        void onCopyStarted();

        void onCopyUpdated(ToolHolder holder, int id);

        void onCopyChanged(ToolHolder holder, int id);

        void onCancelSelection(CopyPasteFrame frame, int id);

        void onDuplicate(CopyPasteFrame frame);

        void onTextOk(ToolHolder holder, int id, RelativeLayout container);

        void onRotateRequested(CopyPasteFrame frame);

        void onPathSelected(Path p);

        void setAdjustListener(TransformListener listener);
    }
}
