/*
 * On click, marks the tapped view as selected within the activity's first tool group, then sets
 * sharedToolPicked to true on the activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

class FirstGroupSharedToolClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    FirstGroupSharedToolClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectTool(view, listener.activity.firstToolGroup);
        listener.activity.sharedToolPicked = true;

    }
}
