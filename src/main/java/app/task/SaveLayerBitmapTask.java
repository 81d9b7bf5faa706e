/*
 * Writes two bitmaps of a layer into one file under directory on a background thread, then
 * recycles them. The file starts with a 21-byte header: the first PNG's length and the bounds
 * left, top, right and bottom as 4-byte big-endian ints, followed by one visibility byte. The
 * first PNG follows at offset 21, and the second PNG comes right after it.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SaveLayerBitmapTask extends AsyncTask<Context, Void, Void> {
    private String directory;
    private String fileName;
    private Bitmap primaryBitmap;
    private Bitmap secondaryBitmap;
    private boolean visible;
    private Rect bounds;

    /**
     * The second bitmap argument is written first, as primaryBitmap, and the first argument is
     * written after it, as secondaryBitmap.
     */
    public SaveLayerBitmapTask(String directory, Bitmap one, Bitmap two, String fileName, Rect bounds, boolean visible) {
        this.directory = directory;
        this.primaryBitmap = two;
        this.secondaryBitmap = one;
        this.fileName = fileName;
        this.bounds = bounds;
        this.visible = visible;
    }
    
    /**
     * Big-endian split: 258 becomes the bytes 0, 0, 1, 2.
     */
    private byte[] toBytes(int i)
    {
      byte[] result = new byte[4];

      result[0] = (byte) (i >> 24);
      result[1] = (byte) (i >> 16);
      result[2] = (byte) (i >> 8);
      result[3] = (byte) i;

      return result;
    }


    protected Void writeFile(Context... params) {
        try {
            RandomAccessFile raFile = new RandomAccessFile(this.directory + File.separator + this.fileName, "rw");
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            this.primaryBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
            byte[] bArray = bs.toByteArray();
            int offset = 0;
            raFile.seek(0);
            raFile.write(toBytes(bArray.length));
            // offset tracks the write position so the second PNG can be placed after the first;
            // with a 1000-byte first PNG it ends at 1021.
            offset = 0 + 4;
            raFile.seek(4);
            raFile.write(toBytes(this.bounds.left));
            offset += 4;
            raFile.seek(8);
            raFile.write(toBytes(this.bounds.top));
            offset += 4;
            raFile.seek(12);
            raFile.write(toBytes(this.bounds.right));
            offset += 4;
            raFile.seek(16);
            raFile.write(toBytes(this.bounds.bottom));
            offset += 4;
            raFile.seek(20);
            raFile.write(this.visible ? 1 : 0);
            offset++;
            raFile.seek(21);
            raFile.write(bArray);
            offset += bArray.length;
            // Recycled as soon as its bytes are written, which frees its pixel memory before the
            // second bitmap is compressed.
            if (this.primaryBitmap != null) {
                this.primaryBitmap.recycle();
                this.primaryBitmap = null;
            }
            
            bs = new ByteArrayOutputStream();
            // A null secondaryBitmap leaves the file with only the header and the first PNG.
            if (this.secondaryBitmap != null) {
                this.secondaryBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                bArray = bs.toByteArray();
                raFile.seek(offset);
                raFile.write(bArray);
            }
            if (this.secondaryBitmap != null) {
                this.secondaryBitmap.recycle();
                this.secondaryBitmap = null;
            }
            
            raFile.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Void doInBackground(Context[] params) {
        return writeFile(params);
    }

}
