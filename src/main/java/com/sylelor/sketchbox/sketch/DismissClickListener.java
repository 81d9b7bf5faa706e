/*
 * Closes the dialog when its button is clicked, leaving the form fields and the project list
 * untouched.
 */
package com.sylelor.sketchbox.sketch;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    private final NewProjectFormListener formListener;

    DismissClickListener(NewProjectFormListener newProjectFormListener) {
        this.formListener = newProjectFormListener;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
