/*
 * On each click, flips element 0 of a shared int array between 0 and 1 and swaps the icon to
 * match: 1 shows the isometric drawable and 0 shows the cartesian one.
 */
package com.sylelor.sketchbox.sketch;

import android.view.View;
import android.widget.ImageView;

class ToggleIsometricImageListener implements View.OnClickListener {

    final ToolbarListener listener;

    final int[] state;

    final ImageView icon;

    ToggleIsometricImageListener(ToolbarListener toolbarListener, int[] stateHolder, ImageView iconView) {

        listener = toolbarListener;

        state = stateHolder;

        icon = iconView;

    }

    @Override
    public void onClick(View view) {

        // Only 0 moves to 1; any other value, such as 2, goes back to 0.
        if (state[0] == 0) {
            state[0] = 1;
            icon.setImageResource(R.drawable.isometric);

        } else {
            state[0] = 0;
            icon.setImageResource(R.drawable.cartesian);

        }
    }
}
