/*
 * Inflates a layout holding a list of brush-type icons and reports each tap to a listener as the
 * tapped row's position. The list is filled with two items, pencil then brush, so taps deliver
 * position 0 or 1. BrushTypeAdapter builds each row by inflating a row layout and setting its
 * image from the item's drawable resource. The adapter casts its context to Activity, so the
 * selector must be created with an Activity context.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class BrushTypeSelector extends LinearLayout {

    public LinearLayout mContainer;
    private ListView mLv;
    private Context context;
    public BrushTypeListener mListener;

    public BrushTypeSelector(Context c, BrushTypeListener aListener) {
        super(c);
        context = c;
        this.mListener = aListener;
        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout to the selector and returns the
        // selector itself, so mContainer refers to this view.
        mContainer = (LinearLayout) li.inflate(R.layout.brush_type_selector, this);
        mLv = (ListView) mContainer.findViewById(R.id.lv_brush_type_selector);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the row index, which matches the order in which items are added
                // below.
                mListener.onBrushTypeSelected(position);
            }

        });

        // create the adapter by passing your ArrayList data
        ArrayList<BrushTypeItem> list = new ArrayList<BrushTypeItem>();
        list.add(new BrushTypeItem(R.drawable.pencil_i));
        list.add(new BrushTypeItem(R.drawable.brush_i));
        BrushTypeAdapter adapter = new BrushTypeAdapter(context,R.layout.brush_selector_item, list);


        mLv.setAdapter(adapter);

    }

    /**
     * Receives the zero-based index of the tapped row.
     */
    public interface BrushTypeListener {
        public void onBrushTypeSelected(int which);
    }


    private class BrushTypeItem{

        public int resourceId;

        public BrushTypeItem(int aResource){
            this.resourceId = aResource;
        }

    }

    public class BrushTypeAdapter extends ArrayAdapter {

        Context context;
        int layoutId;

        public List items;

        public BrushTypeAdapter(Context aContext, int aLayoutItemId, List items) {
            super(aContext,aLayoutItemId,items);
            this.layoutId = aLayoutItemId;
            this.context = aContext;
            this.items = items;
        }


        /**
         * A new row view is inflated on each call; items must hold BrushTypeItem instances for the
         * cast to succeed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();

            View view = inflater.inflate(layoutId, parent, false);


            ImageView iconView = (ImageView) view.findViewById(R.id.iv_selector_item);

            BrushTypeItem item =(BrushTypeItem) items.get(position);
            iconView.setImageResource(item.resourceId);

            return view;
        }

    }
}
