/*
 * Opens new projects through AppDriver and works the editor's menus as a user would: grid, add
 * menu, rotate, scale, fill and hatch, eyedropper, colour menus and colour bar, brush size, line
 * style, zoom and magnifier, pan, the file menu and the rate prompt. It then checks preferences,
 * fields of main and SketchView, and pixels of the layer or of a rendering. Helpers take the
 * newest dialog from ShadowDialog, tap swatches in ColorAdapter lists and measure strokes by
 * scanning bitmap rows and columns. Each click is followed by AppDriver.idle so that the next view
 * or dialog exists. Every test builds its own editor, so no state is shared between tests.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.drawing.ColorItem;
import com.sylelor.sketchbox.sketch.menu.AddMenuView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's menus (issue 6), each opened and clicked as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /**
     * Only the dialog shown last. A dialog opened earlier and still showing must be kept in a
     * variable by the caller, as the grid test does while the colour picker is open.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the swatch of this colour in a colour list; the list reports it 200 ms later. */
    private static void tapSwatch(RecyclerView list, int color) {
        // The adapter's colors list is matched on exact value, alpha included, so only a colour
        // stored exactly so in the history is found.
        List<?> colors = ((ColorAdapter) list.getAdapter()).colors;
        for (int i = 0; i < colors.size(); i++) {
            if (((ColorItem) colors.get(i)).getValue() == color) {
                // Scrolling first binds a view holder at that position.
                // findViewHolderForAdapterPosition gives null for an unbound one.
                list.scrollToPosition(i);
                AppDriver.idle();
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                // Advances the looper clock by 250 ms, past the 200 ms delay, so the list has
                // reported the colour when this returns.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
                return;
            }
        }
        throw new AssertionError("no swatch " + Integer.toHexString(color));
    }

    /** Picks a colour of the history in ColorPickerDialog and presses OK. */
    private static void pickInDialog(int color) {
        // The picker must be the newest dialog, so this must follow straight after the click that
        // opened it.
        Dialog picker = latest();
        tapSwatch(picker.findViewById(R.id.recircler_color_his), color);
        picker.findViewById(R.id.btn_ok).performClick();
        AppDriver.idle();
    }

    /** Centres of the runs of this colour along row y. */
    private static List<Integer> runs(Bitmap bitmap, int y, int color) {
        List<Integer> centres = new ArrayList<>();
        int start = -1;
        // x runs one step past the last column, and that step counts as off, so a run touching the
        // right edge is still closed and recorded.
        for (int x = 0; x <= bitmap.getWidth(); x++) {
            boolean on = x < bitmap.getWidth() && near(bitmap.getPixel(x, y), color);
            if (on && start < 0) {
                start = x;
            } else if (!on && start >= 0) {
                // The integer midpoint of start and the last on column. For example, a run over
                // columns 10 to 14 ends at x = 15, and (10 + 14) / 2 = 12.
                centres.add((start + x - 1) / 2);
                start = -1;
            }
        }
        return centres;
    }

    /** Mostly covered by this colour: anti-aliased edges may round apart from one machine to another. */
    private static boolean near(int pixel, int color) {
        // Needs at least half alpha and each channel within 0x2f of the target. For example,
        // 0xFFE01010 is near red: red differs by 0x1f and green and blue by 0x10.
        return Color.alpha(pixel) >= 0x80 && Math.abs(Color.red(pixel) - Color.red(color)) < 0x30
                && Math.abs(Color.green(pixel) - Color.green(color)) < 0x30 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 0x30;
    }

    private static void type(EditText field, String text) {
        // setText alone does not run the field's editor-action listener. onEditorAction with DONE
        // runs it as pressing Done does.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void gridDialogDrawsTheGridAndKeepsItPerSketch() {
        main editor = AppDriver.newProject(400, 300);
        // The click fills addMenus[0] with the AddMenuView whose grid button is clicked next.
        editor.findViewById(R.id.ib_add_menu).performClick();
        editor.addMenus[0].findViewById(R.id.ib_grid).performClick();
        AppDriver.idle();
        Dialog dialog = latest();
        dialog.findViewById(R.id.sw_grid).performClick();
        dialog.findViewById(R.id.rb_iso).performClick();
        // 25 doubled shows "50.0", and the halving below brings it back to 25, the value stored in
        // the preferences.
        type(dialog.findViewById(R.id.et_size), "25");
        dialog.findViewById(R.id.ib_multy2).performClick();
        assertEquals("50.0", ((EditText) dialog.findViewById(R.id.et_size)).getText().toString());
        dialog.findViewById(R.id.ib_dev2).performClick();
        ((SeekBar) dialog.findViewById(R.id.sb_grid_dot_size)).setProgress(0);
        // The colour button opens a ColorPickerDialog over the grid dialog. pickInDialog closes
        // it, and the grid dialog is still reached through the dialog variable.
        dialog.findViewById(R.id.ib_grid_color).performClick();
        AppDriver.idle();
        pickInDialog(Color.RED);
        type(dialog.findViewById(R.id.tv_small), "5");
        type(dialog.findViewById(R.id.tv_med), "15");
        type(dialog.findViewById(R.id.tv_big), "100");
        dialog.findViewById(R.id.btn_size_ok).performClick();
        AppDriver.idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
        long id = editor.sketchId;
        // Grid sizes are stored under keys prefixed with the sketch id, which is what keeps them
        // per sketch.
        assertEquals(25f, prefs.getFloat(id + "_current_grid", 0), 0);
        assertEquals(5f, prefs.getFloat(id + "_small_grid", 0), 0);
        assertEquals(15f, prefs.getFloat(id + "_med_grid", 0), 0);
        assertEquals(100f, prefs.getFloat(id + "_big_grid", 0), 0);
        assertEquals("iso", main.settings.getGridType());
        assertEquals(1, main.settings.getGridLineWidth());

        View overlay = editor.gridOverlay;
        Bitmap shot = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(shot));
        List<Integer> dots = null;
        // Scans rows from the top until one holds at least three red dots. The gap between the
        // second and third dot avoids a dot cut at the left edge. If no row reaches three, get(2)
        // throws.
        for (int y = 0; y < shot.getHeight() && (dots == null || dots.size() < 3); y++) {
            dots = runs(shot, y, Color.RED);
        }
        // Dots on screen are the grid step times zoom apart, within 1.5 px of rounding.
        assertEquals(25 * editor.drawingView.zoom, dots.get(2) - dots.get(1), 1.5);

        // Back saves the sketch; opened again it has its grid.
        editor.onBackPressed();
        // Waits until the activity is finishing, then reopens the same sketch by its id.
        AppDriver.await(editor::isFinishing);
        main again = AppDriver.open(new android.content.Intent(editor, main.class)
                .putExtra("project_id", id).putExtra("project_name", "Sketch"));
        // The reopened editor has the stored grid size, the overlay attached to its canvas layout
        // and the red paint.
        assertEquals(25f, again.currentGridSize, 0);
        assertSame(again.canvasLayout, again.gridOverlay.getParent());
        assertEquals(Color.RED, again.gridPaint.getColor());
    }

    // ---- helpers ----

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppDriver.idle();
    }

    private static void click(main editor, int id) {
        click(editor.getWindow().getDecorView(), id);
    }

    /** A closed square 100..200 in canvas points, gone round once and a half. */
    private static void square(main editor) {
        // Going round once and a half crosses the start corner again, so the outline has no open
        // gap there.
        AppDriver.strokeOnCanvas(editor.drawingView, 100, 100, 200, 100, 200, 200, 100, 200, 100, 100, 200, 100, 200, 200);
    }

    private static Bitmap layer(main editor) {
        return editor.drawingView.baseBitmap;
    }

    /** A horizontal stroke along row y with many samples, as a finger's. */
    private static void line(main editor, float y) {
        // A stroke from x 40 to 360 along row y.
        AppDriver.strokeOnCanvas(editor.drawingView, AppDriver.line(40, y, 360, y, 8));
    }

    /** The add menu's scale dialog with the preset at this position chosen. */
    private static Dialog scalePreset(main editor, int position) {
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_scale);
        Dialog dialog = latest();
        ((android.widget.Spinner) dialog.findViewById(R.id.sp_scale_options)).setSelection(position);
        AppDriver.idle();
        return dialog;
    }

    /** Rows of drawn (alpha > 128) pixels across a horizontal stroke, in column x. */
    private static int thickness(Bitmap bitmap, int x) {
        int rows = 0;
        // Counts every row of column x whose alpha exceeds 128 across the whole bitmap. Callers
        // crop the bitmap to one stroke's band first.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (Color.alpha(bitmap.getPixel(x, y)) > 128) {
                rows++;
            }
        }
        return rows;
    }

    // ---- jobs ----

    @Test
    public void gridFieldsCorrectEmptyUnreadableAndOutOfRangeSizes() {
        main editor = AppDriver.newProject(400, 300);
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_grid);
        Dialog dialog = latest();
        EditText size = dialog.findViewById(R.id.et_size);
        // An empty size becomes the smallest step, 3.0.
        type(size, "");
        assertEquals("3.0", size.getText().toString());
        // 500 is clamped to 200.0, and the size seek bar follows to 200.
        type(size, "500");
        assertEquals("200.0", size.getText().toString());
        assertEquals(200, ((SeekBar) dialog.findViewById(R.id.sb_select_size)).getProgress());
        // Two halvings: 200 to 100 to 50.
        dialog.findViewById(R.id.ib_dev2).performClick();
        dialog.findViewById(R.id.ib_dev2).performClick();
        assertEquals("50.0", size.getText().toString());
        EditText big = dialog.findViewById(R.id.tv_big);
        // setText does not trigger the check, so focus loss is sent directly. A big preset of 1 is
        // raised to 3.0.
        big.setText("1");
        big.getOnFocusChangeListener().onFocusChange(big, false);
        assertEquals("3.0", big.getText().toString());
        // A lone decimal point becomes 3 on Done and on leaving a field; OK with a field so or
        // empty draws the smallest step.
        for (int id : new int[] {R.id.et_size, R.id.tv_small, R.id.tv_med, R.id.tv_big}) {
            EditText field = dialog.findViewById(id);
            type(field, ".");
            assertEquals("3.0", field.getText().toString());
            field.setText(".");
            field.getOnFocusChangeListener().onFocusChange(field, false);
            assertEquals("3.0", field.getText().toString());
        }
        // OK with an empty size and "." in the big field still closes the dialog and draws the
        // smallest step, 3.
        size.setText("");
        big.setText(".");
        click(dialog.getWindow().getDecorView(), R.id.btn_size_ok);
        assertFalse(dialog.isShowing());
        assertEquals(3f, editor.gridStep, 0);
    }

    @Test
    public void pinnedAddMenuStaysAfterAChoice() {
        main editor = AppDriver.newProject(400, 300);
        click(editor, R.id.ib_add_menu);
        AddMenuView menu = editor.addMenus[0];
        // The first close-button click pins the menu: after choosing copy it stays attached to
        // mainLayout.
        click(menu, R.id.ib_tools_close);
        click(menu, R.id.ib_copy);
        assertSame(editor.mainLayout, menu.getParent());
        // A second click unpins it, so choosing grid detaches the menu and clears addMenus[0].
        click(menu, R.id.ib_tools_close);
        click(menu, R.id.ib_grid);
        // Dismisses the grid dialog that the choice opened.
        latest().dismiss();
        assertNull(menu.getParent());
        assertNull(editor.addMenus[0]);
    }

    @Test
    public void rotateTurnsTheCanvasAboutItsPivot() {
        main editor = AppDriver.newProject(400, 300);
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_rotate);
        SketchView view = editor.drawingView;
        assertSame(editor.mainLayout, editor.rotationMenu.getParent());
        float[] arc = new float[20];
        for (int i = 0; i < 10; i++) {
            // Ten points 120 px from the pivot at 0° to 54° in 6° steps. With y growing downwards,
            // this sweeps clockwise on screen.
            double a = Math.toRadians(i * 6);
            arc[2 * i] = view.pivotX + 120 * (float) Math.cos(a);
            arc[2 * i + 1] = view.pivotY + 120 * (float) Math.sin(a);
        }
        AppDriver.strokeOnCanvas(view, arc);
        // After the 54° sweep, layerId reads 360 - 54 = 306, within 2°.
        assertEquals(360 - 54, view.layerId, 2);
    }

    @Test
    public void scaleDialogSetsTheRatioTheLabelsUse() {
        main editor = AppDriver.newProject(400, 300);
        Dialog dialog = scalePreset(editor, 3);
        EditText first = dialog.findViewById(R.id.et_first);
        EditText second = dialog.findViewById(R.id.et_second);
        assertEquals("50", second.getText().toString());
        // The swap moves the proposed 50 from the second field into the first.
        click(dialog.getWindow().getDecorView(), R.id.ib_orientation_swap);
        assertEquals("50", first.getText().toString());
        first.setText("2");
        // An empty field: OK applies nothing and the dialog stays open.
        second.setText("");
        click(dialog.getWindow().getDecorView(), R.id.btn_scale_ok);
        assertTrue(dialog.isShowing());
        assertEquals(1f, editor.scaleFactor, 0);
        assertEquals(1f, editor.scaleFrom, 0);
        // The ratio is now 2 : 100, a factor of 50.
        second.setText("100");
        click(dialog.getWindow().getDecorView(), R.id.btn_scale_ok);

        click(editor, R.id.ib_shapes);
        click(editor.subMenus[0], R.id.ib_line);
        editor.lineMenu.contentLayout.getChildAt(1).performClick();
        AppDriver.tapOnCanvas(editor.drawingView, 100, 100);
        AppDriver.strokeOnCanvas(editor.drawingView, 100, 100, 150, 100, 200, 100, 200, 100);
        assertTrue(editor.hintView.getText().toString(), editor.hintView.getText().toString().contains("5000.00"));
    }

    @Test
    public void scaleDialogsLastPresetStoresOneToTenThousand() {
        main editor = AppDriver.newProject(400, 300);
        Dialog dialog = scalePreset(editor, 8);
        click(dialog.getWindow().getDecorView(), R.id.btn_scale_ok);
        click(editor, R.id.ib_file);
        click(editor.fileMenu, R.id.ib_info);
        // The info dialog's message carries the stored ratio of the last preset.
        assertTrue(shadowOf((android.app.AlertDialog) latest()).getMessage().toString().contains("1.0 : 10000.0"));
    }

    @Test
    public void pickScaleShowsTheGoProDialog() {
        main editor = AppDriver.newProject(400, 300);
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_scale);
        click(latest().getWindow().getDecorView(), R.id.ib_pick_scale);
        android.app.AlertDialog pro = (android.app.AlertDialog) latest();
        // The pick-scale button shows an AlertDialog with the gopro message.
        assertEquals(editor.getString(R.string.gopro_message), shadowOf(pro).getMessage().toString());
        pro.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The positive button starts an activity whose data string is compared with the store
        // address for the pro package.
        assertEquals("market://details?id=com.sylelor.sketchbox.sketch.pro",
                shadowOf(editor).getNextStartedActivity().getDataString());
    }

    @Test
    public void fillFloodsTheClosedAreaWithTheFillColour() {
        main editor = AppDriver.newProject(400, 300);
        square(editor);
        // The fill colour menu is opened first so that its red swatch can be tapped; the tap sets
        // red as the fill colour.
        click(editor, R.id.ib_fill_color);
        tapSwatch(editor.fillColorMenus[0].findViewById(R.id.recircler_color_his), Color.RED);
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_fill);
        editor.fillMenu.contentLayout.getChildAt(1).performClick();
        // 150,150 lies inside the square drawn from 100 to 200.
        AppDriver.tapOnCanvas(editor.drawingView, 150, 150);
        Bitmap bitmap = layer(editor);
        assertEquals(Color.RED, bitmap.getPixel(150, 150));
        assertEquals(Color.RED, bitmap.getPixel(120, 180));
        // Points outside the square, above it and to its right, stay fully transparent.
        assertEquals(0, bitmap.getPixel(50, 50));
        assertEquals(0, bitmap.getPixel(250, 150));
    }

    @Test
    public void textureFillsTheClosedAreaWithTheHatch() {
        main editor = AppDriver.newProject(400, 300);
        square(editor);
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_fill);
        // A long click on the first fill option opens the hatch dialog, not a fill.
        editor.fillMenu.contentLayout.getChildAt(0).performLongClick();
        AppDriver.idle();
        Dialog hatch = latest();
        // The preview opens the go-pro dialog. It is dismissed so that the hatch dialog's fields
        // can still be set.
        click(hatch.getWindow().getDecorView(), R.id.iv_preview);
        assertEquals(editor.getString(R.string.gopro_title), shadowOf(latest()).getTitle().toString());
        latest().dismiss();
        ((SeekBar) hatch.findViewById(R.id.sb_angle)).setProgress(2);
        ((SeekBar) hatch.findViewById(R.id.sb_pat_size)).setProgress(5);
        click(hatch.getWindow().getDecorView(), R.id.btn_size_ok);
        AppDriver.tapOnCanvas(editor.drawingView, 150, 150);
        Bitmap bitmap = layer(editor);
        // Vertical hatch lines 10 px apart inside the square, nothing outside it.
        List<Integer> lines = runs(bitmap, 150, main.lineColor);
        assertTrue(lines.toString(), lines.size() >= 8);
        // Starting at index 2 and stopping before the last run leaves out the outermost runs,
        // which may be the square's sides, and checks 10 px between the hatch lines between them.
        for (int i = 2; i < lines.size() - 1; i++) {
            assertEquals(lines.toString(), 10, lines.get(i) - lines.get(i - 1));
        }
        assertEquals(0, bitmap.getPixel(50, 150));
        assertEquals(0, bitmap.getPixel(250, 150));
    }

    @Test
    public void eyedropperTakesLineFillAndTextColoursFromTheCanvas() {
        main editor = AppDriver.newProject(400, 300);
        line(editor, 200);
        click(editor, R.id.ib_fill_color);
        tapSwatch(editor.fillColorMenus[0].findViewById(R.id.recircler_color_his), Color.BLUE);
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_fill);
        editor.fillMenu.contentLayout.getChildAt(1).performClick();
        // The line along row 200 leaves the area above it open to the canvas edges, so the fill
        // covers 150,100 with blue.
        AppDriver.tapOnCanvas(editor.drawingView, 150, 100);
        assertEquals(Color.BLUE, layer(editor).getPixel(150, 100));
        // The stroke's own colour, sampled from the layer for comparison later.
        int stroke = layer(editor).getPixel(300, 200);
        click(editor, R.id.ib_text);
        android.widget.TextView text = editor.textBox.findViewById(R.id.tv_text);
        click(editor, R.id.ib_eyedropper);
        // Menu item 2 sets the text colour: the tap on the blue area turns the text box's text
        // blue.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        AppDriver.tapOnCanvas(editor.drawingView, 150, 100);
        assertEquals(Color.BLUE, text.getCurrentTextColor());

        click(editor, R.id.ib_eyedropper);
        // Item 0 sets the line colour on the colour bar.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        AppDriver.tapOnCanvas(editor.drawingView, 150, 100);
        assertEquals(Color.BLUE, editor.colorBar.getLineColor());
        // A second pick tints the pen button's sample again.
        click(editor, R.id.ib_eyedropper);
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        AppDriver.tapOnCanvas(editor.drawingView, 300, 200);
        assertEquals(stroke, editor.colorBar.getLineColor());

        click(editor, R.id.ib_eyedropper);
        // Item 1 picks the fill colour.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        // A tap beside the canvas picks nothing: the pick waits for the tap on the canvas.
        AppDriver.tapOnCanvas(editor.drawingView, 300, -20, 300, 200);
        // The view takes the sampled colour as the fill colour when it draws the next frame.
        render(editor.drawingView);
        int fill = editor.drawingView.currentFillColor;
        // The view's fill colour equals the colour bar's fill forced opaque, and its red and blue
        // channels are within 8 of the sampled stroke.
        assertEquals(editor.colorBar.getFillColor() | 0xff000000, fill);
        assertEquals(Color.red(stroke), Color.red(fill), 8);
        assertEquals(Color.blue(stroke), Color.blue(fill), 8);
    }

    @Test
    public void lineColourMenusAndStatusBarColourTheNextStroke() {
        main editor = AppDriver.newProject(400, 300);
        click(editor, R.id.ib_line_color);
        // Tapping a swatch in the unpinned menu closes it.
        tapSwatch(editor.lineColorMenus[0].findViewById(R.id.recircler_color_his), Color.RED);
        assertNull(editor.lineColorMenus[0].getParent());
        line(editor, 50);
        click(editor, R.id.ib_line_color);
        // The close button pins the menu, so after the picker's choice it is still attached to
        // mainLayout.
        click(editor.lineColorMenus[0], R.id.ib_color_close);
        click(editor.lineColorMenus[0], R.id.iv_color_Picker);
        pickInDialog(Color.BLUE);
        assertSame(editor.mainLayout, editor.lineColorMenus[0].getParent());
        line(editor, 120);
        // The colour bar's line swatch opens the same picker dialog directly.
        click(editor.colorBar, R.id.iv_line_color);
        pickInDialog(Color.GREEN);
        line(editor, 190);
        Bitmap bitmap = layer(editor);
        // Alpha is masked off, so only the RGB of each of the three strokes is compared.
        assertEquals(0xff0000, bitmap.getPixel(300, 50) & 0xffffff);
        assertEquals(0x0000ff, bitmap.getPixel(300, 120) & 0xffffff);
        assertEquals(0x00ff00, bitmap.getPixel(300, 190) & 0xffffff);
        assertEquals(Color.GREEN, editor.colorBar.getLineColor());
    }

    @Test
    public void fillColourMenuAndStatusBarSetTheFillColour() {
        main editor = AppDriver.newProject(400, 300);
        click(editor, R.id.ib_fill_color);
        click(editor.fillColorMenus[0], R.id.ib_color_close);
        // With the pinned menu, iv_color_5 is chosen as the fill colour; the fill below then
        // leaves 150,150 at 0.
        click(editor.fillColorMenus[0], R.id.iv_color_5);
        assertSame(editor.mainLayout, editor.fillColorMenus[0].getParent());
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_fill);
        editor.fillMenu.contentLayout.getChildAt(1).performClick();
        AppDriver.tapOnCanvas(editor.drawingView, 150, 150);
        assertEquals(0, layer(editor).getPixel(150, 150));
        // The colour bar's fill swatch opens the picker, and green then fills the same point.
        click(editor.colorBar, R.id.iv_fill_color);
        pickInDialog(Color.GREEN);
        AppDriver.tapOnCanvas(editor.drawingView, 150, 150);
        assertEquals(Color.GREEN, layer(editor).getPixel(150, 150));
        assertEquals(Color.GREEN, editor.colorBar.getFillColor());
    }

    @Test
    public void brushSizePresetsAndCustomSizeSetTheNextStrokesWidthAndKeepSizesAboveTheBar() {
        main editor = AppDriver.newProject(400, 300);
        click(editor, R.id.ib_brush_size);
        click(editor.sizeMenu, R.id.ib_brash_small);
        line(editor, 40);
        click(editor, R.id.ib_brush_size);
        click(editor.sizeMenu, R.id.ib_brash_big);
        line(editor, 110);
        click(editor, R.id.ib_brush_size);
        click(editor.sizeMenu, R.id.ib_brash_eq);
        Dialog dialog = latest();
        ((SeekBar) dialog.findViewById(R.id.sb_select_size)).setProgress(40);
        click(dialog.getWindow().getDecorView(), R.id.btn_size_ok);
        line(editor, 220);
        Bitmap bitmap = layer(editor);
        // The three lines at rows 40, 110 and 220 are measured in bands 0 to 75, 75 to 150 and 150
        // to 300 at column 340, which is inside the 40 to 360 span.
        int small = thickness(Bitmap.createBitmap(bitmap, 0, 0, 400, 75), 340);
        int big = thickness(Bitmap.createBitmap(bitmap, 0, 75, 400, 75), 340);
        int custom = thickness(Bitmap.createBitmap(bitmap, 0, 150, 400, 150), 340);
        assertTrue(small + " " + big, small < big && big < custom);
        // The custom size of 40 gives a stroke about 40 rows thick, within 4.
        assertEquals(40, custom, 4);

        // The custom size keeps a selected preset above the bar's 96; an emptied size field keeps the size.
        click(editor, R.id.ib_brush_size);
        click(editor.sizeMenu, R.id.ib_brash_small);
        click(editor, R.id.ib_brush_size);
        click(editor.sizeMenu, R.id.ib_brash_eq);
        dialog = latest();
        android.widget.NumberPicker smallPicker = dialog.findViewById(R.id.np_small);
        smallPicker.setValue(150);
        // setValue does not fire the listener, so the change from 4 to 150 is sent directly. With
        // the small preset selected, it becomes the current size after OK.
        shadowOf(smallPicker).getOnValueChangeListener().onValueChange(smallPicker, 4, 150);
        click(dialog.getWindow().getDecorView(), R.id.btn_size_ok);
        assertEquals(150, editor.getBrushSettings().getCurrentSize());
        click(editor, R.id.ib_brush_size);
        click(editor.sizeMenu, R.id.ib_brash_eq);
        dialog = latest();
        ((EditText) dialog.findViewById(R.id.et_size)).setText("");
        click(dialog.getWindow().getDecorView(), R.id.btn_size_ok);
        assertEquals(150, editor.getBrushSettings().getCurrentSize());
    }

    @Test
    public void dashedStyleLeavesGapsInTheNextLine() {
        main editor = AppDriver.newProject(400, 300);
        click(editor, R.id.ib_shapes);
        click(editor.subMenus[0], R.id.ib_shape_settings);
        Dialog settings = latest();
        // Both settings options are toggled before the line tool is used, so the dashed line is
        // drawn with these settings (the pencil's grain is noted below).
        click(settings.getWindow().getDecorView(), R.id.cb_use_pencils);
        click(settings.getWindow().getDecorView(), R.id.cb_is_extended);
        click(settings.getWindow().getDecorView(), R.id.btn_size_ok);
        click(editor, R.id.ib_line_style);
        click(editor.styleMenu, R.id.ib_line_eq);
        Dialog size = latest();
        ((SeekBar) size.findViewById(R.id.sb_select_size)).setProgress(40);
        click(size.getWindow().getDecorView(), R.id.btn_size_ok);
        click(editor, R.id.ib_line_style);
        click(editor.styleMenu, R.id.ib_dash_line);
        click(editor, R.id.ib_shapes);
        click(editor.subMenus[0], R.id.ib_line);
        editor.lineMenu.contentLayout.getChildAt(1).performClick();
        AppDriver.strokeOnCanvas(editor.drawingView, 40, 150, 120, 150, 200, 150, 280, 150, 360, 150, 360, 150);
        // Dashes and gaps alternate along the line, each some 40 px long. The pencil's grain leaves
        // holes in a dash, so a column counts as drawn where any row of the line is.
        Bitmap bitmap = layer(editor);
        List<int[]> dashes = new ArrayList<>();
        int start = -1;
        // Columns 30 to 370 are scanned over rows 145 to 155. At x = 370 the inner loop checks no
        // rows, so a dash still open there is closed.
        for (int x = 30; x <= 370; x++) {
            boolean on = false;
            for (int y = 145; y <= 155 && x < 370; y++) {
                on |= Color.alpha(bitmap.getPixel(x, y)) > 0;
            }
            if (on && start < 0) {
                start = x;
            } else if (!on && start >= 0) {
                dashes.add(new int[]{start, x});
                start = -1;
            }
        }
        assertTrue(String.valueOf(dashes.size()), dashes.size() >= 3);
        for (int i = 1; i < dashes.size(); i++) {
            // The gap from each dash's end to the next dash's start must be at least 15 px.
            assertTrue(dashes.get(i)[0] - dashes.get(i - 1)[1] >= 15);
        }
    }

    @Test
    public void searchZoomsAndMagnifierShowsTheLens() {
        main editor = AppDriver.newProject(400, 300);
        SketchView view = editor.drawingView;
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_pres_scale);
        // The first option of the zoom menu opens the value prompt.
        editor.vertMenu.contentLayout.getChildAt(0).performClick();
        AppDriver.idle();
        EditText value = latest().findViewById(R.id.et_value);
        // A non-numeric value shows the no_valid_val toast.
        value.setText("x");
        click(latest().getWindow().getDecorView(), R.id.ib_accept_values);
        assertEquals(editor.getString(R.string.no_valid_val), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_pres_scale);
        editor.vertMenu.contentLayout.getChildAt(0).performClick();
        AppDriver.idle();
        // The canvas point in the view's middle stays there.
        float middleX = (view.getScrollX() + view.getWidth() / 2f) / view.zoom;
        ((EditText) latest().findViewById(R.id.et_value)).setText("200");
        click(latest().getWindow().getDecorView(), R.id.ib_accept_values);
        // 200 sets a zoom of 2, and the same canvas x stays at the centre within 1 px.
        assertEquals(2f, view.zoom, 0.001);
        assertEquals(middleX, (view.getScrollX() + view.getWidth() / 2f) / view.zoom, 1);

        line(editor, 150);
        click(editor, R.id.ib_add_menu);
        click(editor.addMenus[0], R.id.ib_pres_scale);
        // The second option turns on the magnifier.
        editor.vertMenu.contentLayout.getChildAt(1).performClick();
        AppDriver.idle();
        // A finger held on the stroke: the lens beside it shows the stroke at twice the size.
        float x = 100 * view.zoom - view.getScrollX();
        float y = 150 * view.zoom - view.getScrollY();
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x + 1, y, 0));
        // Rendered while the finger is held down, then again after it lifts. More than 1000
        // differing pixels show that the lens was drawn only while held.
        Bitmap during = render(view);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x + 1, y, 0));
        AppDriver.idle();
        Bitmap after = render(view);
        int differ = 0;
        for (int i = 0; i < during.getWidth(); i++) {
            for (int j = 0; j < during.getHeight(); j++) {
                if (during.getPixel(i, j) != after.getPixel(i, j)) {
                    differ++;
                }
            }
        }
        assertTrue(String.valueOf(differ), differ > 1000);
    }

    private static Bitmap render(View view) {
        // A bitmap the view's size, with the view drawn into it as on screen.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void panMenuDragMovesTheView() {
        // A 1200 by 900 canvas, large enough that the view can scroll.
        main editor = AppDriver.newProject(1200, 900);
        click(editor, R.id.ib_canvas_move);
        View pan = ((android.view.ViewGroup) editor.panMenu.findViewById(R.id.fl_pan_view)).getChildAt(0);
        int before = editor.drawingView.getScrollX();
        AppDriver.stroke(pan, 20, 20, 40, 20);
        // 20 px on the thumbnail are 20 / (thumbnail height / canvas height) canvas pixels.
        float canvasPx = 20 / (pan.getHeight() / 900f);
        // The view's scroll moves by the canvas distance times the zoom, within 2 px.
        assertEquals(canvasPx * editor.drawingView.zoom, editor.drawingView.getScrollX() - before, 2);
    }

    @Test
    public void fileMenuCleansInformsExportsAndOpensPictureAndSettings() {
        main editor = AppDriver.newProject(400, 300);
        line(editor, 50);
        click(editor, R.id.ib_file);
        click(editor.fileMenu, R.id.ib_info);
        // The info message starts with the canvas size.
        assertTrue(shadowOf((android.app.AlertDialog) latest()).getMessage().toString().startsWith("400 x 300 px"));
        latest().dismiss();
        click(editor, R.id.ib_file);
        click(editor.fileMenu, R.id.ib_pic);
        // The picture option starts a GET_CONTENT intent for images.
        android.content.Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        click(editor, R.id.ib_file);
        click(editor.fileMenu, R.id.ib_app_settings);
        // The settings option opens this app's details by its package name.
        assertEquals("package:" + editor.getPackageName(), shadowOf(editor).getNextStartedActivity().getDataString());
        click(editor, R.id.ib_file);
        click(editor.fileMenu, R.id.ib_export);
        android.content.Intent browse = shadowOf(editor).getNextStartedActivity();
        assertEquals(FileBrowser.class.getName(), browse.getComponent().getClassName());
        java.io.File dir = editor.getCacheDir();
        // Hands the started FileBrowser a folder and file name as its result, and the export then
        // writes out.png there.
        shadowOf(editor).receiveResult(browse, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("folder", dir.getPath()).putExtra("file", "out.png"));
        AppDriver.idle();
        Bitmap png = android.graphics.BitmapFactory.decodeFile(new java.io.File(dir, "out.png").getPath());
        assertEquals(400, png.getWidth());
        // The stroke at 300,50 is dark in the exported PNG: its red channel is below 0x90.
        assertTrue(Color.red(png.getPixel(300, 50)) < 0x90);
        click(editor, R.id.ib_file);
        click(editor.fileMenu, R.id.ib_clean);
        android.app.AlertDialog clean = (android.app.AlertDialog) latest();
        assertEquals(editor.getString(R.string.start_new), shadowOf(clean).getMessage().toString());
        // Confirming the start-new dialog clears the layer, leaving the stroke's pixel at 0.
        clean.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(0, layer(editor).getPixel(300, 50));
    }

    @Test
    public void fileMenuSharesThePngAndCountsTowardsTheRatePrompt() {
        main editor = AppDriver.newProject(400, 300);
        // The permission is granted and an ACTION_SEND image/png target is registered, so sharing
        // proceeds to a share intent.
        shadowOf(editor.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "share.target";
        info.activityInfo.name = "share.target.Share";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_SEND).setType("image/png"), info);
        line(editor, 50);
        click(editor, R.id.ib_file);
        click(editor.fileMenu, R.id.ib_share);
        Dialog preparing = latest();
        // The share waits behind a progress dialog; the test waits until it hides.
        AppDriver.await(() -> !preparing.isShowing());
        // The started activity wraps the share intent in EXTRA_INTENT.
        android.content.Intent share = shadowOf(editor).getNextStartedActivity()
                .getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
        java.io.File png = editor.getCacheDir().listFiles((dir, name) -> name.endsWith(".png"))[0];
        Bitmap image = android.graphics.BitmapFactory.decodeFile(png.getPath());
        assertEquals(300, image.getHeight());
        assertTrue(Color.red(image.getPixel(300, 50)) < 0x90);
        // The shared PNG is white where the layer is transparent, unlike the layer bitmap itself.
        assertEquals(Color.WHITE, image.getPixel(300, 150));
        // After 3 s the share has raised LaterCounter from 0 to 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(editor).getInt("LaterCounter", 0));
    }

    @Test
    public void ratePromptShowsOnTheFourthShareUntilBlocked() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        main editor = AppDriver.newProject(400, 300);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
        // With LaterCounter at 2, a call sets it to -1.
        prefs.edit().putInt("LaterCounter", 2).apply();
        app.brush.BrushUtils.showRatePrompt(editor);
        assertEquals(-1, prefs.getInt("LaterCounter", 0));
        Dialog before = latest();
        // With the counter at -1, a call shows a new rate dialog.
        app.brush.BrushUtils.showRatePrompt(editor);
        Dialog rate = latest();
        assertNotSame(before, rate);
        // Later resets the counter to 0.
        click(rate.getWindow().getDecorView(), R.id.btn_later);
        assertEquals(0, prefs.getInt("LaterCounter", -1));
        prefs.edit().putInt("LaterCounter", -1).apply();
        app.brush.BrushUtils.showRatePrompt(editor);
        rate = latest();
        // Don't-bother renames the later button to close. After it is clicked, further calls show
        // no dialog and the counter stays at -1.
        click(rate.getWindow().getDecorView(), R.id.cb_dont_bother);
        assertEquals(editor.getString(R.string.close), ((android.widget.Button) rate.findViewById(R.id.btn_later)).getText().toString());
        click(rate.getWindow().getDecorView(), R.id.btn_later);
        app.brush.BrushUtils.showRatePrompt(editor);
        assertSame(rate, latest());
        assertEquals(-1, prefs.getInt("LaterCounter", 0));
    }

}
