package com.sylelor.sketchbox.sketch;

import android.view.View;

import app.drawing.Theme;
import com.sylelor.sketchbox.sketch.ThemeAdapter.OnThemeClickListener;

class ThemeSelectCallback implements OnThemeClickListener {
    private final NewProjectFormListener formListener;

    ThemeSelectCallback(NewProjectFormListener newProjectFormListener) {
        this.formListener = newProjectFormListener;
    }

    /**
     * Stores the clicked theme in themes[0], the slot the create button configures and sends
     * on, and enables it.
     */
    public void onThemeClick(View view, Theme theme) {
        this.formListener.themes[0] = theme;
        this.formListener.themes[0].setEnabled(true);
    }
}
