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

/**
 * Runs BrushUtils.saveProject off the UI thread. A non-cancelable loading dialog is shown unless
 * silent is set.
 */
public class SaveWithDialogTask extends AsyncTask<Context, Void, Boolean> {
    Context context;
    private ArrayList layersA;
    private ArrayList layersB;
    private ArrayList layersC;
    private Long projectId;
    private Bitmap preview;
    private Theme tools;
    private PencilSet document;
    private ColorPalette settings;
    private LoadingDialog dialog;

    /**
     * When silent, the dialog is neither shown nor dismissed.
     */
    private boolean silent;

    public SaveWithDialogTask(Context context, Bitmap preview, ArrayList layersA,
                              ArrayList layersB,
                              ArrayList layersC,
                              Theme tools,
                              PencilSet document,
                              ColorPalette settings,
                              Long projectId, boolean silent
    ) {
        this.context = context;
        this.layersA = layersA;
        this.layersB = layersB;
        this.layersC = layersC;
        this.projectId = projectId;
        this.preview = preview;
        this.tools = tools;
        this.document = document;
        this.settings = settings;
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
        // The dialog is created lazily, once per task.
        if(dialog == null) {
            dialog = new LoadingDialog(context, R.style.RoundedDialog);
            // Not cancelable, so the user cannot dismiss it while the save is running.
            dialog.setCancelable(false);
        }
        dialog.setMessage( message );
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Context...params) {
        BrushUtils.saveProject(context, preview, layersA, layersB, layersC, tools, document, settings, projectId);
        // Always true; a failed save is not reported through the result.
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
        // Any exception from dismissing is swallowed, so this callback never throws. The dialog
        // reference is always cleared in finally.
        try{
            if(!silent){
                dismissDialog();
            }
        }catch(Exception e){
        }finally {
            dialog = null;
        }
    }
}
