/*
 * Drives the FileBrowser screen in Robolectric with native graphics and checks what it shows and
 * what it hands back. Each test first writes the folder_name preference, which decides the folder
 * the screen opens in, and then calls start. The file list is read through the ListView adapter's
 * FileEntry items, and rows are clicked by name. The tests then check the path and name fields,
 * the preview bitmap, and the result code, extras and preferences left behind once forward is
 * pressed.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

import file.FileEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file browser as its own screen: folders, step back, preview, targets and the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileBrowserTest {

    /**
     * The screen under test. Every start call replaces it, so the helpers below only ever read
     * views of the latest one.
     */
    private FileBrowser browser;

    private void start(String mimeType) {
        // An editor opened by another test leaves its name here, and it would win over EXTRA_TITLE.
        main.currentFileName = null;
        // setup() runs the activity through create, start and resume, so the list is already
        // filled when get() returns.
        browser = Robolectric.buildActivity(FileBrowser.class,
                new Intent().putExtra("MIMETYPE", mimeType).putExtra("EXTRA_TITLE", "Harbour.zip")).setup().get();
    }

    /**
     * A TreeSet makes the check ignore the adapter's row order. Rows with the same name collapse
     * into one entry.
     */
    private TreeSet<String> listed() {
        ListView files = browser.findViewById(R.id.lv_files);
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add(((FileEntry) files.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Clicks every row whose FileEntry name matches, passing a null view and the position as the
     * id. A name with no row does nothing, so the failure only shows at the next assertion.
     */
    private void click(String name) {
        ListView files = browser.findViewById(R.id.lv_files);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((FileEntry) files.getAdapter().getItem(i)).getName().equals(name)) {
                files.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Also serves the EditText fields, since EditText is a TextView.
     */
    private String text(int id) {
        return ((TextView) browser.findViewById(id)).getText().toString();
    }

    @Test
    public void browsesFoldersAndReturnsChosenImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder the preference below points to, so the screen opens here.
        File root = new File(context.getExternalFilesDir(null), "drawings");
        new File(root, "old").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "boat.png"))) {
            // A real, decodable 40 x 40 PNG, so the preview check at the end has pixels to read.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty text file that the image/png listing is expected to leave out.
        new File(root, "notes.txt").createNewFile();
        // An empty file with a .png name. The listing goes by name alone; only the preview needs
        // real content.
        new File(root, "old/sea.png").createNewFile();
        // commit() writes synchronously, so the activity sees the folder when it is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("folder_name", root.getPath()).commit();
        start("image/png");

        // Expected: the subfolder and the PNG, but not notes.txt.
        assertEquals(new TreeSet<>(Arrays.asList("boat.png", "old")), listed());
        click("old");
        assertEquals(new File(root, "old").getPath(), text(R.id.et_path));
        assertEquals(new TreeSet<>(Arrays.asList("sea.png")), listed());
        // Step back is expected to go from old to its parent.
        browser.findViewById(R.id.ib_step_back).performClick();
        assertEquals(root.getPath(), text(R.id.et_path));

        click("boat.png");
        assertEquals("boat.png", text(R.id.et_file_name_browser));
        Bitmap preview = ((BitmapDrawable) ((ImageView) browser.findViewById(R.id.iv_preview)).getDrawable()).getBitmap();
        assertEquals(40, preview.getWidth());
        // With a file chosen, forward is expected to finish the screen with RESULT_OK and the
        // folder and file extras.
        browser.findViewById(R.id.ib_forward).performClick();

        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(root.getPath(), result.getStringExtra("folder"));
        assertEquals("boat.png", result.getStringExtra("file"));

        // The folder kept for the next start is gone by then: step back reaches its parent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("folder_name", new File(root, "gone").getPath()).commit();
        // A second screen in the same test, opened on a folder that does not exist.
        start("image/png");
        browser.findViewById(R.id.ib_step_back).performClick();
        // Stepping back from drawings/gone lands on drawings, the nearest folder that exists.
        assertEquals(root.getPath(), text(R.id.et_path));
    }

    @Test
    public void cameraTargetNeedsAFileNameAndIsRemembered() {
        // With no MIMETYPE, the name field is expected to start with EXTRA_TITLE.
        start(null);
        assertEquals("Harbour.zip", text(R.id.et_file_name_browser));
        // The browse button is expected to hide the file list.
        browser.findViewById(R.id.ib_browse).performClick();
        assertEquals(android.view.View.GONE, browser.findViewById(R.id.fl_files).getVisibility());
        // The camera target sets the path to DCIM and empties the name field.
        browser.findViewById(R.id.ib_savetocam).performClick();
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        assertEquals(dcim, text(R.id.et_path));
        assertEquals("", text(R.id.et_file_name_browser));
        // Forward with an empty name must only show the mention_file_name toast and keep the
        // screen open.
        browser.findViewById(R.id.ib_forward).performClick();
        assertEquals(browser.getString(R.string.mention_file_name), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());

        ((EditText) browser.findViewById(R.id.et_file_name_browser)).setText("Harbour.zip");
        browser.findViewById(R.id.ib_forward).performClick();
        assertEquals(dcim, shadowOf(browser).getResultIntent().getStringExtra("folder"));
        // Only the end of save_type is compared, so whatever comes before id/ib_savetocam in the
        // stored name does not matter.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(browser).getString("save_type", "").endsWith("id/ib_savetocam"));
        assertEquals(dcim, PreferenceManager.getDefaultSharedPreferences(browser).getString("folder_name", ""));
    }
}
