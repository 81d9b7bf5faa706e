/*
 * Draws shapes through the editor's shapes menu on a fresh 400×400 project and checks which canvas
 * pixels end up inked. Each test picks a tool with pick, then taps or strokes canvas coordinates
 * through AppDriver. It asserts ink on the expected outline and none at centres or at points a
 * snap should have moved. settings clicks controls in the shapes dialog before OK, and the dialog
 * flips each checkbox it clicks, so clicking the same id again undoes it, as the grid case shows.
 * guideShown reads the view's own drawing rather than the layer, converting canvas points to view
 * pixels with zoom and scroll.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sylelor.sketchbox.sketch.menu.VertMenuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shapes menu of the editor: each button of a family, drawn by taps (or a stroke) on the
 * canvas, leaves its outline on the active layer; the settings dialog changes the next shape.
 */
@RunWith(RobolectricTestRunner.class)
public class ShapesTest {

    private main editor;

    @Before
    public void openProject() {
        // Every test gets a new editor, so no shape, chain or setting carries over from an earlier
        // test.
        editor = AppDriver.newProject(400, 400);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        // Idling after each click lets the next findViewById see the menu or state the click
        // produced.
        AppDriver.idle();
    }

    /** A button of the shapes menu (opened again when a touch closed it), then the index-th button of its submenu. */
    private void pick(int button, int index) {
        // A null lookup means the shapes menu is not on screen, so ib_shapes is clicked first to
        // bring the family button back.
        if (editor.findViewById(button) == null) {
            click(R.id.ib_shapes);
        }
        click(button);
        ViewGroup layout = editor.mainLayout;
        ((VertMenuView) layout.getChildAt(layout.getChildCount() - 1)).contentLayout.getChildAt(index).performClick();
        AppDriver.idle();
    }

    private void tap(float... xy) {
        AppDriver.tapOnCanvas(editor.drawingView, xy);
    }

    private boolean ink(int x, int y) {
        return AppDriver.inkAt(editor, x, y);
    }

    /** The shapes settings dialog: clicks the given views (check boxes, the coordinate image), then OK. */
    private void settings(int... clicks) {
        // The settings button lives in the shapes menu, so the menu is reopened when a touch has
        // closed it.
        if (editor.findViewById(R.id.ib_shape_settings) == null) {
            click(R.id.ib_shapes);
        }
        click(R.id.ib_shape_settings);
        // The checkbox ids are looked up in the dialog the settings click just showed, not in the
        // activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : clicks) {
            dialog.findViewById(id).performClick();
        }
        // OK comes last so every toggle above is in place when the dialog applies them.
        dialog.findViewById(R.id.btn_size_ok).performClick();
        AppDriver.idle();
    }

    /** Whether the screen shows the crosshair guide through a finger resting on (x, y) with the line tool. */
    private boolean guideShown(float x, float y) {
        pick(R.id.ib_line, 1);
        SketchView view = editor.drawingView;
        // Canvas to view pixels is a multiplication by zoom minus the scroll; with zoom 2 and
        // scroll 100, canvas x 300 becomes view x 500.
        float vx = x * view.zoom - view.getScrollX();
        float vy = y * view.zoom - view.getScrollY();
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, vx, vy, 0));
        // A one-pixel move gives a real move event while the finger stays put; the screen is
        // captured before ACTION_UP, while the finger is still down.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, vx, vy + 1, 0));
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // A white background means any non-white pixel at the probe point was drawn by the view.
        screen.eraseColor(Color.WHITE);
        view.draw(new Canvas(screen));
        // Lifting the finger ends the gesture, so later taps do not continue this line.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, vx, vy + 1, 0));
        AppDriver.idle();
        // a point of the vertical guide, far above the finger
        return screen.getPixel((int) vx, (int) (20 * view.zoom - view.getScrollY()))
                != Color.WHITE;
    }

    @Test
    public void lineAndMultilineWithItsStartNewQuestion() {
        pick(R.id.ib_line, 1);
        // Both taps lie at y 50, so the midpoint (100, 50) is on the segment.
        tap(50, 50, 150, 50);
        assertTrue(ink(100, 50));

        pick(R.id.ib_line, 0);
        // The chain turns at (150, 150); the asserts check the midpoint of the horizontal leg and
        // of the vertical leg.
        tap(50, 150, 150, 150, 150, 250);
        assertTrue(ink(100, 150));
        assertTrue(ink(150, 200));

        // With a chain already drawn, picking multiline again asks whether to start new, and the
        // positive button accepts.
        pick(R.id.ib_line, 0);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.start_new), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        tap(250, 300, 350, 300);
        assertTrue(ink(300, 300));
        // (200, 275) is halfway between the old chain's end (150, 250) and the new start (250,
        // 300), so it would only be inked if the two were joined.
        assertFalse("a new chain, not joined to the last one", ink(200, 275));
    }

    @Test
    public void rectanglesByThreePointsCentreAndDiagonal() {
        pick(R.id.ib_rect, 0);
        // The first two taps give the top side from x 50 to 150, and the third sets the height, so
        // (50, 100) is the left side's midpoint and (100, 150) the bottom's.
        tap(50, 50, 150, 50, 150, 150);
        pick(R.id.ib_rect, 1);
        // The centre is (280, 100) and the corner is 40 off in each direction, so the left side is
        // at x 240 and the top at y 60.
        tap(280, 100, 320, 140);
        pick(R.id.ib_rect, 2);
        tap(100, 250, 200, 350);

        assertTrue(ink(50, 100) && ink(100, 150));
        assertTrue(ink(240, 100) && ink(280, 60));
        assertTrue(ink(100, 300) && ink(150, 350));
        // Each point is a rectangle's centre; staying empty shows only outlines are drawn.
        assertFalse(ink(100, 100) || ink(280, 100) || ink(150, 300));
    }

    @Test
    public void ovalsAndEllipsesByTheirPoints() {
        pick(R.id.ib_oval, 0);      // ellipse by its diagonal
        tap(20, 20, 120, 80);
        pick(R.id.ib_oval, 1);      // ellipse from its centre
        // The corner is 60 and 30 away from the centre, so those are the semi-axes: the right end
        // is (340, 50) and the top is (280, 20).
        tap(280, 50, 340, 80);
        pick(R.id.ib_oval, 2);      // circle on two points
        tap(50, 170, 150, 170);
        pick(R.id.ib_oval, 3);      // circle through three points
        // The three points lie on the circle of centre (250, 300) and radius 50, so its top (250,
        // 250) is checked.
        tap(200, 300, 300, 300, 250, 350);
        pick(R.id.ib_oval, 4);      // circle from its centre
        tap(300, 180, 340, 180);

        assertTrue(ink(70, 20) && ink(20, 50));
        assertTrue(ink(340, 50) && ink(280, 20));
        assertTrue(ink(100, 120) && ink(100, 220));
        assertTrue(ink(250, 250) && ink(300, 300));
        assertTrue(ink(300, 140) && ink(260, 180));
        // Each point is the centre of one of the shapes above.
        assertFalse(ink(70, 50) || ink(280, 50) || ink(100, 170) || ink(250, 300) || ink(300, 180));
    }

    @Test
    public void circleSweptRoundItsCentreAndArcThroughThreePoints() {
        pick(R.id.ib_cirkul, 1);    // a point on the circle, the centre, then a sweep
        // The first tap is on the circle and the second is its centre, so the radius is 50.
        tap(300, 100, 250, 100);
        AppDriver.strokeOnCanvas(editor.drawingView, 300, 102, 300, 110, 250, 150, 200, 100, 250, 50);
        assertTrue(ink(250, 150) && ink(200, 100));
        // (285, 65) is about 49.5 from the centre, on the quarter between the top (250, 50) and
        // the start (300, 100), where the stroke ended before reaching it.
        assertFalse("three quarters swept", ink(285, 65));

        pick(R.id.ib_cirkul, 0);
        tap(100, 300, 200, 300, 150, 250);
        assertTrue(ink(150, 250) && ink(115, 265));
        // The three points lie on the circle of centre (150, 300) and radius 50; the arc goes over
        // the top through (115, 265), leaving the bottom (150, 350) empty.
        assertFalse(ink(150, 350));
    }

    @Test
    public void freehandAndCurveDrawTheStroke() {
        // Freehand and curve are clicked straight from the menu, with no submenu index for pick.
        click(R.id.ib_shapes);
        click(R.id.ib_free);
        AppDriver.strokeOnCanvas(editor.drawingView, 50, 150, 100, 180, 150, 150, 200, 180, 250, 150);
        assertTrue(ink(100, 165));

        click(R.id.ib_shapes);
        click(R.id.ib_curve);
        AppDriver.strokeOnCanvas(editor.drawingView, 50, 50, 100, 80, 150, 50, 200, 80, 250, 50);
        assertTrue(ink(100, 65));
    }

    @Test
    public void isometricSystemOffersIsometricRectanglesAndEllipses() {
        // The coordinate image in the dialog switches the system used by every shape drawn after
        // it.
        settings(R.id.iv_coord_switch);

        pick(R.id.ib_rect, 0);      // by its diagonal
        // The diagonal's ends (100, 100) and (200, 150) are inked, while its midpoint (150, 125)
        // stays empty.
        tap(100, 100, 200, 150);
        pick(R.id.ib_rect, 1);      // from its centre
        tap(300, 100, 350, 150);
        pick(R.id.ib_oval, 0);      // from its centre
        tap(100, 300, 150, 330);
        pick(R.id.ib_oval, 1);      // by its diagonal
        tap(250, 250, 350, 300);
        pick(R.id.ib_line, 1);      // 33° below the horizontal: turned onto the 30° axis
        tap(20, 200, 187.7f, 308.9f);

        assertTrue(ink(100, 100) && ink(200, 150));
        assertTrue(ink(350, 150) && ink(250, 50));
        assertTrue(ink(53, 300) && ink(145, 300));
        assertTrue(ink(254, 275) && ink(343, 275));
        // The tap is about 200 long at 33°; turned onto the 30° axis, it ends near (20 + 200·cos
        // 30°, 200 + 200·sin 30°) = (193, 300). The tapped end (188, 309) is left empty.
        assertTrue(ink(193, 300));
        assertFalse(ink(188, 309));
        assertFalse(ink(150, 125) || ink(300, 100) || ink(100, 300) || ink(300, 275));
    }

    @Test
    public void shapeSettingsChangeTheNextShape() {
        // defaults: snapped to directions and to the chord's square, guides shown
        pick(R.id.ib_line, 1);
        // The end is 9 below the start over 200 across, so direction snapping makes the line
        // horizontal and it ends at (220, 20).
        tap(20, 20, 220, 29);
        assertTrue(ink(220, 20));
        assertFalse(ink(220, 29));
        pick(R.id.ib_oval, 3);
        tap(100, 200, 200, 200, 110, 290);
        // Through (100, 200), (200, 200) and (100, 300), the centre is (150, 250) and the radius
        // about 70.7, so the bottom is near y 321.
        assertTrue("the third point snapped to (100, 300)", ink(150, 321));
        assertTrue(guideShown(300, 300));

        // Each click flips one box: direction and geometry snapping are turned off, the guides are
        // hidden, and grid snapping is turned on.
        settings(R.id.cb_snap_to_direction, R.id.cb_snap_to_geometry, R.id.cb_show_nguides, R.id.cb_snap_to_grid);
        assertFalse(guideShown(300, 300));
        pick(R.id.ib_line, 1);
        tap(29, 51, 211, 139);
        // Each end moves to its nearest grid point: (29, 51) becomes (20, 60) and (211, 139)
        // becomes (220, 140).
        assertTrue("both ends on the grid", ink(20, 60) && ink(220, 140));
        // grid off again: the line keeps its slant and the circle its third point
        settings(R.id.cb_snap_to_grid);
        pick(R.id.ib_line, 1);
        tap(20, 360, 220, 369);
        assertTrue(ink(220, 369));
        assertFalse(ink(220, 360));
        pick(R.id.ib_oval, 3);
        tap(250, 50, 350, 50, 260, 140);
        // Unsnapped, the circle through these points has its centre at (300, 90) and radius √4100
        // ≈ 64, so its bottom is y 154. A third point snapped to (250, 150) would have put the
        // bottom at about 171.
        assertTrue(ink(300, 154));
        assertFalse(ink(300, 171));
    }
}
