/*
 * Positive-button handler for the rename dialog. It writes the typed text as proj_name for the
 * project at the captured position through ProjectDatabase, then renames the in-memory Project and
 * refreshes that row.
 */
package com.sylelor.sketchbox.sketch;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import app.project.Project;
import app.project.ProjectDatabase;

//Edit is OK
class RenameClickListener implements DialogInterface.OnClickListener {

    final ProjectLongClickListener longClickListener;
    final EditText input;

    RenameClickListener(ProjectLongClickListener longclickListener, EditText input) {
        this.longClickListener = longclickListener;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        try {
            // The database is opened and closed around a single update. Any exception is printed,
            // and every step after the one that failed is skipped.
            ProjectDatabase projectDb = new ProjectDatabase(longClickListener.adapter.context);
            projectDb.open();
            ContentValues values = new ContentValues();
            values.put("proj_name", input.getText().toString());
            projectDb.update(
                    ((Project) longClickListener.adapter.items
                            .get(longClickListener.position)).getId(),
                    values);
            projectDb.close();
            ((Project) longClickListener.adapter.items.get(longClickListener.position))
                    .setName(input.getText().toString());
            longClickListener.adapter.notifyItemChanged(longClickListener.position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
