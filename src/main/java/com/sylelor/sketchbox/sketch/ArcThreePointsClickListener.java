/*
 * Click handler for the three-point arc button in the circle submenu. It first lets the activity
 * select this button in circleMenu, then sets the shared flags that make the three-point arc the
 * active tool, with snapping on.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Circle submenu: an arc through three points. The first two fix the chord, the third the bulge.
 * The view previews it under arc3PointTool and commits it under arcTool.
 */
class ArcThreePointsClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    ArcThreePointsClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.circleMenu);
        listener.activity.arc3PointTool = true;
        listener.activity.arcTool = true;
        listener.activity.circleActive = true;
        listener.activity.toolSelected = true;
        // the third point may snap to the square or triangle on the chord (snap to geometry)
        listener.activity.arcSnap = true;

    }
}
