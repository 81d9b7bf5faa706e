/*
 * Inflates a panel of three number pickers for a rotation setting (step angle, count and start
 * angle) and forwards each change to a RotationListener. Only changes are reported: the starting
 * values set here are never sent. A listener that needs the initial state has to read the public
 * pickers or use the same defaults.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.sylelor.sketchbox.sketch.R;

public class RotationMenu extends LinearLayout {
	private final Context context;
	public LinearLayout rootLayout;
	public NumberPicker countPicker;
	public NumberPicker anglePicker;
	public NumberPicker startPicker;
	public LinearLayout contentLayout;
	public int selectedAngle;
	public int selectedCount;
	
	public RotationListener listener;
	
    public interface RotationListener {
    	void onAngleChanged(int angle);
    	void onCountChanged(int count);
    	void onStartChanged(int startAngle);
    }
	
	public RotationMenu(Context context, RotationListener listener) {
		super(context);
		this.listener = listener;
		LayoutInflater inflater = (LayoutInflater) ((Activity) context).getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) inflater.inflate(
				R.layout.multy_rotation, this);
		
		contentLayout = rootLayout.findViewById(R.id.ll_content);
		
		this.context = context;

		setupPickers();
	}

	private void setupPickers() {
		anglePicker = rootLayout.findViewById(R.id.np_angle);
		// Angle ranges from 1 to 360 and starts at 30.
		anglePicker.setMinValue(1);
		anglePicker.setMaxValue(360);
		anglePicker.setValue(30);
		
		countPicker = rootLayout.findViewById(R.id.np_number);
		// Count ranges from 1 to 360 and starts at 3.
		countPicker.setMinValue(1);
		countPicker.setMaxValue(360);
		countPicker.setValue(3);
		
		startPicker = rootLayout.findViewById(R.id.np_start_from);
		// Start angle is the only picker that allows 0; it ranges from 0 to 360 and starts at 0.
		startPicker.setMinValue(0);
		startPicker.setMaxValue(360);
		startPicker.setValue(0);
		
		anglePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Each picker passes only its new value; the old value is dropped.
				listener.onAngleChanged(newVal);
			}
		});
		countPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onCountChanged(newVal);
			}
		});
		
startPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onStartChanged(newVal);
			}
		});
	}

}
