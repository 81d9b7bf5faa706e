/*
 * On click, marks the tapped button as selected in the activity's canvas tool group, then sets the
 * activity's canvasMovePicked flag to true.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

class CanvasMoveToolClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    CanvasMoveToolClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View canvasMoveButton) {

        listener.activity.selectTool(canvasMoveButton, listener.activity.canvasToolGroup);
        listener.activity.canvasMovePicked = true;

    }
}
