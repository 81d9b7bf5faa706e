/*
 * Robolectric tests that drive the project list screen through its real widgets, covering the
 * launcher list, the new-project form, the row menu and the file browser round trips. Each test
 * first sets the activity field through one of the two launch helpers. The row, menu and dialog
 * helpers then click views and pump the paused main looper. Results are checked three ways: in the
 * adapter, in a fresh database connection, and in the intents and preferences the activity leaves
 * behind. Background tasks run inline, so one idle after a click is enough to see their effects.
 */
package com.sylelor.sketchbox.sketch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.brush.BrushUtils;
import app.drawing.HistoryStep;
import app.drawing.Layer;
import app.drawing.Theme;
import app.project.Project;
import app.project.ProjectDatabase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the project list, each run from the launched ProjectsActivity as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsActivityTest {

    /**
     * Assigned by launchWithProject or launch; every helper that reads views or files goes through
     * it, so a test must call one of those first.
     */
    private ProjectsActivity activity;

    /**
     * Runs before each test so that no test depends on a real executor thread.
     */
    @Before
    public void runTasksInline() {
        // AsyncTask bodies now run synchronously on the thread that executes them. Loading, saving
        // and exporting therefore finish during the click or idle that started them, rather than
        // at some later point.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Saves a project the way the editor does (row, red preview, one layer, theme) and then
     * starts the launcher.
     */
    private Project launchWithProject(String name) throws Exception {
        // The controller is only built here, with no lifecycle call yet, so the activity has not
        // read anything when the data below is written.
        ActivityController<ProjectsActivity> controller = Robolectric.buildActivity(ProjectsActivity.class);
        // The not-yet-created activity serves only as a Context for the database, internal files
        // and preferences.
        Activity context = controller.get();
        ProjectDatabase database = new ProjectDatabase(context);
        database.open();
        // The row is inserted first because BrushUtils.saveProject keys its files and preferences
        // by this id.
        long id = database.createProject(name, "").getId();
        database.close();
        // A 300 by 200 solid red bitmap gives the thumbnail and duplicate tests a known colour and
        // width to check.
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ArrayList<Layer> layers = new ArrayList<>();
        layers.add(new Layer(1, image.copy(Bitmap.Config.ARGB_8888, true), "Layer 1"));
        // One undo step, its region file named by an editor session, as the editor writes them.
        ArrayList<HistoryStep> history = new ArrayList<>();
        history.add(new HistoryStep("1700000000000-0-base", 1));
        // Creates an empty file under the history step's name, so the step's region file exists on
        // disk next to the others the save writes.
        context.openFileOutput("1700000000000-0-base", 0).close();
        BrushUtils.saveProject(context, image, history, new ArrayList(), layers,
                new Theme("Paper", R.drawable.cartesian, 1, Color.WHITE, Color.DKGRAY, true), null, null, id);
        // setup runs the lifecycle up to resumed, and at that point the activity loads the row
        // saved above.
        activity = controller.setup().get();
        idle();
        // There is exactly one saved project at this point, so index 0 is the one just created.
        return activity.projects.get(0);
    }

    /**
     * Tests that use this expect an empty list and the no-projects label.
     */
    private void launch() {
        activity = AppDriver.launch();
    }

    /**
     * Moves the paused main looper 500 ms ahead, which runs posted and delayed work such as dialog
     * showing, adapter notifications and result handling.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rv_projects);
    }

    /**
     * The list is measured and laid out at 720 by 1280 on every call. Without that pass no view
     * holders are bound, findViewHolderForAdapterPosition returns null and the itemView access
     * throws. Redoing it each time also picks up adapter changes made since the last call.
     */
    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowName(int position) {
        return ((TextView) row(position).findViewById(R.id.proj_name)).getText().toString();
    }

    /** Opens the row menu and picks one of its entries. */
    private void rowMenu(int position, int item) {
        // The overflow button opens a menu dialog; the entry is looked up in the newest dialog,
        // which is that menu.
        row(position).findViewById(R.id.ib_proj_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches depth first in child order and returns the first EditText, or null if the tree has
     * none. This lets the rename dialog be read through its decor view without knowing the input's
     * id.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Opens a separate connection, so assertions see what was written to storage rather than the
     * activity's in-memory list.
     */
    private ArrayList<Project> savedProjects() throws Exception {
        ProjectDatabase database = new ProjectDatabase(activity);
        database.open();
        ArrayList<Project> projects = database.getAllProjects();
        database.close();
        return projects;
    }

    /** The new-project form, opened through the add button's menu. */
    private AlertDialog openNewProjectForm() {
        // Two steps are needed: the add button shows a chooser dialog, and its new-project entry
        // opens the form that is returned.
        activity.findViewById(R.id.ib_add_project).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_new_project).performClick();
        idle();
        return latestAlert();
    }

    /**
     * Takes the next for-result launch, checks that it targets FileBrowser, and answers RESULT_OK
     * with the file's parent as folder and its name as file. It then idles so the activity acts on
     * the reply, and returns the request so callers can check its extras.
     */
    private ShadowActivity.IntentForResult answerFileBrowser(File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileBrowser.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("folder", file.getParent()).putExtra("file", file.getName()));
        idle();
        return request;
    }

    @Test
    public void startShowsSavedProjectWithNameAndThumbnail() throws Exception {
        launchWithProject("Harbour");
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Harbour", rowName(0));
        // The row shows a bitmap 200 pixels wide, not the 300-pixel source, and its middle pixel
        // stays red.
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.iv_paper_thumb_or)).getDrawable()).getBitmap();
        assertEquals(200, thumbnail.getWidth());
        assertEquals(Color.RED, thumbnail.getPixel(100, 100));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_projects).getVisibility());
    }

    @Test
    public void newProjectInsertsRowAndStartsEditor() throws Exception {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_projects).getVisibility());
        AlertDialog form = openNewProjectForm();
        ((EditText) form.findViewById(R.id.et_project_name)).setText("Plan");
        ((EditText) form.findViewById(R.id.et_width)).setText("800");
        ((EditText) form.findViewById(R.id.et_height)).setText("600");
        // The swap exchanges the two sizes, which is why the editor later receives width 600 and
        // height 800 for the typed 800 by 600.
        form.findViewById(R.id.ib_orientation_swap).performClick();
        ((RecyclerView) form.findViewById(R.id.themes_recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // Positive-button clicks are pumped with idle here; the sizeFieldsAcceptTenToFourThousand
        // test shows the add itself appears in the adapter without it.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(form.isShowing());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Plan", rowName(0));
        assertEquals("Plan", savedProjects().get(0).getName());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The editor is started for a result, and the returning result is what refreshes a row, as
        // openStartsEditorAndReturnRefreshesRow shows.
        assertEquals(9, started.requestCode);
        assertEquals(main.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("isNew", false));
        assertEquals("600", started.intent.getStringExtra("et_width"));
        assertEquals("800", started.intent.getStringExtra("et_height"));
        // The id in the intent must match the stored row, so the editor saves into the project
        // just inserted.
        assertEquals(savedProjects().get(0).getId(), started.intent.getLongExtra("project_id", -1));
        assertEquals("Plan", started.intent.getStringExtra("project_name"));
        Theme theme = (Theme) started.intent.getSerializableExtra("project_theme");
        assertEquals("Blueprint", theme.getName());
        // the form opens on pixels: dpi 1 and the px suffix
        assertEquals(1, theme.getDpi());
        assertEquals("px", theme.getLinearDimension().getSuffix());
    }

    @Test
    public void sizeFieldsAcceptTenToFourThousand() {
        launch();
        AlertDialog form = openNewProjectForm();
        EditText width = form.findViewById(R.id.et_width);
        width.setText("5");
        assertEquals(activity.getString(R.string.val_too_small), width.getError().toString());
        width.setText("4001");
        assertEquals(activity.getString(R.string.val_too_big), width.getError().toString());
        width.setText("");
        assertEquals(activity.getString(R.string.no_valid_val), width.getError().toString());
        EditText height = form.findViewById(R.id.et_height);
        height.setText("9");
        assertEquals(activity.getString(R.string.val_too_small), height.getError().toString());
        // While any field shows an error, the positive button leaves the form open and adds no
        // row.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());
        assertEquals(0, list().getAdapter().getItemCount());

        // With both bounds exactly at the limits the errors clear and one click adds a row.
        width.setText("10");
        height.setText("4000");
        assertNull(width.getError());
        assertNull(height.getError());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, list().getAdapter().getItemCount());
    }

    /** Sizes that read as no int: overlong digits, then a unit and the custom preset over them and an empty field. */
    @Test
    public void overlongAndEmptySizesKeepTheirErrors() {
        launch();
        AlertDialog form = openNewProjectForm();
        EditText width = form.findViewById(R.id.et_width);
        EditText height = form.findViewById(R.id.et_height);
        // Eleven digits exceed the int range, yet the field reports too big rather than no valid
        // value.
        width.setText("99999999999");
        height.setText("88888888888");
        assertEquals(activity.getString(R.string.val_too_big), width.getError().toString());
        assertEquals(activity.getString(R.string.val_too_big), height.getError().toString());
        ((Spinner) form.findViewById(R.id.sp_unit)).setSelection(0);
        idle();
        height.setText("");
        ((Spinner) form.findViewById(R.id.sp_preset)).setSelection(8);
        idle();
        assertEquals("99999999999", width.getText().toString());
        assertEquals(activity.getString(R.string.val_too_big), width.getError().toString());
        assertEquals(activity.getString(R.string.no_valid_val), height.getError().toString());
        // The form stays open because both fields still hold errors after the unit and preset
        // changes.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());
    }

    @Test
    public void sizeLabelsFollowUnitAndDpi() {
        launch();
        AlertDialog form = openNewProjectForm();
        ((EditText) form.findViewById(R.id.et_width)).setText("720");
        ((EditText) form.findViewById(R.id.et_height)).setText("360");
        Spinner units = form.findViewById(R.id.sp_unit);
        // The real-size row stays hidden until a unit is picked from the spinner.
        assertEquals(View.GONE, form.findViewById(R.id.ll_real_size).getVisibility());
        units.setSelection(0);
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_real_size).getVisibility());
        // With the unit at index 0, 720 by 360 pixels reads as 254.0 mm by 127.0 mm. Both figures
        // correspond to 72 pixels per inch, since 720 / 72 × 25.4 = 254.
        assertEquals("254.0mm", ((TextView) form.findViewById(R.id.tv_real_width)).getText().toString());
        assertEquals("127.0mm", ((TextView) form.findViewById(R.id.tv_scaled_height)).getText().toString());
        units.setSelection(4);
        ((Spinner) form.findViewById(R.id.sp_dpi)).setSelection(2);
        idle();
        // After the unit and dpi changes, 720 pixels reads as 7.2 inches, which works out to 100
        // pixels per inch, and 360 pixels reads as 3.6 inches.
        assertEquals("7.2\"", ((TextView) form.findViewById(R.id.tv_real_width)).getText().toString());
        assertEquals("3.6\"", ((TextView) form.findViewById(R.id.tv_scaled_height)).getText().toString());
        // the free version offers mm, inches and pixels only
        assertFalse(((ListAdapter) units.getAdapter()).isEnabled(1));
    }

    @Test
    public void proPresetsAndThemesShowGoPro() {
        launch();
        AlertDialog form = openNewProjectForm();
        Spinner presets = form.findViewById(R.id.sp_preset);
        // Preset 5 is one the free version locks. Picking it opens a second alert and moves the
        // spinner back to position 2.
        presets.setSelection(5);
        idle();
        AlertDialog goPro = latestAlert();
        assertTrue(goPro != form && goPro.isShowing());
        assertEquals(2, presets.getSelectedItemPosition());
        goPro.dismiss();

        RecyclerView themes = form.findViewById(R.id.themes_recycler);
        // Theme position 2 is locked the same way, while position 1 was selectable in the
        // new-project test.
        themes.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertTrue(latestAlert() != form && latestAlert().isShowing());
    }

    @Test
    public void openStartsEditorAndReturnRefreshesRow() throws Exception {
        Project project = launchWithProject("Harbour");
        // A plain row click starts the same editor activity, carrying the row's id and name.
        row(0).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(main.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(project.getId(), started.intent.getLongExtra("project_id", -1));
        assertEquals("Harbour", started.intent.getStringExtra("project_name"));

        // the editor renames and saves a blue picture, then returns
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // Mimics the editor's save with no layers or theme, replacing the preview with a 100 by
        // 100 blue image.
        BrushUtils.saveProject(activity, image, new ArrayList(), new ArrayList(), null, null, null, null, project.getId());
        ProjectDatabase database = new ProjectDatabase(activity);
        database.open();
        ContentValues values = new ContentValues();
        values.put("proj_name", "Harbour at night");
        // The rename goes straight into storage, so the row can only show it if the activity
        // reloads after the result.
        database.update(project.getId(), values);
        database.close();
        // The result carries the project id, which the activity uses to find and refresh the
        // matching row.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("project_id", project.getId()));
        idle();

        assertEquals("Harbour at night", rowName(0));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.iv_paper_thumb_or)).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, thumbnail.getPixel(100, 100));
    }

    @Test
    public void renameByLongClickAndByMenu() throws Exception {
        launchWithProject("Harbour");
        // Long-pressing the name area opens the same rename dialog as the menu entry, prefilled
        // with the current name.
        row(0).findViewById(R.id.ll_project_name).performLongClick();
        AlertDialog dialog = latestAlert();
        EditText input = firstEditText(dialog.getWindow().getDecorView());
        assertEquals("Harbour", input.getText().toString());
        input.setText("Port");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Port", rowName(0));
        assertEquals("Port", savedProjects().get(0).getName());

        rowMenu(0, R.id.ll_item_rename);
        dialog = latestAlert();
        firstEditText(dialog.getWindow().getDecorView()).setText("Quay");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Quay", rowName(0));
        assertEquals("Quay", savedProjects().get(0).getName());
    }

    @Test
    public void deleteRemovesRowDatabaseRowFilesAndPreferences() throws Exception {
        Project project = launchWithProject("Harbour");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The launch helper's save left preferences keyed by the id and an underscore, plus three
        // internal files, one of them the empty history file.
        assertTrue(preferences.contains(project.getId() + "_layers"));
        assertEquals(3, activity.fileList().length);

        rowMenu(0, R.id.ll_item_delete);

        assertEquals(0, list().getAdapter().getItemCount());
        assertTrue(savedProjects().isEmpty());
        // Delete must remove every one of those files along with the row and its preferences.
        assertEquals(0, activity.fileList().length);
        // Any remaining key that starts with the id and an underscore would belong to the deleted
        // project, so none may be left.
        for (String key : preferences.getAll().keySet()) {
            assertFalse(key, key.startsWith(project.getId() + "_"));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_projects).getVisibility());
    }

    @Test
    public void duplicateAddsRowWithCopiedState() throws Exception {
        Project project = launchWithProject("Harbour");
        rowMenu(0, R.id.ll_item_duplicate);

        assertEquals(2, list().getAdapter().getItemCount());
        // The copy is appended after the original, at position 1.
        Project copy = activity.projects.get(1);
        // The copy's name is the original's with the import_menu string in parentheses.
        assertEquals("Harbour(" + activity.getString(R.string.import_menu) + ")", rowName(1));
        assertEquals(2, savedProjects().size());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults differ, so the two values can only match if both keys exist and hold the
        // same theme.
        assertEquals(preferences.getString(project.getId() + "_theme", "x"), preferences.getString(copy.getId() + "_theme", "y"));
        assertFalse(copy.getImageName().isEmpty());
        // The copy's preview decodes from its own stored image name and keeps the original's red.
        Bitmap preview = BrushUtils.decodeSampledInternalFile(activity, savedProjects().get(1).getImageName(), 200, 200);
        assertEquals(Color.RED, preview.getPixel(10, 10));
    }

    @Test
    public void shareSendsProjectImage() throws Exception {
        launchWithProject("Harbour");
        // what BrushUtils.requestStoragePermission asks for on this SDK
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        // Registers one receiver for image/png sends, so the share intent has a target to resolve
        // to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), viewer);

        rowMenu(0, R.id.ll_item_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // The share is wrapped in a chooser and not pinned to any package.
        assertNull(share.getPackage());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void exportWritesZipChosenInFileBrowser() throws Exception {
        Project project = launchWithProject("Harbour");
        rowMenu(0, R.id.ll_item_export);
        // The browser reply decides the file; the suggested title comes from the project name,
        // hence Harbour.zip against harbour.zip.
        File zip = new File(activity.getExternalFilesDir(null), "harbour.zip");
        ShadowActivity.IntentForResult request = answerFileBrowser(zip);

        assertEquals("Harbour.zip", request.intent.getStringExtra("EXTRA_TITLE"));
        try (ZipFile read = new ZipFile(zip)) {
            // An archive holds the project row, theme and layers under fixed entry names, plus the
            // preview under its own stored name.
            assertNotNull(read.getEntry("_project"));
            assertNotNull(read.getEntry("_theme"));
            assertNotNull(read.getEntry("_layers"));
            assertNotNull(read.getEntry(project.getImageName()));
        }
        assertEquals(activity.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportOfProjectWithoutFilesReportsFailure() throws Exception {
        Project project = launchWithProject("Harbour");
        // With the preview image gone, the export reports failure through a toast instead of
        // success.
        activity.deleteFile(project.getImageName());
        rowMenu(0, R.id.ll_item_export);
        answerFileBrowser(new File(activity.getExternalFilesDir(null), "harbour.zip"));
        assertEquals(activity.getString(R.string.export_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importReadsExportedZipIntoNewRow() throws Exception {
        Project project = launchWithProject("Harbour");
        File zip = new File(activity.getExternalFilesDir(null), "harbour.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            // The archive is built directly with exportProject, so this test depends only on the
            // import path of the screen.
            BrushUtils.exportProject(activity, project, true, out);
        }
        activity.findViewById(R.id.ib_add_project).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_import_project).performClick();
        ShadowActivity.IntentForResult request = answerFileBrowser(zip);

        // The import request filters the browser to zip files.
        assertEquals("application/zip", request.intent.getStringExtra("MIMETYPE"));
        assertEquals(2, list().getAdapter().getItemCount());
        Project imported = savedProjects().get(1);
        // An imported project gets the same suffixed name as a duplicate and is appended as a new
        // row.
        assertEquals("Harbour(" + activity.getString(R.string.import_menu) + ")", rowName(1));
        assertEquals(imported.getId(), activity.projects.get(1).getId());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Theme and layers are restored as JSON preferences under the new id, not the exported
        // one.
        Theme theme = new Gson().fromJson(preferences.getString(imported.getId() + "_theme", ""), Theme.class);
        assertEquals("Paper", theme.getName());
        Layer[] layers = new Gson().fromJson(preferences.getString(imported.getId() + "_layers", ""), Layer[].class);
        assertEquals("Layer 1", layers[0].getName());
        // The layer's thumbnail file must be unpacked into internal storage under the name
        // recorded in the layer data.
        assertTrue(new File(activity.getFilesDir(), layers[0].getThumbName()).exists());

        row(1).performClick();
        idle();
        // Opening the imported row starts the editor with the new id.
        assertEquals(imported.getId(), shadowOf(activity).getNextStartedActivity().getLongExtra("project_id", -1));
    }

    @Test
    public void importOfZipWithoutPreviewImageStillAddsRow() throws Exception {
        Project project = launchWithProject("Harbour");
        File full = new File(activity.getCacheDir(), "full.zip");
        try (FileOutputStream out = new FileOutputStream(full)) {
            BrushUtils.exportProject(activity, project, true, out);
        }
        File zip = new File(activity.getExternalFilesDir(null), "harbour.zip");
        // Copies every entry of a full export into a new archive except the preview image.
        try (ZipFile source = new ZipFile(full); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (ZipEntry entry : java.util.Collections.list(source.entries())) {
                if (!entry.getName().equals(project.getImageName())) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    source.getInputStream(entry).transferTo(out);
                }
            }
        }
        activity.findViewById(R.id.ib_add_project).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_import_project).performClick();
        answerFileBrowser(zip);

        assertEquals(2, list().getAdapter().getItemCount());
        // Even without a preview entry, the imported project gets a row and a file on disk under
        // its image name.
        assertTrue(new File(activity.getFilesDir(), savedProjects().get(1).getImageName()).exists());
    }
}
