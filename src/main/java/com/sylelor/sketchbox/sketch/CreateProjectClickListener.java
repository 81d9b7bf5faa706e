/*
 * Handles the create button. When both size flags are true, it stores a new project in the
 * database and adds it to the activity's list and adapter. It then fills the selected theme from
 * the unit, DPI and scale spinners and starts the editor for a result. While either flag is false,
 * a click does nothing and the dialog stays open.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Intent;
import android.view.View;

import java.sql.SQLException;

import app.brush.BrushUtils;
import app.project.Project;
import app.project.ProjectDatabase;

class CreateProjectClickListener implements View.OnClickListener {
    private final CreateDialogShowListener dialogListener;

    CreateProjectClickListener(CreateDialogShowListener createDialogShowListener) {
        this.dialogListener = createDialogShowListener;
    }

    public void onClick(View view) {
        if (this.dialogListener.widthValid[0] && this.dialogListener.heightValid[0]) {
            try {
                // A fresh ProjectDatabase is stored on the activity, opened, used for one insert
                // and closed before the in-memory list and adapter are updated.
                this.dialogListener.formListener.activity.database = new ProjectDatabase(this.dialogListener.formListener.activity);
                this.dialogListener.formListener.activity.database.open();
                // An empty name field falls back to the new_project string resource. The second
                // argument is always an empty string.
                Project project = this.dialogListener.formListener.activity.database.createProject(this.dialogListener.nameField.getText().toString().equals("") ? this.dialogListener.formListener.activity.getResources().getString(R.string.new_project) : this.dialogListener.nameField.getText().toString(), "");
                this.dialogListener.formListener.activity.database.close();
                this.dialogListener.formListener.activity.projects.add(project);
                this.dialogListener.formListener.activity.adapter.addProject(project);
                // The same unit position sets the suffix for both the linear and radial dimensions
                // and is then stored as the unit index.
                this.dialogListener.formListener.themes[0].getLinearDimension().setSuffix(BrushUtils.unitFor(this.dialogListener.formListener.unitSpinner.getSelectedItemPosition()));
                this.dialogListener.formListener.themes[0].getRadialDimension().setSuffix(BrushUtils.unitFor(this.dialogListener.formListener.unitSpinner.getSelectedItemPosition()));
                this.dialogListener.formListener.themes[0].setUnitIndex(this.dialogListener.formListener.unitSpinner.getSelectedItemPosition());
                // Unit position 7 pins the DPI to 1 and ignores the DPI spinner. Any other unit,
                // for example position 0, takes BrushUtils.dpiFor of the DPI spinner's position.
                if (this.dialogListener.formListener.unitSpinner.getSelectedItemPosition() == 7) {
                    this.dialogListener.formListener.themes[0].setDpi(1);
                } else {
                    this.dialogListener.formListener.themes[0].setDpi(BrushUtils.dpiFor(this.dialogListener.formListener.dpiSpinner.getSelectedItemPosition()));
                }
                this.dialogListener.formListener.themes[0].setScale(BrushUtils.scaleFor(this.dialogListener.formListener.scaleSpinner.getSelectedItemPosition()));
                // The first element of the multiplier array becomes the theme's significant digits
                // count.
                this.dialogListener.formListener.themes[0].setSignificantDigits(this.dialogListener.formListener.multiplier[0]);
                // The editor receives the raw width and height text, the project id and name, and
                // the configured theme. Its result returns with REQUEST_EDITOR.
                Intent intent = new Intent(this.dialogListener.formListener.activity, main.class);
                intent.putExtra("isNew", true);
                intent.putExtra("et_width", this.dialogListener.formListener.widthField.getText().toString());
                intent.putExtra("et_height", this.dialogListener.formListener.heightField.getText().toString());
                intent.putExtra("project_id", project.getId());
                intent.putExtra("project_name", project.getName());
                intent.putExtra("project_theme", this.dialogListener.formListener.themes[0]);
                this.dialogListener.formListener.activity.startActivityForResult(intent, ProjectsActivity.REQUEST_EDITOR);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Dismiss sits after the try, so a SQLException, which is only printed, still closes
            // the dialog. The editor is not started in that case, because startActivityForResult
            // is the last step inside the try.
            this.dialogListener.dialog.dismiss();
        }
    }
}
