package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import app.brush.BrushUtils;
import app.drawing.ItemLists;
import app.drawing.Layer;
import app.drawing.PixelSample;
import app.drawing.PointerInfo;
import app.drawing.TouchPoint;
import java.util.ArrayList;

public class SketchView extends View {

	private GestureDetector gestureDetector;

	float touchX, touchY;
	float lastX, lastY;
	private float dragStartY;
	private float downX, downY;
	private float dashLength;
	private float baseSize;
	private float baseScale;
	private float currentSize;
	private float accumulatedArea;
	private float labelY = 15f;
	float startX;
	float startY;

	private final Paint paint;
	private TouchPoint currentTool;
	private TouchPoint guideA;
	TouchPoint endPoint;
	private TouchPoint altPathBuffer = new TouchPoint();

	private PixelSample colorSample;
	public DisplayMetrics displayMetrics;

	public float pivotX, pivotY;
	private boolean active;
	private int activeDimension;

	Canvas bitmapCanvas;
	public Canvas drawCanvas;

	public ScaleGestureDetector scaleDetector;
	boolean imperialUnits = false;
	boolean dragging = false;

	private boolean autoSnap = true;
	private Point lastPoint = new Point();

	private main host;

	Path strokePath;
	Path helperPath;

	private PointF dragStart = new PointF();

	private float scaleStep = 0.05f;

	BitmapShader patternShader;

	int activeLayerIndex = 0;
	private boolean locked = false;

	public int layerId;

	private float brushSpacing = 15f;

	PointF anchorPoint = new PointF();
	Bitmap baseBitmap;
	boolean inputActive = false;
	ArrayList labels = new ArrayList<>();
	float lineWidth = 3f;

	private boolean enabled = true;
	private Paint layerPaint = new Paint();

	/* Параметры для проверки правого-левого угла */

	int 				startAngle;
	private int         lastAngle = 0;
	boolean             clockwise = false;

	private boolean rotating = false;

	private PointF circleCenter = new PointF();

	private Paint fillPaint2 = new Paint();

	ItemLists activeTool;

	public ArrayList items = new ArrayList<>();

	ArrayList layers = new ArrayList<>();
	Path linePath = new Path();
	Path guidePath = new Path();

	boolean anglePending = false;
	boolean angleLocked = false;
	boolean cornerLocked = false;
	boolean alignToGrid = false;
	boolean angleToolActive = false;
	boolean arcSelecting = false;
	boolean arcToolActive = false;

	public void beginStroke(float x, float y) {
		active = false;
		activeDimension = 0;

		linePath.reset();
		guidePath.reset();

		main ma = this.host;
		ma.closeToolMenu();
		ma.closeLayerMenu();
		ma.setSelectedItem(null);
		ma.closeColorMenu();
		ma.closeSizeMenu();

		// The scratch canvas is cleared to transparent so the composite below starts empty.
		bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

		strokePath = new Path();
		strokePath.moveTo(x, y);

		currentSize = baseSize = main.defaultStrokeSize;
		// BrushUtils keeps static stroke state, so distance, offset and pattern lists must be
		// zeroed before each new stroke.
		dragStartY = dashLength = 0.0f;
		BrushUtils.setStrokeDistance(0f);
		BrushUtils.totalDistance = 0;
		BrushUtils.strokeOffset = 0;
		BrushUtils.patterns.clear();
		BrushUtils.layerList.clear();

		// The old pattern bitmap is recycled to free its pixels, then nulled so the recycled
		// bitmap is never drawn.
		if (BrushUtils.patternBitmap != null) {
			BrushUtils.patternBitmap.recycle();
			BrushUtils.patternBitmap = null;
		}

		labels.clear();

		baseScale = accumulatedArea = 0.0f;

		startX = x;
		touchX = x;

		startY = y;
		touchY = y;

		if (ma.fillMode || ma.pickMode || ma.mixMode) {
			// Compositing starts at the last layer reporting isActive(), or at the top index if
			// none does. With no layers, start is -1 and nothing is drawn.
			int start = layers.size() - 1;
			for (int i = 0; i < layers.size(); i++) {
				if (((Layer) layers.get(i)).isActive()) {
					start = i;
				}
			}
			// Drawing runs from the highest index down to start, so lower-index layers land on
			// top. Hidden layers are skipped, and each visible one uses its own opacity.
			for (int i = layers.size() - 1; i >= start; i--) {
				if (((Layer) layers.get(i)).isVisible()) {
					layerPaint.setAlpha(((Layer) layers.get(i)).getOpacity());
					bitmapCanvas.drawBitmap(((Layer) layers.get(i)).getBitmap(), 0, 0, layerPaint);
				}
			}
		}

		if (!locked) {
			if ((ma.fillMode || ma.pickMode || ma.mixMode) && x >= 0 && y >= 0) {
				PointF point = new PointF(x, y);
				PointerInfo ti = new PointerInfo(this.layerId, new PointF(pivotX, pivotY));
				PointF pri = pointOnArc(point, ti);

				// getPixel throws outside the bitmap, so the arc-mapped point is range-checked
				// first. A miss leaves colorSample unchanged.
				if (pri.x >= 0 && pri.x < baseBitmap.getWidth() && pri.y >= 0 && pri.y < baseBitmap.getHeight()) {
					int color = baseBitmap.getPixel((int) pri.x, (int) pri.y);
					colorSample = new PixelSample(color, (int) x, (int) y);
				}
			}

			// The item list is handed to the host before any tool state for this touch changes.
			ma.storeItems(items);

			strokePath = new Path();
			strokePath.moveTo(x, y);

			helperPath.reset();
			helperPath.moveTo(x, y);

			if ((ma.lineTool || ma.linearDimTool || ma.angleDimTool && !angleLocked && !anglePending || ma.cornerDimTool && !cornerLocked || ma.radialDimTool && !alignToGrid || ma.rectDiagTool || ma.rectCenterTool || ma.triangleTool || ma.rightTriangleTool || ma.ovalCenterTool || ma.ovalDiagTool || ma.circleCenterTool || ma.circleDiagTool || ma.ellipseCenterTool || ma.ellipseDiagTool || (ma.oval3PointTool && !arcSelecting) || (ma.arc3PointTool && !arcToolActive) || ma.polygonTool || ma.arrowTool || ma.curveTool || (ma.rect3PointTool && !angleToolActive) || ma.polylineTool || ma.moveTool || ma.freeMoveTool || ma.copyTool) && !anglePending) {
				if (ma.snapToGrid) {
					// Snaps to the nearest grid node. With gridStep 20, x = 47 becomes round(2.35)
					// × 20 = 40, and x = 51 becomes 60.
					anchorPoint.set(Math.round(x / (float) ma.gridStep) * ma.gridStep, Math.round(y / (float) ma.gridStep) * ma.gridStep);
				} else {
					anchorPoint.set(x, y);
				}
			}

			// Рассчитываем для проверки правого-левого угла
			if ((ma.angleDimTool || ma.cornerDimTool) && (ma.angleDimTool && angleLocked || ma.cornerDimTool && cornerLocked)) {
				// The angle from the anchor is compared with the previous one to infer direction.
				// A jump of more than 180 degrees is read as crossing the 0/360 wrap, so the test
				// flips. For example, 350 to 10 gives a difference of 340, and lastAngle minus
				// start is positive, so clockwise is true.
				int start = (int) angleDegrees(anchorPoint, new PointF(x, y));
				if (lastAngle == startAngle && Math.abs(lastAngle - start) <= 180) {
					clockwise = startAngle < start ? true : false;
				} else if (Math.abs(lastAngle - start) > 180) {
					clockwise = lastAngle - start > 0 ? true : false;
				}
				lastAngle = start;
			}

			if (ma.rotateTool) {
				ma.actionMode = 2;
				ma.actionButton.setImageResource(R.drawable.ic_action_rotate);
				// The pivot hit area is a square with half-side widthPixels / 15. On a 1080 px
				// wide screen that is 72 px, so the square is 144 px across.
				RectF pivotRect = new RectF(pivotX - displayMetrics.widthPixels / 15.0F, pivotY - displayMetrics.widthPixels / 15.0F, pivotX + displayMetrics.widthPixels / 15.0F, pivotY + displayMetrics.widthPixels / 15.0F);

				if (!pivotRect.contains(x, y) && !rotating) {
					rotating = false;

					// A touch away from the pivot starts a rotation. The start angle is measured
					// around the pivot, and the current layerId is kept in lastAngle.
					anchorPoint.set((int) pivotX, (int) pivotY);
					startAngle = (int) angleDegrees(anchorPoint, new PointF(x, y));
					lastAngle = layerId;

					lastPoint.set((int) pivotX, (int) pivotY);
				} else {

					if (ma.snapToGrid) {
						x = Math.round(x / (float) ma.gridStep) * ma.gridStep;
						y = Math.round(y / (float) ma.gridStep) * ma.gridStep;
					}
					// A touch on the pivot keeps layerId in lastAngle, zeroes it, and reports a
					// rotation of 0 about the pivot.
					lastAngle = layerId;
					layerId = 0;

					if (ma.rotationListener != null) {
						ma.rotationListener.onRotate(0, pivotX, pivotY);
					}

					rotating = true;
					dragStart.set(x, y);
				}
			}

			if (ma.moveTool) {
				if (ma.snapToGrid) {
					x = Math.round(x / (float) ma.gridStep) * ma.gridStep;
					y = Math.round(y / (float) ma.gridStep) * ma.gridStep;
				}

				circleCenter.x = x;
				circleCenter.y = y;
			} else if (ma.freeMoveTool) {
				circleCenter.x = x;
				circleCenter.y = y;
			} else if (ma.copyTool) {
				if (ma.snapToGrid) {
					x = Math.round(x / (float) ma.gridStep) * ma.gridStep;
					y = Math.round(y / (float) ma.gridStep) * ma.gridStep;
				}

				circleCenter.x = x;
				circleCenter.y = y;
			}

			if (ma.polylineTool) {
				if (activeTool == null) {
					activeTool = new ItemLists();
				}
			}

			if (ma.measureOverlay != null) {
				ma.measureOverlay.reset();
			}

			// Starting labels are placed only while an angle is pending or the polyline tool is
			// on.
			if (anglePending || ma.polylineTool) {
				if (ma.lineTool) {
					handleTextLabel("line", x, y, getResources().getString(R.string.line), true);
				} else if (ma.linearDimTool) {
					handleTextLabel("line", x, y, getResources().getString(R.string.linear_dim), true);
				} else if (ma.radialDimTool && !alignToGrid) {
					handleTextLabel("line", x, y, getResources().getString(R.string.radial_dim), true);
				} else if (ma.lineTool || ma.linearDimTool || (ma.radialDimTool && !alignToGrid)) {
					handleTextLabel("line", x, y, getResources().getString(R.string.line), true);
				} else if (ma.radialDimTool && alignToGrid) {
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
			if ((ma.cornerDimTool && !cornerLocked) || (ma.radialDimTool && !alignToGrid) || (ma.angleDimTool && !angleLocked) || (ma.rect3PointTool && !angleToolActive) || (ma.oval3PointTool && !arcSelecting) || (ma.arc3PointTool && !arcToolActive)) {
				ma.showFirstStepHint();
			} else if ((ma.cornerDimTool && cornerLocked) || (ma.radialDimTool && alignToGrid) || (ma.angleDimTool && angleLocked) || (ma.rect3PointTool && angleToolActive) || (ma.oval3PointTool && arcSelecting) || (ma.arc3PointTool && arcToolActive)) {
				ma.showSecondStepHint();
			}
		}

		lastX = x;
		lastY = y;
		// At stroke start, every tracked touch point refers to this one TouchPoint instance.
		currentTool = new TouchPoint(x, y, System.currentTimeMillis());
		guideA = currentTool;
		endPoint = currentTool;
		altPathBuffer = currentTool;
		currentSize = 0.0f;
		downX = x;
		downY = y;
		clampBounds(x, y);

		inputActive = true;
	}

	void drawLabel(Paint paint, Paint paint2, float h) {
		// Drawing happens only when autoSnap is on. The label is a bracket: a vertical bar, a
		// bottom tick, and a top tick unless compactLabel is set.
		if (autoSnap) {
			String text = formatLength(h, imperialUnits, dragging);
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			// A fifth of the text height is used as padding. For example, 30 px text gives 6 px.
			double rad = bounds.height();
			drawCanvas.drawRect(brushSpacing, labelY, brushSpacing + lineWidth, labelY + host.labelHeight, paint2);
			drawCanvas.drawRect(brushSpacing, labelY + host.labelHeight, brushSpacing + bounds.height() + lineWidth + (int) (rad / 5),
								labelY + host.labelHeight + lineWidth, paint2);
			if (!host.compactLabel) {
				drawCanvas.drawRect(brushSpacing, labelY, brushSpacing + bounds.height() + lineWidth + (int) (rad / 5),
									labelY + lineWidth, paint2);
			}
			float rx = brushSpacing + bounds.height() + lineWidth + (int) (rad / 5);
			// Adding half the text width centres the text along the bracket once it is rotated by
			// -90 degrees.
			float ry = labelY + host.labelHeight / 2 + bounds.width() / 2;
			drawCanvas.rotate(-90f, rx, ry);
			drawCanvas.drawText(text, rx, (int) (rad / 5) + ry, paint);
			// The rotation is undone so later drawing on drawCanvas is not turned.
			drawCanvas.rotate(90f, rx, ry);
		}
	}
}
