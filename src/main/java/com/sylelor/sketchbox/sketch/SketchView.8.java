package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.brush.BrushUtils;
import drawing.DrawItem;
import app.drawing.HistoryStep;
import app.drawing.ItemLists;
import app.drawing.Layer;
import app.drawing.PersistedBitmap;
import app.drawing.PointerInfo;
import app.drawing.TouchPoint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SketchView extends View {

	private TouchPoint currentTool;
	private TouchPoint guideA;
	TouchPoint endPoint;
	float touchX;
	float lastX;
	ItemLists activeTool;
	public Canvas drawCanvas;
	Canvas bitmapCanvas;
	Canvas overlayCanvas;
	Bitmap baseBitmap;	
	Path strokePath;
	BitmapShader patternShader;
	public float pivotX;
	public float pivotY;
	private float smoothedSpeed;
	private float smoothedAngle;
	private float smoothedPressure;
	private float lastStrokeWidth;
	public float zoom = 1f;
	public int canvasWidth;
	public int canvasHeight;
	private PointF lastTouch = new PointF(0, 0);
	public float panX = 0;
	public float panY = 0;
	private boolean autoSnap = true;
	boolean drawingEnabled = true;
	private float baseScale;
	private Point lastPoint = new Point();
	private float dragStartY;
	private PointF dragStart = new PointF();
	private int gridOffsetX = 0;
	private int gridOffsetY = 0;
	private float minScale = 0.1f;
	private float scaleStep = 0.05f;
	private float maxScale = 0.3f;
	Matrix transform;
	int activeLayerIndex = 0;
	public int layerId;	
	public DisplayMetrics displayMetrics;
	PointF anchorPoint = new PointF();
	private boolean historyChanged = false;
	private boolean active = false;
	private Paint fillPaint2 = new Paint();
	final Paint clearPaint2;
	ArrayList<HistoryStep> extraShapes = new ArrayList<HistoryStep>();
	public ArrayList<HistoryStep> items = new ArrayList<HistoryStep>();
	final RectF dirtyRect = new RectF();
	ArrayList<Layer> layers = new ArrayList<Layer>();
	boolean firstPointSet = false;
	boolean arcSelecting = false;
	private final Paint paint;
	private final Paint centerPaint;
	private final Paint anglePaint;
	private final Paint clearPaint;
	private final TextPaint labelPaint;
	private main host;

	public void refresh(){
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event always reaches super, but it is reported as handled only when the active layer
		// exists and is unlocked.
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
		int c = layers.size();
		int max = -1;
		if (c > 0){	
			for (Layer l : layers){			
				if (l.getLayerId() > max) 
					max = l.getLayerId(); // keep the highest layer id
			}
		}
		// Gaps are not reused: ids 0 and 3 give 4, no layers give 0.
		return ++max;
	}

	public void scrollScaled(float absoluteScale, int ax, int wx, int ay, int wy, boolean add){
		// If applyZoom returns 1.2 and ax + wx is 200, the view scrolls 40 pixels horizontally;
		// fractions are truncated toward zero.
		float s = applyZoom(absoluteScale, add) - 1;
		scrollBy((int)(s * (ax + wx)), (int)(s * (ay + wy)));
	}
	
	//clear the active layer
	void clearActiveLayer(){		
			overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			Paint p = new Paint();			
			overlayCanvas.drawBitmap(baseBitmap, 0, 0, p);				
			RectF r = new RectF(0, 0, canvasWidth, canvasHeight);
			drawCanvas.drawRect(r, clearPaint2);
			setDirtyRect(r);		 
			saveVisibleRegion(true);				
			refresh();
			host.layerPanel.update();
					
	}

	/**
	 * Update dirty rect based on stroke bounds of selected items
	 * @param shape items whose bounds are added to the dirty rect
	 */
	protected void updateDirtyBounds(ArrayList<DrawItem> shape) {
		//we are interested in rect which changed and thus is going to be drawn
		for (DrawItem o : shape){				 
			RectF r = new RectF();
			Rect cr = new Rect();
			if (o.getPath() != null){ //item drawn as a path
				o.getPath().computeBounds(r, true);
				// A straight horizontal or vertical path has zero extent on one axis, so it is
				// widened by the brush size on each side; a vertical line at x = 50 with size 10
				// spans 40..60. A single point is widened only horizontally.
				if (r.right == r.left){ //zero width path, widen it by brush size
					r.right = r.right + host.brush.getSize();
					r.left = r.left - host.brush.getSize();
				} 
				else if (r.top == r.bottom){ //zero height path, heighten it by brush size
					r.top = r.top - host.brush.getSize();
					r.bottom = r.bottom + host.brush.getSize();
				}		
				dirtyRect.union(r);
			}
			else if (o.getSettings() != null){ //for text
				o.getSettings().getPaint().getTextBounds(        
						o.getSettings().getText(), 0, o.getSettings().getText().length(), cr);   
				// Text bounds are relative to the baseline origin; they are moved to the item
				// position, shifted left by one text size and down by half of it, then padded by
				// one text size on every side.
				cr.offset((int)o.getSettings().getPosition().x
						- (int)labelPaint.getTextSize(), 
						(int)o.getSettings().getPosition().y + 
						(int)labelPaint.getTextSize() / 2); 
				cr.set(cr.left - (int)labelPaint.getTextSize(),
						cr.top - (int)labelPaint.getTextSize(),
						cr.right + (int)labelPaint.getTextSize(),
						cr.bottom + (int)labelPaint.getTextSize());
				dirtyRect.union(new RectF(cr));
			}
			 
		}		
	}
	
	public void addLayer(){				
		int layerIdCounter = getLayerIDCounter();
		Layer l = new Layer(layerIdCounter,
				Bitmap.createBitmap(canvasWidth, canvasHeight,
				Bitmap.Config.ARGB_8888), getResources().getString(
						R.string.layer) + " " + String.valueOf(layerIdCounter));		
		// New layers go to the front of the list and become active; the name reuses the id.
		layers.add(0, l);
		setActiveLayer(layers.get(0));								 
	}

	//smooth speed, pressure and angle of the last segment and draw it with the current brush
	void drawStrokeSegment(boolean usePressure) {
		float distance = guideA.distanceTo(currentTool);
		float pressure = guideA.pressure;
		int angle = getAngle(new Point((int) currentTool.x, (int) currentTool.y),
				new Point((int) endPoint.x, (int) endPoint.y));
		// Each value is smoothed exponentially, with minScale, scaleStep and maxScale as the
		// weights of the new sample; a distance of 20 after a smoothed speed of 10 gives 20 * 0.1
		// + 10 * 0.9 = 11.
		float speed = distance * minScale + (1f - minScale) * smoothedSpeed;
		float smoothPressure = pressure * scaleStep + (1f - scaleStep) * smoothedPressure;
		// Folds the angle into 0..180 so opposite directions smooth alike; 270 becomes 90.
		int foldedAngle = angle > 180 ? 360 - angle : angle;
		int smoothAngle = (int) (foldedAngle * maxScale + (1f - maxScale) * smoothedAngle);
		// A non-finite value would persist in the smoothed state for all later segments, so it is
		// replaced by a large finite one.
		if (Float.isInfinite(speed) || Float.isNaN(speed))
			speed = 1E07F;
		if (Float.isInfinite(smoothPressure) || Float.isNaN(smoothPressure))
			smoothPressure = 1E07F;
		int brushType = host.brush.getType();
		float width;
		switch (brushType) {
		case 1:
		case 2:
			if (usePressure)
				width = widthFromPressure(smoothPressure);
			else
				width = widthFromSpeed(speed / zoom);
			drawBrush(drawCanvas, host.brushPaint, lastStrokeWidth, width,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), brushType, host.brush);
			break;
		case 3:
			if (usePressure)
				width = widthFromPressureAndAngle(smoothPressure, smoothAngle);
			else
				width = widthFromSpeedAndAngle(speed / zoom, smoothAngle);
			drawBrush(drawCanvas, host.brushPaint, lastStrokeWidth, width,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), 3, host.brush);
			break;
		case 4:
			width = host.brush.getSize();
			drawBrush(drawCanvas, host.brushPaint, lastStrokeWidth, width,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), 4, host.brush);
			break;
		case 5:
			width = widthFromSpeed(speed / zoom);
			// Cases 5 and 8 draw with the previous width at both ends; the width computed here
			// only becomes the start width of the next segment.
			drawBrush(drawCanvas, host.brushPaint, lastStrokeWidth, lastStrokeWidth,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), 5, host.brush);
			break;
		case 8:
			width = host.brush.getSize();
			drawBrush(bitmapCanvas, host.bitmapPaint, lastStrokeWidth, lastStrokeWidth,
					new PointerInfo(layerId, new PointF(pivotX, pivotY)), 8, host.brush);
			break;
		default:
			width = 0;
			break;
		}
		// State is stored only after drawing, so drawBrush always gets the previous segment's
		// width as its start width. Brush types outside the switch store a width of 0.
		smoothedSpeed = speed;
		smoothedPressure = smoothPressure;
		lastStrokeWidth = width;
		smoothedAngle = smoothAngle;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		//landscape or square canvas, center vertically
		if (canvasWidth >= canvasHeight){
			panX = 0;
			// A 1920-pixel-tall screen with a 1000-pixel canvas at zoom 1 gives panY = -460.
			panY = -(int)(displayMetrics.heightPixels - canvasHeight * zoom) / 2f;
		
		}
		//portrait canvas, center horizontally
		else { 
			panX = -(int)(displayMetrics.widthPixels - canvasWidth * zoom) / 2f;
			panY = 0; 
		}
		
		scrollBy((int) panX, (int) panY);	
	}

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
					ArrayList<DrawItem> drawTmp = new ArrayList<DrawItem>();
					drawTmp.add(new DrawItem(null, p, null,
							mBitmap, null,
							new PointerInfo(layerId, new PointF(pivotX, pivotY))));
					//clear the overlay canvas and paint the cached bitmap into it
					overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					overlayCanvas.drawBitmap(baseBitmap, 0, 0, new Paint());					

					this.drawItems(drawTmp, drawCanvas);

					// b must not be used by the caller after this; on a locked layer it is not
					// recycled.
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
		if (main.saveExecutor.getActiveCount() == 0)
			if (items.size() > 0){				
				// items holds undone steps; redo moves the newest back onto extraShapes before
				// redrawing it.
				extraShapes.add(items.remove(items.size() - 1)); //move last history step from redo list back to history
				final boolean undoActiveTool = host.undoGuides;
				if (undoActiveTool && activeTool != null)
				if (activeTool.secondary.size() > 0){ //if guide is active
					// Guide points follow the history: the most recently undone point returns to
					// primary and becomes the anchor.
					activeTool.primary.add(activeTool.secondary.remove(activeTool.secondary.size() - 1)); //add to primary, remove from secondary
					anchorPoint.set(activeTool.primary.get(activeTool.primary.size() - 1).x,
						activeTool.primary.get(activeTool.primary.size() - 1).y);
				}
								
				HistoryStep step = extraShapes.get(extraShapes.size() - 1); //history step
				// loadCachedBitmap returns null on a read error, so drawLayer may receive null
				// here.
				drawLayer(step.getLayerId(), loadCachedBitmap(step.getFileName()), step.getDirtyRect(), false, step.isEraser()); //redraw it into given layer
				historyChanged = true; //repaint in onDraw()
				if (host.layerPanel != null)
					host.layerPanel.layerList.refresh(); //update layerlist, user might changes currently screen thumbnail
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
		// Nothing happens, and no message is shown, while main.saveExecutor reports an active
		// task.
		if (main.saveExecutor.getActiveCount() == 0)
			if (extraShapes.size() > 1){
				try {
					HistoryStep step = extraShapes.get(extraShapes.size() - 1);
					// The checked loader throws while the file is still being written; the list
					// and guide moves are then skipped, so the same step can be undone again
					// later.
					drawLayer(step.getLayerId(), loadCachedBitmapChecked(step.getFileName()), step.getDirtyRect(), true, step.isEraser());					

					final boolean undoActiveTool = host.undoGuides;
					if (undoActiveTool && activeTool != null)
					if (activeTool.primary.size() > 0){
						activeTool.secondary.add(activeTool.primary.remove(activeTool.primary.size() - 1));
						int l = activeTool.primary.size() - 1;
						if (l > -1)
							anchorPoint.set(activeTool.primary.get(l).x,
								activeTool.primary.get(l).y);
						// With at most one guide point left, the guide is reset and any arc
						// selection ends.
						if (l < 1){
							activeTool.primary.clear();
							arcSelecting = false;
							firstPointSet = false;
						}
					}
					historyChanged = true;
					items.add(extraShapes.remove(extraShapes.size() - 1)); 
					if (host.layerPanel != null)
						host.layerPanel.layerList.refresh();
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
	        int seekPos = 0;
	        r.seek(seekPos);
	        byte[] len = new byte[4];
	        r.read(len);
	        int insertion = BrushUtils.bytesToInt(len);
	        // A 4-byte length is read at offset 0; that many image bytes are read from offset 21.
	        seekPos = 21;
	        r.seek(seekPos);
	        colors = new byte[size = insertion];
			r.read(colors);
			offset = 0;
			// BitmapFactory returns null when the bytes do not decode; an IOException also yields
			// null.
			b = BitmapFactory.decodeByteArray(colors, offset, size);	
	        r.close();
	    } catch (IOException e) {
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
		 
	        RandomAccessFile r = new RandomAccessFile(host.getFilesDir().getPath() + File.separator + name, "r");


	        // An empty file, or one shorter than its header value, is reported as still being
	        // written.
	        if (r.length() > 0){	
	        	
		        	
			        int ins = 0;
			        r.seek(ins);
			        byte[] len = new byte[4];
			        r.read(len);
			        ins = BrushUtils.bytesToInt(len);
			        
			        // Here the image bytes start after the header length and run to four bytes
			        // short of the file end; a 1000-byte file with a value of 100 gives 896 bytes
			        // read from offset 121.
			        r.seek(21 + ins);
			        if ((int)r.length() - 4 - ins >= 0){
				        colors = new byte[size = (int) r.length() - 4 - ins];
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
}
