/*
 * Activates a layer next to a removed slot and then refreshes the panel adapter, if a panel is
 * present. It needs at least one remaining layer, because List.get throws
 * IndexOutOfBoundsException on an empty list.
 */
package com.sylelor.sketchbox.sketch;

class LayerSelectRunnable implements Runnable {

    private final LayerListenerImpl layerListener;
    private final int index;


    LayerSelectRunnable(LayerListenerImpl layerListener, int index) {
        this.layerListener = layerListener;
        this.index = index;
    }


    @Override
    public void run() {
        // For index n above 0, layers[n-1] is activated; for example, removed slot 3 activates
        // layer 2. Slot 0 activates whichever layer now holds index 0.
        if (index != 0) {
            layerListener.onLayerActivated(layerListener.menuListener.mainActivity.drawingView.layers
                    .get(index - 1));
        } else
            layerListener.onLayerActivated(layerListener.menuListener.mainActivity.drawingView.layers
                    .get(index));

        LayerPanel l = layerListener.menuListener.mainActivity.layerPanel;
        if (l != null)
            l.layerAdapter.refresh();
    }
}
