package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;
import java.util.ArrayList;
import java.util.UUID;

public class CanvasView extends View {
    private OverScroller scroller;
    public Canvas drawCanvas;
    private float accumulatedArea;

    public float zoom=1;
    public float panX=0;
    public float panY=0;

    public float pivotX;
    public float pivotY;

    private main host;
    public int layerId;

    int activeLayerIndex=0;

    BitmapShader patternShader;


    boolean hasSelection=false;
    private boolean locked =false;
    public DisplayMetrics displayMetrics;
    private boolean enabled=true;

    public int canvasWidth;
    public int canvasHeight;
    Bitmap baseBitmap;

    private final Paint paint;
    Bitmap cachedBitmap;
    Bitmap overlayBitmap;
    Paint bitmapPaint=new Paint();
    Canvas bitmapCanvas;
    Matrix transform;
    private PointF circleCenter=new PointF();
    private Paint fillPaint2=new Paint();

    public ArrayList items=new ArrayList<>();


    final RectF dirtyRect = new RectF();

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distancX, float distancY){
            // While a selection is active, drags are consumed here so the view neither scrolls nor
            // pans.
            if(hasSelection){
                return  true;
            }

            // single-finger moves are left to drawing
            if(e2.getPointerCount()==1){

                return  true;
            }
            // Only gestures with two or more pointers reach this point; the scroll offset is the
            // source of truth for panX and panY.
            scrollBy( (int)distancX,(int)distancY) ;

            panY=getScrollY();
            panX=getScrollX();

            if (host.transformListener != null) {
                host.transformListener.onTransformChanged(zoom, panX, panY);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any running fling so a new touch is not carried along by the previous
            // gesture's motion.
            scroller.forceFinished(true);

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaler) {
            // Scales around the gesture focus point, then re-reads the scroll offset because
            // scaling moves it.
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
            // Set at the start of every pinch and never cleared in this class.
            locked=true;
            host.onScaleStarted();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaler) {
            // Ending a pinch always drops the selection flag.
            hasSelection=false;
        }
    }

    void saveVisibleRegion(boolean cache){
        if(!enabled ) return;

        try{
            // layerId is used as a rotation in degrees about pivotX and pivotY; mapRect rewrites
            // dirtyRect in place with the rotated bounds.
            if(layerId!=0  ){
                Matrix matrix = new Matrix();
                matrix.setRotate(layerId,pivotX,pivotY);
                matrix.mapRect(dirtyRect);
            }
            // region around the dirty rect, padded by the brush size and kept inside the canvas
            int left= ((int) (dirtyRect.left-host.brush.getSize())<=0?0:(int) (dirtyRect.left-host.brush.getSize()));
            int top= ((int) (dirtyRect.top-host.brush.getSize())<=0?0:(int) (dirtyRect.top-host.brush.getSize()));
            // Away from the right edge, width is the dirty width plus the brush size on both
            // sides, e.g. 20 + 2×10 = 40.
            int width= ((int) (dirtyRect.left+dirtyRect.width()+host.brush.getSize())>=canvasWidth?(canvasWidth-(int) dirtyRect.left+host.brush.getSize()):((int) (dirtyRect.width()+host.brush.getSize()*2)));
            int height =((int) (dirtyRect.top+dirtyRect.height()+host.brush.getSize())>=canvasHeight?(canvasHeight-(int) dirtyRect.top+host.brush.getSize()):((int) (dirtyRect.height()+host.brush.getSize()*2)));
            Rect rect=new Rect(left,top,left+width,top+height) ;


            if(width>canvasWidth) width=canvasWidth;
            if(height>canvasHeight) height=canvasHeight;

            Bitmap removed;Bitmap added;
            if(host.brush.getType()==8){
                // Copied before the overlay region is drawn onto drawCanvas.
                removed=Bitmap.createBitmap(baseBitmap,left,top,width,height);

                // merge base changes
                added=Bitmap.createBitmap(overlayBitmap,left,top,width,height);
                drawCanvas.drawBitmap(added, left,top,bitmapPaint);

                // Clears all of bitmapCanvas, not just this region.
                bitmapCanvas.drawColor(Color.TRANSPARENT,  PorterDuff.Mode.CLEAR);
            }else{
                removed=Bitmap.createBitmap(cachedBitmap,left,top,width,height);

                added=Bitmap.createBitmap(baseBitmap,left,top,width,height);
            }

            // The random UUID keeps each region's id unique within a session and layer.
            exportRegionAsync(removed,added,host.sessionId+"-"+this.activeLayerIndex+"-"+UUID.randomUUID(),rect,cache||host.brush.getType()!=8);




        }catch(Exception e){
            // createBitmap throws when the region falls outside the source bitmap; the failure is
            // logged, and nothing is exported.
            Log.e("error",e.getMessage());
        }
        catch(OutOfMemoryError e){
            Log.e("error",e.getMessage());
        }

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
}
