/*
 * Holds a bitmap with its Matrix and RectF bounds; while onDisk is true, every getBitmap call
 * reads the app-private file fileName through context and decodes it again before returning.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class PersistedBitmap {

    private transient Bitmap bitmap;
    private Matrix matrix;
    private RectF bounds;
    private boolean onDisk;
    private String fileName;
    private Context context;

    public PersistedBitmap(Bitmap bitmap, Matrix matrix, RectF bounds) {

        this.bitmap = bitmap;
        this.matrix = matrix;
        this.bounds = bounds;
    }

    public Bitmap getBitmap() {
        if (onDisk) {
            loadFromFile();
        }
        return bitmap;
    }

    public RectF getBounds() {
        return bounds;
    }

    public boolean isOnDisk() {
        return onDisk;
    }

    public void loadFromFile() {

        try {
            // context and fileName must be set before this runs; a null context throws
            // NullPointerException, which the catches below do not handle.
            FileInputStream fis = context.openFileInput(fileName);
            // The ObjectInputStream constructor first reads a serialization stream header, so the
            // file has to start with one; the bytes after it are copied one at a time until read
            // returns -1.
            ObjectInputStream is = new ObjectInputStream(fis);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                bos.write(b);
            }
            byte[] array = bos.toByteArray();
            // decodeByteArray returns null when the bytes are not a supported image, leaving
            // bitmap null.
            bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
            is.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

}
