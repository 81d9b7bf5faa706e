/*
 * Builds a fill colour panel: a horizontal list of recent colours, a no-colour button, a colour
 * picker button and a pin toggle, all reporting to a Listener along with the pinned flag. The
 * recent list is filled from main.colorHistory when the panel is built, and later additions come
 * only through addRecentColor, which the picker callback calls for new colours picked while
 * pinned. List and no-colour clicks go to onColorSelected, dialog picks to onColorChanged and
 * canvas sampling requests to onPickFromCanvas.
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

import com.sylelor.sketchbox.sketch.ColorAdapter;
import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.SketchView;
import com.sylelor.sketchbox.sketch.main;

import java.util.ArrayList;

import callbacks.ColorCallback;
import app.dialog.ColorPickerDialog;
import app.drawing.ColorItem;

public class FillColorMenu extends LinearLayout {
    private Context context;
    public LinearLayout root;
    public ImageView noColorButton;
    public ImageView colorPickerButton;
    private ImageButton pinToggle;
    public ImageView dragHandle;
    public Listener listener;
    private RecyclerView recyclerView;
    private final SketchView sketchView;
    private ColorAdapter adapter;
    private final int historyLimit = 200;
    private final int spanCount = 5;
    private int currentColor;
    private boolean dismissOnPick = true;

    public boolean pinned = false;

    public FillColorMenu(Context context, Listener listener, SketchView sketchView) {
        super(context);
        this.listener = listener;
        this.sketchView = sketchView;
        // Inflating with this panel as the parent returns the panel itself, so root and this are
        // one object; context is stored before initViews because the adapter and layout manager
        // are built from it.
        root = (LinearLayout)
                ((LayoutInflater) ((Activity) context).getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.add_menu_fill_color_picker, this);
        this.context = context;
        initViews();
    }

    private void initViews() {

        noColorButton = root.findViewById(R.id.iv_color_5);
        // The adapter is built over the history's colour list at construction time; its click
        // listener forwards the tapped item's value with pinned.
        ArrayList<ColorItem> colors = main.colorHistory.getColors();
        adapter = new ColorAdapter(context, colors);
        recyclerView = root.findViewById(R.id.recircler_color_his);
        // Fixed size lets the list skip re-measuring itself when items are inserted; the
        // horizontal manager lays the colours out in one row.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager layoutManager=new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setListener(new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClick(View view, ColorItem colorItem) {
                listener.onColorSelected(colorItem.getValue(),pinned);
            }
        });

        pinToggle = root.findViewById(R.id.ib_color_close);
        dragHandle = root.findViewById(R.id.iv_drag);
        colorPickerButton = (ImageButton)root.findViewById(R.id.iv_color_Picker);

        noColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No colour is sent as Color.TRANSPARENT, a value with zero alpha, through the
                // same method as a list pick, so the receiver tells them apart only by the value.
                listener.onColorSelected(Color.TRANSPARENT,pinned);
            }
        });

        colorPickerButton.setOnClickListener(new OnClickListener() {

                                                 @Override
                                                 public void onClick(View view) {
                                                     // A new callback and dialog are created on each
                                                     // click, and pinned is read when the dialog reports
                                                     // back, not when it opens.
                                                     ColorCallback callback = new ColorCallback() {
                                                         @Override
                                                         public void onPickFromCanvas() {
                                                             listener.onPickFromCanvas(pinned);
                                                         }

                                                         // onColorChanged is sent for every picked colour.
                                                         // Only a colour new to the history, picked while
                                                         // pinned, is added to the recent list.
                                                         @Override
                                                         public void onColorSelected(boolean added, int color) {
                                                             listener.onColorChanged(color, pinned);
                                                             if (pinned && added)
                                                                addRecentColor(color);
                                                         }
                                                     };

                                                     new ColorPickerDialog(context, callback, currentColor, currentColor).show();
                                                 }
                                             }
        );

        pinToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches flip pinned and set the icon for the new state. The Listener is
                // not told, but the flag also decides which colours picked in the dialog reach
                // addRecentColor.
                if (pinned){
                    pinned=!pinned;
                    ((ImageButton)view).setImageResource(R.drawable.ic_action_pin);
                } else {
                   pinned=!pinned;
                    ((ImageButton)view).setImageResource(R.drawable.ic_action_pinned);
                }
            }
        });
    }

    /**
     * Puts the colour at the front of the adapter's list, reports a single insertion at position 0
     * so only that item is added to the view, and scrolls back to the start so it is visible. No
     * duplicate check is made here; the caller decides what counts as new.
     */
    public void addRecentColor(int color) {
        adapter.colors.add(0, new ColorItem(color));
        adapter.notifyItemInserted(0);
        recyclerView.scrollToPosition(0);

    }


    public interface Listener {
        public void onColorChanged(int color, boolean pinned);
        public void onPickFromCanvas(boolean pinned);
        public void onColorSelected(int color, boolean pinned);
    }
}
