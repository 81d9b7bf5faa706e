/*
 * View click handler that closes the Dialog given to its constructor. A click changes nothing else
 * in the activity or the settings.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {

    final ToolbarListener listener;

    final Dialog dialog;

    DismissDialogClickListener(ToolbarListener toolbarListener, Dialog dialog) {

        this.listener = toolbarListener;

        this.dialog = dialog;

    }

    @Override
    public void onClick(View view) {

        dialog.dismiss();

    }
}
