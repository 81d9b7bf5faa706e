/*
 * Click handler for the two-point circle button. It selects the button in circleMenu, then sets
 * ovalDiagTool and the circle flags on the shared activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Circle submenu, two points: a circle on the diameter between the two points.
 */
class CircleTwoPointsClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    CircleTwoPointsClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.circleMenu);
        listener.activity.ovalDiagTool = true;
        listener.activity.circleActive = true;
        listener.activity.toolSelected = true;

    }
}
