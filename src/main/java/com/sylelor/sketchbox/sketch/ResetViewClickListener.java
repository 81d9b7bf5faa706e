package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Cancels any unplaced pending view, closes menus and panels, and flags a view reset.
 */
class ResetViewClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;


    ResetViewClickListener(MainMenuListener menuListener) {
        this.menuListener = menuListener;
    }


    @Override
    public void onClick(View v) {
        // A placed pending view stays on the overlay; only an unplaced one is dropped.
        if (!menuListener.mainActivity.pendingViews[0].isPlaced()) {
            menuListener.mainActivity.overlayLayout.removeView(menuListener.mainActivity.pendingViews[0]);
            menuListener.mainActivity.pendingViews[0] = null;
        }
        menuListener.mainActivity.closeMenus();
        menuListener.mainActivity.closePanels();
        menuListener.mainActivity.resetViewPending = true;
        menuListener.mainActivity.drawingView.invalidate();
    }
}
