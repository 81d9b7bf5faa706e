/*
 * Click handler for the centre-circle button in the circle submenu. After the activity selects the
 * button, it raises the circle, angle-arc and dimension flags together, because the drawing path
 * reads all of them for this tool.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Circle submenu: the circle by its centre. A first point and the centre fix the radius and the
 * start; the next touch sweeps the outline round from there (circleMode, previewed under
 * angleArcTool and committed under arcDimTool).
 */
class CircleClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    CircleClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.circleMenu);
        listener.activity.arcDimTool = true;
        listener.activity.cornerDimTool = true;
        listener.activity.angleArcTool = true;
        listener.activity.circleMode = true;
        listener.activity.circleActive = true;
        listener.activity.toolSelected = true;

    }
}
