/*
 * Helpers that drive the app through Robolectric as a user would. They launch the project list,
 * fill in and confirm the new-project dialog, open the editor from the intent it starts, and build
 * one- and two-finger touch sequences. Background work is waited for by idling the main looper, by
 * polling with real sleeps, or by queueing a marker task on main.saveExecutor. Pixel helpers then
 * read bitmaps to check what a stroke drew.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import java.util.function.BooleanSupplier;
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
        // Runs the tasks already due on the main looper; work on other threads, and tasks posted
        // for later, are not waited for.
        shadowOf(getMainLooper()).idle();
    }

    static ProjectsActivity launch() {
        // setup() takes the activity through its lifecycle to resumed and visible.
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        idle();
        return projects;
    }

    /**
     * Opens the add menu, the new-project form, fills in name, width and height and presses OK.
     * Returns the intent the launcher started for the editor.
     */
    static Intent createProject(ProjectsActivity projects, String name, int width, int height) {
        // A theme of -1 means no theme row is clicked, so the form keeps its default.
        return createProject(projects, name, width, height, -1);
    }

    /** The same, with the theme of this position in the form's theme list clicked first. */
    static Intent createProject(ProjectsActivity projects, String name, int width, int height, int theme) {
        return createProject(projects, name, width, height, theme, form -> { });
    }

    /** The same, with the form's other choices made by choices before OK. */
    static Intent createProject(ProjectsActivity projects, String name, int width, int height, int theme,
                                java.util.function.Consumer<AlertDialog> choices) {
        // The add button opens a chooser dialog; its new-project row then opens the form, which
        // becomes the latest dialog.
        projects.findViewById(R.id.ib_add_project).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_new_project).performClick();
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.et_project_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_width)).setText(String.valueOf(width));
        ((EditText) form.findViewById(R.id.et_height)).setText(String.valueOf(height));
        choices.accept(form);
        // Lets anything the choices posted settle before a theme is clicked or OK is pressed.
        idle();
        if (theme >= 0) {
            ((androidx.recyclerview.widget.RecyclerView) form.findViewById(R.id.themes_recycler)).getChildAt(theme).performClick();
            // Advances the looper clock by 300 ms, so tasks the theme click posted with a delay up
            // to that length also run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric returns null here when pressing OK started no activity.
        return shadowOf(projects).getNextStartedActivity();
    }

    /** A new project of this size, open in the editor. */
    static main newProject(int width, int height) {
        return open(createProject(launch(), "Sketch", width, height));
    }

    /** Picks a pen by its name from the toolbar's pen chooser. */
    static void pickPen(main editor, String type) {
        // Opens the pen chooser, which then is the latest popup menu.
        editor.findViewById(R.id.ib_tool).performClick();
        android.widget.PopupMenu chooser = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Every item whose title matches is clicked; when none matches, nothing is clicked and no
        // pen is picked.
        for (int i = 0; i < chooser.getMenu().size(); i++) {
            if (chooser.getMenu().getItem(i).getTitle().toString().equals(type)) {
                // Calls the popup's listener directly with the item, as a selection would.
                shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().getItem(i));
            }
        }
        idle();
    }

    static main open(Intent intent) {
        // visible() attaches the window, so views are laid out and can take touches.
        main editor = Robolectric.buildActivity(main.class, intent).setup().visible().get();
        // The opening's own history writes run on main.saveExecutor; undo waits for none of them.
        awaitHistory();
        return editor;
    }

    /**
     * One finger down at the first point, through the others, up at the last; view coordinates.
     * The moves carry batched history points, as a real finger's do.
     */
    static void stroke(View view, float... xy) {
        pressedStroke(view, 1f, xy);
    }

    /** The same, every point pressed with this pressure. */
    static void pressedStroke(View view, float pressure, float... xy) {
        // All events share this down time; each later event is stamped 8 ms per array index after
        // it.
        long time = SystemClock.uptimeMillis();
        // Size 1, no meta state, precision 1, device 0 and no edge flags; only the position, time
        // and pressure vary.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], pressure, 1, 0, 1, 1, 0, 0));
        // Starts at the second point. Each move's first sample is the midpoint of the previous and
        // current points, and the batch then makes the current point the event's position, with
        // the midpoint as its history. For example, {0,0, 10,20} gives one move at (10,20) with
        // history (5,10).
        for (int i = 2; i + 1 < xy.length; i += 2) {
            MotionEvent move = MotionEvent.obtain(time, time + i * 8, MotionEvent.ACTION_MOVE, (xy[i - 2] + xy[i]) / 2, (xy[i - 1] + xy[i + 1]) / 2, pressure, 1, 0, 1, 1, 0, 0);
            move.addBatch(time + i * 8 + 4, xy[i], xy[i + 1], pressure, 1, 0);
            view.dispatchTouchEvent(move);
        }
        // With a single point, last is 0, so the up lands where the down was and the stroke is a
        // tap.
        int last = xy.length - 2;
        // Stamped at length × 8 ms, which is later than the last batched sample at (length − 2) ×
        // 8 + 4 ms, so the times keep increasing.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + xy.length * 8, MotionEvent.ACTION_UP, xy[last], xy[last + 1], pressure, 1, 0, 1, 1, 0, 0));
        idle();
    }

    /**
     * A stroke through these canvas (bitmap) points: each is put where the view shows it, at its
     * zoom and scroll (the view centres the canvas, so view and canvas points differ).
     */
    static void strokeOnCanvas(SketchView view, float... xy) {
        pressedStrokeOnCanvas(view, 1f, xy);
    }

    static void pressedStrokeOnCanvas(SketchView view, float pressure, float... xy) {
        float[] onView = new float[xy.length];
        for (int i = 0; i + 1 < xy.length; i += 2) {
            // Canvas to view: scale by the zoom, then subtract the scroll; for example, zoom 2,
            // scrollX 100 and canvas x 60 give view x 20.
            onView[i] = xy[i] * view.zoom - view.getScrollX();
            onView[i + 1] = xy[i + 1] * view.zoom - view.getScrollY();
        }
        pressedStroke(view, pressure, onView);
    }

    /**
     * Idles the main looper until the condition holds (background tasks such as the saves, the
     * history-region writes on main.saveExecutor and LoadLayersTask run on their own threads).
     */
    static void await(BooleanSupplier condition) {
        // Counted in real sleeps: the sandbox's clock does not follow the background threads.
        for (int wait = 0; wait < 6000 && !condition.getAsBoolean(); wait++) {
            // Idles before each check so that looper tasks posted by background work can run; 6000
            // rounds of at least 10 ms wait a minute or more in total.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle and check, so a condition that became true during the final sleep still
        // passes.
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Waits for the history regions the last strokes wrote (undo and redo wait for them too): a
     * marker queued behind them on the one-thread executor ends after them, in real time.
     */
    static void awaitHistory() {
        // Repeats until the executor is idle and its queue is empty, because tasks run while
        // idling can queue more writes behind the marker.
        do {
            try {
                // get blocks this thread until the marker has run, for at most 60 s; a timeout or
                // any other failure becomes an AssertionError.
                main.saveExecutor.submit(() -> { }).get(60, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            idle();
        } while (main.saveExecutor.getActiveCount() > 0 || !main.saveExecutor.getQueue().isEmpty());
    }

    /** Clicks the list row of this position and returns the intent it started (after its delay). */
    static Intent openRow(ProjectsActivity projects, int position) {
        androidx.recyclerview.widget.RecyclerView list = projects.findViewById(R.id.rv_projects);
        list.getChildAt(position).performClick();
        // Advances the looper clock by 300 ms so that the row's delayed start of the activity
        // takes place.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(projects).getNextStartedActivity();
    }

    /** Pixels in this box clearly darker than white (a blank RGB_565 pixel is black: none here). */
    static int inked(android.graphics.Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        // right and bottom are exclusive, so the box covers (right − left) × (bottom − top)
        // pixels.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = bitmap.getPixel(x, y);
                int lightest = Math.min(android.graphics.Color.red(pixel), Math.min(android.graphics.Color.green(pixel), android.graphics.Color.blue(pixel)));
                // Alpha above 0 leaves out transparent pixels, and a lightest channel below 192
                // means at least one channel is clearly dark; for example, pure red (255, 0, 0)
                // counts.
                if (android.graphics.Color.alpha(pixel) > 0 && lightest < 192) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The points of a straight line in steps of this length, as a slow finger samples it. */
    static float[] line(float x0, float y0, float x1, float y1, float step) {
        // Picks n steps of about step length each, at least 1; for example, (0,0) to (30,40) with
        // step 10 is 50 long, giving n = 5 and six points.
        int n = Math.max(1, Math.round((float) Math.hypot(x1 - x0, y1 - y0) / step));
        float[] xy = new float[2 * n + 2];
        for (int i = 0; i <= n; i++) {
            // i runs from 0 to n, so the first point is the start and the last is the end of the
            // line.
            xy[2 * i] = x0 + (x1 - x0) * i / n;
            xy[2 * i + 1] = y0 + (y1 - y0) * i / n;
        }
        return xy;
    }

    /**
     * Two fingers: down at (ax, ay) and (bx, by), moved together in steps to (ax2, ay2) and
     * (bx2, by2), then lifted; view coordinates. Spreading them zooms, moving them alike pans.
     */
    static void twoFingers(View view, float ax, float ay, float bx, float by, float ax2, float ay2, float bx2, float by2) {
        long time = SystemClock.uptimeMillis();
        // The first finger goes down alone before the second joins, as on a device.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, ax, ay, 0));
        // Pointer index 1 is placed in the action's index bits, marking the second finger as the
        // one that went down.
        view.dispatchTouchEvent(twoPointers(time, time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, ay, bx, by));
        // Ten moves, 20 ms apart, with both fingers moved linearly; step 10 gives f = 1, which
        // puts them at their end points.
        for (int step = 1; step <= 10; step++) {
            float f = step / 10f;
            view.dispatchTouchEvent(twoPointers(time, time + 10 + step * 20, MotionEvent.ACTION_MOVE,
                    ax + (ax2 - ax) * f, ay + (ay2 - ay) * f, bx + (bx2 - bx) * f, by + (by2 - by) * f));
        }
        // Pointer 1 lifts first, then the up of pointer 0 ends the gesture at its end point.
        view.dispatchTouchEvent(twoPointers(time, time + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax2, ay2, bx2, by2));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 250, MotionEvent.ACTION_UP, ax2, ay2, 0));
        idle();
    }

    private static MotionEvent twoPointers(long down, long time, int action, float ax, float ay, float bx, float by) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 0 and 1 match the pointer index 1 used in the POINTER_DOWN and POINTER_UP
            // actions.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? ax : bx;
            coords[i].y = i == 0 ? ay : by;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, with no meta or button state, precision 1, device 0, no edge flags, source
        // 0 and flags 0.
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Taps (down and up at one place) at these canvas points, one after the other. */
    static void tapOnCanvas(SketchView view, float... xy) {
        for (int i = 0; i + 1 < xy.length; i += 2) {
            // A stroke through one point is a down and an up at the same place, which is a tap.
            strokeOnCanvas(view, xy[i], xy[i + 1]);
        }
    }

    /** True when the active layer holds ink within a pixel of this canvas point. */
    static boolean inkAt(main editor, int x, int y) {
        Bitmap layer = editor.drawingView.baseBitmap;
        // Checks the 3 × 3 block around the point, counting alpha above 96 as ink; the point must
        // lie at least one pixel inside the bitmap, or getPixel throws.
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
