/*
 * Robolectric tests of the editor activity main, driven through AppDriver. They create and open
 * projects, draw synthetic strokes, and count ink in rectangles of getCanvasBitmap with
 * AppDriver.inked(bitmap, left, top, right, bottom). Strokes are followed by
 * AppDriver.awaitHistory before undo, saving or closing. Saves are waited on through
 * main.saveExecutor and the preference keys. Persistence is checked in the default
 * SharedPreferences under "<sketchId>_layers" and "<sketchId>_globalStatesArray", and in the files
 * they name under getFilesDir. Closing an editor means passing its result to ProjectsActivity by
 * hand, because the project list only refreshes when it receives that result.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.drawing.HistoryStep;
import app.drawing.Layer;

import static com.sylelor.sketchbox.sketch.AppDriver.inked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's core jobs: open, draw, erase, zoom / pan / rotate, undo and redo, save, back and reopen. */
@RunWith(RobolectricTestRunner.class)
public class EditorCoreTest {

    /**
     * Two strokes on separate bands, y 50 and y 200, so undo and redo can be checked band by band.
     */
    @Test
    public void drawUndoRedoSaveBackAndReopen() {
        ProjectsActivity projects = AppDriver.launch();
        Intent start = AppDriver.createProject(projects, "Two strokes", 400, 300);
        main editor = AppDriver.open(start);
        SketchView view = editor.drawingView;
        AppDriver.strokeOnCanvas(view, 50, 50, 80, 50, 110, 50, 140, 50, 170, 50, 200, 50);
        AppDriver.awaitHistory();
        AppDriver.strokeOnCanvas(view, 50, 200, 80, 200, 110, 200, 140, 200, 170, 200, 200, 200);
        AppDriver.awaitHistory();
        assertTrue(inked(editor.getCanvasBitmap(), 50, 180, 220, 220) > 0);

        // Undo removes only the newest stroke: the y 200 band clears while the y 50 band keeps its
        // ink.
        editor.findViewById(R.id.iv_undo).performClick();
        AppDriver.idle();
        assertEquals(0, inked(editor.getCanvasBitmap(), 50, 180, 220, 220));
        assertTrue(inked(editor.getCanvasBitmap(), 50, 30, 220, 70) > 0);
        editor.findViewById(R.id.iv_redo).performClick();
        AppDriver.idle();
        assertTrue(inked(editor.getCanvasBitmap(), 50, 180, 220, 220) > 0);

        // The file menu is opened first; the save button is clicked only after that.
        editor.findViewById(R.id.ib_file).performClick();
        AppDriver.idle();
        editor.findViewById(R.id.ib_save).performClick();
        // The save counts as done once modified is false and saveExecutor has no running jobs.
        AppDriver.await(() -> !editor.modified && main.saveExecutor.getActiveCount() == 0);
        // Saving from the menu writes the project and stays in the editor.
        AppDriver.await(() -> PreferenceManager.getDefaultSharedPreferences(editor).contains(editor.sketchId + "_layers"));
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        AppDriver.await(editor::isFinishing);
        // The start intent is passed back so the list receives the result under the request that
        // opened the editor, which refreshes the row's thumbnail.
        shadowOf(projects).receiveResult(start, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppDriver.idle();

        RecyclerView list = projects.findViewById(R.id.rv_projects);
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.iv_paper_thumb_or)).getDrawable()).getBitmap();
        assertTrue(inked(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight()) > 0);

        main reopened = AppDriver.open(AppDriver.openRow(projects, 0));
        // Loading continues after the editor opens, so the test waits for baseBitmap before
        // reading pixels.
        AppDriver.await(() -> reopened.drawingView.baseBitmap != null);
        Bitmap canvas = reopened.getCanvasBitmap();
        assertEquals(400, canvas.getWidth());
        assertTrue(inked(canvas, 50, 30, 220, 70) > 0);
        assertTrue(inked(canvas, 50, 180, 220, 220) > 0);
        // The history came back with the layers: undo takes the second stroke away again.
        reopened.findViewById(R.id.iv_undo).performClick();
        AppDriver.idle();
        assertEquals(0, inked(reopened.getCanvasBitmap(), 50, 180, 220, 220));
        assertTrue(inked(reopened.getCanvasBitmap(), 50, 30, 220, 70) > 0);
    }

    /** A new project with one stroke, closed back to the project list. */
    private static main drawAndClose(ProjectsActivity projects, String name) {
        // Returns the finished editor so callers can use its sketchId to find the saved keys and
        // files.
        Intent start = AppDriver.createProject(projects, name, 400, 300);
        main editor = AppDriver.open(start);
        AppDriver.strokeOnCanvas(editor.drawingView, 50, 50, 80, 50, 110, 50, 140, 50, 170, 50, 200, 50);
        AppDriver.awaitHistory();
        editor.onBackPressed();
        AppDriver.await(editor::isFinishing);
        shadowOf(projects).receiveResult(start, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppDriver.idle();
        return editor;
    }

    @Test
    public void aLayerFileCutShortReopensBlank() throws Exception {
        ProjectsActivity projects = AppDriver.launch();
        main editor = drawAndClose(projects, "Cut short");
        // A save cut short leaves the drawn layer's file with its header and no picture.
        String json = PreferenceManager.getDefaultSharedPreferences(projects).getString(editor.sketchId + "_layers", "");
        // Only the first stored layer's file is cut, down to 4 bytes, so it keeps its header and
        // loses the picture.
        Layer drawn = new Gson().fromJson(json, Layer[].class)[0];
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new File(projects.getFilesDir(), drawn.getThumbName()), "rw")) {
            file.setLength(4);
        }

        main reopened = AppDriver.open(AppDriver.openRow(projects, 0));
        AppDriver.await(() -> reopened.drawingView.baseBitmap != null);
        // The reopened canvas keeps the project's 400-pixel width even though the layer's picture
        // is gone, and the stroke's band is empty.
        assertEquals(400, reopened.getCanvasBitmap().getWidth());
        assertEquals(0, inked(reopened.getCanvasBitmap(), 50, 30, 220, 70));
    }

    @Test
    public void aDrawnProjectDuplicatesWithItsHistory() {
        ProjectsActivity projects = AppDriver.launch();
        drawAndClose(projects, "Copied");

        RecyclerView list = projects.findViewById(R.id.rv_projects);
        list.getChildAt(0).findViewById(R.id.ib_proj_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_item_duplicate).performClick();
        // The copy is appended, so it is the second project; the test waits because duplicating
        // finishes later.
        AppDriver.await(() -> projects.projects.size() == 2);
        // The editor's history files carry over under the copy's own names.
        String history = PreferenceManager.getDefaultSharedPreferences(projects).getString(projects.projects.get(1).getId() + "_globalStatesArray", "");
        HistoryStep[] steps = new Gson().fromJson(history, HistoryStep[].class);
        // One stroke is expected to give two history steps, and the second step's file must exist
        // under the copy's name.
        assertEquals(2, steps.length);
        assertTrue(new File(projects.getFilesDir(), steps[1].getFileName()).exists());
    }

    @Test
    public void newProjectTakesTheFormsSizeAndTheme() {
        ProjectsActivity projects = AppDriver.launch();
        // The extra argument 1 selects a theme that the paper colour check then expects.
        main editor = AppDriver.open(AppDriver.createProject(projects, "Blueprint", 300, 500, 1));
        Bitmap canvas = editor.getCanvasBitmap();
        assertEquals(300, canvas.getWidth());
        assertEquals(500, canvas.getHeight());
        // The canvas bitmap is RGB_565: the colours come back to within a few steps.
        int paper = canvas.getPixel(10, 10);
        // RGB_565 keeps 5 bits for red and blue but 6 for green, which is why green gets the
        // tighter tolerance of 4.
        assertEquals(16, Color.red(paper), 8);
        assertEquals(60, Color.green(paper), 4);
        assertEquals(120, Color.blue(paper), 8);
        // The pen draws in the theme's line colour.
        AppDriver.strokeOnCanvas(editor.drawingView, AppDriver.line(50, 250, 250, 250, 2));
        canvas = editor.getCanvasBitmap();
        int white = 0;
        // The line runs along y 250, so pixels in rows 230..270 with red above 240 are the pale
        // line on the dark paper.
        for (int x = 50; x < 250; x++) {
            for (int y = 230; y < 270; y++) {
                white += Color.red(canvas.getPixel(x, y)) > 240 ? 1 : 0;
            }
        }
        assertTrue(white > 0);
    }

    @Test
    public void penDrawsAndEraserClears() {
        main editor = AppDriver.newProject(400, 300);
        // A 0.3 pressure stroke along y 100 must leave over 200 inked pixels in its band.
        AppDriver.pressedStrokeOnCanvas(editor.drawingView, 0.3f, AppDriver.line(40, 100, 360, 100, 2));
        AppDriver.awaitHistory();
        assertTrue(inked(editor.getCanvasBitmap(), 60, 90, 340, 110) > 200);
        editor.findViewById(R.id.ib_eraser).performClick();
        AppDriver.idle();
        AppDriver.strokeOnCanvas(editor.drawingView, AppDriver.line(100, 100, 200, 100, 1));
        AppDriver.awaitHistory();
        Bitmap canvas = editor.getCanvasBitmap();
        // The eraser covered x 100..200 only, so x 110..190 must be clear while x 220..340 keeps
        // ink.
        assertEquals(0, inked(canvas, 110, 90, 190, 110));
        assertTrue(inked(canvas, 220, 90, 340, 110) > 100);
    }

    @Test
    public void pencilFromThePenChooserDraws() {
        main editor = AppDriver.newProject(400, 300);
        editor.findViewById(R.id.ib_tool).performClick();
        AppDriver.idle();
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        // The chooser's second item must be the pencil; selecting it sets brush type id 2.
        MenuItem pencil = chooser.getMenu().getItem(1);
        assertEquals("pencil", pencil.getTitle().toString());
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(pencil);
        AppDriver.idle();
        assertEquals(2, editor.brush.getBrushTypeId());
        // The project's first pencil, the hard 7H, draws a light grey line.
        assertEquals("7H", editor.brush.getDisplayName());
        // The canvas is copied first, so the before and after pixels come from separate bitmaps.
        android.graphics.Bitmap before = editor.getCanvasBitmap().copy(android.graphics.Bitmap.Config.ARGB_8888, false);
        AppDriver.strokeOnCanvas(editor.drawingView, AppDriver.line(40, 150, 360, 150, 2));
        android.graphics.Bitmap after = editor.getCanvasBitmap();
        int darker = 0;
        for (int x = 60; x < 340; x++) {
            for (int y = 130; y < 170; y++) {
                // A pixel counts as darker only if its red drops by more than 16, which ignores
                // small colour noise.
                if (android.graphics.Color.red(after.getPixel(x, y)) < android.graphics.Color.red(before.getPixel(x, y)) - 16) {
                    darker++;
                }
            }
        }
        assertTrue(darker > 100);
    }

    @Test
    public void blenderSmearsTheInk() {
        main editor = AppDriver.newProject(400, 300);
        AppDriver.strokeOnCanvas(editor.drawingView, AppDriver.line(40, 150, 360, 150, 2));
        AppDriver.awaitHistory();
        // The box below the line at y 150 starts empty, so any ink found there afterwards was
        // pulled down by the blender.
        assertEquals(0, inked(editor.getCanvasBitmap(), 180, 170, 220, 260));
        editor.findViewById(R.id.ib_tool).performClick();
        AppDriver.idle();
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        // The chooser's fifth item must be the blender.
        MenuItem blender = chooser.getMenu().getItem(4);
        assertEquals("blender", blender.getTitle().toString());
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(blender);
        AppDriver.idle();
        AppDriver.strokeOnCanvas(editor.drawingView, AppDriver.line(200, 140, 200, 250, 1));
        AppDriver.awaitHistory();
        Bitmap canvas = editor.getCanvasBitmap();
        assertTrue(inked(canvas, 180, 170, 220, 260) > 0);
    }

    @Test
    public void widthFollowsPressureAndEraserSpeed() {
        main editor = AppDriver.newProject(400, 300);
        AppDriver.pressedStrokeOnCanvas(editor.drawingView, 0.2f, AppDriver.line(40, 60, 360, 60, 2));
        AppDriver.pressedStrokeOnCanvas(editor.drawingView, 1f, AppDriver.line(40, 150, 360, 150, 2));
        Bitmap canvas = editor.getCanvasBitmap();
        int light = inked(canvas, 100, 40, 340, 80);
        int hard = inked(canvas, 100, 130, 340, 170);
        // For example, a light band of 400 pixels requires a hard band of more than 600.
        assertTrue(hard > light * 3 / 2);

        // The eraser is narrower the faster it moves: slow across the line at x 120, fast at 280.
        editor.findViewById(R.id.ib_eraser).performClick();
        AppDriver.idle();
        AppDriver.strokeOnCanvas(editor.drawingView, AppDriver.line(120, 110, 120, 190, 1));
        AppDriver.strokeOnCanvas(editor.drawingView, AppDriver.line(280, 20, 280, 280, 16));
        canvas = editor.getCanvasBitmap();
        // The box at x 185..215 is crossed by neither eraser stroke, so it gives the line's full
        // ink for comparison.
        int untouched = inked(canvas, 185, 140, 215, 160);
        // Each box's ink loss is untouched minus what remains there; the slow stroke's loss must
        // be more than twice the fast one's.
        assertTrue(untouched - inked(canvas, 105, 140, 135, 160) > 2 * (untouched - inked(canvas, 265, 140, 295, 160)));
    }

    @Test
    public void pinchZoomsTwoFingersPanRotateTurnsAndResetRestores() {
        main editor = AppDriver.newProject(400, 300);
        SketchView view = editor.drawingView;
        float zoom = view.zoom;
        int scrollX = view.getScrollX();
        int scrollY = view.getScrollY();

        // Both fingers stay on x 160 and move apart vertically, which is a pinch that must raise
        // zoom by more than 1.3 times.
        AppDriver.twoFingers(view, 160, 130, 160, 340, 160, 60, 160, 410);
        assertTrue(view.zoom > zoom * 1.3f);
        int zoomedX = view.getScrollX();
        // Both fingers move right by 60 at a fixed spacing, so the canvas pans and scrollX must
        // fall by more than 30.
        AppDriver.twoFingers(view, 100, 150, 100, 360, 160, 150, 160, 360);
        assertTrue(view.getScrollX() < zoomedX - 30);
        // Drawing still lands under the finger at the new zoom and scroll.
        AppDriver.strokeOnCanvas(view, 150, 150, 170, 150, 190, 150, 210, 150, 230, 150, 250, 150);
        assertTrue(inked(editor.getCanvasBitmap(), 150, 140, 250, 160) > 0);
        // Nothing may land above y 130, which shows the stroke was placed under the finger and not
        // shifted.
        assertEquals(0, inked(editor.getCanvasBitmap(), 0, 0, 400, 130));

        editor.findViewById(R.id.ib_canvas_rotate).performClick();
        AppDriver.idle();
        AppDriver.strokeOnCanvas(view, 350, 150, 340, 100, 310, 60, 260, 35, 200, 30);
        // After the rotate button, the curved stroke must leave layerId non-zero; the reset button
        // then brings it back to 0.
        assertNotEquals(0, view.layerId);

        editor.findViewById(R.id.ib_canvas_action).performClick();
        AppDriver.idle();
        assertEquals(0, view.layerId);
        assertEquals(zoom, view.zoom, 0.001f);
        assertEquals(scrollX, view.getScrollX());
        assertEquals(scrollY, view.getScrollY());

        // Pinching in stops at the smallest zoom; a pinch there leaves the canvas where it is.
        for (int i = 0; i < 4; i++) {
            // Repeated inward pinches must stop at the smallest zoom, 0.1, and not go below it.
            AppDriver.twoFingers(view, 160, 10, 160, 460, 160, 120, 160, 350);
        }
        assertEquals(0.1f, view.zoom, 0.001f);
        scrollX = view.getScrollX();
        scrollY = view.getScrollY();
        // At the smallest zoom a further pinch must leave both scroll values unchanged.
        AppDriver.twoFingers(view, 160, 10, 160, 460, 160, 120, 160, 350);
        assertEquals(scrollX, view.getScrollX());
        assertEquals(scrollY, view.getScrollY());
    }

    @Test
    public void undoAndRedoStopAtTheEndsOfTheHistory() {
        main editor = AppDriver.newProject(400, 300);
        editor.findViewById(R.id.iv_undo).performClick();
        AppDriver.idle();
        // On an empty history, undo only shows the nothin_undo toast.
        assertEquals(editor.getString(R.string.nothin_undo), ShadowToast.getTextOfLatestToast());

        AppDriver.strokeOnCanvas(editor.drawingView, 50, 50, 80, 50, 110, 50, 140, 50, 170, 50, 200, 50);
        AppDriver.awaitHistory();
        editor.findViewById(R.id.iv_undo).performClick();
        AppDriver.idle();
        // A new stroke after an undo drops the undone one: redo has nothing left to bring back.
        AppDriver.strokeOnCanvas(editor.drawingView, 50, 200, 80, 200, 110, 200, 140, 200, 170, 200, 200, 200);
        AppDriver.awaitHistory();
        editor.findViewById(R.id.iv_redo).performClick();
        AppDriver.idle();
        // Redo then only shows the nothing_redo toast, the y 50 band stays empty, and the y 200
        // stroke remains.
        assertEquals(editor.getString(R.string.nothing_redo), ShadowToast.getTextOfLatestToast());
        assertEquals(0, inked(editor.getCanvasBitmap(), 50, 30, 220, 70));
        assertTrue(inked(editor.getCanvasBitmap(), 50, 180, 220, 220) > 0);
    }
}
