/*
 * Reacts to layer panel events by updating the drawing view, the pan menu and files in the app's
 * private files directory. Adding a layer sets it up and activates it 200 ms later through
 * LayerActivateRunnable. Deleting a layer removes it and, after the same delay, activates a
 * neighbour through LayerSelectRunnable. Merging and deleting both remove the layer's thumbnail
 * file and recycle its bitmap, so that Layer object must not be drawn afterwards.
 */
package com.sylelor.sketchbox.sketch;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.Iterator;

import app.drawing.HistoryStep;
import app.drawing.Layer;
import com.sylelor.sketchbox.sketch.menu.PanMenu;

class LayerListenerImpl implements LayerPanel.LayerListener {

    /**
     * Package-private so that the posted runnables can reach mainActivity through this field.
     */
    final MainMenuListener menuListener;


    LayerListenerImpl(MainMenuListener menuListener) {
        this.menuListener = menuListener;
    }


    @Override
    public void onLayerAdded(Layer layer) {
        menuListener.mainActivity.setupLayer(layer);
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new LayerActivateRunnable(this, layer),
                200);
    }


    @Override
    public void onLayerActivated(Layer layer) {
        menuListener.mainActivity.drawingView.setActiveLayer(layer);
    }


    @Override
    public void onLayersChanged() {
        menuListener.mainActivity.drawingView.invalidate();
        PanMenu l = menuListener.mainActivity.panMenu;
        if (l != null)
            l.refresh();
    }


    @Override
    public void onLayerCleared(Layer layer) {
        menuListener.mainActivity.drawingView.clearActiveLayer();
        PanMenu l = menuListener.mainActivity.panMenu;
        if (l != null)
            l.refresh();
    }


    @Override
    public void onLayerMerged(Layer layer, Layer mergeLayer) {
        main activity = menuListener.mainActivity;

        // A null thumbnail name means there is no file to delete. A delete that fails is silent;
        // only a success is logged.
        if (layer.getThumbName() != null) {
            File thumb = new File(activity.getFilesDir(), layer.getThumbName());
            if (thumb.exists() && thumb.delete())
                Log.i("Main", "Layer Thumbnail bitmap deleted.");
        }

        // Delete ALL History related to @layer or @mergeLayer
        Iterator<HistoryStep> shapeSteps = activity.drawingView.extraShapes.iterator();
        // Iterator.remove lets entries be dropped mid-loop without a
        // ConcurrentModificationException. A step leaves extraShapes only if its file existed and
        // was deleted; a step whose file is missing stays in the list. Steps of mergeLayer are
        // purged too, but mergeLayer itself is not removed here.
        while (shapeSteps.hasNext()) {
            HistoryStep shapeStep = shapeSteps.next();
            if (shapeStep.getLayerId() == layer.getLayerId()) {
                final File f = new File(activity.getFilesDir(), shapeStep.getFileName());
                if (f.exists())
                    if (f.delete())
                        shapeSteps.remove();
            } else if (mergeLayer != null && shapeStep.getLayerId() == mergeLayer.getLayerId()) {
                final File f = new File(activity.getFilesDir(), shapeStep.getFileName());
                if (f.exists())
                    if (f.delete())
                        shapeSteps.remove();
            }
        }
        // The same rule applies to items: a step goes only after its file is deleted.
        Iterator<HistoryStep> itemSteps = activity.drawingView.items.iterator();
        while (itemSteps.hasNext()) {
            HistoryStep itemStep = itemSteps.next();
            if (itemStep.getLayerId() == layer.getLayerId()) {
                final File f = new File(activity.getFilesDir(), itemStep.getFileName());
                if (f.exists())
                    if (f.delete())
                        itemSteps.remove();
            } else if (mergeLayer != null && itemStep.getLayerId() == mergeLayer.getLayerId()) {
                final File f = new File(activity.getFilesDir(), itemStep.getFileName());
                if (f.exists())
                    if (f.delete())
                        itemSteps.remove();
            }
        }

        // Once recycled, the bitmap cannot be drawn, so the layer must leave the drawing list
        // right after.
        layer.getBitmap().recycle();
        LayerPanel l = activity.layerPanel;
        // Without a panel, the layer is taken straight out of drawingView.layers, and no
        // invalidate is issued here.
        if (l != null) {
            l.removeLayer(layer);
            activity.drawingView.invalidate();
        } else activity.drawingView.layers.remove(layer);
    }


    @Override
    public void onLayerDeleted(Layer layer) {
        main activity = menuListener.mainActivity;

        if (layer.getThumbName() != null) {
            File thumb = new File(activity.getFilesDir(), layer.getThumbName());
            if (thumb.exists() && thumb.delete())
                Log.i("Main", "Layer Thumbnail bitmap deleted.");
        }

        // History cleanup here goes through the activity helper rather than the inline loops used
        // for merging.
        activity.deleteLayerHistory(layer);

        layer.getBitmap().recycle();
        // The index is captured before removal, so it is the deleted layer's old slot. For
        // example, deleting the layer at index 2 later activates the layer now at index 1.
        int removedIndex = activity.drawingView.layers.indexOf(layer);
        LayerPanel l = activity.layerPanel;
        if (l != null) {
            l.removeLayer(layer);
            activity.drawingView.invalidate();
        } else activity.drawingView.layers.remove(layer);

        // Layer controls update at once; only the selection of a new active layer is deferred.
        activity.updateLayerControls();
        // Select the neighbouring layer once the panel has updated
        new Handler().postDelayed(new LayerSelectRunnable(this, removedIndex),
                200);

        PanMenu p = activity.panMenu;
        if (p != null)
            p.refresh();
    }
}
