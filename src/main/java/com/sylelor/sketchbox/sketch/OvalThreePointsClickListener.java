/*
 * Arms the three-point circle of the oval submenu on the shared editor activity. The tapped button
 * first goes through selectMenuTool, which clears every tool flag. The preview, commit and mode
 * flags are then raised together, with corner snapping on.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Oval submenu, three points: the first two fix a chord, the third closes the circle through all
 * three. The view previews it under oval3PointTool and commits it under ovalTool in ovalMode.
 */
class OvalThreePointsClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    OvalThreePointsClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        // Order matters: selectMenuTool clears all tool flags, cornerSnap among them, so each flag
        // below must be set after this call.
        listener.activity.selectMenuTool(view, listener.activity.ovalMenu);
        listener.activity.oval3PointTool = true;
        listener.activity.ovalTool = true;
        listener.activity.ovalMode = true;
        listener.activity.ovalActive = true;
        listener.activity.toolSelected = true;
        // the third point may snap to the square or triangle on the chord (snap to geometry)
        listener.activity.cornerSnap = true;

    }
}
