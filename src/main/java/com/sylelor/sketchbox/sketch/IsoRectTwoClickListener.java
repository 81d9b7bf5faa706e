/*
 * Click handler for the diagonal isometric rectangle button. It selects the button in rectMenu,
 * then sets isoRectDiagTool and the rectangle flags on the shared activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Isometric rectangle submenu: an isometric rectangle on its diagonal.
 */
class IsoRectTwoClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    IsoRectTwoClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.rectMenu);
        listener.activity.isoRectDiagTool = true;
        listener.activity.rectActive = true;
        listener.activity.toolSelected = true;

    }
}
