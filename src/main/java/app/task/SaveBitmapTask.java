/*
 * Compresses a Bitmap to PNG, writes it into a private app file named by fileName on a background
 * thread, then recycles the bitmap.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class SaveBitmapTask extends AsyncTask<Context, Void, Void> {
    private Bitmap bitmap;
    private Context context;
    private String fileName;

    public SaveBitmapTask(Context context, Bitmap bitmap, String fileName) {
        this.context = context;
        this.bitmap = bitmap;
        this.fileName = fileName;
    }

    protected Void saveBitmap(Context... params) {
        try {
            // MODE_PRIVATE replaces any existing file.
            FileOutputStream fileOutputStream = this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
            // The bytes are framed by ObjectOutputStream, so reading them back needs an
            // ObjectInputStream, as LoadLayersTask uses.
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
            byte[] bArray = bs.toByteArray();
            outputStream.write(bArray, 0, bArray.length);
            outputStream.close();
            fileOutputStream.close();
            // Recycled only after a successful write; the caller must not draw with the bitmap
            // once the task has run.
            this.bitmap.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Void doInBackground(Context[] params) {
        return saveBitmap(params);
    }

}
