/*
 * Inflates a floating map-tools menu and forwards each tool button press to a MapToolsListener,
 * together with the current pinned flag that the pin toggle flips. The compass button also opens
 * or closes a draggable CompassView on the activity's main layout. The first press adds the panel
 * at 100,100. A second press, OK or cancel removes it, and OK also hands the selected items and
 * mode to the listener. While the panel is dragged, each move reports its window position through
 * onDragMoved. The context must be the main activity, because the compass code casts it to add and
 * remove views.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.compass.CompassView;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.main;

import java.util.ArrayList;

public class MapToolsMenu extends LinearLayout {
	/**
	 * Holds the one compass panel currently shown, or null. The compass button, OK and cancel all
	 * read and clear this slot, so a second press closes the panel instead of stacking another.
	 */
	final CompassView[] panelHolder = new CompassView[1];
	
	private final Context context;
	public LinearLayout rootLayout;
	public ImageView dragHandle;

	public ImageButton googleMapButton;
	public ImageButton compassButton;
	public ImageButton vectorButton;
	public ImageButton odometerButton;
	public ImageButton areaButton;

	private ImageButton pinToggle;
	
	/**
	 * Position of the compass panel in the main layout. It is reset to 100,100 each time the panel
	 * opens and updated on every drag move.
	 */
	public int posX = 0;
	public int posY = 0;
	/**
	 * Flipped by the pin toggle and passed unchanged into the listener callbacks; the menu itself
	 * does not act on it.
	 */
	public boolean pinned = false;
	
	public MapToolsListener listener;
	private CompassView.CompassListener panelListener;
	
    public interface MapToolsListener {
    	public void onAreaClick(boolean pinned, View view);
    	public void onOdometerClick(boolean pinned, View view);
    	public void onGoogleMapClick(boolean pinned);
    	public void onCompassClick(boolean pinned);
    	public void onVectorClick(boolean pinned, View view);
    	public void onDragMoved(int posX, int posY);
		public void onItemsSelected(ArrayList selected, boolean pinned, int mode);
    }
	
	public MapToolsMenu(Context context, MapToolsListener listener) {
		super(context);
		this.listener = listener;
		LayoutInflater inflater = (LayoutInflater) ((Activity) context).getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) inflater.inflate(
				R.layout.add_menu_map_tools, this);
		// The click handlers read context only when pressed, so assigning it after setupButtons
		// still gives them the value.
		setupButtons();
		this.context = context;

		ViewConfiguration.get(context);

	}

	private void setupButtons() {
		googleMapButton = rootLayout.findViewById(R.id.ib_get_google_map);
		compassButton = rootLayout.findViewById(R.id.ib_get_compass);
		vectorButton = rootLayout.findViewById(R.id.ib_get_vector);
		odometerButton = rootLayout.findViewById(R.id.ib_get_odometer);
		areaButton = rootLayout.findViewById(R.id.ib_get_area);

		pinToggle = rootLayout.findViewById(R.id.ib_bs_close);
		dragHandle = rootLayout.findViewById(R.id.iv_drag);

		googleMapButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onGoogleMapClick(pinned);
			}
		});
		
		compassButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCompassClick(pinned);
				
				// Toggle: an open panel is removed and the slot cleared; otherwise a new panel is
				// built and added.
				if(panelHolder[0] != null) {
					((main)context).getMainLayout().removeView(panelHolder[0]);
					panelHolder[0] = null;
				}else {
				
					panelListener = new CompassView.CompassListener() {
						
						@Override
						public void onOk(ArrayList selected, int mode) {
							((main)context).getMainLayout().removeView(panelHolder[0]);
							panelHolder[0] = null;
							listener.onItemsSelected(selected, pinned, mode);
							
						}
						
						@Override
						public void onCancel() {
							((main)context).getMainLayout().removeView(panelHolder[0]);
							panelHolder[0] = null;						
						}
					};
				
					panelHolder[0] = new CompassView(context, panelListener);
	
					// Every opening starts the panel at 100,100 through layout margins; later
					// drags move it with setX and setY instead.
					posX = 100;
					posY = 100;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					
					params.leftMargin = posX;
					params.topMargin = posY;
					
					((main) context).getMainLayout().addView(panelHolder[0], params);
					panelHolder[0].setOnTouchListener(new OnTouchListener() {
						private float offsetX = 0;
						private float offsetY = 0;
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									// Keeps the gap between panel and finger so the panel holds
									// its grab point. With posX 100 and rawX 250 the offset is
									// -150, and a move to rawX 300 gives posX 150.
									offsetX = posX - event.getRawX();
									offsetY = posY - event.getRawY();
									break;
								case MotionEvent.ACTION_MOVE:
									posX = (int) (event.getRawX() + offsetX);
									posY = (int) (event.getRawY() + offsetY);
									
									panelHolder[0].setX(posX);
									panelHolder[0].setY(posY);
									
									int pos[] = new int[2];
									// Reports window coordinates, which can differ from posX and
									// posY by the main layout's own offset in the window.
									panelHolder[0].getLocationInWindow(pos);
									listener.onDragMoved(pos[0], pos[1]);
									break;
								default:
									break;
							}
							// Consuming every event keeps the move events after ACTION_DOWN coming
							// to this listener.
							return true;
						}
					});
				}
				
			}
		});
		vectorButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onVectorClick(pinned, v);
			}
		});
		odometerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onOdometerClick(pinned, v);
			}
		});
		areaButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onAreaClick(pinned, v);
			}
		});
		pinToggle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips pinned and shows the pinned icon when it becomes true, the plain pin icon
				// when it becomes false.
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
}
