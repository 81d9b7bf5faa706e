/*
 * Starts picking a PNG image for the sketch. It first drops an unpinned add menu, closes menus and
 * panels, and redraws. Then, if storage permission is granted, it launches one picker, always with
 * request code main.REQUEST_IMAGE. The pickers are tried in order: the system document picker,
 * then a device-maker file manager action on matching devices only, then the in-app FileBrowser.
 */
package com.sylelor.sketchbox.sketch;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.brush.BrushUtils;

class ImagePickerClickListener implements View.OnClickListener {

    private final MainMenuListener menuListener;


    ImagePickerClickListener(MainMenuListener menuListener) {
        this.menuListener = menuListener;
    }


    @Override
    public void onClick(View v) {
        // addMenus[0] must be non-null here. An unpinned menu is removed from mainLayout and its
        // slot cleared; a pinned one stays.
        if (!menuListener.mainActivity.addMenus[0].isPinned()) {
            menuListener.mainActivity.mainLayout.removeView(menuListener.mainActivity.addMenus[0]);
            menuListener.mainActivity.addMenus[0] = null;
        }
        menuListener.mainActivity.closeMenus();
        menuListener.mainActivity.closePanels();
        menuListener.mainActivity.drawingView.invalidate();

        // When this returns false, no picker is started on this click.
        if (BrushUtils.requestStoragePermission(menuListener.mainActivity)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");

            // resolveActivity checks that some activity can take the intent before launching; if
            // the launch still fails, the exception is only logged.
            if (intent.resolveActivity(menuListener.mainActivity.getPackageManager()) != null) {
                try {
                    menuListener.mainActivity.startActivityForResult(intent, main.REQUEST_IMAGE);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Samsung file manager picker
                Intent samsungIntent = new Intent(
                        "com.sec.android.app.myfiles.PICK_DATA");
                samsungIntent.putExtra("CONTENT_TYPE", "image/png");
                samsungIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Both conditions must hold: the vendor action must resolve, and
                // Build.MANUFACTURER must match, compared case-insensitively.
                if (samsungIntent.resolveActivity(menuListener.mainActivity.getPackageManager()) != null
                        && Build.MANUFACTURER
                            .equalsIgnoreCase("samsung")) {
                    try {
                        menuListener.mainActivity.startActivityForResult(samsungIntent, main.REQUEST_IMAGE);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The in-app browser is the last resort. It receives the MIME type through the
                    // "MIMETYPE" extra, and any failure is only logged, with no message shown.
                    Intent browserIntent = new Intent(menuListener.mainActivity, FileBrowser.class);
                    browserIntent.putExtra("MIMETYPE", "image/png");

                    try {
                        menuListener.mainActivity.startActivityForResult(browserIntent, main.REQUEST_IMAGE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
