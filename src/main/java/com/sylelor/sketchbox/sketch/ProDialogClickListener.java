/*
 * Shows an upgrade prompt on each click. It builds an AlertDialog in the RoundedDialog style whose
 * positive button opens the store through OpenStoreClickListener.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

class ProDialogClickListener implements View.OnClickListener {

    /**
     * Package-private because OpenStoreClickListener reaches the activity through this field.
     */
    final MainMenuListener menuListener;
    private final Dialog dialog;


    ProDialogClickListener(MainMenuListener menuListener, Dialog dialog) {
        this.menuListener = menuListener;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        AlertDialog.Builder dialog1 = new AlertDialog.Builder(menuListener.mainActivity, R.style.RoundedDialog);
        dialog1.setTitle(R.string.gopro_title);
        dialog1.setMessage(R.string.gopro_message);
        dialog1.setPositiveButton(R.string.gopro_title, new OpenStoreClickListener(this));
        // Each click builds and shows a new AlertDialog.
        dialog1.show();
    }
}
