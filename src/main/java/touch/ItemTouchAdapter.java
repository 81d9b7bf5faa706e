package touch;

/**
 * An adapter whose rows can be dragged to a new position and swiped away (ItemTouchHelper).
 */
public interface ItemTouchAdapter {

    /** A row was dragged from one position to another; true when the move was made. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** The row at this position was swiped away. */
    void onItemDismiss(int position);
}
