/*
 * Negative-button handler for the rename dialog built in ProjectLongClickListener. Its click does
 * nothing, and the dialog closes on its own.
 */
package com.sylelor.sketchbox.sketch;

import android.content.DialogInterface;

//User cancelled the dialog
class CancelClickListener implements DialogInterface.OnClickListener {

    final ProjectLongClickListener longClickListener;

    CancelClickListener(ProjectLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Canceled.
    }
}
