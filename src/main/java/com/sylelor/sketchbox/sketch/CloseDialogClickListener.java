/*
 * Dismisses the dialog it was given when clicked, without reading or saving anything, so the
 * dialog's edits have no effect.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.view.View;

class CloseDialogClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;
    private final Dialog dialog;


    CloseDialogClickListener(MainMenuListener menuListener, Dialog dialog) {
        this.menuListener = menuListener;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
