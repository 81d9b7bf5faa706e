/*
 * Arms the centred rectangle of the rectangle submenu: selectMenuTool clears the tool flags and
 * highlights the tapped button, then the centre-rectangle flags are raised for the drawing view.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Rectangle submenu, one point: a rectangle from its centre.
 */
class RectOnePointClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    RectOnePointClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.rectMenu);
        listener.activity.rectCenterTool = true;
        listener.activity.rectActive = true;
        listener.activity.toolSelected = true;

    }
}
