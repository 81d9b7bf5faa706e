/*
 * Keeps bitmaps as compressed files named by their keys in one folder. Each successful put
 * rewrites its file, then trims the folder by size, deleting the files with the oldest
 * modification times first until the total fits.
 */
package cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps stored as files of one folder, one file a key. When the folder grows past maxSize bytes
 * the least recently written files go first.
 */
public class ImageDiskCache {

    private final File folder;
    private final long maxSize;
    private final Bitmap.CompressFormat format;
    private final int quality;

    public ImageDiskCache(Context context, String path, long maxSize, Bitmap.CompressFormat format, int quality) {
        this.folder = new File(path);
        this.folder.mkdirs();
        this.maxSize = maxSize;
        this.format = format;
        this.quality = quality;
    }

    public boolean contains(String key) {
        return fileFor(key).exists();
    }

    public void put(String key, Bitmap bitmap) {
        File file = fileFor(key);
        // An existing file for the key is overwritten, which also makes it the newest.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            // A partly written file is removed, so contains and get never see a broken entry.
            file.delete();
            return;
        }
        trim();
    }

    public Bitmap get(String key) {
        File file = fileFor(key);
        // A file that cannot be decoded also gives null.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private File fileFor(String key) {
        return new File(folder, key);
    }

    private void trim() {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Oldest files first. Example: with maxSize 100 and files of 60, 50 and 30 bytes from
        // oldest to newest, the total of 140 drops to 80 after deleting the first file, and the
        // loop stops.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // A single file larger than maxSize is deleted too, even the one just written.
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
