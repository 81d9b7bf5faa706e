/*
 * Drives the main editor as a user would, through AppDriver and this class's helpers, on 200 x 200
 * projects unless a test says otherwise. The helpers open the add menu, the layer panel and the
 * copy popup, and send clicks and MotionEvents. Between steps, idleFor advances the paused main
 * looper by a fixed time so that delayed work runs before assertions read editor fields such as
 * drawingView.layers, selectionView and layerMenu. Layer index 0 is the top layer and the
 * background is always last. Ink is measured by counting pixels with AppDriver.inked over a
 * rectangle.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.drawing.Layer;
import file.FileEntry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Layers (the panel from the add menu, its rows and the layer menu), selections from the copy
 * popup with their frame, text stickers, inserted images and GalleryActivity, each driven from the
 * editor as a user reaches it. Canvas 200 x 200.
 */
@RunWith(RobolectricTestRunner.class)
public class LayersSelectionTest {

    /** The history writes of a test end with it (the executor is shared by the tests). */
    @After
    public void finishWrites() {
        AppDriver.awaitHistory();
    }

    // ---- layers ----

    @Test
    public void twoLayersAreDrawnReorderedHiddenAndMergedDown() {
        // Layer 1 gets a stroke at y 40. Layer 2 is then added on top and gets a stroke at y 150.
        main editor = AppDriver.newProject(200, 200);
        RecyclerView rows = twoDrawnLayers(editor);
        assertEquals(Arrays.asList("Layer 2", "Layer 1", "background"), names(editor));
        // The top layer is Layer 2, with ink only in the y 150 band.
        assertTrue(ink(layer(editor, 0), 150) > 0 && ink(layer(editor, 0), 40) == 0);

        // Dragging row 0 below row 1 swaps the two layers.
        drag(rows, 0, 1);
        assertEquals(Arrays.asList("Layer 1", "Layer 2", "background"), names(editor));

        // Hiding row 0, now Layer 1, removes the y 40 stroke from the composed bitmap. It is shown
        // again so the merge later sees both strokes.
        row(rows, 0).findViewById(R.id.ib_layer_visible).performClick();
        Bitmap shown = editor.getCanvasBitmap();
        assertTrue(ink(shown, 40) == 0 && ink(shown, 150) > 0);
        row(rows, 0).findViewById(R.id.ib_layer_visible).performClick();

        // A tap activates Layer 1, a second tap opens its menu.
        row(rows, 0).performClick();
        // Lets the first tap's posted work run before the second tap.
        idleFor(100);
        row(rows, 0).performClick();
        menuItem(editor, R.string.merge_down).performClick();
        idleFor(300);
        // Layer 1 merged down into Layer 2, so the flat bitmap carries both strokes.
        assertEquals(Arrays.asList("Layer 2", "background"), names(editor));
        Bitmap flat = editor.getCanvasBitmap();
        assertTrue(ink(flat, 40) > 0 && ink(flat, 150) > 0);
    }

    @Test
    public void layerMenuDuplicatesDeletesFlattensAndCopies() {
        main editor = AppDriver.newProject(200, 200);
        RecyclerView rows = twoDrawnLayers(editor);

        // Row 0 is Layer 2, the layer added last, and a single tap opens its menu.
        row(rows, 0).performClick();
        menuItem(editor, R.string.duplicate).performClick();
        idleFor(300);
        // The copy is named Layer 3, sits on top, is active and matches Layer 2's pixels.
        assertEquals(Arrays.asList("Layer 3", "Layer 2", "Layer 1", "background"), names(editor));
        assertTrue(layer(editor, 0).isActive());
        assertTrue(layer(editor, 0).getBitmap().sameAs(layer(editor, 1).getBitmap()));

        row(rows, 0).performClick();
        // Deleting the top row removes Layer 3 and leaves the other two.
        menuItem(editor, R.string.delete).performClick();
        idleFor(300);
        assertEquals(Arrays.asList("Layer 2", "Layer 1", "background"), names(editor));

        row(rows, 0).performClick();
        // Flatten leaves one drawn layer above the background, holding both strokes.
        menuItem(editor, R.string.flatten).performClick();
        idleFor(300);
        assertEquals(Arrays.asList("Layer 2", "background"), names(editor));
        assertTrue(ink(layer(editor, 0), 40) > 0 && ink(layer(editor, 0), 150) > 0);

        row(rows, 0).performClick();
        menuItem(editor, R.string.copy).performClick();
        idleFor(100);
        // The whole layer is in the selection frame, at the view's zoom (its height fits the screen).
        View copied = editor.selectionView.findViewById(R.id.iv_back);
        // Rounded, because the zoomed height is a float and view sizes are whole pixels.
        assertEquals(Math.round(200 * editor.drawingView.zoom), copied.getHeight());
    }

    @Test
    public void aLockedLayerRefusesStrokesPastesAndDeletionWithItsMessage() {
        main editor = AppDriver.newProject(200, 200);
        String locked = editor.getString(R.string.layer_is_locked);
        // The selection is made before the lock, so the frame exists and is in copy mode once
        // fl_copy_paste is pressed.
        CopyPasteFrame frame = select(editor, SQUARE, 20, 20, 60, 60, 120, 120);
        frame.findViewById(R.id.fl_copy_paste).performClick();
        RecyclerView rows = openLayers(editor);
        // Locks the top layer, Layer 1.
        row(rows, 0).findViewById(R.id.ib_layer_locked).performClick();

        // Through the canvas's parent, as the screen hands the touches on.
        SketchView canvas = editor.drawingView;
        // Canvas points along y 60. The loop turns them into view coordinates with the zoom and
        // scroll. For example, at zoom 2 and scroll 0, x 20 becomes 40.
        float[] line = {20, 60, 60, 60, 100, 60, 140, 60};
        for (int i = 0; i < line.length; i += 2) {
            line[i] = line[i] * canvas.zoom - canvas.getScrollX();
            line[i + 1] = line[i + 1] * canvas.zoom - canvas.getScrollY();
        }
        AppDriver.stroke((View) canvas.getParent(), line);
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        // Nothing may reach the locked layer in the y 60 band.
        assertEquals(0, ink(layer(editor, 0), 60));

        ShadowToast.reset();
        // The paste is refused with the same message once the history work has finished.
        frame.findViewById(R.id.fl_ok).performClick();
        AppDriver.awaitHistory();
        assertEquals(locked, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        row(rows, 0).performClick();
        menuItem(editor, R.string.delete).performClick();
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        // The delete is refused as well, so the layer list stays the same.
        assertEquals(Arrays.asList("Layer 1", "background"), names(editor));
    }

    @Test
    public void theBackgroundsMenuPicksFreePapersAndGatesTheOthers() {
        main editor = AppDriver.open(AppDriver.createProject(AppDriver.launch(), "Sketch", 200, 200, 1));
        // The form's free theme Blueprint comes with a free paper (the first two are), tiled on the canvas.
        assertEquals("Blueprint", main.settings.getName());
        assertEquals(1, main.settings.getPaperId());
        // The free paper is expected to be applied as a shader on paperPaint.
        assertNotNull(main.paperPaint.getShader());
        RecyclerView rows = openLayers(editor);
        // The last row is the background, and tapping it fills layerMenu with a paper list.
        row(rows, rows.getAdapter().getItemCount() - 1).performClick();
        idleFor(100);
        RecyclerView papers = (RecyclerView) editor.layerMenu.getChildAt(0);
        // Position 0 removes the paper: id 0 and no shader.
        papers.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleFor(300);
        assertEquals(0, main.settings.getPaperId());
        assertNull(main.paperPaint.getShader());

        // Position 4 is not free. It must show a dialog and leave paper id 0 in place.
        papers.findViewHolderForAdapterPosition(4).itemView.performClick();
        idleFor(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, main.settings.getPaperId());
    }

    @Test
    public void theBackgroundStaysLastAndTheLastLayerIsNotSwipedAway() {
        main editor = AppDriver.newProject(200, 200);
        RecyclerView rows = openLayers(editor);
        // Swiping away the only drawn layer must not remove it.
        swipe(rows, 0);
        assertEquals(Arrays.asList("Layer 1", "background"), names(editor));

        panelButton(editor, R.string.add_layer).performClick();
        idleFor(300);
        // After adding a layer, swiping the top row removes the new one and brings back the
        // two-entry list.
        swipe(rows, 0);
        assertEquals(Arrays.asList("Layer 1", "background"), names(editor));

        // Dragging the background above Layer 1 must leave the order as it was.
        drag(rows, 1, 0);
        assertEquals(Arrays.asList("Layer 1", "background"), names(editor));
    }

    // ---- selection ----

    @Test
    public void aSquareSelectionIsCopiedFlippedAndPastedAsOneUndoStep() {
        main editor = AppDriver.newProject(200, 200);
        // A stroke at y 40 from x 30 to x 80.
        AppDriver.strokeOnCanvas(editor.drawingView, 30, 40, 40, 40, 50, 40, 60, 40, 70, 40, 80, 40);
        AppDriver.awaitHistory();
        // The count of extraShapes entries before the paste, so the check below can confirm the
        // paste adds exactly one.
        int steps = editor.drawingView.extraShapes.size();
        Bitmap layer = layer(editor, 0).getBitmap();
        assertEquals(0, AppDriver.inked(layer, 75, 30, 115, 50));

        // A square dragged from canvas (20, 20) to (120, 120).
        CopyPasteFrame frame = select(editor, SQUARE, 20, 20, 60, 60, 120, 120);
        frame.findViewById(R.id.fl_copy_paste).performClick();
        // The square's dashed outline, mirrored at the view's zoom, stays whole in the frame.
        ViewGroup borders = frame.findViewById(R.id.rl_selection_borders);
        // The outline is taken as the last child of the borders layout.
        View outline = borders.getChildAt(borders.getChildCount() - 1);
        int w = outline.getWidth(), h = outline.getHeight();
        Bitmap drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        outline.draw(new Canvas(drawn));
        frame.findViewById(R.id.fl_flip_hor).performClick();
        Bitmap flipped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        outline.draw(new Canvas(flipped));
        assertTrue(AppDriver.inked(drawn, 0, 0, w, h) > 0);
        // A mirror moves pixels without adding or removing any, so the inked count before and
        // after the flip must match.
        assertEquals(AppDriver.inked(drawn, 0, 0, w, h), AppDriver.inked(flipped, 0, 0, w, h));
        frame.findViewById(R.id.fl_ok).performClick();
        AppDriver.awaitHistory();

        // The stroke from x 30 mirrored in the selection 20..120 lands left of x 110.
        assertTrue(AppDriver.inked(layer, 75, 30, 115, 50) > 0);
        // The whole paste is one new entry.
        assertEquals(steps + 1, editor.drawingView.extraShapes.size());
        String step = editor.drawingView.extraShapes.get(steps).getFileName();
        // That entry names a file in the app's files folder, which must not be empty.
        assertTrue(new File(editor.getFilesDir(), step).length() > 0);
    }

    @Test
    public void aWholeLayerWiderThanTheScreenIsCopiedWhole() {
        // A 240 x 180 canvas, with a mark in its last columns (x 226 to 238).
        main editor = AppDriver.newProject(240, 180);
        AppDriver.strokeOnCanvas(editor.drawingView, 226, 90, 230, 90, 234, 90, 238, 90);
        Bitmap layer = layer(editor, 0).getBitmap();
        row(openLayers(editor), 0).performClick();
        menuItem(editor, R.string.copy).performClick();
        idleFor(100);
        CopyPasteFrame frame = editor.selectionView;
        // The frame holding the whole layer is wider than the screen layout.
        assertTrue(frame.getWidth() > editor.mainLayout.getWidth());

        frame.findViewById(R.id.fl_copy_paste).performClick();
        frame.findViewById(R.id.fl_flip_hor).performClick();
        frame.findViewById(R.id.fl_ok).performClick();
        AppDriver.awaitHistory();
        // The mark in the last columns, mirrored across all 240, comes back in the first ones.
        assertTrue(AppDriver.inked(layer, 0, 80, 16, 100) > 0);
    }

    @Test
    public void roundAndFreeSelectionsCutAndDeleteTheirShape() {
        main editor = AppDriver.newProject(200, 200);
        // A stroke at y 100 across nearly the whole width.
        AppDriver.strokeOnCanvas(editor.drawingView, 10, 100, 50, 100, 90, 100, 130, 100, 170, 100, 190, 100);
        Bitmap layer = layer(editor, 0).getBitmap();
        assertTrue(AppDriver.inked(layer, 80, 90, 100, 110) > 0 && AppDriver.inked(layer, 140, 90, 170, 110) > 0);

        // A round selection dragged around x 100.
        CopyPasteFrame round = select(editor, ROUND, 90, 100, 100, 100, 110, 100);
        round.findViewById(R.id.fl_text_cut).performClick();
        AppDriver.awaitHistory();
        // The cut empties the band at x 80 to 100, while the stroke's left part at x 10 to 60
        // remains.
        assertEquals(0, AppDriver.inked(layer, 80, 90, 100, 110));
        assertTrue(AppDriver.inked(layer, 10, 90, 60, 110) > 0);
        round.findViewById(R.id.fl_cancel).performClick();
        // Cancel after the cut takes the frame off the screen.
        assertNull(round.getParent());

        // A free shape through four corners, enclosing x 140 to 170 and y 80 to 120.
        CopyPasteFrame free = select(editor, FREE, 140, 80, 170, 80, 170, 120, 140, 120);
        free.findViewById(R.id.fl_text_delete).performClick();
        AppDriver.awaitHistory();
        assertEquals(0, AppDriver.inked(layer, 145, 90, 165, 110));
        assertTrue(AppDriver.inked(layer, 10, 90, 60, 110) > 0);
        // Delete removes the frame by itself, with no cancel needed.
        assertNull(free.getParent());
    }

    @Test
    public void theFrameIsResizedRotatedScaledAndCancelledWithoutTouchingTheLayer() {
        main editor = AppDriver.newProject(200, 200);
        AppDriver.strokeOnCanvas(editor.drawingView, 30, 40, 40, 40, 50, 40, 60, 40, 70, 40, 80, 40);
        Bitmap layer = layer(editor, 0).getBitmap();
        // A snapshot of the layer, so the end of the test can prove nothing was written to it.
        Bitmap before = layer.copy(Bitmap.Config.ARGB_8888, false);
        CopyPasteFrame frame = select(editor, SQUARE, 20, 20, 60, 60, 120, 120);
        frame.findViewById(R.id.fl_copy_paste).performClick();
        idleFor(50);
        int width = frame.getWidth();

        View anchor = frame.findViewById(R.id.fl_size_anchor);
        // Dragging the size anchor 40 px to the right must widen the frame by exactly 40.
        touch(anchor, MotionEvent.ACTION_DOWN, 5, 5);
        touch(anchor, MotionEvent.ACTION_MOVE, 45, 5);
        touch(anchor, MotionEvent.ACTION_UP, 45, 5);
        idleFor(50);
        assertEquals(width + 40, frame.getWidth());

        // A finger straight below the centre, one pixel right, turns it to 90 (89 snaps).
        View handle = frame.findViewById(R.id.fl_text_rotate);
        // The touch point is 100 below the frame's centre and 1 to the right, which is almost
        // exactly straight down from the centre.
        float x = frame.getX() + frame.getWidth() / 2f + 1;
        float y = frame.getY() + frame.getHeight() / 2f + 100;
        touch(handle, MotionEvent.ACTION_DOWN, x, y);
        touch(handle, MotionEvent.ACTION_MOVE, x, y);
        touch(handle, MotionEvent.ACTION_UP, x, y);
        assertEquals(90f, frame.getRotation(), 0f);

        // Scale from the frame's tool button: 150 on the both-axes picker is one and a half.
        frame.compassButton.performClick();
        AppDriver.idle();
        // Child 2 of the frame's tool menu opens the scale menu.
        ViewGroup actions = findChild(editor, com.sylelor.sketchbox.sketch.menu.VertMenuView.class).contentLayout;
        actions.getChildAt(2).performClick();
        AppDriver.idle();
        NumberPicker both = frame.floatingMenu.findViewById(R.id.np_xy);
        // Calls the picker's listener directly, as a change from 100 to 150.
        shadowOf(both).getOnValueChangeListener().onValueChange(both, 100, 150);
        idleFor(50);
        // With a tolerance of 1 for rounding. For example, a width of 150 must become 225.
        assertEquals(Math.round(width * 1.5f), frame.getWidth(), 1);

        // Where the scale menu stands over the canvas.
        int[] menu = new int[2];
        frame.floatingMenu.getLocationInWindow(menu);
        float sx = menu[0] + frame.floatingMenu.getWidth() / 2f;
        float sy = menu[1] + frame.floatingMenu.getHeight() / 2f;

        // Cancel must remove the frame, its scale menu and its tool button, and leave the layer
        // pixel for pixel as before.
        frame.findViewById(R.id.fl_cancel).performClick();
        AppDriver.awaitHistory();
        assertNull(frame.getParent());
        assertNull(frame.floatingMenu.getParent());
        assertNull(frame.compassButton.getParent());
        assertTrue(layer.sameAs(before));

        // The next selection starts on the first touch there.
        selectionTool(editor, ROUND);
        View screen = editor.getWindow().getDecorView();
        // Sent through the window's decor view, so the touch crosses the whole view tree at the
        // spot where the scale menu stood.
        touch(screen, MotionEvent.ACTION_DOWN, sx, sy);
        touch(screen, MotionEvent.ACTION_MOVE, sx + 20, sy);
        touch(screen, MotionEvent.ACTION_MOVE, sx + 40, sy);
        touch(screen, MotionEvent.ACTION_UP, sx + 40, sy);
        idleFor(50);
        assertNotNull(editor.selectionView);
        // A new frame, so the earlier one no longer takes touches there.
        assertTrue(editor.selectionView != frame);
    }

    @Test
    public void multiRotateLaysTheCopiesAroundThePivot() {
        main editor = AppDriver.newProject(200, 200);
        AppDriver.strokeOnCanvas(editor.drawingView, 110, 40, 120, 40, 130, 40, 140, 40, 150, 40, 160, 40);
        Bitmap layer = layer(editor, 0).getBitmap();
        // A square from (100, 20) to (170, 60) around a stroke at y 40 from x 110 to x 160.
        CopyPasteFrame frame = select(editor, SQUARE, 100, 20, 130, 40, 170, 60);
        frame.findViewById(R.id.fl_copy_paste).performClick();
        frame.findViewById(R.id.fl_multy_rotate).performClick();
        AppDriver.idle();
        // Four copies 90 degrees apart about the canvas pivot.
        NumberPicker step = editor.rotationMenu.findViewById(R.id.np_angle);
        // The step angle is changed from 30 to 90, and below the count is changed from 3 to 4.
        shadowOf(step).getOnValueChangeListener().onValueChange(step, 30, 90);
        NumberPicker count = editor.rotationMenu.findViewById(R.id.np_number);
        shadowOf(count).getOnValueChangeListener().onValueChange(count, 3, 4);
        frame.findViewById(R.id.fl_ok).performClick();
        AppDriver.awaitHistory();

        float px = editor.drawingView.pivotX;
        float py = editor.drawingView.pivotY;
        // The stroke (x 110..150, y 40) turned by 180 degrees about the pivot.
        int x0 = (int) (2 * px - 150);
        int y0 = (int) (2 * py - 40);
        // Searches a 40-wide band, 5 above and below the turned line, clamped to the 200 x 200
        // canvas.
        assertTrue(AppDriver.inked(layer, Math.max(x0, 0), Math.max(y0 - 5, 0), Math.min(x0 + 40, 200), Math.min(y0 + 5, 200)) > 0);
    }

    // ---- text ----

    @Test
    public void aTextIsTypedStyledTurnedAndConfirmedOntoTheLayer() {
        main editor = AppDriver.newProject(200, 200);
        editor.findViewById(R.id.ib_text).performClick();
        idleFor(50);
        // A first text box that is cancelled after typing must leave no ink anywhere on the layer.
        TextStickerView cancelled = editor.textBox;
        ((EditText) cancelled.findViewById(R.id.tv_text)).setText("Gone");
        cancelled.findViewById(R.id.iv_cancel).performClick();
        assertNull(cancelled.getParent());
        assertEquals(0, AppDriver.inked(layer(editor, 0).getBitmap(), 0, 0, 200, 200));

        editor.findViewById(R.id.ib_text).performClick();
        idleFor(50);
        TextStickerView sticker = editor.textBox;
        // The frame dragged taller keeps that height while the text is typed.
        View anchor = sticker.findViewById(R.id.iv_size_anchor);
        // Drags the size anchor 30 px down.
        touch(anchor, MotionEvent.ACTION_DOWN, 0, 0);
        touch(anchor, MotionEvent.ACTION_MOVE, 0, 30);
        touch(anchor, MotionEvent.ACTION_UP, 0, 30);
        idleFor(50);
        View frame = sticker.findViewById(R.id.rl_text_layout);
        int height = frame.getHeight();
        ((EditText) sticker.findViewById(R.id.tv_text)).setText("Hello");
        idleFor(50);
        // Typing must not change the dragged height.
        assertEquals(height, frame.getHeight());
        sticker.findViewById(R.id.ib_text_bold).performClick();
        sticker.findViewById(R.id.ib_text_italic).performClick();
        sticker.findViewById(R.id.iv_text_more).performClick();
        sticker.findViewById(R.id.iv_text_color).performClick();
        // The colour comes from the picker in the latest dialog, and its OK button applies it.
        ColorPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.picker);
        picker.setColor(Color.BLUE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        View handle = sticker.findViewById(R.id.ib_text_rotate);
        // The same almost-straight-down touch as for the selection frame, which turns the text a
        // quarter turn.
        float x = sticker.getX() + sticker.getWidth() / 2f + 1;
        float y = sticker.getY() + sticker.getHeight() / 2f + 100;
        touch(handle, MotionEvent.ACTION_DOWN, x, y);
        touch(handle, MotionEvent.ACTION_MOVE, x, y);
        touch(handle, MotionEvent.ACTION_UP, x, y);
        sticker.findViewById(R.id.iv_ok).performClick();
        AppDriver.idle();

        assertNull(sticker.getParent());
        // Blue text, turned upright: taller than wide.
        Bitmap bitmap = layer(editor, 0).getBitmap();
        // Collects the bounding box of every pixel more than half opaque, and checks each of those
        // pixels is bluer than red.
        int left = 200, right = -1, top = 200, bottom = -1;
        for (int px = 0; px < 200; px++) {
            for (int py = 0; py < 200; py++) {
                int c = bitmap.getPixel(px, py);
                if (Color.alpha(c) > 128) {
                    assertTrue(Color.blue(c) > Color.red(c));
                    left = Math.min(left, px);
                    right = Math.max(right, px);
                    top = Math.min(top, py);
                    bottom = Math.max(bottom, py);
                }
            }
        }
        // right >= 0 proves some ink was found. A box more than twice as tall as wide shows the
        // line of text was turned.
        assertTrue(right >= 0 && bottom - top > 2 * (right - left));
    }

    // ---- images ----

    @Test
    public void anImageFileIsPickedInsertedAndPutOnTheCanvas() throws Exception {
        main editor = AppDriver.newProject(200, 200);
        // Grants media image permission so the browser can read the camera folder.
        shadowOf(editor.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        // In the camera folder, where the file browser opens.
        File image = madeImage(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 40, 40);
        openAddMenu(editor);
        editor.addMenus[0].findViewById(R.id.ib_copy).performClick();
        // Child 0 of the copy popup opens the file browser; children 1 to 3 are the selection
        // tools.
        editor.copyMenu.contentLayout.getChildAt(0).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowser.class.getName(), pick.getComponent().getClassName());

        // Builds the browser from the exact intent the editor sent.
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, pick).setup().get();
        ListView files = browser.findViewById(R.id.lv_files);
        // The made image is expected as the first row.
        assertEquals(image.getName(), ((FileEntry) files.getAdapter().getItem(0)).getName());
        // Unlike a click with a null view, this passes a real row view built by the adapter.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        browser.findViewById(R.id.ib_forward).performClick();
        // Hands the browser's result back to the editor against the intent it started.
        shadowOf(editor).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        idleFor(50);
        StickerView sticker = findChild(editor, StickerView.class);
        assertNotNull(sticker);

        // Drawn once, as the screen shows it; a tap on its paste corner puts it down.
        sticker.draw(new Canvas(Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888)));
        // A tap at (10, 10) in the sticker, at its paste corner.
        touch(sticker, MotionEvent.ACTION_DOWN, 10, 10);
        touch(sticker, MotionEvent.ACTION_UP, 10, 10);
        AppDriver.idle();
        assertNull(sticker.getParent());
        // Red, centred on the screen's middle, which is the canvas's middle.
        Bitmap layer = layer(editor, 0).getBitmap();
        // The 40 x 40 image centred at (100, 100) covers 80 to 120, so the centre is red and (10,
        // 10) stays transparent.
        assertEquals(Color.RED, layer.getPixel(100, 100));
        assertEquals(0, layer.getPixel(10, 10));
    }

    @Test
    public void galleryTurnsAPictureAndReturnsItsFileOrTheTurnOnCancel() throws Exception {
        main editor = AppDriver.newProject(200, 200);
        // A 60 x 20 image, wide rather than tall.
        File image = madeImage(editor.getFilesDir(), 60, 20);
        editor.findViewById(R.id.ib_file).performClick();
        editor.fileMenu.findViewById(R.id.ib_pic).performClick();
        // The editor first starts a picker. It receives the file's URI, then starts
        // GalleryActivity.
        Intent pick = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        gallery.findViewById(R.id.ib_image_rotate_right).performClick();
        // Gives the turn its 400 ms.
        idleFor(400);
        gallery.findViewById(R.id.ib_galery_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        // The filename extra names a private file. The test reads it through an ObjectInputStream
        // and decodes the bitmap from that stream.
        try (ObjectInputStream in = new ObjectInputStream(gallery.openFileInput(result.getStringExtra("filename")))) {
            Bitmap turned = BitmapFactory.decodeStream(in);
            // A quarter turn swaps 60 x 20 into 20 x 60.
            assertEquals(20, turned.getWidth());
            assertEquals(60, turned.getHeight());
        }
        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, result);
        idleFor(50);
        StickerView sticker = findChild(editor, StickerView.class);
        assertTrue(sticker.getHeight() > sticker.getWidth());

        // A second gallery built from the same intent. A left turn followed by cancel must report
        // -90 with RESULT_CANCELED.
        GalleryActivity cancelled = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        cancelled.findViewById(R.id.ib_image_rotate_left).performClick();
        idleFor(400);
        cancelled.findViewById(R.id.ib_galery_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(-90, shadowOf(cancelled).getResultIntent().getIntExtra("rotation", 0));

        // A file that is no picture: the screen closes as cancelled, with nothing to accept.
        File notes = new File(editor.getFilesDir(), "notes.png");
        notes.createNewFile();
        // A copy of the intent with only its data swapped for the empty file.
        GalleryActivity unreadable = Robolectric.buildActivity(GalleryActivity.class, new Intent(open).setData(Uri.fromFile(notes))).setup().get();
        assertTrue(unreadable.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
    }

    // ---- helpers ----

    private static final int SQUARE = 1;
    /**
     * SQUARE, ROUND and FREE are child indexes in the copy popup's content layout, passed to
     * selectionTool.
     */
    private static final int ROUND = 2;
    private static final int FREE = 3;

    private static void idleFor(int millis) {
        // Advances the paused main looper's clock by this many milliseconds, running every task
        // due by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are the same and no modifier keys are set. Each call is one
        // separate event sent to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static void openAddMenu(main editor) {
        // Presses the add button only when the first add menu was never built or is detached, so
        // repeated calls leave an open menu alone.
        if (editor.addMenus[0] == null || editor.addMenus[0].getParent() == null) {
            editor.findViewById(R.id.ib_add_menu).performClick();
            AppDriver.idle();
        }
    }

    /** A stroke at y 40 on Layer 1, then Layer 2 added from the panel and a stroke at y 150 on it. */
    private static RecyclerView twoDrawnLayers(main editor) {
        AppDriver.strokeOnCanvas(editor.drawingView, 20, 40, 40, 40, 60, 40, 80, 40, 100, 40);
        RecyclerView rows = openLayers(editor);
        panelButton(editor, R.string.add_layer).performClick();
        idleFor(300);
        AppDriver.strokeOnCanvas(editor.drawingView, 20, 150, 40, 150, 60, 150, 80, 150, 100, 150);
        return rows;
    }

    private static RecyclerView openLayers(main editor) {
        openAddMenu(editor);
        editor.addMenus[0].findViewById(R.id.ib_layers_open).performClick();
        idleFor(100);
        // The panel's first child holds the list as its first child; its second child holds the
        // buttons.
        return (RecyclerView) ((ViewGroup) editor.layerPanel.getChildAt(0)).getChildAt(0);
    }

    private static View panelButton(main editor, int description) {
        ViewGroup buttons = (ViewGroup) editor.layerPanel.getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Buttons are matched by their content description, the resource string for the given
            // id.
            if (editor.getString(description).contentEquals(buttons.getChildAt(i).getContentDescription())) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no panel button");
    }

    private static View row(RecyclerView rows, int position) {
        // Works only for rows that are laid out. Any other position has no holder and throws.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Button menuItem(main editor, int text) {
        // Waits 100 ms so the menu is filled before its children are scanned. Every child is
        // expected to be a Button.
        idleFor(100);
        for (int i = 0; i < editor.layerMenu.getChildCount(); i++) {
            Button item = (Button) editor.layerMenu.getChildAt(i);
            if (editor.getString(text).contentEquals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no menu item");
    }

    /** Long press on the row, then the finger moves it down over the rows below. */
    private static void drag(RecyclerView rows, int from, int to) {
        View row = row(rows, from);
        float x = row.getWidth() / 3f;
        float y = row.getY() + row.getHeight() / 2f;
        // Travels half a row past the target. For example, from 0 to 1 with 80 px rows, the finger
        // moves 120 px.
        float distance = (to - from + 0.5f) * row.getHeight();
        long time = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds still for 700 ms, long enough to count as a long press, before moving.
        idleFor(700);
        for (int i = 1; i <= 10; i++) {
            // Ten even moves, 20 ms apart, with event times that match the idled clock.
            rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 700 + i * 20, MotionEvent.ACTION_MOVE, x, y + distance * i / 10, 0));
            idleFor(20);
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y + distance, 0));
        // Gives the drop 500 ms to settle.
        idleFor(500);
    }

    /** A quick finger across the row, left to right. */
    private static void swipe(RecyclerView rows, int position) {
        View row = row(rows, position);
        float y = row.getY() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Starts 5 px in from the left edge.
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves cover the row's full width within 60 ms, quick enough to read as a swipe.
            rows.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 5 + row.getWidth() * i / 5f, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, 5 + row.getWidth(), y, 0));
        // Allows a full second for the swipe to be handled before the list is read.
        idleFor(1000);
    }

    /** The copy popup's button (1 square, 2 round, 3 free). */
    private static void selectionTool(main editor, int button) {
        openAddMenu(editor);
        editor.addMenus[0].findViewById(R.id.ib_copy).performClick();
        editor.copyMenu.contentLayout.getChildAt(button).performClick();
    }

    /** The copy popup's button, then the finger on the canvas. */
    private static CopyPasteFrame select(main editor, int button, float... canvasXY) {
        selectionTool(editor, button);
        // The points are canvas coordinates, unlike the view coordinates prepared by hand in the
        // locked-layer test.
        AppDriver.strokeOnCanvas(editor.drawingView, canvasXY);
        idleFor(50);
        // Whatever frame the editor holds afterwards. It is null if the drag made no selection.
        return editor.selectionView;
    }

    private static Layer layer(main editor, int index) {
        // The layers list is read untyped, so each entry is cast.
        return (Layer) editor.drawingView.layers.get(index);
    }

    private static List<String> names(main editor) {
        List<String> names = new ArrayList<>();
        for (Object layer : editor.drawingView.layers) {
            names.add(((Layer) layer).getName());
        }
        return names;
    }

    private static <T extends View> T findChild(main editor, Class<T> type) {
        // Searches from the last child backward, so the most recently added view of that type
        // wins. Returns null when there is none.
        for (int i = editor.mainLayout.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(editor.mainLayout.getChildAt(i))) {
                return type.cast(editor.mainLayout.getChildAt(i));
            }
        }
        return null;
    }

    /** Inked pixels of a layer in a band around y, the whole width. */
    private static int ink(Layer layer, int y) {
        return ink(layer.getBitmap(), y);
    }

    private static int ink(Bitmap bitmap, int y) {
        // A band 12 px tall over x 0 to 200. For example, y 40 covers rows 34 to 46. It fits
        // 200-wide canvases only.
        return AppDriver.inked(bitmap, 0, y - 6, 200, y + 6);
    }

    /** A red PNG the run makes, in the app's files. */
    private static File madeImage(File folder, int width, int height) throws Exception {
        Bitmap red = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Solid opaque red, so a pasted pixel compares equal to Color.RED.
        red.eraseColor(Color.RED);
        folder.mkdirs();
        // Always named made.png, so a second call in the same folder overwrites the first.
        File file = new File(folder, "made.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
