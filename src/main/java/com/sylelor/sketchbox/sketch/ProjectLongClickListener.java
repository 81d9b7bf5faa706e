/*
 * Long-press handler for a project row's name area. It opens a rename dialog: an EditText with
 * equal margins inside a FrameLayout, prefilled with the row's current name. OK goes to
 * RenameClickListener, which gets this listener (carrying the adapter and the captured position)
 * and the text field. Cancel goes to CancelClickListener.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

//Show a dialog to confirm the new name.
class ProjectLongClickListener implements View.OnLongClickListener {

    final ProjectAdapter adapter;
    final int position;

    ProjectLongClickListener(ProjectAdapter adapter, int pos) {
        this.adapter = adapter;
        this.position = pos;
    }

    @Override
    public boolean onLongClick(View v) {
        final EditText input = new EditText(adapter.context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // All four margins use the icon_width_2 dimension, cut to whole pixels.
        lp.setMargins((int) adapter.context.getResources().getDimension(R.dimen.icon_width_2),
                (int) adapter.context.getResources().getDimension(R.dimen.icon_width_2),
                (int) adapter.context.getResources().getDimension(R.dimen.icon_width_2),
                (int) adapter.context.getResources().getDimension(R.dimen.icon_width_2));
        input.setLayoutParams(lp);

        FrameLayout container = new FrameLayout(adapter.context);
        container.addView(input);

        // The current name is read from the row's TextView, not from the Project object.
        TextView oldProjName = (TextView) v.findViewById(R.id.proj_name);
        if (!oldProjName.getText().equals("")) {
            input.setText(oldProjName.getText());
        }

        new AlertDialog.Builder(adapter.context).setTitle(R.string.edit_project_name)
                .setView(container)
                .setPositiveButton(R.string.ok, new RenameClickListener(this, input))
                .setNegativeButton(R.string.cancel, new CancelClickListener(this)).show();
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
