package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.sylelor.sketchbox.sketch.AppDriver.inked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's core jobs: open, draw, undo and redo, save, back and reopen. */
@RunWith(RobolectricTestRunner.class)
public class EditorCoreTest {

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

        editor.findViewById(R.id.iv_undo).performClick();
        AppDriver.idle();
        assertEquals(0, inked(editor.getCanvasBitmap(), 50, 180, 220, 220));
        assertTrue(inked(editor.getCanvasBitmap(), 50, 30, 220, 70) > 0);
        editor.findViewById(R.id.iv_redo).performClick();
        AppDriver.idle();
        assertTrue(inked(editor.getCanvasBitmap(), 50, 180, 220, 220) > 0);

        editor.findViewById(R.id.ib_file).performClick();
        AppDriver.idle();
        editor.findViewById(R.id.ib_save).performClick();
        AppDriver.await(() -> editor.modified == false && main.saveExecutor.getActiveCount() == 0);
        editor.onBackPressed();
        AppDriver.await(editor::isFinishing);
        shadowOf(projects).receiveResult(start, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppDriver.idle();

        RecyclerView list = projects.findViewById(R.id.rv_projects);
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.iv_paper_thumb_or)).getDrawable()).getBitmap();
        assertTrue(inked(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight()) > 0);

        main reopened = AppDriver.open(AppDriver.openRow(projects, 0));
        AppDriver.await(() -> reopened.drawingView.baseBitmap != null);
        Bitmap canvas = reopened.getCanvasBitmap();
        assertEquals(400, canvas.getWidth());
        assertTrue(inked(canvas, 50, 30, 220, 70) > 0);
        assertTrue(inked(canvas, 50, 180, 220, 220) > 0);
    }
}
