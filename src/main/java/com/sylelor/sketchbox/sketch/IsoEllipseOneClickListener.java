/*
 * Click handler for the centre isometric ellipse button. It selects the button in ovalMenu, then
 * sets isoOvalCenterTool and the oval flags on the activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Isometric oval submenu: an isometric ellipse from its centre.
 */
class IsoEllipseOneClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    IsoEllipseOneClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.ovalMenu);
        listener.activity.isoOvalCenterTool = true;
        listener.activity.ovalActive = true;
        listener.activity.toolSelected = true;

    }
}
