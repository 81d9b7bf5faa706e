/*
 * Builds a layer's menu in code. The kind of listener decides the contents: a
 * LayerMenuNullListener gets a grid of papers, and any other listener gets one button per action.
 * A button's tag holds its string id, which onClick maps back to a listener method before asking
 * the main activity to close the menu. The context must be the main activity, because both the
 * paper adapter and onClick cast it.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drawing.Layer;
import app.drawing.PaperTypes;

/**
 * The menu of one layer, shown beside the layer panel: flatten, remove, copy, merge down and
 * duplicate. A choice is handed to the listener with the layer and the menu closes. The
 * background's menu holds the papers instead.
 */
public class LayerMenu extends LinearLayout implements View.OnClickListener {

    /**
     * Each string id is both the button's label and its tag. The array order is the top-to-bottom
     * order of the buttons.
     */
    private static final int[] ACTIONS = {R.string.flatten, R.string.delete, R.string.copy,
            R.string.merge_down, R.string.duplicate};

    private final LayerMenuListener listener;
    private final Layer layer;

    public interface LayerMenuListener {
        void onFlatten(Layer layer);

        void onRemove(Layer layer);

        void onCopy(Layer layer);

        void onMergeDown(Layer layer);

        void onDuplicate(Layer layer);
    }

    /** The background's listener: it offers none of the edit actions. */
    public static class LayerMenuNullListener implements LayerMenuListener {
        @Override
        public void onFlatten(Layer layer) {
        }

        @Override
        public void onRemove(Layer layer) {
        }

        @Override
        public void onCopy(Layer layer) {
        }

        @Override
        public void onMergeDown(Layer layer) {
        }

        @Override
        public void onDuplicate(Layer layer) {
        }
    }

    public LayerMenu(Context context, LayerMenuListener listener, Layer layer) {
        super(context);
        this.listener = listener;
        this.layer = layer;
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.menu_background);
        // 256 dp wide, as the layer adapter places it.
        setLayoutParams(new ViewGroup.LayoutParams((int) (256 * getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Decided by type, so any subclass of LayerMenuNullListener also gets the paper grid
        // instead of the buttons.
        if (listener instanceof LayerMenuNullListener) {
            // The background's menu holds the papers: the free ones are picked, the others offer
            // the pro version (PaperAdapter).
            RecyclerView papers = new RecyclerView(context);
            // Papers are laid out in two columns.
            papers.setLayoutManager(new GridLayoutManager(context, 2));
            PaperAdapter adapter = new PaperAdapter(context, PaperTypes.createPaperTypes());
            // The paper adapter reports picks to the main activity, so a context of any other
            // class fails this cast.
            adapter.setListener((main) context);
            papers.setAdapter(adapter);
            addView(papers, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Returns so that the background's menu gets no action buttons.
            return;
        }
        for (int action : ACTIONS) {
            Button button = new Button(context);
            button.setTag(action);
            button.setText(action);
            button.setOnClickListener(this);
            // Each button gets height 0 and weight 1, so the five share the menu's height equally.
            addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    @Override
    public void onClick(View v) {
        // The tag was boxed from the int string id when the button was built.
        int id = (Integer) v.getTag();
        if (id == R.string.flatten) {
            listener.onFlatten(layer);
        } else if (id == R.string.delete) {
            listener.onRemove(layer);
        } else if (id == R.string.copy) {
            listener.onCopy(layer);
        } else if (id == R.string.merge_down) {
            listener.onMergeDown(layer);
        } else {
            listener.onDuplicate(layer);
        }
        ((main) getContext()).closeLayerMenu();
    }
}
