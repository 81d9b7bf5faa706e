/*
 * On click, marks the tapped view as selected within the activity's second tool group, then sets
 * secondGroupFirstToolPicked to true on the activity.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

class SecondGroupFirstToolClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    SecondGroupFirstToolClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectTool(view, listener.activity.secondToolGroup);
        listener.activity.secondGroupFirstToolPicked = true;

    }
}
