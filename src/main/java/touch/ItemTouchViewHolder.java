package touch;

/**
 * A row that is told when a drag or swipe picks it up and when it is let go.
 */
public interface ItemTouchViewHolder {

    /** The row was picked up. */
    void onItemSelected();

    /** The row was let go. */
    void onItemClear();
}
