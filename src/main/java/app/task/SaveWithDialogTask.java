/*
 * Saves the whole project on a background thread through BrushUtils.saveProject, optionally behind
 * a non-cancelable loading dialog, and leaves the screen open afterwards. The silent flag decides
 * both whether onPreExecute shows the dialog and whether finishSaving dismisses it, so showing and
 * dismissing stay paired.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.LoadingDialog;

import java.util.ArrayList;

import app.brush.BrushUtils;
import app.drawing.ColorPalette;
import app.drawing.PencilSet;
import app.drawing.Theme;

public class SaveWithDialogTask extends AsyncTask<Context, Void, Boolean> {
    Context context;
    private ArrayList historySteps;
    private ArrayList redoSteps;
    private ArrayList layers;
    private Long projectId;
    private Bitmap preview;
    private Theme theme;
    private PencilSet pencilSet;
    private ColorPalette colorPalette;
    private LoadingDialog dialog;

    /**
     * When true, the save runs with no dialog at any stage.
     */
    private boolean silent;

    public SaveWithDialogTask(Context context, Bitmap preview, ArrayList historySteps,
                              ArrayList redoSteps,
                              ArrayList layers,
                              Theme theme,
                              PencilSet pencilSet,
                              ColorPalette colorPalette,
                              Long projectId, boolean silent
    ) {
        this.context = context;
        this.historySteps = historySteps;
        this.redoSteps = redoSteps;
        this.layers = layers;
        this.projectId = projectId;
        this.preview = preview;
        this.theme = theme;
        this.pencilSet = pencilSet;
        this.colorPalette = colorPalette;
        this.silent = silent;
    }

    private void dismissDialog() {
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    private void showWaitDialog(){
        showDialog( context.getResources().getString(R.string.async_save_project) );
    }

    private void showDialog( CharSequence message ) {
        // The dialog is built once and reused; finishSaving clears the reference in its finally
        // block whichever branch ran.
        if(dialog == null) {
            dialog = new LoadingDialog(context, R.style.RoundedDialog);
            dialog.setCancelable(false);
        }
        dialog.setMessage( message );
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Context...params) {
        // This runs on a worker thread, and the preview bitmap and lists are read exactly as they
        // were passed to the constructor.
        BrushUtils.saveProject(context, preview, historySteps, redoSteps, layers, theme, pencilSet, colorPalette, projectId);
        // Always returns true, and finishSaving does not look at the result it receives.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishSaving(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(!silent){
            showWaitDialog();
        }
    }

    protected void finishSaving(Boolean result) {
        try{
            if(!silent){
                dismissDialog();
            }
        }catch(Exception e){
        }finally {
            // Clearing the reference means a later showDialog call on this task would create a new
            // dialog rather than reuse the dismissed one.
            dialog = null;
        }
    }
}
