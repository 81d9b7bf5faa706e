/*
 * Dialog button handler that always closes the dialog. If the drawing view holds chain points, it
 * discards them, clears the arc-selecting and first-point flags and refreshes the view. With no
 * chain points, nothing else changes, whichever button was pressed.
 */
package com.sylelor.sketchbox.sketch;

import android.content.DialogInterface;

class DismissAndResetCanvasListener implements DialogInterface.OnClickListener {

    final ToolbarListener listener;

    DismissAndResetCanvasListener(ToolbarListener toolbarListener) {

        listener = toolbarListener;

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        dialogInterface.dismiss();
        SketchView canvasView = this.listener.activity.drawingView;
        // Drop the active element, clear its state and redraw
        if (canvasView.chainPoints != null) {
            canvasView.chainPoints = null;
            canvasView.arcSelecting = false;
            canvasView.firstPointSet = false;
            canvasView.refresh();
        }

    }
}
