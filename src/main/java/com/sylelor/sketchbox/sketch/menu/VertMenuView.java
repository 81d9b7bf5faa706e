/*
 * Container that inflates the add_vert_menu layout into itself and exposes the inner ll_content
 * layout, where callers add their buttons.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.sylelor.sketchbox.sketch.R;

public class VertMenuView extends LinearLayout {
    public LinearLayout rootView;

    public LinearLayout contentLayout;
    private final Context context;

    public VertMenuView(Context context) {
        super(context);
        // The cast requires an Activity; any other Context fails here before inflation.
        LayoutInflater inflater = (LayoutInflater) ((Activity) context).getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as root, inflate attaches the layout and returns this view, so rootView
        // refers to this view itself.
        rootView = (LinearLayout) inflater.inflate(R.layout.add_vert_menu, this);
        contentLayout = rootView.findViewById(R.id.ll_content);
        this.context = context;
    }
}
