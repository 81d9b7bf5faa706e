/*
 * On click, marks the tapped view as selected within the activity's second tool group, then sets
 * the activity's secondGroupFourthToolPicked flag to true.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;

class SecondGroupFourthToolClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    SecondGroupFourthToolClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(View view) {

        listener.activity.selectTool(view, listener.activity.secondToolGroup);
        listener.activity.secondGroupFourthToolPicked = true;

    }
}
