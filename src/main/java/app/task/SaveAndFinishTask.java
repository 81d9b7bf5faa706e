/*
 * Saves the whole drawing project on a background thread behind a non-cancelable loading dialog,
 * then closes the hosting screen with RESULT_OK and the supplied result intent. onPreExecute shows
 * the dialog on the UI thread, doInBackground passes every captured field to
 * BrushUtils.saveProject, and onPostExecute calls finishSaving to dismiss the dialog and finish.
 * The context serves both for resources and as the screen to finish, so it has to be a main
 * instance.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.main;
import com.sylelor.sketchbox.sketch.LoadingDialog;

import java.util.ArrayList;

import app.brush.BrushUtils;
import app.drawing.ColorPalette;
import app.drawing.PencilSet;
import app.drawing.Theme;

public class SaveAndFinishTask extends AsyncTask<Context, Void, Boolean> {
    Context context;
    private ArrayList historySteps;
    private ArrayList redoSteps;
    private ArrayList layers;
    private Long projectId;
    private Bitmap resultPreview;
    private Theme theme;
    private PencilSet pencilSet;
    private ColorPalette colorPalette;
    private LoadingDialog dialog;
    private Bitmap preview;
    private Intent resultIntent;

    /**
     * Keeps the passed references as they are; the lists and bitmap are read later on the worker
     * thread during saveProject.
     */
    public SaveAndFinishTask(Context context, Bitmap resultPreview, ArrayList historySteps,
                             ArrayList redoSteps,
                             ArrayList layers,
                             Theme theme,
                             PencilSet pencilSet,
                             ColorPalette colorPalette,
                             Long projectId,
                             Intent resultIntent
    ) {
        this.context = context;
        this.historySteps = historySteps;
        this.redoSteps = redoSteps;
        this.layers = layers;
        this.projectId = projectId;
        this.resultPreview = resultPreview;
        this.theme = theme;
        this.pencilSet = pencilSet;
        this.colorPalette = colorPalette;
        this.resultIntent = resultIntent;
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
        // The dialog is built once per task and then reused; finishSaving nulls it, so a later
        // showDialog would build a fresh one.
        if(dialog == null) {
            dialog = new LoadingDialog(context, R.style.RoundedDialog);
            dialog.setCancelable(false);
        }
        dialog.setMessage( message );
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Context...params) {
        BrushUtils.saveProject(context, resultPreview, historySteps, redoSteps, layers, theme, pencilSet, colorPalette, projectId);
        // Always reports success, and finishSaving does not branch on the value.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishSaving(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showWaitDialog();
    }

    protected void finishSaving(Boolean result) {
        if(preview!=null){
            preview.recycle();
            preview = null;
        }
        // If context is not a main, the cast throws and the catch drops the exception, so the
        // screen is not finished; the finally block still clears the dialog reference.
        try{
            dismissDialog();
            ((main)context).setResult(Activity.RESULT_OK, resultIntent);
            ((main)context).finish();
        }catch(Exception e){
        }finally {
            dialog = null;
        }
    }
}
