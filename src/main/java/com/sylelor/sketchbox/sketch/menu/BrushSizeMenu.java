/*
 * Brush-size toolbar for the editor, with three preset buttons, a custom-size button that opens a
 * dialog, and a pin toggle. Preset sizes are static and are read again from the editor's brush
 * settings through loadBrushSizes before each use. The static selection flags record which preset
 * was tapped last, across all instances. A preset tap notifies the listener, then sets the current
 * size and pads the tapped button. The dialog edits the current size with a seek bar and each
 * preset with a number picker, and OK writes the presets back to the settings.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.main;

public class BrushSizeMenu extends LinearLayout {

	public BrushSizeListener listener;
	/**
	 * Public and passed along with every size reported to the listener.
	 */
	public boolean pinned = false;
	public LinearLayout content;
	// Preset sizes and the preset last chosen, shared by all instances
	private static int smallSize = 4, mediumSize = 8, bigSize = 12;
	private main context;
	/**
	 * All start false, so until a preset is tapped, picker edits in the dialog never change the
	 * current size.
	 */
	private static boolean smallSelected, mediumSelected, bigSelected;
	public ImageView dragHandle;
	
	/**
	 * The context is the editor: every handler reaches the brush through its getBrushSettings().
	 */
	public BrushSizeMenu(main context,
			BrushSizeListener listener) {
		super(context);

		this.listener = listener;
		LayoutInflater inflater = (LayoutInflater) context.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		content = (LinearLayout) inflater.inflate(
				R.layout.add_menu_brush_size, this);
		this.context = context;
		bindViews();

	}
	/**
	 * Overwrites the static presets from the settings, so any picker edits not saved with OK are
	 * dropped here.
	 */
	private void loadBrushSizes(){
		bigSize = context.getBrushSettings().getBigSize();
		mediumSize = context.getBrushSettings().getMediumSize();
		smallSize = context.getBrushSettings().getSmallSize();
	}

	private void bindViews() {
		ImageButton bigButton = content.findViewById(R.id.ib_brash_big);
		ImageButton mediumButton = content.findViewById(R.id.ib_brash_med);
		ImageButton smallButton = content.findViewById(R.id.ib_brash_small);
		ImageButton customSizeButton = content.findViewById(R.id.ib_brash_eq);
		ImageButton pinToggle = content.findViewById(R.id.ib_brash_close);
		dragHandle = content.findViewById(R.id.iv_drag);

		bigButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reloads first so the size sent matches the settings, not a stale edit left by an
				// earlier dialog.
				loadBrushSizes();
				// The listener runs before setCurrentSize below, so during this call the settings
				// still hold the previous current size.
				listener.onBrushSelected(bigSize,pinned, v);
				smallSelected = false;
				mediumSelected = false;
				bigSelected = true;
				context.getBrushSettings().setCurrentSize(
						bigSize);
				// getDimension returns pixels as a float, which the cast truncates. Only the
				// tapped button's padding is set, and the other two buttons keep whatever padding
				// they had.
				v.setPadding((int) context.getResources().getDimension(
						R.dimen.icon_padding), (int) context.getResources()
						.getDimension(R.dimen.icon_padding),
						(int) context.getResources().getDimension(
								R.dimen.icon_padding), (int) context
								.getResources().getDimension(
										R.dimen.icon_padding));
			}
		});
		mediumButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadBrushSizes();
				// Same sequence as the big button, but with the medium size and icon_med_padding.
				listener.onBrushSelected(mediumSize,pinned, v);
				smallSelected = false;
				mediumSelected = true;
				bigSelected = false;
				context.getBrushSettings().setCurrentSize(
						mediumSize);
				v.setPadding(
						(int) context.getResources().getDimension(
								R.dimen.icon_med_padding),
						(int) context.getResources().getDimension(
								R.dimen.icon_med_padding),
						(int) context.getResources().getDimension(
								R.dimen.icon_med_padding),
						(int) context.getResources().getDimension(
								R.dimen.icon_med_padding));

			}
		});

		smallButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadBrushSizes();
				// Same sequence again, with the small size and icon_small_padding.
				listener.onBrushSelected(smallSize,pinned, v);
				smallSelected = true;
				mediumSelected = false;
				bigSelected = false;
				context.getBrushSettings().setCurrentSize(
						smallSize);
				v.setPadding((int) context.getResources().getDimension(
						R.dimen.icon_small_padding), (int) context
						.getResources()
						.getDimension(R.dimen.icon_small_padding),
						(int) context.getResources().getDimension(
								R.dimen.icon_small_padding), (int) context
								.getResources().getDimension(
										R.dimen.icon_small_padding));
			}
		});

		customSizeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCustomSizeDialog();
			}
		});
		// Flips the pin flag and shows the pin icon that matches the new state.
		pinToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pinned) {
					pinned = false;
					((ImageButton) v)
							.setImageResource(R.drawable.ic_action_pin);
				} else {
					pinned = true;
					((ImageButton) v)
							.setImageResource(R.drawable.ic_action_pinned);
				}
			}
		});
		// Fills the static presets from the settings when the menu is built.
		loadBrushSizes();
	}
	
	public  void showCustomSizeDialog(){
		// Takes the presets from the settings so the pickers below open on their saved values.
		loadBrushSizes();
		final Dialog dialog = new Dialog(context,R.style.RoundedDialog);
		
		dialog.setContentView(R.layout.custom_size);
		dialog.setTitle("Set Brush Size");
		final TextView sizeText= dialog.findViewById(R.id.et_size);
		// The text field, not the seek bar, is what OK parses.
		sizeText.setText(context.getBrushSettings().getCurrentSize()+"");
		final SeekBar seekBar = dialog.findViewById(R.id.sb_select_size);
		// The bar covers 0..96, and SeekBar clamps larger progress to the max. A current size of
		// 150 shows as 150 in the text while the bar sits at 96.
		seekBar.setMax(96);
		seekBar.setProgress(context.getBrushSettings().getCurrentSize());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Keeps a size of 0 out of the text: progress 0 shows "1", and progress 40 shows
				// "40".
				if (progress<1) {
					sizeText.setText("1");
				}
				else {
					sizeText.setText(progress+"");
				}
				
			}
		});
		Button okButton = dialog.findViewById(R.id.btn_size_ok);
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				try {
					context.getBrushSettings().setCurrentSize(
							Integer.parseInt(sizeText.getText().toString()));
				} catch (NumberFormatException e) {
					// An emptied or overlong size field keeps the current size.
				}
				
				// Saves the presets, including any changed with the pickers while the dialog was
				// open.
				context.getBrushSettings()
				.setSmallSize(smallSize);
				context.getBrushSettings()
				.setMediumSize(mediumSize);
				context.getBrushSettings().setBigSize(
						bigSize);
				
			context.getBrushSettings().setCurrentSize(
					context.getBrushSettings().getCurrentSize());
				

				// Dismisses, then reports the saved current size with the pin state. The view
				// passed is the OK button.
				dialog.dismiss();
				listener.onBrushSelected(context.getBrushSettings()
						.getCurrentSize(),pinned, v);
			}
		});
		Button cancelButton = dialog.findViewById(R.id.btn_size_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only dismisses. A picker edit on the selected preset has already changed the
				// current size and is not undone, and the edited statics remain until
				// loadBrushSizes runs again.
				dialog.dismiss();
				
			}
		});
		// Pickers run 1..200 and do not wrap, so scrolling past 200 stops instead of jumping to 1.
		NumberPicker smallPicker = dialog.findViewById(R.id.np_small);
		smallPicker.setMaxValue(200);
		smallPicker.setMinValue(1);
		smallPicker.setWrapSelectorWheel(false);
		smallPicker.setValue(smallSize);
		smallPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				smallSize  = newVal;
				// The live size changes only when this preset is the current selection. The bar
				// stops at 96, so the size text is set again after it.
				if (smallSelected) {
					listener.onSizeChanged(smallSize);
					context.getBrushSettings().setCurrentSize(
							smallSize);
					seekBar.setProgress(context.getBrushSettings().getCurrentSize());
					sizeText.setText(context.getBrushSettings().getCurrentSize()+"");
				}
			}
		});
		
		// Same set-up as the small picker, for the medium preset.
		NumberPicker mediumPicker = dialog.findViewById(R.id.np_medium);
		mediumPicker.setMaxValue(200);
		mediumPicker.setMinValue(1);
		mediumPicker.setWrapSelectorWheel(false);
		mediumPicker.setValue(mediumSize);
		mediumPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mediumSize  = newVal;
				// Changes the live size only when medium is the selected preset.
				if (mediumSelected) {
					listener.onSizeChanged(mediumSize);
					context.getBrushSettings().setCurrentSize(
							mediumSize);

					seekBar.setProgress(context.getBrushSettings().getCurrentSize());
					sizeText.setText(context.getBrushSettings().getCurrentSize()+"");
			}
			}
		});
		// Same set-up again, for the big preset.
		NumberPicker bigPicker = dialog.findViewById(R.id.np_big);
		bigPicker.setMaxValue(200);
		bigPicker.setMinValue(1);
		bigPicker.setWrapSelectorWheel(false);
		bigPicker.setValue(bigSize);
		bigPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				bigSize  = newVal;
				if (bigSelected) {
					listener.onSizeChanged(bigSize);
					context.getBrushSettings().setCurrentSize(
							bigSize);

					seekBar.setProgress(context.getBrushSettings().getCurrentSize());
					sizeText.setText(context.getBrushSettings().getCurrentSize()+"");
			}}
		});

		
		dialog.show();
		
	}

	/**
	 * onBrushSelected reports a finished choice with the pin state. onSizeChanged reports a live
	 * change to the selected preset made in the dialog.
	 */
	public interface BrushSizeListener {
		void onBrushSelected(int size,boolean pinned, View v);

		void onSizeChanged(int size);
	}
}
