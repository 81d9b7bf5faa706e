/*
 * Builds a status bar row from the status_bar layout that shows the current tool, brush status,
 * brush size and line and fill color swatches, and forwards taps on them, plus undo and redo, to a
 * StatusBarListener. Every forwarded call carries the clipped flag as it stands at tap time; the
 * clip button toggles it and setIsClipped sets it directly. The color swatches open a
 * ColorPickerDialog whose callback reports either a picked color or a request to pick from the
 * canvas. Setters update the view and also cache the value, so the matching getters can return it
 * later.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import callbacks.ColorCallback;
import app.dialog.ColorPickerDialog;

import java.util.Objects;

public class StatusBarView extends LinearLayout {

    /**
     * Receives every tap event; it is public and each click handler reads the field when it runs,
     * so replacing it redirects later taps.
     */
    public StatusBarListener listener;
    private Drawable brushStatusDrawable, currentToolDrawable;
    private ImageView currentToolView, lineColorView, fillColorView, brushStatusView, clipView;
    private TextView brushSizeView;
    private LinearLayout container;
    private ImageButton undoButton, redoButton;
    /**
     * Cached values of what the swatches and size label show; all start at 0 until their setters
     * run, and textSize holds the brush size, not a font size.
     */
    private int lineColor, fillColor, textSize;
    private Context context;
    /**
     * Supplies the drawing view whose current fill color seeds the fill picker.
     */
    private main host;
    private boolean clipped;

    public StatusBarView(Context context, final StatusBarListener statusBarListener, main h) {
        super(context);
        listener = statusBarListener;
        host = h;
        // The context must be an Activity or the cast throws; requireNonNull turns a missing
        // inflater service into an immediate NullPointerException.
        LayoutInflater mInflater = (LayoutInflater) ((Activity) context).getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(mInflater);
        // Inflating with this view as root attaches the layout's children to this view and returns
        // the root, so container is this StatusBarView itself.
        container = (LinearLayout) mInflater.inflate(R.layout.status_bar, this);
        this.context = context;
        // Views are looked up only after inflation, since bindViews finds them inside container.
        bindViews();
    }

    private void bindViews() {
        currentToolView = (ImageView) container.findViewById(R.id.iv_current_tool);
        lineColorView = (ImageView) container.findViewById(R.id.iv_line_color);
        fillColorView = (ImageView) container.findViewById(R.id.iv_fill_color);
        brushStatusView = (ImageView) container.findViewById(R.id.iv_brush_status);
        undoButton = (ImageButton) container.findViewById(R.id.iv_undo);
        redoButton = (ImageButton) container.findViewById(R.id.iv_redo);
        clipView = (ImageView) container.findViewById(R.id.ib_sb_clip);
        brushSizeView = (TextView) container.findViewById(R.id.tv_brush_size);

        fillColorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                ColorCallback callback = new ColorCallback() {

                    @Override
                    public void onPickFromCanvas() {
                        // Picking from the canvas resets the fill color instead of reporting a
                        // value.
                        listener.onFillColorReset(clipped);
                    }

                    @Override
                    public void onColorSelected(boolean z, int i) {
                        // The dialog's boolean argument is ignored; only the color and the current
                        // clipped state are passed on.
                        listener.onFillColorSelected(i, clipped);
                    }

                };

                // The fill picker starts from the drawing view's fill color, not the cached
                // fillColor field. The line picker uses the cached lineColor, which stays 0 until
                // setLineColor is first called.
                new ColorPickerDialog(context, callback, host.getDrawingView().currentFillColor, host.getDrawingView().currentFillColor).show();
            }
        });
        lineColorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCallback callback = new ColorCallback() {


                    @Override
                    public void onPickFromCanvas() {
                        listener.onLineColorReset(clipped);
                    }

                    @Override
                    public void onColorSelected(boolean z, int i) {
                        listener.onLineColorSelected(i, clipped);
                    }
                };
                new ColorPickerDialog(context, callback, lineColor, lineColor).show();

            }
        });

        undoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onUndo(clipped);
            }
        });
        redoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onRedo(clipped);
            }
        });

        currentToolView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onCurrentToolClick(clipped);
            }
        });
        brushStatusView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onBrushStatusClick(clipped);
            }
        });
        // Initial swatches are tinted black for line and green for fill, but the cached lineColor
        // and fillColor stay 0 until setLineColor and setFillColor run, so the getters and the
        // line picker do not reflect these tints.
        lineColorView.setBackgroundResource(R.drawable.segment_left);
        DrawableCompat.setTint(lineColorView.getBackground(), Color.BLACK);
        fillColorView.setBackgroundResource(R.drawable.segment_right);
        DrawableCompat.setTint(fillColorView.getBackground(), Color.GREEN);
        // toggles whether actions are applied in clipped mode
        clipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches flip the flag; the icon shows the new state, pinned when clipping
                // is now on and pin when it is now off.
                if (clipped) {
                    clipped = !clipped;
                    ((ImageView) view).setImageResource(R.drawable.ic_action_pin);
                } else {
                    clipped = !clipped;
                    ((ImageView) view).setImageResource(R.drawable.ic_action_pinned);
                }
            }
        });
    }

    public boolean isClipped() {
        return clipped;
    }

    /**
     * The previous long-click listener is always cleared first, so passing null removes it; a null
     * background leaves the current background in place.
     */
    public void setCurrentTool(Drawable drawable, Drawable background, OnLongClickListener listener) {
        currentToolDrawable = drawable;
        currentToolView.setImageDrawable(drawable);
        if (background != null) {
            currentToolView.setBackground(background);
        }
        currentToolView.setOnLongClickListener(null);
        if (listener != null) {
            currentToolView.setOnLongClickListener(listener);
        }
    }

    public void setBrushStatusDrawable(Drawable drawable) {
        brushStatusDrawable = drawable;
        this.brushStatusView.setImageDrawable(drawable);
    }

    public void setCurrentToolBackground(int res) {
        this.currentToolView.setBackgroundResource(res);
    }

    /**
     * The segment drawable is reapplied before tinting so the tint lands on the swatch shape; the
     * cached color is what getFillColor returns.
     */
    public void setFillColor(int color) {
        fillColor = color;
        fillColorView.setBackgroundResource(R.drawable.segment_right);
        DrawableCompat.setTint(fillColorView.getBackground(), color);
        fillColorView.bringToFront();

    }

    public void setLineColor(int color) {
        lineColor = color;
        lineColorView.setBackgroundResource(R.drawable.segment_left);
        DrawableCompat.setTint(lineColorView.getBackground(), color);
        lineColorView.bringToFront();
    }

    /**
     * Pads the label with one space on each side, so a size of 12 shows as " 12 ".
     */
    public void setBrushSize(int size) {
        textSize = size;
        brushSizeView.setText(" " + String.valueOf(size) + " ");
    }

    public Drawable getBrushStatusDrawable() {
        return brushStatusDrawable;
    }

    public Drawable getCurrentToolDrawable() {
        return currentToolDrawable;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getBrushSize() {
        return textSize;
    }

    /**
     * Sets the flag only; the clip icon is changed only by the click handler set up in bindViews.
     */
    public void setIsClipped(boolean b) {
        clipped = b;
    }

    /**
     * Every callback receives the clipped state at the moment of the tap.
     */
    public interface StatusBarListener {
        void onBrushStatusClick(boolean isClipped);

        void onCurrentToolClick(boolean isClipped);

        void onFillColorReset(boolean isClipped);

        void onFillColorSelected(int color, boolean isClipped);

        void onLineColorReset(boolean isClipped);

        void onLineColorSelected(int color, boolean isClipped);

        void onRedo(boolean isClipped);

        void onUndo(boolean isClipped);
    }
}
