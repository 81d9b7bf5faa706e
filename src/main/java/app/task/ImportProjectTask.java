/*
 * Reads a Project from a FileInputStream on a background thread through BrushUtils.importProject,
 * showing a non-cancelable loading dialog first unless silent is set. The result lands in the
 * project field. showResult then runs on the main thread, dismisses the dialog and hands any
 * non-null project to the hosting ProjectsActivity.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;

import app.brush.BrushUtils;
import app.project.Project;

import com.sylelor.sketchbox.sketch.LoadingDialog;
import com.sylelor.sketchbox.sketch.ProjectsActivity;
import com.sylelor.sketchbox.sketch.R;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class ImportProjectTask extends AsyncTask<Context, Void, Boolean> {
    WeakReference contextRef;
    private LoadingDialog dialog;
    private FileInputStream input;
    Project project;
    boolean silent;
    
    public ImportProjectTask(Context context, FileInputStream input, boolean silent) {
        contextRef = new WeakReference(context);
        this.input = input;
        this.silent = silent;
    }
    
    private void dismissDialog() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}		
	}

    private void showStartDialog() {

		showDialog(((Context)contextRef.get()).getResources().getString(R.string.async_import_project));

	}
    private void showDialog(CharSequence text) {
    	// Created on first use and reused for later messages.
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
        // The returned project may be null; the task still returns true, and showResult then adds
        // nothing and shows no message.
        project = BrushUtils.importProject((Context)contextRef.get(), input);
        return true;
    }

    protected void onPostExecute(Boolean result) {
        showResult(result);
    }
    protected void showResult(Boolean result) {
    	try {
    		if(!silent) {
				dismissDialog();
			}
    	} catch (Exception e) {
			
		} 
		finally {
			dialog = null;
			// The cast requires the weakly held Context to be a ProjectsActivity.
			if(project != null) {
				((ProjectsActivity) contextRef.get()).addProject(project);
			}
		}
		
    }
}
