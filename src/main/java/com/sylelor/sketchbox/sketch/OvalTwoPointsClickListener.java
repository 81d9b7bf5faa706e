/*
 * Arms the two-point circle: after selectMenuTool has cleared the other tools and highlighted the
 * button, the diagonal-oval flags are set on the editor for the next touches on the canvas.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Oval submenu, two points: a circle on the diameter between the two points.
 */
class OvalTwoPointsClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    OvalTwoPointsClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.ovalMenu);
        listener.activity.ovalDiagTool = true;
        listener.activity.ovalActive = true;
        listener.activity.toolSelected = true;

    }
}
