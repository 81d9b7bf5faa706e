/*
 * Inflates the copy-scale panel and sets up three NumberPickers, one each for uniform, vertical
 * and horizontal scale, and forwards every new raw value to a ScaleListener. The formatter
 * subtracts 100 only for display, so the user sees -100..100 with 0 at rest while the listener
 * gets 0..200. For example, a picker showing 25 reports 125, and one showing -40 reports 60.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.sylelor.sketchbox.sketch.R;

public class CopyScaleMenu extends LinearLayout {
	private final Context context;
	private NumberPicker scaleXY, scaleX, scaleY;
	public ScaleListener listener;
	/** Where the menu sits in the editor's layout; the selection frame drags it by these. */
	public int posX = 0, posY = 0;
	public LinearLayout root;
	private LinearLayout content;

	public CopyScaleMenu(Context context, ScaleListener listener) {
		super(context);

		this.listener = listener;
		// The context is cast to Activity, so any other kind of Context throws ClassCastException.
		LayoutInflater inflater = (LayoutInflater) ((Activity) context)
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		// Inflating into this returns this view, so root is the menu itself.
		root = (LinearLayout) inflater.inflate(R.layout.copy_scale, this);
		content = root.findViewById(R.id.ll_content);
		this.context = context;
		setupPickers();

	}

	private void setupPickers() {
		// initialize the xy scale access point; values 0..200 are shown as offsets from 100
		scaleXY = root.findViewById(R.id.np_xy);
		// Blocking descendant focus keeps the picker's text field from taking focus, so the value
		// changes only by scrolling.
		scaleXY.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		scaleXY.setMinValue(0);
		scaleXY.setMaxValue(200);
		scaleXY.setValue(100);
		// Without wrapping, scrolling stops at 0 and 200 instead of jumping from one end to the
		// other.
		scaleXY.setWrapSelectorWheel(false);
		scaleXY.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return Integer.toString(value - 100);
			}
		});
		// Same set-up as the uniform picker, for the vertical scale.
		scaleY = root.findViewById(R.id.np_y);
		scaleY.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		scaleY.setMinValue(0);
		scaleY.setMaxValue(200);
		scaleY.setValue(100);
		scaleY.setWrapSelectorWheel(false);
		scaleY.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return Integer.toString(value - 100);
			}
		});
		// Same set-up again, for the horizontal scale.
		scaleX = root.findViewById(R.id.np_x);
		scaleX.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		scaleX.setMinValue(0);
		scaleX.setMaxValue(200);
		scaleX.setValue(100);
		scaleX.setWrapSelectorWheel(false);
		scaleX.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return Integer.toString(value - 100);
			}
		});

		// Each listener passes the raw value, not the shifted number shown on screen.
		scaleXY.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onScaleXY(newVal);
			}
		});
		scaleY.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onScaleY(newVal);
			}
		});

		scaleX.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onScaleX(newVal);
			}
		});
	}

	/**
	 * Each method receives the raw 0..200 picker value, where 100 is the value shown as 0.
	 */
	public interface ScaleListener {
		void onScaleXY(int i);

		void onScaleY(int i);

		void onScaleX(int i);
	}
}
