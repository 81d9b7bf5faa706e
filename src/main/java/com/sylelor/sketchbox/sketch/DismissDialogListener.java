/*
 * A click handler that only dismisses the dialog passed to its constructor; it reads no views and
 * writes no settings.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {

    private final MainMenuListener menuListener;
    private final Dialog dialog;


    DismissDialogListener(MainMenuListener menuListener, Dialog dialog) {
        this.menuListener = menuListener;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
