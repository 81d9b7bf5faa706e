/*
 * Arms the round selection, reaching the editor through MainMenuListener's reference to it. It
 * drops the view in the addMenus slot unless that view is pinned, closes the popups, the layer
 * panel and the layer menu, clears every tool flag, raises radiusTool and redraws the canvas.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Cancels any unplaced pending view, closes menus and panels, then arms the round selection.
 */
class RoundSelectClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;


    RoundSelectClickListener(MainMenuListener menuListener) {
        this.menuListener = menuListener;
    }


    @Override
    public void onClick(View v) {
        // Only an unplaced pending view is removed from the overlay and its slot set to null.
        if (!menuListener.mainActivity.addMenus[0].isPinned()) {
            menuListener.mainActivity.mainLayout.removeView(
                    menuListener.mainActivity.addMenus[0]);
            menuListener.mainActivity.addMenus[0] = null;
        }
        menuListener.mainActivity.closeMenus();
        menuListener.mainActivity.closePanels();
        // resetTools clears radiusTool too, so the flag is raised only after it.
        menuListener.mainActivity.resetTools();
        menuListener.mainActivity.radiusTool = true;
        menuListener.mainActivity.drawingView.invalidate();
    }
}
