/*
 * Keeps element 0 of the supplied boolean array equal to a CompoundButton's latest checked state,
 * so the array's owner can read it later.
 */
package com.sylelor.sketchbox.sketch;

import android.widget.CompoundButton;

class SecondCheckStateListener implements CompoundButton.OnCheckedChangeListener {

    final ToolbarListener listener;

    final boolean[] flag;

    SecondCheckStateListener(ToolbarListener toolbarListener, boolean[] target) {

        listener = toolbarListener;

        flag = target;

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        flag[0] = isChecked;

    }
}
