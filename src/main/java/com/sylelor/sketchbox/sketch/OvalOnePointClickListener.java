/*
 * Arms the one-point circle of the oval submenu. On a tap it highlights the button through the
 * editor's selectMenuTool, then raises the centre-oval flags that the drawing view reads on its
 * next touches.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

/**
 * Oval submenu, one point: a circle from its centre (the first point) out to the touch.
 */
class OvalOnePointClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    OvalOnePointClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        // selectMenuTool runs resetTools first, so the flags set below hold only because they come
        // after it.
        listener.activity.selectMenuTool(view, listener.activity.ovalMenu);
        listener.activity.ovalCenterTool = true;
        listener.activity.ovalActive = true;
        listener.activity.toolSelected = true;

    }
}
