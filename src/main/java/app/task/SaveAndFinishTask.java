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

/**
 * Saves the project, then sets RESULT_OK with resultIntent and finishes the activity. The wait
 * dialog is always shown.
 */
public class SaveAndFinishTask extends AsyncTask<Context, Void, Boolean> {
    Context context;
    private ArrayList layersA;
    private ArrayList layersB;
    private ArrayList layersC;
    private Long projectId;
    private Bitmap resultPreview;
    private Theme tools;
    private PencilSet document;
    private ColorPalette settings;
    private LoadingDialog dialog;
    private Bitmap preview;
    private Intent resultIntent;

    /**
     * context must be a main activity. Otherwise the cast in finishSaving throws, the exception is
     * swallowed, and the activity is neither given a result nor finished.
     */
    public SaveAndFinishTask(Context context, Bitmap resultPreview, ArrayList layersA,
                             ArrayList layersB,
                             ArrayList layersC,
                             Theme tools,
                             PencilSet document,
                             ColorPalette settings,
                             Long projectId,
                             Intent resultIntent
    ) {
        this.context = context;
        this.layersA = layersA;
        this.layersB = layersB;
        this.layersC = layersC;
        this.projectId = projectId;
        this.resultPreview = resultPreview;
        this.tools = tools;
        this.document = document;
        this.settings = settings;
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
        if(dialog == null) {
            dialog = new LoadingDialog(context, R.style.RoundedDialog);
            dialog.setCancelable(false);
        }
        dialog.setMessage( message );
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Context...params) {
        // The return value is ignored, and finishSaving sets RESULT_OK regardless of the save
        // outcome.
        BrushUtils.saveProject(context, resultPreview, layersA, layersB, layersC, tools, document, settings, projectId);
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
        try{
            // The dialog is dismissed before finish() so it does not stay attached to the
            // finishing activity's window.
            dismissDialog();
            ((main)context).setResult(Activity.RESULT_OK, resultIntent);
            ((main)context).finish();
        }catch(Exception e){
        }finally {
            // Cleared even if dismissing or finishing threw.
            dialog = null;
        }
    }
}
