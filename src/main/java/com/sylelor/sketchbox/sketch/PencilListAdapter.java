/*
 * Lists brush settings in a RecyclerView. Each row shows the pencil's name, its icon and a live
 * stroke sample, and the adapter tracks which row is selected. A row click or the add button
 * updates selectedPosition and lastSelectedPosition, asks RecyclerView to rebind the affected
 * rows, and then reports to the OnPencilActionListener. Binding reads selectedPosition to lift the
 * chosen row with margins. Dragging goes through onItemMove, which swaps items in the adapter's
 * own list and keeps the selection index on the same item. Each row's sample is rendered by the
 * holder's bindPencil into an embedded BrushCanvasView, using a brush tip built from the pencil's
 * pattern bitmap.
 */
package com.sylelor.sketchbox.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.brush.BrushUtils;
import app.drawing.BrushSettings;
import app.drawing.TouchPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;

import touch.ItemTouchAdapter;
import touch.ItemTouchViewHolder;

public class PencilListAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    /**
     * The adapter's own copy of the list given to the constructor; getItems hands out this live
     * list, and moves reorder it in place.
     */
    private ArrayList<BrushSettings> items = new ArrayList<>();
    /**
     * Index of the highlighted row, which bindPencilHolder raises; a click can set it to -1 when
     * the clicked holder has no adapter position.
     */
    private int selectedPosition = 0;
    /**
     * Row that was selected before the latest click, add, or drag of the selected item, so it can
     * be rebound without the raised margin.
     */
    private int lastSelectedPosition = 0;
    public Context context;
    /**
     * Called from the click and move handlers without a null check, so setListener must run before
     * the list takes any input.
     */
    private OnPencilActionListener listener;
    /**
     * Passed to BrushUtils.generatePatternBitmap when a pencil has no pattern bitmap yet.
     */
    private final long projectId;

    /**
     * Each callback fires after the adapter has already updated its own selection state and
     * notified RecyclerView.
     */
    public interface OnPencilActionListener {
        void onItemClicked(View view, int position);

        void onItemDeselected(int position);

        void onAddPencil(int position);

        void onItemMoved(int fromPosition, int toPosition);
    }

    /**
     * 생성자.
     *
     * @param context Context
     * @param list    PencilItem ArrayList
     */
    PencilListAdapter(Context context, ArrayList<BrushSettings> list, long projectId) {
        this.items.addAll(list);
        this.context = context;
        this.projectId = projectId;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 1, so onCreateViewHolder builds pencil rows.
        return 1;
    }

    @NonNull
    @Override
    public PencilViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        PencilViewHolder holder;
        // Type 1 inflates a pencil row with its sample canvas; any other type inflates the
        // add-pencil button row.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_pencil, parent, false);
            holder = new PencilViewHolder(view, 1);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_pencil_add, parent, false);
            holder = new PencilViewHolder(view, viewType);
        }
        return holder;
    }

    public int getLastSelectedPosition() {
        return lastSelectedPosition;
    }

    /**
     * Binds the ArrayList with views.
     *
     * @param holder   ViewHolder
     * @param position Position of current item
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PencilViewHolder pencilViewHolder = (PencilViewHolder) holder;
        bindPencilHolder(pencilViewHolder, position);
    }

    public void bindPencilHolder(final PencilViewHolder holder, final int position) {
        BrushSettings pencilItem = items.get(position);
        holder.nameText.setText(pencilItem.getDisplayName());

        // The existing layout params are changed in place and set again, so the view lays out with
        // the new margins.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.bodyLayout.getLayoutParams();

        holder.bindPencil(pencilItem);

        // From API 21 the theme-aware getDrawable overload is used with no theme; older versions
        // only offer the one-argument form.
        if(Build.VERSION.SDK_INT>=21){
            holder.thumbImage.setImageDrawable(context.getResources().getDrawable(BrushSettings.getIcon(pencilItem.getPencilIconTypeId()), null));
        }else{
            holder.thumbImage.setImageDrawable(context.getResources().getDrawable(BrushSettings.getIcon(pencilItem.getPencilIconTypeId())));
        }
        // The selected row gets a negative top margin and an equal positive bottom margin of
        // pencil_margin_pos, which shifts it up without changing the space it takes; for example,
        // 8 px gives top -8 and bottom 8. Every other row is reset to zero, which is needed
        // because holders are reused.
        if (selectedPosition == position) {
            params.setMargins(0, (int) context.getResources().getDimension(R.dimen.pencil_margin_pos) * -1, 0, (int) context.getResources().getDimension(R.dimen.pencil_margin_pos));
            holder.bodyLayout.setLayoutParams(params);
        } else {
            params.setMargins(0, 0, 0, 0);
            holder.bodyLayout.setLayoutParams(params);
        }
    }

    /**
     * Returns the size of list.
     *
     * @return the size of list
     */
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    ArrayList<BrushSettings> getItems() {
        return this.items;
    }

    void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setListener(OnPencilActionListener listener) {
        this.listener = listener;
    }

    public void setLastSelectedPosition(int lastSelectedPosition) {
        this.lastSelectedPosition = lastSelectedPosition;
    }

    // The last item cannot be moved and nothing can be moved onto it.
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition != items.size() - 1 && toPosition != items.size() - 1) {
            Collections.swap(items, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // selectedPosition follows the selected item, moved or swapped with; when it is the
            // one moved, lastSelectedPosition then holds the slot it left.
            if (fromPosition == selectedPosition) {
                selectedPosition = toPosition;
                lastSelectedPosition = fromPosition;
            } else if (toPosition == selectedPosition) {
                selectedPosition = fromPosition;
            }
            // The listener hears of the move only after the list, RecyclerView and both selection
            // indices are updated.
            listener.onItemMoved(fromPosition, toPosition);
            return true;
        }
        // A move that touches the last slot is reported as refused and changes nothing.
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Holds one row. For type 1 it builds a BrushCanvasView sized by the sample_area dimensions
     * and hooks row clicks; for any other type it hooks the add button.
     */
    public class PencilViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        ImageButton addButton;
        TextView nameText;
        ImageView thumbImage;
        FrameLayout bodyLayout;
        ImageView sampleImage;
        Point sampleSize;
        BrushCanvasView sampleView;
        FrameLayout sampleLayout;

        PencilViewHolder(final View view, int viewType) {
            super(view);
            if (viewType == 1) {
                bodyLayout = view.findViewById(R.id.fl_pencil_body);
                sampleLayout = view.findViewById(R.id.fl_sample);
                thumbImage = view.findViewById(R.id.iv_pencil_thumb);
                sampleImage = view.findViewById(R.id.iv_sample);
                nameText = view.findViewById(R.id.tv_pencil_name);
                nameText.setRotationX(nameText.getWidth() / 2);
                nameText.setRotationX(nameText.getHeight() / 2);
                // Rotated by -90 degrees so the name reads vertically along the row.
                nameText.setRotation(-90);
                sampleSize = new Point((int) context.getResources().getDimension(R.dimen.sample_area_width), (int) context.getResources().getDimension(R.dimen.sample_area_height));
                // The sample canvas is created once per holder and reused on every bind; it is
                // made non-clickable and non-focusable so taps go to the row's own listener.
                sampleView = new BrushCanvasView(context, (int) context.getResources().getDimension(R.dimen.sample_area_width), (int) context.getResources().getDimension(R.dimen.sample_area_height), false);
                sampleLayout.addView(sampleView);
                sampleView.setClickable(false);
                sampleView.setFocusable(false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The previous selection is saved before the new one is read from
                        // getAdapterPosition, and both rows are notified so one loses the raised
                        // margin and the other gains it.
                        lastSelectedPosition = selectedPosition;
                        getOuterAdapter().selectedPosition = getAdapterPosition();
                        notifyItemChanged(lastSelectedPosition);
                        notifyItemChanged(selectedPosition);

                        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder
                        // is not bound to a position; that case is only logged.
                        if (selectedPosition == -1) {
                            Log.e("RecyclerAdapterPencil", "Position is out of range: " + String.valueOf(selectedPosition));
                        }

                        // The old row is reported as deselected before the new row is reported as
                        // clicked.
                        listener.onItemDeselected(lastSelectedPosition);
                        listener.onItemClicked(view, selectedPosition);
                    }
                });
            } else {
                addButton = view.findViewById(R.id.ib_pencil_add);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is told first, with the current selection. The selection
                        // then moves one slot down, and RecyclerView is told a row was inserted
                        // there. For example, with row 2 selected, the new row is announced at 3
                        // and becomes the selected one.
                        listener.onAddPencil(selectedPosition);
                        lastSelectedPosition = selectedPosition;
                        selectedPosition = selectedPosition + 1;
                        notifyItemChanged(lastSelectedPosition);
                        notifyItemInserted(selectedPosition);
                    }
                });
            }
        }

        /**
         * Draws a short vertical sample stroke of the given brush into sampleView. It builds a
         * paint and a brush tip bitmap from the settings, then feeds four points through the
         * canvas view's segment drawing.
         */
        void bindPencil(BrushSettings receivedPencil) {
            // BrushUtils.totalDistance is static and shared, so it is zeroed before each sample is
            // drawn.
            BrushUtils.totalDistance = 0;
            sampleView.clearCanvas();
            ArrayList<TouchPoint> points = new ArrayList<>();

            int tempSize = receivedPencil.getCurrentSize();
            //사이즈 임시변경             //임시변경한 사이즈 다시 바꾸기
            receivedPencil.setCurrentSize(30);
            Paint paint = new Paint();
            paint.setStrokeWidth(30);
            sampleView.setCurrentBrush(receivedPencil);
            // Brush type 5 draws with CLEAR, erasing pixels; every other type draws black, using
            // the brush's opacity as alpha.
            if (receivedPencil.getBrushTypeId() == 5)
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            else {
                paint.setXfermode(null);
                paint.setColor(Color.argb(receivedPencil.getOpacity(), Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
            }
            // Blur radius comes from the brush thickness, and the blur style from the brush's blur
            // style.
            paint.setMaskFilter(new BlurMaskFilter(receivedPencil.getThickness(), receivedPencil.getBlurStyle()));

            sampleView.setPaint(paint);

            ArrayList<Bitmap> sampleBitmapArray = new ArrayList<>();

            // The pattern is loaded once and cached on the settings object: from the app files
            // directory if a file name is set, otherwise (or when that file is missing) generated
            // under the project id. From here on the pattern must be non-null.
            if (receivedPencil.getPatternBitmap() == null) {
                File f;
                if (receivedPencil.getPatternBitmapFileName() != null) {
                    try {
                        f = new File(context.getFilesDir().getPath(), receivedPencil.getPatternBitmapFileName());
                        receivedPencil.setPatternBitmap(BitmapFactory.decodeStream(new FileInputStream(f)));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (receivedPencil.getPatternBitmap() == null) {
                    BrushUtils.generatePatternBitmap(context, receivedPencil, projectId);
                }
            }

            // The tip source matches the pattern size. It is filled with one color, then DST_IN
            // keeps that color only where the pattern has alpha, giving a solid-colored copy of
            // the pattern's shape.
            Bitmap finalBitmap = Bitmap.createBitmap(receivedPencil.getPatternBitmap().getWidth(), receivedPencil.getPatternBitmap().getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(finalBitmap);
            // Type 8 is filled with opaque black; other types use the paint's color, which for
            // type 5 is Paint's default opaque black because no color was set.
            if (receivedPencil.getBrushTypeId() == 8) {
                tempCanvas.drawColor(Color.BLACK);
            } else {
                tempCanvas.drawColor(paint.getColor());
            }

            Paint pt = new Paint();
            // Filtering and antialiasing are off, so the pattern pixels are copied one-to-one.
            pt.setFilterBitmap(false);
            pt.setAntiAlias(false);
            pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            tempCanvas.drawBitmap(receivedPencil.getPatternBitmap(), 0, 0, pt);
            pt.setXfermode(null);

            // The masked bitmap is cut to the pattern shape and blurred by the pattern softness,
            // then turned into the single tip the sample view draws with.
            sampleBitmapArray.add(BrushUtils.makeBrushTip(BrushUtils.blurBitmap(context, BrushUtils.applyShapeMask(finalBitmap, receivedPencil.getPatternShape()), receivedPencil.getPatternSoft()), 120, 12, new Paint(), 50, receivedPencil));

            sampleView.setPencilBitmapArray(sampleBitmapArray);
            int interval = sampleSize.x / 8;
            // sampleSize.y / 4 is integer division done before widening to float, so a height of
            // 202 px gives 50, and the points fall at y = 16.67, 50, 100 and 150, all on the
            // horizontal center.
            float quarterHeight = sampleSize.y / 4;

            points.add(new TouchPoint(sampleSize.x / 2, quarterHeight / 3.0F, 0L, 1.0F));
            points.add(new TouchPoint(sampleSize.x / 2, quarterHeight, 0L, 1.0F));
            points.add(new TouchPoint(sampleSize.x / 2, quarterHeight * 2.0F, 0L, 1.0F));
            points.add(new TouchPoint(sampleSize.x / 2, quarterHeight * 3.0F, 0L, 1.0F));

            // Latest and previous both start on the first point, so the first segment's history
            // begins there.
            sampleView.latestPoint = points.get(0);
            sampleView.previousPoint = sampleView.latestPoint;

            // Each step shifts the three-point history by one and draws; with four points, three
            // segments are drawn.
            for (int i = 1; i < points.size(); i++) {
                sampleView.oldestPoint = sampleView.previousPoint;
                sampleView.previousPoint = sampleView.latestPoint;
                sampleView.latestPoint = points.get(i);
                sampleView.drawSegment(true);
            }

            points.clear();
            // Restores the size that was saved before the temporary value of 30.
            receivedPencil.setCurrentSize(tempSize);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }

        /**
         * Lets the click handler assign the outer adapter's selectedPosition explicitly.
         */
        final PencilListAdapter getOuterAdapter() {
            return PencilListAdapter.this;
        }
    }


}
