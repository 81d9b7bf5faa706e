/*
 * Inflates the colour toolbar, fills its horizontal list from the shared main.colorHistory, and
 * sends each colour choice to a ColorPickerListener together with the current pin flag. Taps on
 * history entries and on the no-colour button go to onColorSelected. A colour chosen in
 * ColorPickerDialog goes to onPickerColorSelected, and a request to sample from the canvas goes to
 * onPickFromCanvas. addRecentColor puts a colour at the front of the adapter's list and brings it
 * into view.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.ColorAdapter;
import com.sylelor.sketchbox.sketch.main;

import java.util.ArrayList;

import app.drawing.ColorItem;

import callbacks.ColorCallback;
import app.dialog.ColorPickerDialog;

/**
 * Colour toolbar with a horizontal history list, a no-colour button and a button that opens
 * ColorPickerDialog. Every choice is reported together with the current pin state.
 */
public class ColorPickerMenu extends LinearLayout {

	public ColorPickerListener listener;
	public boolean pinned = false;
	public ImageView noColorButton;
	private ImageButton pinToggle;
	private RecyclerView historyList;
	private ColorAdapter adapter;
	public ImageView dragHandle, pickerButton;
	private int pickerSize;
	public LinearLayout content;
	private Context context;

	public ColorPickerMenu(Context context, ColorPickerListener listener,
			int pickerSize) {
		super(context);
		this.listener = listener;
		this.pickerSize = pickerSize;

		// The context is cast to Activity, so any other kind of Context throws ClassCastException.
		LayoutInflater inflater = (LayoutInflater) ((Activity) context).getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this returns this view, so content is the menu itself.
		content = (LinearLayout) inflater.inflate(
				R.layout.add_menu_color_picker, this);

		this.context = context;
		bindViews();
	}

	private void bindViews() {
		noColorButton = content.findViewById(R.id.iv_color_5);
		ArrayList<ColorItem> colorHistory = main.colorHistory.getColors();
		adapter = new ColorAdapter(context, colorHistory);
		historyList = content.findViewById(R.id.recircler_color_his);
		// Tells RecyclerView that adapter changes never change the list's own size, so inserting
		// an entry does not relayout the parent.
		historyList.setHasFixedSize(true);
		historyList.setAdapter(adapter);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				context, LinearLayoutManager.HORIZONTAL, false);
		historyList.setLayoutManager(linearLayoutManager);
		adapter.setListener(new ColorAdapter.ColorClickListener() {

			@Override
			public void onColorClick(View v, ColorItem colorItem) {
				listener.onColorSelected(colorItem.getValue(), pinned);
			}
		});
		pinToggle = content.findViewById(R.id.ib_color_close);
		dragHandle = content.findViewById(R.id.iv_drag);
		 // The field is typed ImageView but is cast to ImageButton here, so the layout view must
		 // be an ImageButton.
		 pickerButton = (ImageButton) content.findViewById(R.id.iv_color_Picker);
		noColorButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Color.TRANSPARENT has zero alpha and stands for "no colour".
				listener.onColorSelected(Color.TRANSPARENT, pinned);
			}
		});

		pickerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every pick is reported to the listener. It is added to the history only when the
				// menu is pinned and the colour was new to the history.
				ColorCallback callback = new ColorCallback() {
					@Override
					public void onPickFromCanvas() {
						listener.onPickFromCanvas(pinned);
					}

					@Override
					public void onColorSelected(boolean added, int color) {
						listener.onPickerColorSelected(color, pinned);
						if (pinned && added) {
							addRecentColor(color);
						}
					}
				};
				// The picker opens on the current line colour (its two ints are colours, not sizes).
				new ColorPickerDialog(context, callback, main.lineColor, main.lineColor).show();

			}

		});

		// Flips the pin state in both branches and sets the icon to match the new value.
		pinToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (pinned) {
					pinned = !pinned;
					((ImageButton) view)
							.setImageResource(R.drawable.ic_action_pin);
				} else {
					pinned = !pinned;
					((ImageButton) view)
							.setImageResource(R.drawable.ic_action_pinned);
				}
			}
		});

	}

	/**
	 * Inserts at index 0 without checking for duplicates. notifyItemInserted(0) refreshes only
	 * that row, and the scroll keeps the new entry visible.
	 */
	public void addRecentColor(int color) {
		adapter.colors.add(0, new ColorItem(color));
		adapter.notifyItemInserted(0);
		historyList.scrollToPosition(0);
	}

	public interface ColorPickerListener {
		void onPickerColorSelected(int color, boolean pinned);

		void onColorSelected(int color, boolean pinned);

		void onPickFromCanvas(boolean pinned);
	}
}
