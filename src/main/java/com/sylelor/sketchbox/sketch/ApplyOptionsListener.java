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

    ApplyOptionsListener(ToolbarListener toolbarListener, boolean[] flagA, boolean[] flagB, boolean[] flagC, int[] size, boolean[] flagE, boolean[] flagF, boolean[] flagG, Dialog dialog) {

        this.listener = toolbarListener;

        this.flagA = flagA;

        this.flagB = flagB;

        this.flagC = flagC;

        this.size = size;

        this.flagE = flagE;

        this.flagF = flagF;

        this.flagG = flagG;

        this.dialog = dialog;

    }

    @Override
    public void onClick(View view) {


        // Holders are read at index 0 at click time, so the latest checkbox values are used.
        main.settings.setFirstOption(flagA[0]);

        main.settings.setSecondOption(flagB[0]);

        main.settings.setThirdOption(flagC[0]);

        main.settings.setSize(size[0]);

        main.settings.setFifthOption(flagE[0]);

        main.settings.setSixthOption(flagF[0]);

        main.settings.setSeventhOption(flagG[0]);

        // Only activate the seventh option once; it is never switched off here
        if (!listener.activity.seventhOptionActive) {
            // The field is assigned before applySeventhOption is called, so it already holds the
            // chosen value during that call.
            listener.activity.seventhOptionActive = flagG[0];
            listener.activity.applySeventhOption();
        }

        // Invalidate after all settings are written so the redraw uses the new values.
        listener.activity.canvasView.invalidate();

        dialog.dismiss();

    }
}
