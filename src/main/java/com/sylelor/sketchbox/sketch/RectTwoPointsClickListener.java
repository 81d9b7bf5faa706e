/*
 * Arms the rectangle on its diagonal: selectMenuTool resets the flags and highlights the button,
 * then the diagonal-rectangle flags are raised for the next touches.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Rectangle submenu, two points: a rectangle on its diagonal.
 */
class RectTwoPointsClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    RectTwoPointsClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.rectMenu);
        listener.activity.rectDiagTool = true;
        listener.activity.rectActive = true;
        listener.activity.toolSelected = true;

    }
}
