/*
 * Stores a project's states list and a copy of its layers as JSON strings in the default
 * SharedPreferences on a background thread, under keys prefixed with the project id.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.drawing.Layer;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

public class SaveStatesTask extends AsyncTask<Context, Void, Boolean> {
    private Context context;
    private Long projectId;
    private ArrayList states;
    private ArrayList layers = new ArrayList();

    public SaveStatesTask(Context context, ArrayList states, ArrayList layers, Long projectId) {
        this.context = context;
        this.states = states;
        this.layers = layers;
        this.projectId = projectId;
    }

    protected Boolean savePreferences(Context... params) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        String json = new Gson().toJson(this.states);
        // With projectId 42 the key is 42_globalStatesArray; commit writes synchronously, which is
        // allowed on the background thread.
        preferencesEditor.putString(this.projectId + "_globalStatesArray", json);
        preferencesEditor.commit();
        // When layers is null only the states are saved.
        if (this.layers != null) {
            // Gson serializes copies made by Layer's copy constructor, not the caller's Layer
            // objects.
            ArrayList<Layer> newLayers = new ArrayList();
            Iterator it = this.layers.iterator();
            while (it.hasNext()) {
                newLayers.add(new Layer((Layer) it.next()));
            }
            preferencesEditor.putString(this.projectId + "_layers", new Gson().toJson(newLayers));
            preferencesEditor.commit();
        }
        // Returns true whatever commit reports.
        return true;
    }

    @Override
    protected Boolean doInBackground(Context[] params) {
        return savePreferences(params);
    }

}
