/*
 * Builds the layer side panel as a vertical strip: a scrolling list of layer rows fills the
 * leftover height, with a row of two buttons beneath it. Two lists are kept, the caller's layers
 * and the adapter's own layers, and every insert, remove and update here writes both so that row
 * positions keep matching indices in the caller's list. Row events arrive from LayerAdapter
 * through the adapter-side listener methods below and are passed on, mostly unchanged, to the
 * panel's own LayerListener.
 */
package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import app.drawing.Layer;
import app.touch.PencilTouchCallback;

/**
 * The layer panel at the right edge of the editor: the layers top first, the background last. A
 * tap activates a layer, a tap on the active one opens its menu; a drag reorders, a swipe deletes;
 * the buttons add a layer and clear the active one. The panel keeps the view's list of layers in
 * the adapter's order and reports every change through its LayerListener.
 */
public class LayerPanel extends LinearLayout implements LayerAdapter.LayerListener {

    public interface LayerListener {
        void onLayerAdded(Layer layer);

        void onLayerActivated(Layer layer);

        void onLayerCleared(Layer layer);

        void onLayersChanged();

        void onLayerMerged(Layer layer, Layer mergeLayer);

        void onLayerDeleted(Layer layer);
    }

    private final main activity;
    private final LayerListener listener;
    /** The view's own list of layers. */
    private final ArrayList<Layer> layers;
    /**
     * Pixel size of the bitmaps made for new layers and of the full-layer selection rectangle.
     */
    private final int layerWidth;
    private final int layerHeight;
    final LayerAdapter layerAdapter;

    public LayerPanel(main activity, LayerListener listener, ArrayList layers, int width, int height) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.layers = layers;
        this.layerWidth = width;
        this.layerHeight = height;
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.menu_background);
        // 135 dp wide, as the add menu slides it in.
        setLayoutParams(new ViewGroup.LayoutParams((int) (135 * getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The layer menu takes the position and height of the list, the first child of the frame.
        RecyclerView layerRecycler = new RecyclerView(activity);
        layerRecycler.setLayoutManager(new LinearLayoutManager(activity));
        layerAdapter = new LayerAdapter(activity, layers);
        layerAdapter.setListener(this);
        layerRecycler.setAdapter(layerAdapter);
        // Drag and swipe on rows go through LayerTouchCallback, which hands the adapter to its
        // base class.
        new ItemTouchHelper(new LayerTouchCallback()).attachToRecyclerView(layerRecycler);
        FrameLayout listFrame = new FrameLayout(activity);
        listFrame.addView(layerRecycler, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 lets the list take all the height that the button row below
        // leaves free.
        addView(listFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(activity);
        addButton(buttons, R.drawable.ic_plus, R.string.add_layer, new OnClickListener() {
            @Override
            public void onClick(View v) {
                addLayer();
            }
        });
        addButton(buttons, R.drawable.ic_delete, R.string.clear_layer, new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearActiveLayer();
            }
        });
        addView(buttons);
    }

    private void addButton(LinearLayout row, int icon, int description, OnClickListener action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setContentDescription(getResources().getString(description));
        button.setBackgroundResource(R.drawable.button_2state);
        button.setOnClickListener(action);
        // getDimension gives pixels as a float. The cast drops the fraction, and the same value is
        // used for both sides, so the buttons are square.
        int size = (int) getResources().getDimension(R.dimen.icon_width);
        row.addView(button, new LayoutParams(size, size));
    }

    /** A new empty layer goes on top and becomes active. */
    void addLayer() {
        // The name is the layer string, a space and the ID, so ID 4 gives that string followed by
        // 4. The bitmap is a new ARGB_8888 of the panel's layer size.
        int id = activity.drawingView.getLayerIDCounter();
        insertLayer(0, new Layer(id, Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888),
                getResources().getString(R.string.layer) + " " + id));
    }

    private void insertLayer(int index, Layer layer) {
        // The caller's list changes first, then the adapter's at the same index, and the listener
        // is told last, so it already finds the layer in both lists.
        layers.add(index, layer);
        layerAdapter.layers.add(index, layer);
        layerAdapter.refresh();
        listener.onLayerAdded(layer);
    }

    private void clearActiveLayer() {
        // Only the first active layer is handled. When none is active, nothing happens.
        for (Layer layer : layers) {
            if (layer.isActive()) {
                if (layer.isLocked()) {
                    Toast.makeText(getContext(), R.string.layer_is_locked, Toast.LENGTH_SHORT).show();
                } else {
                    listener.onLayerCleared(layer);
                }
                return;
            }
        }
    }

    /** The layer leaves the view and the panel. */
    void removeLayer(Layer layer) {
        // Removal is by equality from both lists, and no listener is told here. A layer that is
        // not present leaves both lists as they are.
        layers.remove(layer);
        layerAdapter.layers.remove(layer);
        layerAdapter.refresh();
    }

    /** The rows follow the view's layers again (thumbnails, order, the active one). */
    void update() {
        // The lists compare element by element, so a change of order alone triggers the copy.
        // Refresh runs either way, so thumbnails and the active mark redraw.
        if (!layerAdapter.layers.equals(layers)) {
            layerAdapter.layers.clear();
            layerAdapter.layers.addAll(layers);
        }
        layerAdapter.refresh();
    }

    // ---- LayerAdapter.LayerListener ----

    @Override
    public void setLayerLocked(Layer layer, boolean locked) {
        // Only the layer's flag changes. Unlike visibility, no listener call follows.
        layer.setLocked(locked);
    }

    @Override
    public void setLayerVisible(Layer layer, boolean visible) {
        layer.visible = visible;
        listener.onLayersChanged();
    }

    /** The copy goes right above the layer, with its pixels, opacity and visibility. */
    @Override
    public void onLayerDuplicate(Layer layer) {
        int id = activity.drawingView.getLayerIDCounter();
        Layer copy = new Layer(id, layer.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
                getResources().getString(R.string.layer) + " " + id);
        copy.setOpacity(layer.getOpacity());
        copy.visible = layer.visible;
        // Lists run top first, so inserting at the layer's own index pushes it down one and puts
        // the copy above it: at index 2 the copy takes 2 and the original moves to 3. A layer not
        // in the list gives -1, which max turns into the top slot.
        insertLayer(Math.max(layers.indexOf(layer), 0), copy);
    }

    /** The whole layer is taken into the selection frame, to copy and paste it. */
    @Override
    public void onLayerCopy(Layer layer) {
        listener.onLayerActivated(layer);
        Path all = new Path();
        // The rectangle spans the whole layer from 0,0 to its width and height. The layer is
        // activated before the panels close and the selection is set.
        all.addRect(0, 0, layerWidth, layerHeight, Path.Direction.CW);
        activity.closePanels();
        activity.setSelection(all, 1);
    }

    @Override
    public void onLayerRemove(Layer layer) {
        listener.onLayerDeleted(layer);
    }

    @Override
    public void onLayerClick(View itemView, Layer layer) {
        listener.onLayerActivated(layer);
    }

    @Override
    public void onLayerMoved(int from, int to) {
        // Only the caller's list is swapped here. from and to are adapter positions, which match
        // its indices while the two lists are kept in step, so dragging row 1 to row 2 exchanges
        // those two entries.
        Collections.swap(layers, from, to);
        listener.onLayersChanged();
    }

    @Override
    public void onLayerMerge(Layer layerTop, Layer layerBottom) {
        listener.onLayerMerged(layerTop, layerBottom);
    }

    /** A layer took the pixels of merged ones: it becomes the active layer. */
    @Override
    public void onLayerChanged(Layer layer) {
        listener.onLayerActivated(layer);
        listener.onLayersChanged();
        layerAdapter.refresh();
    }

    /** Rows are dragged up or down and swiped sideways; the background row stays. */
    private class LayerTouchCallback extends PencilTouchCallback {
        LayerTouchCallback() {
            super(layerAdapter);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows of view type 2 get no movement flags, so they can neither be dragged nor
            // swiped.
            if (viewHolder.getItemViewType() == 2) {
                return 0;
            }
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }
    }
}
