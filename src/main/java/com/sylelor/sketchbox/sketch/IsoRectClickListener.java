/*
 * Click handler for the centre isometric rectangle button. It selects the button in rectMenu, then
 * sets isoRectCenterTool and the rectangle flags on the activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Isometric rectangle submenu: an isometric rectangle from its centre.
 */
class IsoRectClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    IsoRectClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.rectMenu);
        listener.activity.isoRectCenterTool = true;
        listener.activity.rectActive = true;
        listener.activity.toolSelected = true;

    }
}
