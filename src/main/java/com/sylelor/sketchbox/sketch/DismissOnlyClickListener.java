/*
 * Dialog button handler that only dismisses the dialog reporting the click, whatever the button
 * index in which is.
 */
package com.sylelor.sketchbox.sketch;

import android.content.DialogInterface;

class DismissOnlyClickListener implements DialogInterface.OnClickListener {

    final ToolbarListener listener;

    DismissOnlyClickListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        dialogInterface.dismiss();

    }
}
