package touch;

/**
 * An adapter whose rows can be dragged (and swiped) by an ItemTouchHelper callback.
 */
public interface ItemTouchAdapter {

    /** A dragged row moved from one position to another; true when the move was made. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** The row at this position was swiped away. */
    void onItemDismiss(int position);
}
