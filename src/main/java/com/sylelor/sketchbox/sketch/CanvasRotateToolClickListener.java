/*
 * On click, marks the tapped button as selected in the activity's canvas tool group, then sets the
 * activity's canvasRotatePicked flag to true to record it.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

class CanvasRotateToolClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    CanvasRotateToolClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View canvasRotateButton) {

        listener.activity.selectTool(canvasRotateButton, listener.activity.canvasToolGroup);
        listener.activity.canvasRotatePicked = true;
    }
}
