/*
 * Inflates a floating line-style menu whose buttons report a solid, dash or dash-dot choice to a
 * StyleListener, together with the pinned flag. A fourth button opens a dialog with a seek bar and
 * a text field for the dash size. Its OK button parses the text, stores the value in size so the
 * next dialog starts from it, and reports it through onDashSizeChanged; cancel only closes the
 * dialog. The pin toggle flips pinned and swaps its icon.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylelor.sketchbox.sketch.R;

public class StyleMenu extends LinearLayout {
	private final Context context;
	public LinearLayout rootLayout;
	public ImageView dragHandle;

	public ImageButton solidLineButton;
	public ImageButton dashLineButton;
	public ImageButton dashDotLineButton;
	private ImageButton dashSizeButton;
	private ImageButton pinToggle;
	
	public int lastX = 0;
	public int lastY = 0;
	public boolean pinned = false;
	/**
	 * Current dash size, seeded by the constructor and replaced each time the dialog's OK is
	 * pressed.
	 */
	private int size;
	
	public StyleListener listener;
	
    public interface StyleListener {
    	public void onSolidClick(boolean pinned);
    	public void onDashClick(boolean pinned);
    	public void onDashDotClick(boolean pinned);
    	public void onDashSizeChanged(int size, boolean pinned);
    }
	
	public StyleMenu(Context context, StyleListener listener, int size) {
		super(context);
		this.size = size;
		this.listener = listener;
		LayoutInflater inflater = (LayoutInflater) ((Activity) context).getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) inflater.inflate(
				R.layout.add_menu_style, this);
		setupButtons();
		// The click handlers read context only when pressed, which is after this assignment.
		this.context = context;
	}

	private void setupButtons() {
		dashDotLineButton = rootLayout.findViewById(R.id.ib_dash_dot_line);
		dashLineButton = rootLayout.findViewById(R.id.ib_dash_line);
		solidLineButton = rootLayout.findViewById(R.id.ib_solid_line);
		dashSizeButton = rootLayout.findViewById(R.id.ib_line_eq);

		pinToggle = rootLayout.findViewById(R.id.ib_style_close);
		dragHandle = rootLayout.findViewById(R.id.iv_drag);

		dashDotLineButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDashDotClick(pinned);
			}
		});
		dashLineButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDashClick(pinned);
			}
		});
		solidLineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSolidClick(pinned);
			}
		});
		dashSizeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) { 
				final Dialog dialog = new Dialog(context, R.style.RoundedDialog);
				dialog.setContentView(R.layout.custom_size_less);
				dialog.setTitle(R.string.set_dash_size);
				
				final TextView sizeText = dialog.findViewById(R.id.et_size);
				// Shows the stored size unchanged; the minimum of 5 applies only once the seek bar
				// moves.
				sizeText.setText(Integer.valueOf(size).toString());
				
				SeekBar sizeSeekBar = dialog.findViewById(R.id.sb_select_size);
				// The seek bar runs from 0 to 200 and starts at the stored size.
				sizeSeekBar.setMax(200);
				sizeSeekBar.setProgress(size);		

				sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Shows at least 5, so dragging to 3 displays 5, and OK would then store
						// 5.
						if (progress < 5) {
							sizeText.setText("5");
						} else {
							sizeText.setText(Integer.valueOf(progress).toString());
						}
					}
				});

				Button btnSizeOk = dialog.findViewById(R.id.btn_size_ok);
				btnSizeOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the text rather than the seek bar, so the clamped value is the one
						// stored and reported.
						size = Integer.parseInt(sizeText.getText().toString());
						dialog.dismiss();
						listener.onDashSizeChanged(size, pinned);
					}
				});

				Button btnSizeCancel = dialog.findViewById(R.id.btn_size_cancel);
				btnSizeCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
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
