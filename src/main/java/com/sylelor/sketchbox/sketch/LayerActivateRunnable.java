/*
 * A deferred step that makes a layer active and then refreshes the layer panel's adapter, if a
 * panel is present. LayerListenerImpl.onLayerAdded posts it after a delay.
 */
package com.sylelor.sketchbox.sketch;

import app.drawing.Layer;

class LayerActivateRunnable implements Runnable {

    private final LayerListenerImpl layerListener;
    private final Layer layer;


    LayerActivateRunnable(LayerListenerImpl layerListener, Layer layer) {
        this.layerListener = layerListener;
        this.layer = layer;
    }


    @Override
    public void run() {
        layerListener.onLayerActivated(layer);
        LayerPanel p = layerListener.menuListener.mainActivity.layerPanel;

        // layerPanel can be null when no panel is shown, and in that case only the activation
        // happens.
        if (p != null)
            p.layerAdapter.refresh();
    }
}
