/*
 * Click handler for the centre ellipse button. It selects the button in ovalMenu, then sets
 * ellipseCenterTool and the oval flags on the shared activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Oval submenu: an ellipse from its centre, the touch giving a corner of its box.
 */
class EllipseOneClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    EllipseOneClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectMenuTool(view, listener.activity.ovalMenu);
        listener.activity.ellipseCenterTool = true;
        listener.activity.ovalActive = true;
        listener.activity.toolSelected = true;

    }
}
