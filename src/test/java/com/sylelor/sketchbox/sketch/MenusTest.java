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

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's menus (issue 6), each opened and clicked as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the swatch of this colour in a colour list; the list reports it 200 ms later. */
    private static void tapSwatch(RecyclerView list, int color) {
        List<?> colors = ((ColorAdapter) list.getAdapter()).colors;
        for (int i = 0; i < colors.size(); i++) {
            if (((ColorItem) colors.get(i)).getValue() == color) {
                list.scrollToPosition(i);
                AppDriver.idle();
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
                return;
            }
        }
        throw new AssertionError("no swatch " + Integer.toHexString(color));
    }

    /** Picks a colour of the history in ColorPickerDialog and presses OK. */
    private static void pickInDialog(int color) {
        Dialog picker = latest();
        tapSwatch(picker.findViewById(R.id.recircler_color_his), color);
        picker.findViewById(R.id.btn_ok).performClick();
        AppDriver.idle();
    }

    /** Centres of the runs of this colour along row y. */
    private static List<Integer> runs(Bitmap bitmap, int y, int color) {
        List<Integer> centres = new ArrayList<>();
        int start = -1;
        for (int x = 0; x <= bitmap.getWidth(); x++) {
            boolean on = x < bitmap.getWidth() && bitmap.getPixel(x, y) == color;
            if (on && start < 0) {
                start = x;
            } else if (!on && start >= 0) {
                centres.add((start + x - 1) / 2);
                start = -1;
            }
        }
        return centres;
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void gridDialogDrawsTheGridAndKeepsItPerSketch() {
        main editor = AppDriver.newProject(400, 300);
        editor.findViewById(R.id.ib_add_menu).performClick();
        editor.addMenus[0].findViewById(R.id.ib_grid).performClick();
        AppDriver.idle();
        Dialog dialog = latest();
        dialog.findViewById(R.id.sw_grid).performClick();
        dialog.findViewById(R.id.rb_iso).performClick();
        type(dialog.findViewById(R.id.et_size), "25");
        dialog.findViewById(R.id.ib_multy2).performClick();
        assertEquals("50.0", ((EditText) dialog.findViewById(R.id.et_size)).getText().toString());
        dialog.findViewById(R.id.ib_dev2).performClick();
        ((SeekBar) dialog.findViewById(R.id.sb_grid_dot_size)).setProgress(0);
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
        for (int y = 0; y < shot.getHeight() && (dots == null || dots.size() < 3); y++) {
            dots = runs(shot, y, Color.RED);
        }
        System.out.println("dots " + dots + " zoom " + editor.drawingView.zoom);
        assertEquals(25 * editor.drawingView.zoom, dots.get(2) - dots.get(1), 1.5);
    }
}
