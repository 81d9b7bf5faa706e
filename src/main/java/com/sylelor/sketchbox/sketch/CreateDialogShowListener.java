/*
 * Hooks the create-project handler onto an AlertDialog's positive button once the dialog is shown.
 * The width and height validity flags are one-element boolean arrays, so any holder of the same
 * array can change the flag the click handler reads at click time.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

class CreateDialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final NewProjectFormListener formListener;
    final boolean[] heightValid;
    final EditText nameField;
    final boolean[] widthValid;

    CreateDialogShowListener(NewProjectFormListener newProjectFormListener, AlertDialog alertDialog, boolean[] widthValid, boolean[] heightValid, EditText editText) {
        this.formListener = newProjectFormListener;
        this.dialog = alertDialog;
        this.widthValid = widthValid;
        this.heightValid = heightValid;
        this.nameField = editText;
    }

    /**
     * Runs at show time because AlertDialog.getButton returns the button only after the dialog has
     * been created.
     */
    public void onShow(DialogInterface dialogInterface) {
        // Replaces the positive button's handler so the dialog only closes once the size is valid
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CreateProjectClickListener(this));
    }
}
