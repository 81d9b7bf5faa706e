/*
 * Feeds a RecyclerView of drawing layers, kept in the adapter's own list ordered top to bottom
 * with the layer named "background" at the last index. Each row shows a thumbnail composited over
 * the background, plus visibility and lock buttons. Button taps, row clicks, drags and swipes
 * become LayerListener calls instead of changing layers here. Clicking the active layer or the
 * background opens a LayerMenu, whose flatten and merge-down actions draw bitmaps directly before
 * notifying the listener. The menu view is held by the hosting activity cast to main, so one menu
 * is attached at a time, and setListener must be called before the row buttons or menu actions are
 * used.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.sylelor.sketchbox.sketch.widgets.SquareImageView;
import touch.ItemTouchAdapter;
import touch.ItemTouchViewHolder;
import app.brush.BrushUtils;
import app.drawing.Layer;

import java.util.ArrayList;
import java.util.Collections;

public class LayerAdapter extends RecyclerView.Adapter implements ItemTouchAdapter, View.OnClickListener {

    /**
     * Holds the same Layer objects as the constructor argument but in a separate list, so
     * positions, the background lookup at size() - 1 and the swaps in onItemMove all refer to this
     * list.
     */
    final ArrayList<Layer> layers = new ArrayList<>();
    public Context context;
    /**
     * Dereferenced without a null check by the row buttons and menu actions; only onClick checks
     * it.
     */
    private LayerListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast holds for both row types.
        bindHolder((LayerViewHolder) viewHolder, position);
    }

    /**
     * Callbacks through which the adapter asks its owner to lock, hide, remove, copy, duplicate,
     * select, reorder or merge layers.
     */
    public interface LayerListener {

        void setLayerLocked(Layer layer, boolean locked);

        void setLayerVisible(Layer layer, boolean visible);

        void onLayerDuplicate(Layer layer);

        void onLayerCopy(Layer layer);

        void onLayerRemove(Layer layer);

        void onLayerClick(View itemView, Layer layer);

        void onLayerMoved(int from, int to);

        void onLayerMerge(Layer layerTop, Layer layerBottom);

        void onLayerChanged(Layer layer);
    }

    /**
     * Takes a raw list whose elements are read as Layer objects; bindHolder and onItemMove expect
     * the last one to be the background.
     */
    LayerAdapter(Context context, ArrayList layers) {
        this.layers.addAll(layers);
        this.context = context;
    }

    /**
     * Row view whose handlers read the Layer from the item view's tag, so they act on the layer
     * currently bound, not the one present when the holder was created.
     */
    public class LayerViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        // get references to view objects in the
        // item layout
        public final SquareImageView thumbnail;
        public final ImageButton visibilityButton;
        public final ImageButton lockButton;


        public LayerViewHolder(final View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_paper_thumb_or);

            visibilityButton = itemView.findViewById(R.id.ib_layer_visible);
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleVisibility(v, (Layer) itemView.getTag());
                }
            });

            lockButton = itemView.findViewById(R.id.ib_layer_locked);
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLock(v, (Layer) itemView.getTag());
                }
            });
        }

        /**
         * Asks the listener for the opposite of the current state and swaps the icon at once,
         * without waiting for a rebind; a locked layer gets setLayerLocked(layer, false) and the
         * open-lock icon.
         */
        private void toggleLock(View v, Layer layer) {
            if (layer.isLocked()) {
                listener.setLayerLocked(layer, false);
                ((ImageButton) v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_action_lock_open));
            } else {
                listener.setLayerLocked(layer, true);
                ((ImageButton) v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_action_lock));
            }
        }

        /**
         * Same pattern as toggleLock: a visible layer is asked to hide and shows the
         * visibility-off icon, a hidden one is asked to show.
         */
        private void toggleVisibility(View v, Layer layer) {
            if (layer.isVisible()) {
                listener.setLayerVisible(layer, false);
                ((ImageButton) v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_action_visibility_off));
            } else {
                listener.setLayerVisible(layer, true);
                ((ImageButton) v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_action_visibility));
            }
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * Fills one row: composites the thumbnail, stores the layer in the tag, highlights the active
     * layer in blue and picks both icons from the layer's current state.
     */
    public void bindHolder(LayerViewHolder holder, int position) {
        final Layer layer = layers.get(position);

        // thumbnail of the layer drawn over the background layer
        Bitmap mergedThumbnail = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        Canvas canvasThumb = new Canvas(mergedThumbnail);
        canvasThumb.drawColor(Color.TRANSPARENT);
        // The background, read from the last index, is drawn first so the layer previews on top of
        // it; for the background row itself the same bitmap is drawn twice.
        canvasThumb.drawBitmap(BrushUtils.scaleAndCropSquare(layers.get(layers.size() - 1).getBitmap(), 160), 0, 0, new Paint());
        canvasThumb.drawBitmap(BrushUtils.scaleAndCropSquare(layer.getBitmap(), 160), 0, 0, new Paint());
        holder.thumbnail.setImageBitmap(mergedThumbnail);

        // onClick and both button handlers read the layer back from this tag.
        holder.itemView.setTag(layer);

        // Set selection color
        if (layer.isActive()) {
            holder.itemView.setBackgroundColor(Color.BLUE);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (!layer.isVisible()) {
            holder.visibilityButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_action_visibility_off));
        } else {
            holder.visibilityButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_action_visibility));
        }

        if (layer.isLocked()) {
            holder.lockButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_action_lock));
        } else {
            holder.lockButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_action_lock_open));
        }
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayerViewHolder holder = null;

        // create a new view
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler_layer, parent, false);
            holder = new LayerViewHolder(v);
            v.setOnClickListener(this);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler_layer_back, parent, false);
            holder = new LayerViewHolder(v);
            v.setOnClickListener(this);
        }

        return holder;
    }

    /**
     * Detaches any menu already open, builds one for this layer and positions it beside the layers
     * panel.
     */
    void showLayerMenu(final Layer layer) {
        // Show edit / copy menu
        if (((main)context).getLayerMenu() != null) {
            ((main)context).getMainLayout().removeView(((main)context).getLayerMenu());
            ((main)context).setLayerMenu(null);
        }

        // The background gets a menu with an empty LayerMenuNullListener, so none of the callbacks
        // below are wired for it.
        if (!layer.getName().equals("background")) {

            LayerMenu.LayerMenuListener menuListener = new LayerMenu.LayerMenuListener() {

                @Override
                public void onFlatten(Layer l) {

                    // Locked layers are refused with a toast here and in remove, copy and
                    // merge-down; duplicate has no such check.
                    if (l.isLocked()) {
                        Toast.makeText(context, R.string.layer_is_locked, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The count is read once, so the number of passes is fixed before any listener
                    // call; with [top, middle, background] there is one pass.
                    int layersSize = layers.size();

                    try {
                        // The flat bitmap takes the first layer's dimensions, so every layer is
                        // drawn at 0,0 into a canvas of that size.
                        Bitmap flat = Bitmap.createBitmap(layers.get(0).getBitmap().getWidth(), layers.get(0).getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas flatCanvas = new Canvas(flat);
                        Paint p = new Paint();

                        // merge every layer above the background into one bitmap
                        for (int i = 0; i < layersSize - 2; i++) {
                            // Each pass reads the element just above the background at that
                            // moment, draws it at its own opacity and hands it to onLayerMerge
                            // with no target layer.
                            p.setAlpha(layers.get(layers.size() - 2).getOpacity());
                            flatCanvas.drawBitmap(layers.get(layers.size() - 2).getBitmap(), 0, 0, p);

                            listener.onLayerMerge(layers.get(layers.size() - 2), null);
                            notifyDataSetChanged();
                        }

                        // The first layer is drawn last, so it ends up on top of the merged
                        // content.
                        p.setAlpha(layers.get(0).getOpacity());
                        flatCanvas.drawBitmap(layers.get(0).getBitmap(), 0, 0, p);

                        // the first layer gets the merged bitmap at full opacity
                        layers.get(0).getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        layers.get(0).getCanvas().drawBitmap(flat, 0, 0, new Paint());
                        layers.get(0).setOpacity(255);

                        listener.onLayerChanged(layers.get(0));
                        flat.recycle();


                    }catch (OutOfMemoryError error){
                        // On allocation failure the trace is printed and the action ends quietly,
                        // with no toast.
                        error.printStackTrace();
                    }

                }

                @Override
                public void onRemove(Layer l) {
                    // Remove layer onClick
                    if (l.isLocked()) {
                        Toast.makeText(context, R.string.layer_is_locked, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    listener.onLayerRemove(l);
                }

                @Override
                public void onCopy(Layer l) {

                    if (l.isLocked()) {
                        Toast.makeText(context, R.string.layer_is_locked, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    listener.onLayerCopy(l);
                }

                @Override
                public void onMergeDown(Layer l) {
                    // Merge into the layer below unless that one is the background.

                    if (l.isLocked()) {
                        Toast.makeText(context, R.string.layer_is_locked, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Example: in [a, b, background], merging a paints a onto b at a's opacity,
                    // then tells the listener and rebinds; merging b does nothing.
                    if (!layers.get(layers.indexOf(l) + 1).getName().equals("background")) {
                        Paint p = new Paint();
                        p.setAlpha(l.getOpacity());
                        // Taken before the merge removes l from the list.
                        Layer below = layers.get(layers.indexOf(l) + 1);
                        below.getCanvas().drawBitmap(l.getBitmap(), 0, 0, p);
                        listener.onLayerMerge(l, below);
                        listener.onLayerChanged(below);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onDuplicate(Layer l) {
                    listener.onLayerDuplicate(l);
                }


            };

            ((main) context).setLayerMenu(new LayerMenu(context, menuListener, layer));
        }else{
            ((main) context).setLayerMenu(new LayerMenu(context, new LayerMenu.LayerMenuNullListener() {
            }, layer));
        }
        // set the position of the menu based on the
        // position inside the activity


        View v = ((FrameLayout) ((main) context).getLayersPanel().getChildAt(0)).getChildAt(0);

        // Window coordinates of the first child of the panel's first FrameLayout anchor the menu;
        // it is placed at the same y and given that view's height.
        int[] viewCoords = new int[2];
        v.getLocationInWindow(viewCoords);
        int viewX = viewCoords[0];
        int viewY = viewCoords[1];

        // Height of view
        final int viewHeight = v.getHeight();

        ((main) context).getMainLayout().addView(((main) context).getLayerMenu());

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // the size of the menu
        float menuSize = 256 * (dm.densityDpi / 160f);
        // menuSize converts 256 dp to pixels, 768 px at 480 dpi; the menu sits left of the anchor
        // when it fits, else it is centred, e.g. (1080 - 768) / 2 = 156 on a 1080 px wide screen.
        float x = (viewX - menuSize) > 0 ? viewX - menuSize : ((size.x - menuSize) / 2);

        ((main) context).getLayerMenu().setX(x);
        ((main) context).getLayerMenu().setY(viewY);
        ((main) context).getLayerMenu().getLayoutParams().height = viewHeight;
        Animation fadeIn = AnimationUtils.loadAnimation(context,
                R.anim.fade_in_anim_fast);
        ((main) context).getLayerMenu().startAnimation(fadeIn);

    }

    /** Rebinds every row: thumbnails, the active highlight and the icons follow the layers. */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setListener(LayerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // the background layer stays at the bottom
        if (fromPosition == layers.size() - 1 ||
                toPosition == layers.size() - 1) {
            return false;
        }


        // Drags from or onto the last index were rejected above; swap exchanges just the two
        // entries, which for adjacent rows equals a move, and the listener gets the same two
        // indices.
        Collections.swap(layers, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        listener.onLayerMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onItemDismiss(int position) {

        // Rebinding brings the swiped locked row back instead of removing it.
        if (layers.get(position).isLocked()) {
            Toast.makeText(context, R.string.layer_is_locked, Toast.LENGTH_SHORT).show();

            notifyDataSetChanged();
            return;
        }

        if (((main) context).getLayerMenu() != null) {
            ((main) context).getMainLayout().removeView(((main) context).getLayerMenu());
            ((main) context).setLayerMenu(null);
        }

        // With only [layer, background] left, swiping the top layer is refused and the row
        // restored, so at least one layer stays above the background.
        if (layers.size() <= 2 && position == 0) {
            notifyDataSetChanged();
            return;
        }
        // Removal is left to the listener; the adapter's own list is not changed here.
        listener.onLayerRemove(layers.get(position));
    }

    @Override
    public int getItemCount() {
        return layers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are typed by the name "background", not by position.
        if (layers.get(position).getName().equals("background")) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onClick(final View view) {
        final Layer layer = (Layer) view.getTag();
        boolean active = layer.isActive();

        // If tag is background OR the tag is active then the layer menu is shown

        if (layer.getName().equals("background") || active) {
            showLayerMenu(layer);
        } else {

            if (((main)context).getLayerMenu() != null) {
                ((main)context).getMainLayout().removeView(((main)context).getLayerMenu());
                ((main)context).setLayerMenu(null);
            }

            if (listener != null) {
                // The Handler binds to the calling thread's looper; after 50 ms the tag is read
                // again, onLayerClick runs and every row is rebound so the blue highlight follows.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        listener.onLayerClick(view, (Layer) view.getTag());
                        notifyDataSetChanged();
                    }
                }, 50);
            }
        }
    }
}
