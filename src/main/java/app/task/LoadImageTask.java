/*
 * Decodes the image at a Uri into a Bitmap scaled to half the display size, showing an
 * indeterminate ProgressDialog from onPreExecute until onPostExecute dismisses it. The decoded
 * bitmap, or null on failure, is the task's result.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import app.brush.BrushUtils;

import com.sylelor.sketchbox.sketch.R;

import java.io.IOException;

public class LoadImageTask extends AsyncTask<Uri, Void, Bitmap> {
	private ProgressDialog progress;
	Context context;

	public LoadImageTask(Context context) {
		this.context = context;
	}

	public void dismissProgress() {
		if (progress != null)
			progress.dismiss();
	}

	@Override
	protected Bitmap doInBackground(Uri... uri) {
		// Only the first Uri is used; calling execute with none throws
		// ArrayIndexOutOfBoundsException here.
		Uri imageUri = uri[0];
		DisplayMetrics metrics = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		Bitmap bmp = null;
		try {
			
			// The target size is half of each screen dimension, so a 1080x1920 display asks for
			// 540x960.
			bmp = BrushUtils.loadScaledBitmap(context, imageUri,
					(metrics.widthPixels / 2), (metrics.heightPixels / 2),
					metrics);
			if (bmp == null) {
				// Toasts can only be shown from a thread with a looper
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context.getApplicationContext(),
								R.string.problem_intenet, Toast.LENGTH_SHORT).show();
					}
				});
			}

		} catch (IOException e) {
			// An IOException is only logged, so the task returns null without showing the toast.
			e.printStackTrace();
		}
		return bmp;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showLoading();
	}

	protected void onPostExecute(Bitmap bmp) {
		super.onPostExecute(bmp);
		dismissProgress();
	}
	
	public void showLoading() {
		showMessage("Hold on, please...opening");
	}

	public void showMessage(CharSequence text) {
		// The dialog is created once and reused.
		if (progress == null) {
			progress = new ProgressDialog(context);
			progress.setIndeterminate(true);
		}
		progress.setMessage(text);
		progress.show();

	}
}
