package com.sylelor.sketchbox.sketch;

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
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.InputType;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.OverScroller;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Objects;

import app.brush.BrushUtils;
import app.drawing.BrushPoint;
import app.drawing.BrushState;
import app.drawing.ItemLists;
import app.drawing.PixelSample;
import app.drawing.PointerInfo;
import app.drawing.StrokeState;
import app.drawing.TouchPoint;
import com.sylelor.sketchbox.sketch.menu.ColorPickerMenu;
import com.sylelor.sketchbox.sketch.menu.FillColorMenu;
import geometry.ArcGeometry;

public class SketchView extends View {

    float lastX, lastY;
    public float zoom = 1.0f;
    private final Paint basePaint = new Paint();
    public float pivotX, pivotY;
    ArrayList strokes = new ArrayList();
    private PixelSample colorSample;
    BitmapShader patternShader;
    Matrix transform;
    private float baseScale;
    private float angleRadius;
    /**
     * Dashes of 12 pixels on and 4 off, starting at phase 0.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[] {12,4}, 0);
    public float panY = 0;
    public DisplayMetrics displayMetrics;
    boolean imperialUnits = false;
    boolean dragging = false;
    private boolean autoSnap = true;
    boolean drawingEnabled = true;
    private Point lastPoint = new Point();
    private int gridOffsetX = 0;
    private int gridOffsetY = 0;
    private float scaleStep = 0.05f;
    final Paint clearPaint2;
    private RectF arcBounds;
    private Paint gridPaint;
    int startAngle, sweepAngle;
    private Double radius;
    Bitmap cachedBitmap;
    private final Paint paint;
    int activeLayerIndex = 0;
    private float handleSize = 10f;
    private boolean locked = false;
    PointF anchorPoint = new PointF();
    int guideColor = Color.LTGRAY;
    Canvas overlayCanvas;
    private final TextPaint labelPaint;
    Bitmap overlayBitmap;
    boolean inputActive = false;
    Canvas bitmapCanvas;
    private final TextPaint hintPaint;
    ArrayList labels = new ArrayList();
    private int textSize = 28;
    float touchX, touchY, startX, startY;
    float lineWidth = 3;
    private boolean dragging2 = false;
    Paint labelBackgroundPaint = new Paint();
    private int lastAngle = 0;
    Path tempPath = new Path();
    private boolean hasPendingSample, firstFrame;
    private boolean active = false;
    boolean firstPointSet = false;
    private PointF circleCenter = new PointF();
    private Paint fillPaint2 = new Paint();
    ArrayList drawOps, extraShapes = new ArrayList();
    ItemLists activeTool;
    public ArrayList items = new ArrayList();
    public int layerId;
    float aspectRatio;
    private final Paint fillPaint3;
    private TouchPoint controlPointA = new TouchPoint();
    private TouchPoint altPathBuffer = new TouchPoint();
    final RectF dirtyRect = new RectF();
    ArrayList layers = new ArrayList();
    boolean colorPicking = false;
    private float accumulatedArea;
    Path linePath = new Path();
    Path strokePath, helperPath;
    Path guidePath = new Path();
    boolean circlePending = false;
    boolean anglePending = false;
    boolean alignToGrid = false;
    private int activeDimension;
    boolean angleToolActive = false;
    boolean cornerLocked = false;
    boolean arcToolActive = false;
    boolean arcSelecting = false;
    Bitmap baseBitmap;
    private OverScroller scroller;
    private float currentSize;
    boolean colorChanged;
    private float downX, downY;
    private main host;
    private Context context;
    private TouchPoint guideA;
    TouchPoint endPoint;
    private TouchPoint currentTool;
    private ArcGeometry arcGeometry;
    public Canvas drawCanvas;

    public static int NO_SHAPE = -1;	
	
	/**
	 * Handles one touch at (x,y). A pending line, fill or text color pick takes priority, in that
	 * order. Otherwise the fill tools or the selected drawing tool handle the touch, and isEnd is
	 * passed on to the shape handlers.
	 */
	void handleTouchDown(float x, float y, boolean isEnd) {
        float snapX = x;
        float snapY = y;
        // a value dialog is still expected for the active tool
        boolean v = ((SketchView.this.host.arcDimTool && !circlePending) || 
				(SketchView.this.host.angleDimTool 
						&& main.settings.isInputEnabled()
						&& SketchView.this.firstPointSet)
				|| (SketchView.this.host.radiusDimTool
						&& main.settings.isInputEnabled()
						&& SketchView.this.firstPointSet)
				||(SketchView.this.host.linearDimTool
						&& main.settings.isInputEnabled()
						&& SketchView.this.firstPointSet) 
						|| (SketchView.this.host.rectTool && !angleToolActive) 
						|| (SketchView.this.host.circleTool && !cornerLocked)
						|| (SketchView.this.host.arcTool && !arcToolActive)
						|| (SketchView.this.host.arcSelectTool && !arcSelecting)
						|| (main.settings.isQuickMode() && !firstPointSet));
		// Set before any branch runs, so it is already true when a dialog opens below. The dialog
		// accept handlers set it back to false.
		inputActive = v;
		// A per-touch copy of the host stroke paint, so shape handlers can alter it without
		// changing the host paint. It is final so the dialog listeners can use it.
		final Paint guidePaint = new Paint();
		guidePaint.set(SketchView.this.host.strokePaint);
		// A fresh paint for every touch. The area tool overwrites it with a filled copy of the
		// stroke paint.
		Paint fillRareaPaint = new Paint();
		
		if (SketchView.this.host.pickLineColor)
		{
			// For brush type 5 the pick flag stays set and the brush keeps its color. The color
			// buttons and the recent list still update.
			if (SketchView.this.host.brush.getType() != 5)
			{
				SketchView.this.host.pickLineColor = false;
				SketchView.this.host.brush.setColor(colorSample.getColor());
				SketchView.this.host.strokePaint.setColor(colorSample.getColor());
				SketchView.this.host.previewPaint.setColor(colorSample.getColor());
				SketchView.this.host.brush.setAlpha(Color.alpha(colorSample.getColor()));
				BrushUtils.updateBrushPreview(SketchView.this.host, SketchView.this.host.brush, SketchView.this.host.strokePaint, main.brushSample, SketchView.this.host.brushIcon);
			}
			SketchView.this.host.refreshColorButtons();
			SketchView.this.host.colorBar.setSb_line_color(SketchView.this.host.lineColor);
			ColorPickerMenu lineMenu = SketchView.this.host.lineColorMenus[0];
			if (lineMenu != null)
			{
				// The color is added to the recents only when the first line menu exists.
				lineMenu.addRecentColor(colorSample.getColor());
			}
		}
		else if (SketchView.this.host.pickFillColor)
		{
			SketchView.this.host.pickFillColor = false;
			// Records that the fill color came from the canvas.
			colorChanged = true;		    
		    SketchView.this.host.colorBar.setSb_fill_color(colorSample.getColor());
		    FillColorMenu fillMenu = SketchView.this.host.fillColorMenus[0];
		    if (fillMenu != null)
		    {
		    	fillMenu.addRecentColor(colorSample.getColor());
		    }
		}
		else if (SketchView.this.host.pickTextColor)
		{
			SketchView.this.host.pickTextColor = false;
			TextBoxView textBox = SketchView.this.host.textBox;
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
				if (SketchView.this.host.fillTool && !locked)
				{
                   		try {
                   			// The touch is checked in view coordinates, then checked again after
                   			// PointArcPolar maps it through the layer pivot, because getPixel
                   			// throws for coordinates outside the bitmap.
                   			if (x >= 0 && x < baseBitmap.getWidth() && y >= 0 && y < baseBitmap.getHeight()) 
                   			{
                                PointF arcPoint = PointArcPolar(new PointF(x, y), new PointerInfo(layerId,new PointF(pivotX,pivotY)));
                                if (arcPoint.x >= 0 && arcPoint.x < baseBitmap.getWidth() && arcPoint.y >= 0 && arcPoint.y < baseBitmap.getHeight()) 
                                {                              
                                    colorSample = new PixelSample(baseBitmap.getPixel((int) arcPoint.x, (int) arcPoint.y), (int) x, (int) y);
                                    BitSet fillMask = floodFill(colorSample.getColor(), colorSample.getColor(), new Point((int) arcPoint.x, (int) arcPoint.y), this.host.brush.getTolerance(), false);
                                    fillRareaPaint.setColor(guideColor);
                                    // Keeps the sampled RGB and forces full opacity, so 0x80FF0000
                                    // becomes 0xFFFF0000.
                                    int newColor = Color.argb(255, Color.red(colorSample.getColor()), Color.green(colorSample.getColor()), Color.blue(colorSample.getColor()));
                                    BrushState brush = new BrushState(newColor, fillMask, fillRareaPaint);
                                    ArrayList<StrokeState> localItems = new ArrayList<>();
                                    localItems.add(new StrokeState(null, null, null, null, brush, new PointerInfo(layerId,new PointF(pivotX,pivotY))));                               
                                    drawItems(localItems, drawCanvas);                        
                                    // The visible region is saved right after the fill is drawn.
                                    saveVisibleRegion(false);
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure here is only logged. The cleanup at the end of the
                            // method still runs.
                            ex.printStackTrace();
                        }				
                }
                else if (SketchView.this.host.patternFillTool && !locked)
                {
                   		try {
                   			if (x >= 0 && x < baseBitmap.getWidth() && y >= 0 && y < baseBitmap.getHeight()) 
                   			{                       
                                PointF arcPoint = PointArcPolar(new PointF(x, y), new PointerInfo(layerId,new PointF(pivotX,pivotY)));
                                if (arcPoint.x >= 0 && arcPoint.x < baseBitmap.getWidth() && arcPoint.y >= 0 && arcPoint.y < baseBitmap.getHeight()) 
                                {                              
                                    colorSample = new PixelSample(baseBitmap.getPixel((int) arcPoint.x, (int) arcPoint.y), (int) arcPoint.x, (int) arcPoint.y);
                                    BitSet mask = floodFill(colorSample.getColor(), colorSample.getColor(), new Point((int) arcPoint.x, (int) arcPoint.y), this.host.brush.getTolerance(), false);
                                    // A fresh shader is built from the current brush and stroke
                                    // paint on every touch, tiled in both directions.
                                    BitmapShader shaderlocal = new BitmapShader(main.createPatternBitmap(this.host.brush, this.host.strokePaint), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                    basePaint.setColor(Color.WHITE);
                                    basePaint.setStyle(Paint.Style.FILL);
                                    basePaint.setShader(shaderlocal);                            
                                    Paint patternPaint = new Paint();
                                    // The BrushState gets its own Paint, so basePaint can be
                                    // reconfigured on the next touch without changing this fill's
                                    // color or style.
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
				// A new operation list for every touch. The shape handlers below append to it.
				drawOps = new ArrayList();
				
					if (SketchView.this.host.lineTool)
					{						
					drawNamedShape("line", x, y, guidePaint, getResources().getString(R.string.line), isEnd);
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
					else if (SketchView.this.host.pivotTool)
					{							 
						// The pivot only moves while active is set. Any other touch in pivot mode
						// only redraws.
						if (active)
						{
						// This is a chained assignment: layerId also takes lastAngle. Any
						// PointerInfo built from layerId afterwards carries this value.
						int angle = layerId = lastAngle;
						main.RotationListener listener = host.rotationListener;
						// The listener gets the pivot as it was before this touch. The new pivot
						// is stored further down.
						if (listener != null) 
							listener.onRotationChanged(angle, pivotX, pivotY);

						invalidate();

						if (host.snapToGrid) 
						{
							// snap the new pivot to the grid
							snapX = (Math.round(x / host.gridSize) * host.gridSize) + gridOffsetX;
							snapY = (Math.round(y / host.gridSize) * host.gridSize) + gridOffsetY;							
						}
						active = false;
						pivotX = snapX;
		                pivotY = snapY;		
						}	
						invalidateDirty();
					}
					else if (SketchView.this.host.rectTool)
					{
						handleRectTouch(x, y, drawOps, fillRareaPaint, guidePaint, isEnd);
						invalidateDirty();
					}
					else if (SketchView.this.host.ovalTool)
					{
						handleOvalTouch(x, y, drawOps, fillRareaPaint, guidePaint, isEnd);
						invalidateDirty();
					}
					else if (SketchView.this.host.linearDimTool)
					{				
						final BrushPoint linPoint = computeSnapPoint(x, y, SketchView.this.host.gridSize, isEnd);
						
							// In quick mode the first touch places the dimension at once, without
							// asking for a value.
							if (main.settings.isQuickMode() 
						&& !this.firstPointSet) 
							{
						addDimension(linPoint, drawOps, fillPaint3, null);							
							}
						else if (main.settings.isInputEnabled() || this.host.pickScale)
						{

						final InputBarDialog dimlinDialog = new InputBarDialog(SketchView.this.host, R.layout.input_bar_dim_lin);
						ImageButton acceptValues = (ImageButton) dimlinDialog.findViewById(R.id.ib_accept_values);
						TextView Caption = (TextView) dimlinDialog.findViewById(R.id.tv_caption);
						final EditText editText = (EditText) dimlinDialog.findViewById(R.id.et_value);
					
						// Pixel distance from anchorPoint to the snapped end. An anchor at (0,0)
						// and an end at (30,40) give 50.
						final float dmx = (float) Math.sqrt(((SketchView.this.anchorPoint.x - linPoint.endX)*(SketchView.this.anchorPoint.x - linPoint.endX)) 
							+ (((SketchView.this.anchorPoint.y - linPoint.endY)*(SketchView.this.anchorPoint.y - linPoint.endY))));
							
						String dmr;
						if (this.host.pickScale)
						{				
						Caption.setText(context.getResources().getString(R.string.pick_scale) + " (" + main.settings.linearUnits().unitName() + ")");					
						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); 
						// A plain number, so the field can be parsed back with Float.parseFloat on
						// accept. With pixelToUnit 0.1, scale 2 and dmx 50 it shows 10.0.
						dmr = String.valueOf(this.host.pixelToUnit * this.host.scale * dmx);
						}
						else
						{
						Caption.setText(R.string.linear_dim);
						editText.setInputType(InputType.TYPE_CLASS_TEXT); 
						dmr = String.format(main.settings.linearUnits().formatPrefix()
							+ SketchView.this.decimalFormat(main.settings.linearUnits().decimals())
							+ main.settings.linearUnits().unitName() , this.host.pixelToUnit * this.host.scale * dmx);
						}	
					editText.setText(dmr);
						
					if (editText.requestFocus()) {
						InputMethodManager manager = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						// requireNonNull throws if the input method service is unavailable,
						// instead of failing on the toggle call.
						Objects.requireNonNull(manager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
						
					acceptValues.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){	

						if (SketchView.this.host.pickScale)
						{								
							String scaled = String.format(main.settings.linearUnits().formatPrefix()
							+ SketchView.this.decimalFormat(main.settings.linearUnits().decimals())
							+ main.settings.linearUnits().unitName() 
							, Float.valueOf(Float.parseFloat(editText.getText().toString())));
							addDimension(linPoint, drawOps, fillPaint3, scaled);
							// The new scale solves pixelToUnit * scale * dmx = entered value. For
							// an entry of 25 with dmx 50 and pixelToUnit 0.1, scale becomes 5, and
							// 0.1 * 5 * 50 gives back 25.
							SketchView.this.host.scale = Float.parseFloat(editText.getText().toString()) / dmx / SketchView.this.host.pixelToUnit;		
							// The picked scale is persisted in settings as well as kept on the
							// host.
							main.settings.setScale(SketchView.this.host.scale);	
							// Picking a new scale resets the multiplier, so the entered value
							// alone defines the scale.
							SketchView.this.host.scaleMultiplier = 1;
							// Two-decimal copy of the scale, so 5.678 becomes 5.68.
							SketchView.this.host.roundedScale = Math.round(SketchView.this.host.scale * 100.00f) / 100.00f;		
							SketchView.this.host.pickScale = false;
							dimlinDialog.dismiss();
							invalidateDirty();
						}
						else
						{
						// Outside scale picking, the entered text becomes the label exactly as
						// typed.
						addDimension(linPoint, drawOps, fillPaint3, editText.getText().toString());
						dimlinDialog.dismiss();
						invalidateDirty();
						}

						InputMethodManager manager = (InputMethodManager) SketchView.this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard that was forced open, then marks input as finished.
						Objects.requireNonNull(manager).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						inputActive = false;
						}
					});	
					dimlinDialog.show();
						}
						else
						{
							addDimension(linPoint, drawOps, fillPaint3, null);	
							invalidateDirty();							
							}	
							
					}		
					else if (this.host.radiusDimTool && !alignToGrid)
					{
					addDimension(computeSnapPoint(x, y, SketchView.this.host.gridSize, isEnd), drawOps, fillPaint3, null);
					}
					else if (this.host.radiusDimTool & alignToGrid)
					{
						
					if (main.settings.isInputEnabled())
					{
					final InputBarDialog dimangDialog = new InputBarDialog(SketchView.this.host, R.layout.input_bar_dim_rad);
					ImageButton acceptValues = (ImageButton) dimangDialog.findViewById(R.id.ib_accept_values);
					final EditText editText2 = (EditText) dimangDialog.findViewById(R.id.et_value);
											
					// The suggested radius is scale times angleRadius.
					editText2.setText(String.format(main.settings.radialUnits().formatPrefix()
						+ SketchView.this.decimalFormat(main.settings.radialUnits().decimals())
						+ main.settings.radialUnits().unitName()
						, Float.valueOf(this.host.scale * angleRadius)));
																	
					if (editText2.requestFocus()) {
						InputMethodManager manager = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				
					acceptValues.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
						// x, y and isEnd are captured from this touch. The measure is placed where
						// the dialog was opened, whenever the user accepts.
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
					handleCircleTouch(x, y, drawOps, fillRareaPaint, guidePaint, isEnd);
					invalidateDirty();
					}
					else if (SketchView.this.host.arcTool)
					{
					handleArc3Point(x, y, drawOps, guidePaint, isEnd);
					invalidateDirty();
					}
					else if (SketchView.this.host.arcDimTool || SketchView.this.host.angleDimTool)
					{					
					// Only an angle dimension with a pending angle asks for a value. Arc
					// dimensions and the first angle touch draw directly.
					if( SketchView.this.host.angleDimTool && anglePending)
					{
						if (main.settings.isInputEnabled())
					{
					final InputBarDialog dimangDialog = new InputBarDialog(SketchView.this.host, R.layout.input_bar_dim_rad);
					ImageButton acceptValues = (ImageButton) dimangDialog.findViewById(R.id.ib_accept_values);
					final EditText editText2 = (EditText) dimangDialog.findViewById(R.id.et_value);
											
					editText2.setText(String.format(main.settings.angularUnits().formatPrefix()
						+ SketchView.this.decimalFormat(main.settings.angularUnits().decimals())
						+ main.settings.angularUnits().unitName()
						, Float.valueOf(Math.round(Math.abs(sweepAngle)))));
									
					if (editText2.requestFocus()) {
						InputMethodManager manager = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				
					acceptValues.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
						drawAngleDimension(x, y, drawOps, fillPaint3, guidePaint, editText2.getText().toString(), isEnd);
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
					drawAngleDimension(x, y, drawOps, fillPaint3, guidePaint, null, isEnd);
					invalidateDirty();		
					}												
					}						
					else
					{
					drawAngleDimension(x, y, drawOps, fillPaint3, guidePaint, null, isEnd);
					invalidateDirty();		
					}										
					}
					else
					{
          
					if (SketchView.this.host.lengthTool)
					{
					helperPath.reset();	
					strokePath.lineTo(x, y);
					drawOps.add(new StrokeState(strokePath, guidePaint, null, null, null, new PointerInfo(layerId,new PointF(pivotX,pivotY))));
                    // Adds the segment length to the running total, so a step from (0,0) to (3,4)
                    // adds 5.
                    baseScale += (float) Math.sqrt(Math.pow((lastX - x), 2.0) + Math.pow((lastY - y), 2.0));
                    addLengthLabel(baseScale, x, y, drawOps);                    
					}		
					else if (SketchView.this.host.areaTool)
					{										
					helperPath.reset();
					fillRareaPaint.set(this.host.strokePaint);				
					fillRareaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					fillRareaPaint.setColor(guideColor);
					// The fill and the outline share strokePath. The fill is queued first, then
					// the path is extended to the touch and closed.
					drawOps.add(new StrokeState(strokePath, fillRareaPaint, null, null, null, new PointerInfo(layerId,new PointF(pivotX,pivotY))));
                    strokePath.lineTo(x, y);
                    strokePath.close();
					drawOps.add(new StrokeState(strokePath, guidePaint, null, null, null, new PointerInfo(layerId,new PointF(pivotX,pivotY))));
                    Point A = new Point((int)anchorPoint.x, (int)anchorPoint.y);
					Point B = new Point((int)lastX, (int)lastY);
					Point C = new Point((int)x, (int)y);
					float dcr = accumulatedArea;					
					// area of the triangle the new point adds to the polygon
					float area = (float) (0.5 * Math.abs((double)((A.x - C.x) * (B.y - A.y) - (A.x - B.x) * (C.y - A.y))));
					accumulatedArea = dcr + area;
                    // The area label sits at the midpoint between the start and the current touch.
                    // A start of (0,0) and a touch of (10,20) put it at (5,10).
                    float labelX = startX + (touchX - startX) / 2;
                    float labelY = startY + (touchY - startY) / 2;
					if (drawingEnabled)
					{
					addLabel(accumulatedArea, labelX, labelY, drawOps);
					}
					}
					else
						{
							endPoint = guideA;
							guideA = currentTool;
							// The new guide point is stamped with the current time. The previous
							// one moves to endPoint.
							guideA = new TouchPoint(x, y, System.currentTimeMillis());
							saveVisibleRegion(true);
					}
						invalidateDirty();						
					}
					// Runs after every non-fill touch, including one that has just opened a dialog
					// the user has not yet accepted.
					updateToolState();
				}
			}
		// This cleanup runs for every touch, including color picks and failed fills. It clears the
		// scratch bitmap to transparent and empties the temporary paths.
		if (this.host.layerPreviewEnabled) this.host.layerPreview.refresh();
		if (bitmapCanvas != null) bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		if (linePath != null) linePath.reset();
		if (guidePath != null) guidePath.reset();
    	}
	
}
