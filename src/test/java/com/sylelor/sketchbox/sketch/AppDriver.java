package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, for the tests: the launcher, its new-project form, the editor it
 * starts, and touches on a view.
 */
final class AppDriver {

    private AppDriver() {
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static ProjectsActivity launch() {
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        idle();
        return projects;
    }

    /**
     * Opens the add menu, the new-project form, fills in name, width and height and presses OK.
     * Returns the intent the launcher started for the editor.
     */
    static Intent createProject(ProjectsActivity projects, String name, int width, int height) {
        projects.findViewById(R.id.ib_add_project).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_new_project).performClick();
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.et_project_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_width)).setText(String.valueOf(width));
        ((EditText) form.findViewById(R.id.et_height)).setText(String.valueOf(height));
        idle();
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(projects).getNextStartedActivity();
    }

    /** A new project of this size, open in the editor. */
    static main newProject(int width, int height) {
        return open(createProject(launch(), "Sketch", width, height));
    }

    static main open(Intent intent) {
        main editor = Robolectric.buildActivity(main.class, intent).setup().visible().get();
        idle();
        return editor;
    }

    /**
     * One finger down at the first point, through the others, up at the last; view coordinates.
     * The moves carry batched history points, as a real finger's do.
     */
    static void stroke(View view, float... xy) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i + 1 < xy.length; i += 2) {
            MotionEvent move = MotionEvent.obtain(time, time + i * 8, MotionEvent.ACTION_MOVE, (xy[i - 2] + xy[i]) / 2, (xy[i - 1] + xy[i + 1]) / 2, 0);
            move.addBatch(time + i * 8 + 4, xy[i], xy[i + 1], 1, 1, 0);
            view.dispatchTouchEvent(move);
        }
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + xy.length * 8, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        idle();
    }

    /**
     * A stroke through these canvas (bitmap) points: each is put where the view shows it, at its
     * zoom and scroll (the view centres the canvas, so view and canvas points differ).
     */
    static void strokeOnCanvas(SketchView view, float... xy) {
        float[] onView = new float[xy.length];
        for (int i = 0; i + 1 < xy.length; i += 2) {
            onView[i] = xy[i] * view.zoom - view.getScrollX();
            onView[i + 1] = xy[i + 1] * view.zoom - view.getScrollY();
        }
        stroke(view, onView);
    }

    /** Taps (down and up at one place) at these canvas points, one after the other. */
    static void tapOnCanvas(SketchView view, float... xy) {
        for (int i = 0; i + 1 < xy.length; i += 2) {
            strokeOnCanvas(view, xy[i], xy[i + 1]);
        }
    }

    /** True when the active layer holds ink within a pixel of this canvas point. */
    static boolean inkAt(main editor, int x, int y) {
        Bitmap layer = editor.drawingView.baseBitmap;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (Color.alpha(layer.getPixel(x + dx, y + dy)) > 96) {
                    return true;
                }
            }
        }
        return false;
    }
}
