/*
 * Connects an ItemTouchHelper to an ItemTouchAdapter. The helper asks for the allowed directions,
 * reports each step of a drag through onMove, and brackets the gesture with onSelectedChanged and
 * clearView. The holder is told to highlight itself when picked up and to restore its look when
 * dropped.
 */
package app.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import touch.ItemTouchAdapter;
import touch.ItemTouchViewHolder;

/**
 * Drag to reorder (the pencil strip, the layer list): a long press picks a row up, and each step of
 * the drag is handed to the adapter's onItemMove; a swipe, where the flags allow one, to its
 * onItemDismiss. The pencil strip's rows are not swiped.
 */
public class PencilTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;

    public PencilTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag runs left and right only, and no swipe directions are given, so these flags never
        // allow a swipe.
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Positions are read at the moment of the step. The adapter's return value tells the
        // helper whether the row really moved.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // On release the state is idle, and the holder may be null. Only an active drag or swipe
        // selects a holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass resets the row's translation first, then the holder restores its own
        // look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
