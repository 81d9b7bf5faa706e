/*
 * Writes a Project to a caller-supplied FileOutputStream on a background thread through
 * BrushUtils.exportProject. Unless silent is set, a non-cancelable loading dialog is shown first.
 * The Context is held weakly and read back with get() each time a dialog or toast needs it.
 * doInBackground records an IOException in the failed flag, and showResult reads that flag on the
 * main thread after the dialog is dismissed to choose the success or failure toast.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.brush.BrushUtils;
import app.project.Project;

import com.sylelor.sketchbox.sketch.LoadingDialog;
import com.sylelor.sketchbox.sketch.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ExportProjectTask extends AsyncTask<Context, Void, Boolean>{
    WeakReference contextRef;
    private LoadingDialog dialog;
    private boolean silent;
    private boolean overwrite;
    private boolean failed = false;
    private FileOutputStream output;
    private Project project;
    
    /**
     * The stream is only passed on to exportProject; nothing in this class closes it.
     */
    public ExportProjectTask(Context context, Project project, boolean silent, boolean overwrite, FileOutputStream output) {
        contextRef = new WeakReference(context);
        this.project = project;
        this.silent = silent;
        this.overwrite = overwrite;
        this.output = output;
    }
    
    private void dismissDialog() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}		
	}

    private void showStartDialog() {

		showDialog(((Context)contextRef.get()).getResources().getString(R.string.async_export_project));

	}
    private void showDialog(CharSequence text) {
    	// The dialog is built once and reused, and setCancelable(false) keeps back presses from
    	// closing it while the export runs.
    	if(dialog == null) {
    		dialog  = new LoadingDialog((Context)contextRef.get(), R.style.RoundedDialog);
        	dialog.setCancelable(false);
    	}
        dialog.setMessage(text);
        dialog.show();
	}

	@Override
    protected void onPreExecute() {
    	super.onPreExecute();
        if(!silent) {
    		showStartDialog();
    	}
    }
    @Override
    protected Boolean doInBackground(Context... contexts) {
        try {
            // An IOException is logged and marks the export failed; the task still returns true.
            BrushUtils.exportProject((Context)contextRef.get(), project, overwrite, output);
        } catch (IOException e) {
            failed = true;
            e.printStackTrace();
        }
        return true;
    }

    protected void onPostExecute(Boolean result) {
        showResult(result);
    }
    protected void showResult(Boolean result) {
    	try {
    		// silent only suppresses the dialog; a toast is shown in either case.
    		if(!silent) {
				dismissDialog();
			}
    	} catch (Exception e) {
			
		} 
		finally {
			dialog = null;
			if(failed) {
    			Toast.makeText((Context)contextRef.get(), R.string.export_fail, Toast.LENGTH_SHORT).show();
    		} else {
    			Toast.makeText((Context)contextRef.get(), R.string.export_success, Toast.LENGTH_SHORT).show();
    		}
		}
		
    }
}
