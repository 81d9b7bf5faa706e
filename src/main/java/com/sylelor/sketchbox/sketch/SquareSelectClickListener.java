/*
 * Arms the rectangle selection, reaching the editor through MainMenuListener. It removes the view
 * in the addMenus slot unless it is pinned, closes popups and panels, clears every tool flag, then
 * raises selectionTool and redraws the canvas.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Cancels any unplaced pending view, closes menus and panels, and arms the rectangle selection.
 */
class SquareSelectClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;


    SquareSelectClickListener(MainMenuListener menuListener) {
        this.menuListener = menuListener;
    }


    @Override
    public void onClick(View v) {
        // A placed pending view stays on the overlay; only an unplaced one is dropped.
        if (!menuListener.mainActivity.addMenus[0].isPinned()) {
            menuListener.mainActivity.mainLayout.removeView(menuListener.mainActivity.addMenus[0]);
            menuListener.mainActivity.addMenus[0] = null;
        }
        menuListener.mainActivity.closeMenus();
        menuListener.mainActivity.closePanels();
        // selectionTool must be set after resetTools, which clears it.
        menuListener.mainActivity.resetTools();
        menuListener.mainActivity.selectionTool = true;
        menuListener.mainActivity.drawingView.invalidate();
    }
}
