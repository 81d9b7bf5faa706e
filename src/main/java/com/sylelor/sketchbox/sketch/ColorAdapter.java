/*
 * Feeds a RecyclerView one colour swatch per ColorItem, copied from the incoming list into its own
 * colors list. Each created row view uses the adapter as its click listener. Binding paints the
 * thumbnail with the item's value and stores the item as the row's tag. A click reads the item
 * back from that tag and passes it to the registered ColorClickListener after a 200 ms delay.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.drawing.ColorItem;
import touch.ItemTouchViewHolder;

import java.util.ArrayList;

public class ColorAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {
    public class ColorViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchViewHolder {

        public final ImageView colorThumb;

        public ColorViewHolder(View v) {
            super(v);
            colorThumb = (ImageView) v.findViewById(R.id.iv_color_thumb);
        }

        /**
         * The row background is transparent while selected and opaque light gray (Color.LTGRAY) once
         * cleared.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

    }

    public interface ColorClickListener {
        public void onColorClick(View v, final ColorItem colorItem);
    }

    private ColorClickListener listener;
    /**
     * Filled once by the constructor; getItemCount and bindViewHolder index into it, so a bound
     * position must lie in 0..size-1.
     */
    public  final  ArrayList colors = new ArrayList();
    public Context context;

    public ColorAdapter(Context context, ArrayList incoming) {
        colors.addAll(incoming);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ColorViewHolder) holder, position);
    }

    public void bindViewHolder(ColorViewHolder holder, int position) {
        ColorItem item = (ColorItem) colors.get(position);
        holder.colorThumb.setBackgroundColor(item.getValue());
        // onClick reads this tag back, so it must be set on every bind; otherwise a recycled row
        // would report the item it showed before.
        holder.itemView.setTag(item);
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recycler_color, parent, false);
        ColorViewHolder vh = new ColorViewHolder(v);
        v.setOnClickListener(this);
        return vh;
    }

    public void setListener(ColorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public void onClick(final View v) {
        if (listener != null) {
            // The call is posted rather than made directly, so the listener runs 200 ms later on
            // this thread's looper; with no listener set, the click is ignored.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onColorClick(v, (ColorItem) v.getTag());
                }
            }, 200);
        }
    }
}
