/*
 * Shows brush settings as a strip of rows with a name and top icon, and tracks one selected row. A
 * row click saves the old selection, takes the holder's adapter position as the new one, rebinds
 * both rows, and then calls the OnPencilViewListener only for indices inside the list. Binding
 * uses selectedPosition to set row margins. Unlike PencilListAdapter, the selected row sits at
 * zero margins and the others are shifted up.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.drawing.BrushSettings;

import java.util.ArrayList;

import touch.ItemTouchViewHolder;

public class PencilViewAdapter extends RecyclerView.Adapter {
    /**
     * Copy of the constructor's list; getItems returns this live list.
     */
    private ArrayList<BrushSettings> items = new ArrayList<>();
    /**
     * Read by bindPencilView to choose margins; it may become -1 after a click on a holder with no
     * adapter position.
     */
    private int selectedPosition = 0;
    private int lastSelectedPosition = 0;
    public Context context;
    private OnPencilViewListener listener;

    public interface OnPencilViewListener {
        void onItemClicked(View view, int position);

        void onItemDeselected(int position);
    }

    /**
     * 생성자.
     *
     * @param context Context
     * @param list    PencilItem ArrayList
     */
    PencilViewAdapter(Context context, ArrayList<BrushSettings> list) {
        this.items.addAll(list);
        this.context = context;
    }

    @NonNull
    @Override
    public PencilPreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        PencilPreviewHolder holder;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_pencil_view, parent, false);
        holder = new PencilPreviewHolder(view);
        return holder;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getLastSelectedPosition() {
        return lastSelectedPosition;
    }

    /**
     * Binds the ArrayList with views.
     *
     * @param holder   ViewHolder
     * @param position Position of current item
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPencilView((PencilPreviewHolder) holder, position);
    }

    public void bindPencilView(final PencilPreviewHolder holder, final int position) {
        BrushSettings pencilItem = items.get(position);
        holder.nameText.setText(pencilItem.getDisplayName());

        // API 21 and later use the theme-aware getDrawable overload with a null theme.
        if (Build.VERSION.SDK_INT >= 21) {
            holder.thumbImage.setImageDrawable(context.getResources().getDrawable(BrushSettings.getTopIcon(pencilItem.getPencilIconTypeId()), null));
        } else {
            holder.thumbImage.setImageDrawable(context.getResources().getDrawable(BrushSettings.getTopIcon(pencilItem.getPencilIconTypeId())));
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.bodyLayout.getLayoutParams();

        // Inverted relative to PencilListAdapter: the selected row is reset to zero margins, while
        // every other row is pulled up by pencil_margin_pos (8 px gives top -8, bottom 8). Both
        // branches set margins, so reused holders drop stale values.
        if (selectedPosition == position) {
            params.setMargins(0, 0, 0, 0);
            holder.bodyLayout.setLayoutParams(params);
        } else {
            params.setMargins(0, (int) context.getResources().getDimension(R.dimen.pencil_margin_pos) * -1, 0, (int) context.getResources().getDimension(R.dimen.pencil_margin_pos));
            holder.bodyLayout.setLayoutParams(params);
        }
    }

    /**
     * Returns the size of list.
     *
     * @return the size of list
     */
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    ArrayList<BrushSettings> getItems() {
        return this.items;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setListener(OnPencilViewListener listener) {
        this.listener = listener;
    }

    public void setLastSelectedPosition(int lastSelectedPosition) {
        this.lastSelectedPosition = lastSelectedPosition;
    }

    public class PencilPreviewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        TextView nameText;
        ImageView thumbImage;
        FrameLayout bodyLayout;

        PencilPreviewHolder(final View view) {
            super(view);
            bodyLayout = view.findViewById(R.id.fl_pencil_body);
            thumbImage = view.findViewById(R.id.iv_pencil_thumb);
            nameText = view.findViewById(R.id.tv_pencil_name);
            nameText.setRotationX(nameText.getWidth() / 2);
            nameText.setRotationY(nameText.getHeight() / 2);
            // Rotated 90 degrees so the name runs vertically.
            nameText.setRotation(90);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves the old selection before reading the new one, then notifies both rows
                    // so their margins swap.
                    lastSelectedPosition = selectedPosition;
                    getOuterAdapter().selectedPosition = getAdapterPosition();
                    notifyItemChanged(lastSelectedPosition);
                    notifyItemChanged(selectedPosition);

                    if(selectedPosition == -1){
                        Log.e("RecyclerAdapterPencil", "Position is out of range: " + String.valueOf(selectedPosition));
                    }

                    // Each callback fires only for an index from 0 to items.size() - 1, so a -1
                    // from getAdapterPosition is logged but never passed on.
                    if(lastSelectedPosition!=-1 && lastSelectedPosition<items.size())
                        listener.onItemDeselected(lastSelectedPosition);

                    if(selectedPosition!=-1 && selectedPosition<items.size())
                        listener.onItemClicked(view, selectedPosition);
                }
            });
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }

        /**
         * Lets the click handler assign the outer adapter's selectedPosition explicitly.
         */
        final PencilViewAdapter getOuterAdapter() {
            return PencilViewAdapter.this;
        }
    }


}
