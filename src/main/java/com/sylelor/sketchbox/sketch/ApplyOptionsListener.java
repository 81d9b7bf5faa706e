/*
 * Applies an options dialog's choices when its confirm control is clicked. It writes element 0 of
 * each shared array into main.settings, may switch on grid snapping in the activity, redraws the
 * drawing view and closes the dialog. The arrays are read only at click time, so any change made
 * to them while the dialog is open is what gets applied.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.view.View;

class ApplyOptionsListener implements View.OnClickListener {

    /**
     * Used to reach the activity, whose gridSnapOn flag, applyGridSnap and drawingView are used in
     * onClick.
     */
    final ToolbarListener listener;

    final boolean[] usePencilsFlag;

    final boolean[] extendedModeFlag;

    final boolean[] nGuidesFlag;

    /**
     * Its element 0 is an int passed to setWorkspace, unlike the other holders, which are boolean.
     */
    final int[] coordSystem;

    final boolean[] directionSnapFlag;

    final boolean[] geometrySnapFlag;

    final boolean[] gridSnapFlag;

    final Dialog dialog;

    // The isometric guides and isometric snap boxes, handed on after the dialog.
    final boolean[] isoGuides;

    final boolean[] isoSnap;

    /**
     * Keeps the array references only. Nothing is read until onClick, so values set after
     * construction still count.
     */
    ApplyOptionsListener(ToolbarListener toolbarListener, boolean[] usePencilsFlag, boolean[] extendedModeFlag, boolean[] nGuidesFlag, int[] coordSystem, boolean[] directionSnapFlag, boolean[] geometrySnapFlag, boolean[] gridSnapFlag, Dialog dialog, boolean[] isoGuides, boolean[] isoSnap) {

        this.listener = toolbarListener;

        this.usePencilsFlag = usePencilsFlag;

        this.extendedModeFlag = extendedModeFlag;

        this.nGuidesFlag = nGuidesFlag;

        this.coordSystem = coordSystem;

        this.directionSnapFlag = directionSnapFlag;

        this.geometrySnapFlag = geometrySnapFlag;

        this.gridSnapFlag = gridSnapFlag;

        this.dialog = dialog;

        this.isoGuides = isoGuides;

        this.isoSnap = isoSnap;

    }

    @Override
    public void onClick(View view) {


        main.settings.setUsePencils(usePencilsFlag[0]);

        main.settings.setExtendedMode(extendedModeFlag[0]);

        main.settings.setShowNGuides(nGuidesFlag[0]);

        main.settings.setShowNIsoGuides(isoGuides[0]);

        main.settings.setWorkspace(coordSystem[0]);

        main.settings.setSnapToDirection(directionSnapFlag[0]);

        main.settings.setSnapToIsoDirection(isoSnap[0]);

        main.settings.setSnapToGeometry(geometrySnapFlag[0]);

        main.settings.setSnapToGrid(gridSnapFlag[0]);

        // Only activate grid snapping once; it is never switched off here
        if (!listener.activity.gridSnapOn) {
            // The field is assigned before applyGridSnap is called, so it already holds the
            // chosen value during that call.
            listener.activity.gridSnapOn = gridSnapFlag[0];
            listener.activity.applyGridSnap();
        }

        // Invalidate asks for a redraw after every setting above has been written.
        listener.activity.drawingView.invalidate();

        // Dismissed only after all values are applied and the redraw is requested.
        dialog.dismiss();

    }
}
