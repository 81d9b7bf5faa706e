/*
 * Fills the bitmaps of an existing list of Layer objects from their thumbnail files in app-private
 * storage on a background thread, behind an indeterminate ProgressDialog. While loading it
 * remembers the active layer. deliverResult then passes that layer to the main.LayerListener on
 * the main thread before dismissing the dialog. The layers list is shared with the caller, and its
 * Layer objects are changed in place.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.os.AsyncTask;

import app.drawing.Layer;

import com.sylelor.sketchbox.sketch.main;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class LoadLayersTask extends AsyncTask<String, Void, Void> {
    private ProgressDialog progress;
    /**
     * Held weakly; a layer is skipped when the Context has been collected by the time that layer
     * is reached.
     */
    private WeakReference contextRef;
    private final ArrayList layers;
    private Layer selectedLayer;
    private main.LayerListener listener;
    
    public LoadLayersTask(main.LayerListener layerListener, ArrayList layers, Context context) {
        this.layers = layers;
        this.listener = layerListener;
        this.contextRef = new WeakReference(context);
    }
    
    private void dismissProgress() {
        if (this.progress != null) {
            this.progress.dismiss();
        }
    }

    private void showProgress() {
        if (this.progress == null) {
            Context context = (Context)this.contextRef.get();
            if (context != null) {
                this.progress = new ProgressDialog(context);
                this.progress.setIndeterminate(true);
            }
        }
        this.progress.setMessage("Hold on, please...opening");
        this.progress.show();
    }
    
    protected Void loadLayers(String... params) {
        if (this.layers != null) {
            Iterator layerIterator = this.layers.iterator();
            while (layerIterator.hasNext()) {
                Layer layer = (Layer) layerIterator.next();
                try {
                    Context context = (Context) this.contextRef.get();
                    if (context != null) {
                        // The ObjectInputStream first reads the stream header an
                        // ObjectOutputStream writes, so the decoder then sees the image bytes that
                        // follow, which is the layout SaveBitmapTask produces.
                        FileInputStream fileInputStream = context.openFileInput(layer.getThumbName());
                        ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                        Options opt = new Options();
                        // A mutable bitmap is required because a Canvas cannot be built on an
                        // immutable one.
                        opt.inMutable = true;
                        layer.setBitmap(BitmapFactory.decodeStream(objectInputStream, null, opt));
                        // A file that does not decode leaves no bitmap; main.onLayersLoaded gives the layer a blank one.
                        if (layer.getBitmap() != null) {
                            layer.setCanvas(new Canvas(layer.getBitmap()));
                        }
                        objectInputStream.close();
                        fileInputStream.close();
                    }
                } catch (IOException | OutOfMemoryError e) {
                    // An IOException or OutOfMemoryError only skips this layer's bitmap; the loop
                    // goes on to the remaining layers.
                    e.printStackTrace();
                }
                // Checked even when loading failed. If several layers are active the last one
                // wins, and if none is active selectedLayer stays null.
                if (layer.isActive()) {
                    this.selectedLayer = layer;
                }
            }
        }
        
        return null;
    }
    
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress();
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        deliverResult(result);
    }
    protected void deliverResult(Void result) {
        listener.onLayersLoaded(this.selectedLayer);
        dismissProgress();
    }
    @Override
    protected Void doInBackground(String[] params) {
        return loadLayers(params);
    }

}
