package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.view.View;

/**
 * Copies every held option into main.settings, then refreshes the canvas and closes the dialog.
 */
class ApplyOptionsListener implements View.OnClickListener {

    final ToolbarListener listener;

    final boolean[] flagA;

    final boolean[] flagB;

    final boolean[] flagC;

    final int[] size;

    final boolean[] flagE;

    final boolean[] flagF;

    final boolean[] flagG;

    final Dialog dialog;

    // The isometric guides and isometric snap boxes, handed on after the dialog.
    final boolean[] isoGuides;

    final boolean[] isoSnap;

    ApplyOptionsListener(ToolbarListener toolbarListener, boolean[] flagA, boolean[] flagB, boolean[] flagC, int[] size, boolean[] flagE, boolean[] flagF, boolean[] flagG, Dialog dialog, boolean[] isoGuides, boolean[] isoSnap) {

        this.listener = toolbarListener;

        this.flagA = flagA;

        this.flagB = flagB;

        this.flagC = flagC;

        this.size = size;

        this.flagE = flagE;

        this.flagF = flagF;

        this.flagG = flagG;

        this.dialog = dialog;

        this.isoGuides = isoGuides;

        this.isoSnap = isoSnap;

    }

    @Override
    public void onClick(View view) {


        // Holders are read at index 0 at click time, so the latest checkbox values are used.
        main.settings.setUsePencils(flagA[0]);

        main.settings.setExtendedMode(flagB[0]);

        main.settings.setShowNGuides(flagC[0]);

        main.settings.setShowNIsoGuides(isoGuides[0]);

        main.settings.setWorkspace(size[0]);

        main.settings.setSnapToDirection(flagE[0]);

        main.settings.setSnapToIsoDirection(isoSnap[0]);

        main.settings.setSnapToGeometry(flagF[0]);

        main.settings.setSnapToGrid(flagG[0]);

        // Only activate the seventh option once; it is never switched off here
        if (!listener.activity.gridSnapOn) {
            // The field is assigned before applyGridSnap is called, so it already holds the
            // chosen value during that call.
            listener.activity.gridSnapOn = flagG[0];
            listener.activity.applyGridSnap();
        }

        // Invalidate after all settings are written so the redraw uses the new values.
        listener.activity.drawingView.invalidate();

        dialog.dismiss();

    }
}
