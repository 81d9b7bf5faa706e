/*
 * Click handler for the two-point ellipse button. It selects the button in ovalMenu, then sets
 * ellipseDiagTool and the oval flags on the shared activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Oval submenu: an ellipse in the box spanned by the two points.
 */
class EllipseTwoClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    EllipseTwoClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.ovalMenu);
        listener.activity.ellipseDiagTool = true;
        listener.activity.ovalActive = true;
        listener.activity.toolSelected = true;

    }
}
