package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Cancels any unplaced pending view, closes menus and panels, then flags a selection clear.
 */
class ClearSelectionClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;


    ClearSelectionClickListener(MainMenuListener menuListener) {
        this.menuListener = menuListener;
    }


    @Override
    public void onClick(View v) {
        // Only an unplaced pending view is removed from the overlay and its slot set to null.
        if (!menuListener.mainActivity.pendingViews[0].isPlaced()) {
            menuListener.mainActivity.overlayLayout.removeView(
                    menuListener.mainActivity.pendingViews[0]);
            menuListener.mainActivity.pendingViews[0] = null;
        }
        menuListener.mainActivity.closeMenus();
        menuListener.mainActivity.closePanels();
        menuListener.mainActivity.clearSelectionPending = true;
        menuListener.mainActivity.drawingView.invalidate();
    }
}
