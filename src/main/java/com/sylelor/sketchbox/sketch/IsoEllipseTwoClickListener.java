/*
 * Click handler for the two-point isometric ellipse button. It selects the button in ovalMenu,
 * then sets isoOvalDiagTool and the oval flags on the shared activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Isometric oval submenu: an isometric ellipse in the box spanned by the two points.
 */
class IsoEllipseTwoClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    IsoEllipseTwoClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.ovalMenu);
        listener.activity.isoOvalDiagTool = true;
        listener.activity.ovalActive = true;
        listener.activity.toolSelected = true;

    }
}
