/*
 * Flattens the drawing's layers into one PNG, adds it to the device media store and shares it,
 * either straight to a given package or through a system chooser. onPreExecute shows a
 * non-cancelable preparing dialog, doInBackground calls exportAndShare, and onPostExecute calls
 * onShareFinished, which dismisses the dialog and schedules a rate prompt. The context is used for
 * resources, files, permissions and starting activities, and the permission path casts it to
 * Activity. Exceptions during the export are caught and printed, so onPostExecute still runs and
 * the dialog is still dismissed.
 */
package app.task;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import app.brush.BrushUtils;

public class ShareImageTask extends AsyncTask<String, Void, Void> {

    private Context context;
    /**
     * A null package sends the share through a chooser; otherwise the intent is bound to this
     * package and also carries shareText.
     */
    private String targetPackage;
    private String shareText;
    private int width;
    private int height;
    private LoadingDialog dialog;

    @Override
    protected Void doInBackground(String... params) {
        return exportAndShare(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onShareFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showPreparingDialog();
    }

    /**
     * Dismisses whenever a dialog exists, without checking isShowing, and keeps the reference
     * afterwards.
     */
    public void dismissDialog() {
        if(dialog!=null) {
            dialog.dismiss();
        }
    }

    public void showPreparingDialog(){
        showDialog( context.getResources().getString(R.string.wait_preparing) );
    }

    public void showDialog( CharSequence message ) {
        if(dialog == null) {
            dialog = new LoadingDialog(context, R.style.RoundedDialog);
            dialog.setCancelable(false);
        }
        dialog.setMessage( message );
        dialog.show();
    }

    private ArrayList layers;

    public ShareImageTask(Context context, ArrayList layers, int width, int height, String packageName, String shareText){
        this.context = context;
        this.layers = layers;
        this.height = height;
        this.width = width;
        this.targetPackage = packageName;
        this.shareText = shareText;
    }

    protected Void exportAndShare(String...params) {
        try {
            // The bitmap is produced at the width and height given to the constructor and written
            // as PNG at quality 100; PNG is lossless, so the quality value has no effect.
            Bitmap bitmap = BrushUtils.flattenLayers(layers, width, height);
            // A random UUID name keeps each share's temporary file distinct inside the app cache
            // directory.
            File imagePath = new File(context.getCacheDir(), UUID.randomUUID()+".png");

            FileOutputStream fos = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // On API 23+ without write permission, nothing is shared. The rationale dialog appears
            // only when shouldShowRequestPermissionRationale is true; otherwise the task ends
            // silently. context must be an Activity for these casts.
            // From API 33 the app asks for READ_MEDIA_IMAGES instead (BrushUtils.requestStoragePermission).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (((Activity) context).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder permissionAlert = new AlertDialog.Builder(context, R.style.RoundedDialog);
                    permissionAlert.setTitle(R.string.perm_dialog_title);
                    permissionAlert.setMessage(R.string.write_perm_req_dialog_message);
                    // When proceed is tapped, the dialog closes and the activity requests
                    // WRITE_EXTERNAL_STORAGE with request code 12, which its permission result
                    // callback receives.
                    permissionAlert.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                        }
                    });
                    // A dialog is shown from the main thread only.
                    ((Activity) context).runOnUiThread(permissionAlert::show);
                }
            } else {
                // insertImage returns null when the image could not be stored
                String insertedUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), imagePath.getAbsolutePath(), imagePath.getName(), imagePath.getName());
                // Guards Uri.parse against the null that insertImage can return; that case leads
                // to the error toast below.
                Uri uri = insertedUrl != null ? Uri.parse(insertedUrl) : null;
                if (uri != null) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    // The new-task flag lets the share start even when the context is not an
                    // activity.
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setType("image/png");

                    if (this.targetPackage != null) {
                        share.setPackage(this.targetPackage);
                        share.putExtra(Intent.EXTRA_TEXT, shareText);
                        context.startActivity(share);
                    } else {
                        Intent shareIntent = Intent.createChooser(share, context.getResources().getString(R.string.share));
                        // The check runs on the inner share intent, not on the chooser; when no
                        // app can handle an image/png send, nothing is started.
                        if (share.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(shareIntent);
                        }
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.share_error), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onShareFinished(Void result) {
        super.onPostExecute(result);
        dismissDialog();

        // The Handler is created in onPostExecute on the UI thread, so the rate prompt runs there
        // 3000 ms after the dialog is dismissed.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BrushUtils.showRatePrompt(context);
            }
        }, 3000);
    }
}
