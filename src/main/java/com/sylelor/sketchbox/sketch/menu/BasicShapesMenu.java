/*
 * Inflates the basic-shapes toolbar into this LinearLayout and passes each button tap to a
 * ShapeListener, with one callback per shape plus one for settings. A pin toggle flips a local
 * flag and swaps its icon. The curve, freehand and settings callbacks receive that flag along with
 * the tapped view, while rect, oval, line and circle receive only the view. The listener is given
 * at construction and is called on every tap, so a null listener throws on the first tap.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sylelor.sketchbox.sketch.R;

public class BasicShapesMenu extends LinearLayout {

	public ShapeListener listener;
	public LinearLayout content;
	private final Context context;
	public int smallSize = 0, mediumSize = 0;
	public ImageView dragHandle;
	/**
	 * Starts unpinned, and within this class only togglePin changes it.
	 */
	boolean pinned = false;

	public BasicShapesMenu(Context context,
			ShapeListener listener) {
		super(context);

		this.listener = listener;
		// The context is cast to Activity, so passing any other kind of Context throws
		// ClassCastException here.
		LayoutInflater inflater = (LayoutInflater) ((Activity) context)
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to this view and returns that root, so
		// content is this menu itself.
		content = (LinearLayout) inflater.inflate(
				R.layout.add_menu_basic_shapes, this);
		// bindViews reads only content, so it may run before the context field is assigned.
		bindViews();
		this.context = context;

	}// end of constructor

	private void onRectClick(View v) {
		listener.onRect(v);
	}

	private void onOvalClick(View v) {
		listener.onOval(v);
	}

	private void onLineClick(View v) {
		listener.onLine(v);
	}

	private void onCurveClick(View v) {
		listener.onCurve(pinned, v);
	}

	private void onFreeClick(View v) {
		listener.onFreehand(pinned, v);
	}

	private void onCircleClick(View v) {
		listener.onCircle(v);
	}

	private void onSettingsClick(View v) {
		listener.onSettings(pinned, v);
	}

	/**
	 * The view must be the pin ImageButton. Each tap flips the flag and shows the icon for the new
	 * state.
	 */
	private void togglePin(View v) {
		if (pinned) {
			pinned = false;
			((ImageButton) v).setImageResource(R.drawable.ic_action_pin);
		} else {
			pinned = true;
			((ImageButton) v).setImageResource(R.drawable.ic_action_pinned);
		}
	}

	private void bindViews() {
		ImageButton rect = content.findViewById(R.id.ib_rect);
		ImageButton oval = content.findViewById(R.id.ib_oval);
		ImageButton line = content.findViewById(R.id.ib_line);
		ImageButton curve = content.findViewById(R.id.ib_curve);
		ImageButton free = content.findViewById(R.id.ib_free);
		ImageButton circle = content.findViewById(R.id.ib_cirkul);
		ImageButton settings = content.findViewById(R.id.ib_shape_settings);
		ImageButton close = content.findViewById(R.id.ib_bs_close);
		dragHandle = content.findViewById(R.id.iv_drag);

		rect.setOnClickListener(v -> onRectClick(v));
		oval.setOnClickListener(v -> onOvalClick(v));
		line.setOnClickListener(v -> onLineClick(v));
		curve.setOnClickListener(v -> onCurveClick(v));
		free.setOnClickListener(v -> onFreeClick(v));
		circle.setOnClickListener(v -> onCircleClick(v));
		settings.setOnClickListener(v -> onSettingsClick(v));
		// The button bound as close only toggles the pin state and does not remove the menu.
		close.setOnClickListener(v -> togglePin(v));
	}

	public boolean isPinned() {
		return pinned;
	}

	/**
	 * Three of the callbacks carry the pin state so the receiver can act on whether the menu
	 * should stay open.
	 */
	public interface ShapeListener {
		void onRect(View v);

		void onOval(View v);

		void onLine(View v);

		void onCurve(boolean pinned, View v);

		void onFreehand(boolean pinned, View v);

		void onCircle(View v);

		void onSettings(boolean pinned, View v);
	}
}
