/*
 * Lists the saved projects read from ProjectDatabase in a two-column grid and routes each row's
 * actions. Every change edits the projects list and then notifies the adapter, so list indices
 * stay grid positions. The editor, the file browser and the import and export tasks are started
 * for a result, and onActivityResult tells them apart by request code. A return from the editor
 * rereads rows, and a browser answer starts an export or an import task. The database is opened
 * and closed around each single call rather than held open.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.brush.BrushUtils;
import app.drawing.HistoryStep;
import app.drawing.Layer;
import app.drawing.Theme;
import app.project.Project;
import app.project.ProjectDatabase;
import app.task.ExportProjectTask;
import app.task.ImportProjectTask;

/**
 * The launcher: the saved projects as a grid of thumbnails. A row opens the project in the editor;
 * its menu renames, deletes, duplicates, shares or exports it. The add button opens a small menu
 * for a new project or an import.
 */
public class ProjectsActivity extends AppCompatActivity implements ProjectAdapter.ProjectActionListener {

    /**
     * The editor's code is checked first in onActivityResult, whatever the result code; the two
     * browser codes need RESULT_OK and data.
     */
    static final int REQUEST_EDITOR = 9;
    static final int REQUEST_EXPORT = 16;
    static final int REQUEST_IMPORT = 17;

    /**
     * Filled with the display size in onCreate.
     */
    Point screenSize = new Point();
    ProjectDatabase database;
    /**
     * Kept in the same order as the grid rows, since onRename and onActivityResult use its indices
     * as adapter positions.
     */
    List<Project> projects;
    ProjectAdapter adapter;
    private RecyclerView projectList;
    private TextView emptyText;
    /**
     * The project whose export waits for the file browser's answer.
     */
    private Project exportedProject;

    /**
     * All projects are read once, under a single open and close of the database, before the grid
     * is built on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        database = new ProjectDatabase(this);
        projects = new ArrayList<>();
        // A database error leaves the list empty, and the grid then shows the empty-state text.
        try {
            database.open();
            projects.addAll(database.getAllProjects());
            database.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        emptyText = findViewById(R.id.tv_no_projects);
        projectList = findViewById(R.id.rv_projects);
        projectList.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter shares the projects list, so adding to or removing from it is all that a
        // change needs before the adapter is told.
        adapter = new ProjectAdapter(this, projects);
        adapter.setActionListener(this);
        projectList.setAdapter(adapter);
        // Shows the empty-state text at once when no project was read.
        onItemCountChanged(projects.size());
        findViewById(R.id.ib_add_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });
    }

    /**
     * A small menu: a new project opens the form that NewProjectFormListener builds, import
     * opens the file browser.
     */
    void showAddMenu() {
        final Dialog menu = new Dialog(this, R.style.RoundedDialog);
        menu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menu.setContentView(R.layout.add_project_menu);
        // The form is built from one inflated view whose fields are looked up here and passed one
        // by one, together with the menu dialog, a one-element Theme array that starts empty and
        // an int array holding 1.
        View formView = getLayoutInflater().inflate(R.layout.new_project_form, null);
        menu.findViewById(R.id.ll_new_project).setOnClickListener(new NewProjectFormListener(this, formView,
                formView.findViewById(R.id.et_width), formView.findViewById(R.id.et_height),
                formView.findViewById(R.id.sp_unit), formView.findViewById(R.id.sp_dpi),
                formView.findViewById(R.id.sp_scale), formView.findViewById(R.id.sp_preset),
                new Theme[1], new int[]{1}, menu,
                formView.findViewById(R.id.tv_real_width), formView.findViewById(R.id.tv_real_height),
                formView.findViewById(R.id.tv_scaled_width), formView.findViewById(R.id.tv_scaled_height)));
        menu.findViewById(R.id.ll_import_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProjectsActivity.this, FileBrowser.class);
                // The browser is asked for zip files, the format that exports and duplicates are
                // written in.
                intent.putExtra("MIMETYPE", "application/zip");
                // The chosen file comes back in onActivityResult under REQUEST_IMPORT.
                startActivityForResult(intent, REQUEST_IMPORT);
                menu.dismiss();
            }
        });
        menu.show();
    }

    /**
     * The themes the new-project form offers. Each theme's grid origin is the drawable of its
     * thumbnail and its grid spacing the id of its paper (see ThemeAdapter); from the third on
     * they are pro themes.
     */
    ArrayList<Theme> defaultThemes() {
        ArrayList<Theme> themes = new ArrayList<>();
        themes.add(new Theme("Paper", R.drawable.cartesian, 1, Color.WHITE, Color.DKGRAY, true));
        themes.add(new Theme("Blueprint", R.drawable.cartesian, 1, Color.rgb(16, 60, 120), Color.WHITE, false));
        themes.add(new Theme("Canvas", R.drawable.isometric, 2, Color.rgb(240, 232, 210), Color.rgb(90, 70, 50), false));
        themes.add(new Theme("Denim", R.drawable.isometric, 5, Color.rgb(40, 50, 70), Color.rgb(230, 230, 150), false));
        return themes;
    }

    void showGoProDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundedDialog);
        builder.setTitle(R.string.gopro_title);
        builder.setMessage(R.string.gopro_message);
        builder.setPositiveButton(R.string.gopro_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An ACTION_VIEW intent on a market URI opens the store page of the pro package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sylelor.sketchbox.sketch.pro")));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Called when ImportProjectTask has read a project.
     */
    public void addProject(Project project) {
        // The import saved the preview after it made the row: read the row again for the preview's name.
        try {
            // The row is read again around a single open and close; on SQLException the project
            // passed in is added as it came.
            database.open();
            project = database.getProject(project.getId());
            database.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        projects.add(project);
        adapter.addProject(project);
    }

    @Override
    public void onItemClick(View v, Project project) {
        // With isNew false the editor loads the project's saved state from the preferences keys
        // that start with this id.
        Intent intent = new Intent(this, main.class);
        intent.putExtra("isNew", false);
        intent.putExtra("project_id", project.getId());
        intent.putExtra("project_name", project.getName());
        // The editor puts the id in its result; onActivityResult then rereads only that row.
        startActivityForResult(intent, REQUEST_EDITOR);
    }

    /**
     * Removes the row, the database row, the project's files (preview, layers, history steps,
     * named <id>-...) and its preferences (keys <id>_...).
     */
    @Override
    public void onDelete(Project project) {
        // The database row goes first; if deleting it fails the method returns and no file,
        // preference or grid row is touched.
        try {
            database.open();
            database.deleteProject(project.getId());
            database.close();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The layer file names are read from the saved layer list here, before the key sweep below
        // removes that entry.
        String layersJson = preferences.getString(project.getId() + "_layers", "");
        if (!layersJson.isEmpty()) {
            List<Layer> layers = new Gson().fromJson(layersJson, new TypeToken<List<Layer>>() {}.getType());
            for (Layer layer : layers) {
                if (layer.getThumbName() != null) {
                    deleteFile(layer.getThumbName());
                }
            }
        }
        // An empty image name means no preview file was saved, so nothing is deleted for it.
        if (!project.getImageName().isEmpty()) {
            deleteFile(project.getImageName());
        }
        // The undo and redo steps' region files, named by the editor's session, not the project.
        for (String key : new String[] {"_globalStatesArray", "_globalStatesArrayUndo"}) {
            // Both history lists are parsed before the key sweep below removes their entries.
            String stepsJson = preferences.getString(project.getId() + key, "");
            if (!stepsJson.isEmpty()) {
                List<HistoryStep> steps = new Gson().fromJson(stepsJson, new TypeToken<List<HistoryStep>>() {}.getType());
                for (HistoryStep step : steps) {
                    deleteFile(step.getFileName());
                }
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key that starts with the id and an underscore, including those read above,
        // which is why this runs last. For id 1 the prefix is "1_", so keys of project 11
        // ("11_...") are not matched.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(project.getId() + "_")) {
                editor.remove(key);
            }
        }
        editor.apply();
        // Once the last project is gone, onItemCountChanged shows the empty-state text.
        adapter.removeItem(project);
        projects.remove(project);
        onItemCountChanged(projects.size());
    }

    @Override
    public void onRename(Project project) {
        // indexOf matches by equals; a position of -1 or a row scrolled out of view gives no
        // holder, and the rename is then skipped.
        int position = projects.indexOf(project);
        RecyclerView.ViewHolder holder = projectList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            // The rename reuses the row's long-click handler, called on the row's own view.
            new ProjectLongClickListener(adapter, position).onLongClick(holder.itemView);
        }
    }

    /**
     * Sends the project's saved image through the share chooser.
     */
    @Override
    public void onShare(Project project) {
        try {
            // The saved preview is decoded with 4000 x 4000 as the requested size; a null result
            // shares nothing.
            Bitmap image = BrushUtils.decodeSampledInternalFile(this, project.getImageName(), 4000, 4000);
            if (image != null) {
                ArrayList<Layer> layers = new ArrayList<>();
                // A layer draws into its bitmap, and a decoded one is immutable.
                layers.add(new Layer(0, image.copy(Bitmap.Config.ARGB_8888, true), project.getName()));
                // The one layer is exported at the decoded image's own size under the project's
                // name.
                BrushUtils.startExport(this, layers, image.getWidth(), image.getHeight(), null, project.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A copy goes through the same zip as an export and an import, so it holds all that an export
     * holds.
     */
    @Override
    public void onDuplicate(Project project) {
        try {
            // The temporary zip is made in the cache directory; exportProject writes the project
            // into it, and ImportProjectTask reads it back so the copy arrives through addProject.
            File copy = File.createTempFile("duplicate", ".zip", getCacheDir());
            FileOutputStream output = new FileOutputStream(copy);
            BrushUtils.exportProject(this, project, true, output);
            // The output is closed before the import opens its own stream on the same file.
            output.close();
            new ImportProjectTask(this, new FileInputStream(copy), false).execute(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExport(Project project) {
        // Kept until the browser answers, since its result carries only a folder and a file name.
        exportedProject = project;
        Intent intent = new Intent(this, FileBrowser.class);
        // EXTRA_TITLE suggests the file name, e.g. "Garden.zip" for a project named Garden.
        intent.putExtra("EXTRA_TITLE", project.getName() + ".zip");
        startActivityForResult(intent, REQUEST_EXPORT);
    }

    @Override
    public void onItemCountChanged(int count) {
        emptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDITOR) {
            // The editor saved a new preview and maybe a new name: read the row again.
            long id = data == null ? -1 : data.getLongExtra("project_id", -1);
            for (int i = 0; i < projects.size(); i++) {
                if (id == -1 || projects.get(i).getId() == id) {
                    try {
                        database.open();
                        // The row is fetched again by the list's own id, so under id -1 each
                        // project replaces itself.
                        projects.set(i, database.getProject(projects.get(i).getId()));
                        database.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Notifying by index relies on the list order matching the grid.
                    adapter.notifyItemChanged(i);
                }
            }
        } else if (resultCode == RESULT_OK && data != null) {
            // FileBrowser returns the directory under "folder" and the name under "file".
            File file = new File(data.getStringExtra("folder"), data.getStringExtra("file"));
            try {
                if (requestCode == REQUEST_EXPORT && exportedProject != null) {
                    // file.exists() tells the export task whether a file was already there; Java
                    // evaluates arguments left to right, so this check runs before the
                    // FileOutputStream creates the file.
                    new ExportProjectTask(this, exportedProject, false, file.exists(), new FileOutputStream(file)).execute(this);
                } else if (requestCode == REQUEST_IMPORT) {
                    // An imported zip reaches the grid through addProject once the task has read
                    // it.
                    new ImportProjectTask(this, new FileInputStream(file), false).execute(this);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
