/*
 * On click, marks the tapped view as selected within the activity's canvas tool group, then sets
 * the activity's sharedToolPicked flag to true.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

class CanvasGroupSharedToolClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    CanvasGroupSharedToolClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectTool(view, listener.activity.canvasToolGroup);
        listener.activity.sharedToolPicked = true;

    }
}
