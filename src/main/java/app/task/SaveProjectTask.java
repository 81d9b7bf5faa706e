/*
 * Persists a project's undo states off the UI thread. When a layer is given, it also persists that
 * layer's bitmap and the metadata of every layer. States and layer lists go to the default
 * SharedPreferences as Gson JSON under keys prefixed by the project id. The layer bitmap goes to
 * an app-private file whose name is stored on the layer before the layer list is serialized.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import app.drawing.Layer;
import app.drawing.Theme;

public class SaveProjectTask extends AsyncTask<Context, Void, Boolean> {
    private Context context;
    private ArrayList states;
    private Layer layer;
    private ArrayList layers;
    private Long projectId;
    private Theme theme;

    public SaveProjectTask(Context context, ArrayList states, ArrayList layers, Layer layer, Long projectId) {
        this.context = context;
        this.states = states;
        this.layer = layer;
        this.layers = layers;
        this.projectId = projectId;
    }

    @Override
    protected Boolean doInBackground(Context... params)
    {
        // commit writes synchronously, which is acceptable because doInBackground already runs on
        // a worker thread. Keys come from string concatenation, so project id 42 gives
        // "42_globalStatesArray" and a null id gives "null_globalStatesArray".
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String json = new Gson().toJson(states);
        prefsEditor.putString(projectId+"_globalStatesArray", json);
        prefsEditor.commit();

        if(layer!=null) {
            // Do the long running save in here...
            String fileName = String.valueOf(UUID.randomUUID());
            // The random UUID name is assigned before the copy loop below runs, so any copy of
            // this layer is made after the name change.
            layer.setThumbName(fileName);

            FileOutputStream out;
            try {
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(out);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                Log.i("SaveCurrentProjectTask", "Saving layer: "+layer.getName()+", bitmap status: "+layer.getBitmap().isRecycled());
                layer.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                byte[] byteArray = byteStream.toByteArray();
                // The PNG bytes pass through an ObjectOutputStream, so the file begins with that
                // stream's header before the image bytes, and a reader must open it the same way.
                os.write(byteArray, 0, byteArray.length);
                os.close();
                out.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The layers are serialized as fresh copies made by the Layer copy constructor, not as
            // the live objects.
            ArrayList<Layer> copy = new ArrayList<>();
            for(Layer val:(ArrayList<Layer>)layers){
                copy.add(new Layer(val));
            }

            String json2 = new Gson().toJson(copy);
            prefsEditor.putString(projectId+"_layers",json2);
            prefsEditor.commit();
        }

        return true;
    }
}
