/*
 * Arms the three-point rectangle on the editor: after selectMenuTool has reset all tools and
 * highlighted the button, its preview, commit and mode flags are raised together.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Rectangle submenu, three points: the first two fix one side, the third its height. The view
 * previews it under rect3PointTool and commits it under rectTool in rectMode.
 */
class RectThreePointsClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    RectThreePointsClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        // Order matters: selectMenuTool resets all tool flags, which would undo anything set
        // before it.
        listener.activity.selectMenuTool(view, listener.activity.rectMenu);
        listener.activity.rect3PointTool = true;
        listener.activity.rectTool = true;
        listener.activity.rectMode = true;
        listener.activity.rectActive = true;
        listener.activity.toolSelected = true;

    }
}
