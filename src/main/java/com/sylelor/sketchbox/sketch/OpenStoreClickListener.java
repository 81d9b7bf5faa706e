/*
 * The positive-button handler of the upgrade dialog. It opens the store listing for the pro
 * package with an ACTION_VIEW intent on a market-scheme URI, using the activity reached through
 * ProDialogClickListener, then dismisses the dialog.
 */
package com.sylelor.sketchbox.sketch;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenStoreClickListener implements DialogInterface.OnClickListener {

    private final ProDialogClickListener proDialogListener;


    OpenStoreClickListener(ProDialogClickListener proDialogListener) {
        this.proDialogListener = proDialogListener;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "market://details?id=com.sylelor.sketchbox.sketch.pro"));
        proDialogListener.menuListener.mainActivity.startActivity(store);
        // The dialog is dismissed only after startActivity returns.
        dialog.dismiss();
    }
}
