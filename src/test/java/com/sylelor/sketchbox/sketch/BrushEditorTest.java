/*
 * Robolectric tests that drive the editor activity main into BrushRedactor and back, then check
 * what each change left behind. Each test builds a project through AppDriver, opens the redactor
 * with openBrushEditor and start, and works its sliders, pencil list, pattern buttons and dialogs.
 * Settings are read back from the default SharedPreferences under "<sketchId>_<type>" and
 * "<sketchId>_pencils". A read only comes after a lifecycle step such as pause, or
 * pause-stop-destroy followed by receiveResult, because the assertions expect the redactor to have
 * written by then. The pencil list itself is read directly through the static
 * main.PencilRegistry.getPencils(). The pixel helpers ink, thickness and alphaMask reduce bitmaps
 * to counts or strings, so strokes and pattern shapes can be compared by value.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.drawing.BrushSettings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The brush editor (BrushRedactor) as the editor's brush status icon opens it. */
@RunWith(RobolectricTestRunner.class)
public class BrushEditorTest {

    /**
     * Round trip: a pencil stroke is measured, and then the redactor raises the size and renames
     * the first pencil. Dragging that row one place right is why "Mine" is expected at index 1 of
     * the stored array and not at index 0.
     */
    @Test
    public void theEditorOpensTheBrushEditorAndItsNextStrokeUsesTheChange() {
        main editor = AppDriver.newProject(400, 400);
        AppDriver.pickPen(editor, "pencil");
        AppDriver.strokeOnCanvas(editor.drawingView, 40, 100, 100, 100, 160, 100, 220, 100, 280, 100, 340, 100);
        // The first stroke runs along y 100 and is measured in rows 0..200; the second runs along
        // y 300 and is measured in rows 200..400, so neither measurement sees the other line.
        int before = thickness(editor.getCanvasBitmap(), 0, 200);

        ShadowActivity.IntentForResult started = openBrushEditor(editor);
        // The same started intent is later handed back to the editor through receiveResult, so the
        // request code 11 checked here is the one the result arrives under.
        assertEquals(11, started.requestCode);
        assertEquals("pencil", started.intent.getStringExtra("brush_name"));
        ActivityController<BrushRedactor> controller = start(started.intent);
        BrushRedactor redactor = controller.get();
        // The built-in pencils are named by their grades.
        RecyclerView rows = redactor.findViewById(R.id.pencils_recycler);
        List<String> grades = new ArrayList<>();
        // Only rows that are laid out are children, so all five grades must fit in the view that
        // setup().visible() sized.
        for (int i = 0; i < rows.getChildCount(); i++) {
            grades.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_pencil_name)).getText().toString());
        }
        assertEquals(List.of("7H", "3H", "HB", "3B", "7B"), grades);
        ((SeekBar) redactor.findViewById(R.id.sb_size)).setProgress(80);
        redactor.findViewById(R.id.btn_edit_name).performClick();
        // The latest dialog is the rename dialog just opened; it starts with the selected pencil's
        // name, the first grade.
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("7H", ((EditText) rename.findViewById(R.id.et_pencil_name)).getText().toString());
        ((EditText) rename.findViewById(R.id.et_pencil_name)).setText("Mine");
        rename.findViewById(R.id.btn_name_ok).performClick();
        // The drag runs after the rename, so the renamed row is the one that moves past its
        // neighbour.
        dragOneRowRight(redactor.findViewById(R.id.pencils_recycler), 0);
        redactor.onBackPressed();
        // The redactor is finished by hand before its result code is passed on, mirroring what the
        // editor would see when the redactor closes.
        controller.pause().stop().destroy();
        // The empty Intent carries no extras, so the new size and name can only reach the editor
        // through the saved preferences.
        shadowOf(editor).receiveResult(started.intent, shadowOf(redactor).getResultCode(), new Intent());
        AppDriver.idle();

        BrushSettings saved = saved(editor, "pencil");
        assertEquals(80, saved.getCurrentSize());
        assertEquals("Mine", saved.getDisplayName());
        AppDriver.strokeOnCanvas(editor.drawingView, 40, 300, 100, 300, 160, 300, 220, 300, 280, 300, 340, 300);
        int after = thickness(editor.getCanvasBitmap(), 200, 400);
        // For example, a first stroke 4 rows thick needs more than 12 rows here; the message
        // prints both values if it fails.
        assertTrue(before + " -> " + after, after > 3 * before);

        // Closing the editor is what writes the whole pencil list; waiting for isFinishing makes
        // sure that has happened before it is read.
        editor.onBackPressed();
        AppDriver.await(editor::isFinishing);
        String pencils = PreferenceManager.getDefaultSharedPreferences(editor).getString(editor.sketchId + "_pencils", "");
        assertEquals("Mine", new Gson().fromJson(pencils, BrushSettings[].class)[1].getDisplayName());
    }

    /** B1 on a brush other than the pencil: no pencil list, the sample follows the sliders. */
    @Test
    public void slidersAndCheckBoxesChangeTheSampleTheTestCanvasClearsAndPauseSaves() {
        // No pen is picked, so the redactor opens on the project's default brush, which is saved
        // under the "ballPen" type.
        main editor = AppDriver.newProject(300, 300);
        ActivityController<BrushRedactor> controller = start(openBrushEditor(editor).intent);
        BrushRedactor redactor = controller.get();
        assertEquals(View.GONE, redactor.findViewById(R.id.pencils_recycler).getVisibility());
        View sample = canvasIn(redactor, R.id.fl_sample_container);
        View test = canvasIn(redactor, R.id.fl_test_container);
        // The sample is measured at the starting size so the later check can require more than
        // double the ink at size 60.
        int thin = ink(sample);
        ((SeekBar) redactor.findViewById(R.id.sb_size)).setProgress(60);
        assertTrue(ink(sample) > 2 * thin);
        assertEquals("60", ((TextView) redactor.findViewById(R.id.tv_size)).getText().toString());
        CheckBox useLoad = redactor.findViewById(R.id.cbUseLoad);
        assertEquals(View.GONE, redactor.findViewById(R.id.ll_load_length).getVisibility());
        // Checking the box makes the load-length row visible; pause must then save isUseLoad as
        // true.
        useLoad.performClick();
        assertEquals(View.VISIBLE, redactor.findViewById(R.id.ll_load_length).getVisibility());

        AppDriver.stroke(test, 20, 40, 80, 60, 140, 80, 200, 100);
        assertTrue(ink(test) > 0);
        redactor.findViewById(R.id.ib_clear).performClick();
        assertEquals(0, ink(test));

        // Pause alone must save: the settings are read with no stop or destroy.
        controller.pause();
        BrushSettings saved = saved(editor, "ballPen");
        assertEquals(60, saved.getCurrentSize());
        assertTrue(saved.isUseLoad());
    }

    /** The eraser's sample and test strokes clear the view's own bitmap (they once had none). */
    @Test
    public void theEraserOpensAndErases() {
        main editor = AppDriver.newProject(300, 300);
        AppDriver.pickPen(editor, "eraser");
        ActivityController<BrushRedactor> controller = start(openBrushEditor(editor).intent);
        View test = canvasIn(controller.get(), R.id.fl_test_container);
        ((BrushCanvasView) test).canvas.drawColor(Color.BLACK);
        int full = ink(test);
        AppDriver.stroke(test, 20, 40, 80, 60, 140, 80, 200, 100);
        assertTrue(ink(test) < full);
    }

    /** B2: the four tip shapes, generate, an imported 100x100 image and the icon type. */
    @Test
    public void patternShapesGenerateImportAndIconType() throws IOException {
        main editor = AppDriver.newProject(300, 300);
        AppDriver.pickPen(editor, "pencil");
        ActivityController<BrushRedactor> controller = start(openBrushEditor(editor).intent);
        BrushRedactor redactor = controller.get();
        ImageView pattern = redactor.findViewById(R.id.iv_pattern);
        // shapes and names are parallel arrays: the i-th button must save the i-th shape name.
        int[] shapes = {R.id.ib_pattern_rect, R.id.ib_pattern_oval_s, R.id.ib_pattern_oval_o, R.id.ib_pattern_round};
        String[] names = {"squire", "flat_straight", "flat_opposite", "round"};
        List<String> previews = new ArrayList<>();
        for (int i = 0; i < shapes.length; i++) {
            redactor.findViewById(shapes[i]).performClick();
            // pause saves the choice so saved() sees it, and resume puts the redactor back in use
            // for the next click.
            controller.pause().resume();
            assertEquals(names[i], saved(editor, "pencil").getPatternShape());
            previews.add(alphaMask(pattern));
        }
        // Four distinct masks mean every shape drew a different preview.
        assertEquals(4, previews.stream().distinct().count());
        String generated = saved(editor, "pencil").getPatternBitmapFileName();
        // The file name is taken before generating so the test can require a new one afterwards.
        redactor.findViewById(R.id.ib_pattern_generate).performClick();
        controller.pause().resume();
        assertNotEquals(generated, saved(editor, "pencil").getPatternBitmapFileName());

        // Exactly 100 pixels is accepted; the saved name must then point to a file in getFilesDir.
        pickImage(redactor, 100);
        controller.pause().resume();
        File imported = new File(redactor.getFilesDir(), saved(editor, "pencil").getPatternBitmapFileName());
        assertTrue(imported.exists());

        redactor.findViewById(R.id.ib_brush_type_selector).performClick();
        ListView types = redactor.findViewById(R.id.lv_brush_type_selector);
        // Position 1 selects the second icon type; the button must then show brush_i, and the
        // first pencil must store type id 1.
        types.performItemClick(types.getChildAt(1), 1, 1);
        assertEquals(R.drawable.brush_i, shadowOf(((ImageView) redactor.findViewById(R.id.ib_brush_type_selector)).getDrawable()).getCreatedFromResId());
        assertEquals(1, main.PencilRegistry.getPencils().get(0).getPencilIconTypeId());
    }

    /** Only an exact 100x100 image becomes the pattern; smaller and larger ones say why. */
    @Test
    public void aPatternImageOfAnotherSizeIsRefused() throws IOException {
        main editor = AppDriver.newProject(300, 300);
        AppDriver.pickPen(editor, "pencil");
        ActivityController<BrushRedactor> controller = start(openBrushEditor(editor).intent);
        BrushRedactor redactor = controller.get();
        // A pause-resume first saves a pattern name, the baseline that both refused images must
        // leave unchanged.
        controller.pause().resume();
        String pattern = saved(editor, "pencil").getPatternBitmapFileName();
        pickImage(redactor, 80);
        // 80 pixels is too small and gives small_size; 120 pixels is too big and gives
        // improper_size.
        assertEquals(redactor.getString(R.string.small_size), ShadowToast.getTextOfLatestToast());
        pickImage(redactor, 120);
        assertEquals(redactor.getString(R.string.improper_size), ShadowToast.getTextOfLatestToast());
        controller.pause();
        assertEquals(pattern, saved(editor, "pencil").getPatternBitmapFileName());
    }

    /** B3: select a pencil, add one, delete it and undo. */
    @Test
    public void pencilsSelectAddDeleteAndUndo() {
        main editor = AppDriver.newProject(300, 300);
        AppDriver.pickPen(editor, "pencil");
        BrushRedactor redactor = start(openBrushEditor(editor).intent).get();
        RecyclerView pencils = redactor.findViewById(R.id.pencils_recycler);
        SeekBar density = redactor.findViewById(R.id.sb_dencity);
        // Selecting the third row must load that pencil's density into the slider.
        pencils.getChildAt(2).performClick();
        AppDriver.idle();
        assertEquals(main.PencilRegistry.getPencils().get(2).getDensity(), density.getProgress());

        // The new pencil is expected right after the selected one, at index 3, and the list grows
        // from five to six.
        redactor.findViewById(R.id.ib_add_pencil).performClick();
        AppDriver.idle();
        assertEquals(6, pencils.getAdapter().getItemCount());
        BrushSettings added = main.PencilRegistry.getPencils().get(3);
        assertEquals("xx", ((TextView) redactor.findViewById(R.id.tv_pencil_name)).getText().toString());

        // Deleting removes the selected pencil, the one just added. The snackbar's action must
        // then put an equal pencil back at index 3.
        redactor.findViewById(R.id.ib_delete_pencil).performClick();
        AppDriver.idle();
        assertEquals(5, main.PencilRegistry.getPencils().size());
        assertEquals(5, pencils.getAdapter().getItemCount());
        redactor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppDriver.idle();
        assertEquals(added, main.PencilRegistry.getPencils().get(3));
        assertEquals(6, pencils.getAdapter().getItemCount());
    }

    /**
     * From six pencils adding is a Pro feature; reset restores the template and undo the edit, into
     * the reset pencil's own slot even after another pencil was picked; the last pencil is kept.
     */
    @Test
    public void addingIsGatedFromSixPencilsResetCanBeUndoneAndTheLastPencilStays() {
        main editor = AppDriver.newProject(300, 300);
        AppDriver.pickPen(editor, "pencil");
        BrushRedactor redactor = start(openBrushEditor(editor).intent).get();
        RecyclerView pencils = redactor.findViewById(R.id.pencils_recycler);
        // The second pencil is selected and its density recorded, so the reset can be checked
        // against this value.
        pencils.getChildAt(1).performClick();
        AppDriver.idle();
        SeekBar density = redactor.findViewById(R.id.sb_dencity);
        int template = density.getProgress();
        density.setProgress(900);
        redactor.findViewById(R.id.ib_reset_pencil).performClick();
        AppDriver.idle();
        assertEquals(template, density.getProgress());
        BrushSettings third = main.PencilRegistry.getPencils().get(2);
        // Another pencil is picked before undoing, so the undo must still bring 900 back to the
        // second pencil.
        pencils.getChildAt(2).performClick();
        AppDriver.idle();
        redactor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppDriver.idle();
        assertEquals(900, density.getProgress());
        pencils.getChildAt(3).performClick();
        AppDriver.idle();
        // assertSame proves the undo wrote into the reset pencil's slot and did not replace the
        // third pencil object.
        assertSame(third, main.PencilRegistry.getPencils().get(2));
        assertEquals(900, main.PencilRegistry.getPencils().get(1).getDensity());

        // From five pencils one add is allowed; at six the next add only opens the go-pro dialog,
        // and both counts stay at six.
        redactor.findViewById(R.id.ib_add_pencil).performClick();
        AppDriver.idle();
        assertEquals(6, main.PencilRegistry.getPencils().size());
        redactor.findViewById(R.id.ib_add_pencil).performClick();
        AppDriver.idle();
        AlertDialog goPro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(redactor.getString(R.string.gopro_message), shadowOf(goPro).getMessage().toString());
        assertEquals(6, main.PencilRegistry.getPencils().size());
        assertEquals(6, pencils.getAdapter().getItemCount());

        // Six deletes on six pencils leave one, so the last delete must be refused.
        for (int i = 0; i < 6; i++) {
            redactor.findViewById(R.id.ib_delete_pencil).performClick();
            AppDriver.idle();
        }
        assertEquals(1, main.PencilRegistry.getPencils().size());
        assertEquals(1, pencils.getAdapter().getItemCount());
    }

    /** An imported project's pencils name pattern files that the export did not carry: new ones are made. */
    @Test
    public void pencilsWhosePatternFilesAreMissingGetNewPatterns() {
        main editor = AppDriver.newProject(300, 300);
        AppDriver.pickPen(editor, "pencil");
        // One pass through the redactor and out of the editor writes the pencil list, which is
        // then read to find each pattern file.
        start(openBrushEditor(editor).intent).pause().stop().destroy();
        editor.onBackPressed();
        AppDriver.await(editor::isFinishing);
        String pencils = PreferenceManager.getDefaultSharedPreferences(editor).getString(editor.sketchId + "_pencils", "");
        for (BrushSettings pencil : new Gson().fromJson(pencils, BrushSettings[].class)) {
            // Deleting every named pattern file leaves the stored pencils pointing at files that
            // no longer exist.
            new File(editor.getFilesDir(), pencil.getPatternBitmapFileName()).delete();
        }
        main again = AppDriver.open(new Intent(editor, main.class)
                .putExtra("project_id", editor.sketchId).putExtra("project_name", "Sketch"));
        AppDriver.pickPen(again, "pencil");
        BrushRedactor redactor = start(openBrushEditor(again).intent).get();
        assertEquals(5, ((RecyclerView) redactor.findViewById(R.id.pencils_recycler)).getChildCount());
        // The fifth pencil having a bitmap again shows the missing pattern was recreated and not
        // left empty.
        assertNotNull(main.PencilRegistry.getPencils().get(4).getPatternBitmap());
    }

    // ---- helpers ----

    /** Clicks the status bar's brush icon; returns what the editor started. */
    private static ShadowActivity.IntentForResult openBrushEditor(main editor) {
        // getNextStartedActivityForResult consumes the recorded start, so each click should be
        // followed by exactly one call.
        editor.findViewById(R.id.iv_brush_status).performClick();
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    private static ActivityController<BrushRedactor> start(Intent intent) {
        // setup() runs the activity up to resumed, and visible() attaches its window, so views get
        // the sizes that ink, canvasIn and dragOneRowRight rely on.
        ActivityController<BrushRedactor> controller = Robolectric.buildActivity(BrushRedactor.class, intent).setup().visible();
        AppDriver.idle();
        return controller;
    }

    /** Answers the pattern image's picker (request 10) with a green PNG of this size. */
    private static void pickImage(BrushRedactor redactor, int size) throws IOException {
        redactor.findViewById(R.id.iv_pattern).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(redactor).getNextStartedActivityForResult();
        // The pattern view must launch the image picker with request code 10, and the answer is
        // delivered under that request.
        assertEquals(10, picker.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        // The size is part of the file name, so successive picks in one test write separate files.
        File file = new File(redactor.getCacheDir(), "pattern" + size + ".png");
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(redactor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.idle();
    }

    /** The brush as the preferences hold it for the editor's project. */
    private static BrushSettings saved(main editor, String type) {
        // A null default lets assertNotNull fail the test when nothing was saved under this key.
        String json = PreferenceManager.getDefaultSharedPreferences(editor).getString(editor.sketchId + "_" + type, null);
        assertNotNull(json);
        return new Gson().fromJson(json, BrushSettings.class);
    }

    /**
     * Returns the first BrushCanvasView child of the container; having none fails the test with an
     * AssertionError.
     */
    private static View canvasIn(Activity activity, int containerId) {
        ViewGroup container = activity.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BrushCanvasView) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("no canvas");
    }

    private static Bitmap drawn(View view) {
        // The view must already be laid out: createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels of the view that are not transparent. */
    private static int ink(View view) {
        Bitmap bitmap = drawn(view);
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Any alpha above zero counts, so faint antialiased edges count as ink too, and a
                // cleared canvas must be fully transparent to reach 0.
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Which pixels of the image view's bitmap are covered, as a string to compare shapes by. */
    private static String alphaMask(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        StringBuilder mask = new StringBuilder();
        // Every second pixel is sampled on both axes, so a 100x100 bitmap gives a 2500-character
        // mask; alpha above 16 counts as covered.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                mask.append(Color.alpha(bitmap.getPixel(x, y)) > 16 ? '#' : '.');
            }
        }
        return mask.toString();
    }

    /** The widest run of rows, over the columns 100..260, where a horizontal stroke marked the canvas. */
    private static int thickness(Bitmap canvas, int top, int bottom) {
        int widest = 0;
        // Nine columns are checked, at x 100, 120 and so on up to 260. Pixel (0,0) stands for the
        // paper and must lie outside both strokes.
        for (int x = 100; x <= 260; x += 20) {
            int first = -1;
            int last = -1;
            for (int y = top; y < bottom; y++) {
                if (canvas.getPixel(x, y) != canvas.getPixel(0, 0)) {
                    first = first < 0 ? y : first;
                    last = y;
                }
            }
            // The span runs from the first to the last marked row and includes any gaps, so marks
            // at rows 98 and 103 give 6. A column with no marks gives 0.
            widest = Math.max(widest, first < 0 ? 0 : last - first + 1);
        }
        return widest;
    }

    /** Long-presses a row of the list and drags it just past its right neighbour's place. */
    private static void dragOneRowRight(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // With integer division, an 80-pixel row gives dx 90: one row's width plus an eighth, just
        // past the neighbour's place.
        int dx = row.getWidth() * 9 / 8;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout lets the long press fire before any move, so the
        // moves drag the row rather than scroll the list.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int step = 1; step <= 8; step++) {
            long now = SystemClock.uptimeMillis();
            // Eight equal moves of dx/8 each, with the looper idled between them, give the list a
            // chance to react at each step.
            list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x + dx * step / 8f, y, 0));
            AppDriver.idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        AppDriver.idle();
    }
}
