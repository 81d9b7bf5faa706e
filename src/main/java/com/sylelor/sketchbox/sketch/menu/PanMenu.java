/*
 * Shows a thumbnail of the main canvas with a red rectangle marking the visible area, and turns
 * drags on the thumbnail into pan offsets in canvas pixels for a PanListener. The host calls
 * setViewRect to place the rectangle, which also sets the canvas-to-thumbnail scale, and calls
 * refresh to redraw the thumbnail from the canvas. Dragging moves the rectangle locally and sends
 * each step, divided by that scale, through onPanned. A pin toggle flips the pinned flag and its
 * icon. The context must be the main activity, because the bitmaps come from it.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.main;

public class PanMenu extends LinearLayout {
    public LinearLayout rootLayout;
    public ImageView dragHandle;
    public int lastX = 0;
    public int lastY = 0;
    public boolean pinned = false;
    public PanListener listener;
    private FrameLayout viewFrame;
    
    private final Context context;
    /**
     * Thumbnail pixels per canvas pixel. Only PanView.setViewRect writes it, and drag steps are
     * divided by it, so setViewRect is expected to run before panning.
     */
    private float scale;
        
    public interface PanListener {
    	public void onPanned(float dX, float dY);
    }

    public PanMenu(Context context, PanListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) ((Activity)context).getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            rootLayout = (LinearLayout) inflater.inflate(
                    R.layout.add_menu_pan, this);
        }
        setupPanView();
    }

    private PanView panView;
    private void setupPanView() {
        WindowManager wm = (WindowManager) ((Activity)context).getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = null;
        if (wm != null) {
            display = wm.getDefaultDisplay();
        }
		
        DisplayMetrics outMetrics = new DisplayMetrics();
        // If no display is available, the metrics stay at zero and the bound below comes out as 0.
        if (display != null) {
            display.getMetrics(outMetrics);
        }

        int panViewBound;
        int outHeight = outMetrics.heightPixels;
        int outWidth = outMetrics.widthPixels;

        // The thumbnail fits within a third of the shorter screen side, so a 1080x1920 portrait
        // screen gives a bound of 360 pixels.
        if(outHeight > outWidth) {
            panViewBound = outWidth/3;
        }else {
            panViewBound = outHeight/3;
        }

        panView = new PanView(context, panViewBound);
        viewFrame = findViewById(R.id.fl_pan_view);
        viewFrame.addView(panView);
    	ImageButton pinToggle = rootLayout.findViewById(R.id.ib_bs_close);
        dragHandle = rootLayout.findViewById(R.id.iv_drag);
        pinToggle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pinned) {
					pinned = !pinned;
					((ImageButton)v).setImageResource(R.drawable.ic_action_pin);
				}else {
					pinned = !pinned;
					((ImageButton)v).setImageResource(R.drawable.ic_action_pinned);
				}
			}
		});
    }
    
    public void refresh() {
    	// Redraws the thumbnail from the current canvas content without changing its layout size.
    	panView.reloadBitmap();
    }
    
	public void setViewRect(RectF viewRect) {
		panView.setViewRect(viewRect);
	}

	public class PanView extends View {
        Bitmap bitmap;
        private int bitmapWidth;
        private int bitmapHeight;

        Paint bitmapPaint = new Paint();

        int size;

        RectF viewRect = new RectF();
		private Paint borderPaint = new Paint();

        PanView(Context context, int size){
            super(context);
            this.size = size;
            setup(context);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.RED);
            borderPaint.setStrokeWidth(5);
        }

        public void reloadBitmap() {
        	// Requests a new canvas bitmap at the size of the one already held, so the box
        	// computed in setup still fits it.
        	if(bitmap!=null)
        		bitmap = ((main)context).getScaledCanvasBitmap(bitmap.getWidth(),  bitmap.getHeight());
        	
        	invalidate();
        }
        
        void setup(Context context) {
            bitmap = ((main)context).getCanvasBitmap();

            // The longer bitmap side is scaled to size and the other side keeps the aspect ratio.
            // For example, a 2000x1000 canvas with size 360 gives a 360x180 thumbnail.
            if(bitmap.getHeight()>bitmap.getWidth()){
                bitmapHeight = size;
                bitmapWidth = (int)(bitmapHeight * ((float)bitmap.getWidth()/bitmap.getHeight()));
            }else {
                bitmapWidth = size;
                bitmapHeight = (int)(bitmapWidth * ((float)bitmap.getHeight()/bitmap.getWidth()));
            }

            setOnTouchListener(new OnTouchListener() {
				PointF lastPoint, startPoint;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                	float x = event.getX();
                    float y = event.getY();
                	 
                	switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        	// Records only the down point; the move case treats it as the previous
                        	// position.
                        	startPoint = new PointF(x, y);
                        	break;
                        case MotionEvent.ACTION_MOVE:

                        	// Pan the viewRect.
                            lastPoint = new PointF(x, y);
                            float dX = lastPoint.x - startPoint.x;
                            float dY = lastPoint.y - startPoint.y;
                            
                            // Converts thumbnail deltas to canvas deltas. With scale 0.18, a
                            // 9-pixel drag becomes 50 canvas pixels.
                            float dXReal = dX/scale;
                            float dYReal = dY/scale;

                            // The rectangle moves in thumbnail coordinates, following the finger
                            // directly.
                            viewRect.offset(dX, dY); 
                            invalidate();
                            
                            // Resetting the start point makes each move report only the step since
                            // the previous event, not the total drag.
                            startPoint = new PointF(x, y);                      

                            listener.onPanned(dXReal, dYReal);
                              break;
                    }
                	return true; 
                }
            });
            // Sizes the view to the thumbnail box so the frame lays it out at exactly bitmapWidth
            // by bitmapHeight.
            setLayoutParams(new FrameLayout.LayoutParams(bitmapWidth, bitmapHeight));
            invalidate();
        }

        protected void onDraw(Canvas canvas) {
        	super.onDraw(canvas);
        	if(bitmap!=null)
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bitmapWidth, bitmapHeight), bitmapPaint);
            canvas.drawRect(viewRect, borderPaint);
        }
        
        public RectF getViewRect() {
            return viewRect;
        }

		void setViewRect(RectF viewRect) {
			// The scale comes from the heights only, which works because the thumbnail keeps the
			// canvas aspect ratio. A 1000-pixel-tall canvas shown 180 high gives 0.18, so the rect
			// 0,0,500,400 becomes 0,0,90,72.
			scale = bitmapHeight/(float)bitmap.getHeight();
			this.viewRect = new RectF(viewRect.left * scale, viewRect.top * scale, viewRect.right * scale, viewRect.bottom * scale);
			invalidate();
		}

    }
}
