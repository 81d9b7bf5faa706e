/*
 * Lists projects in a RecyclerView, each row showing a name, a date and a 200-pixel square
 * thumbnail, with a per-row menu and a long-press rename. The constructor starts CacheInitTask to
 * open a JPEG disk cache under a cache directory. getCachedBitmap blocks on cacheLock until that
 * task has assigned diskCache and cleared cacheNotReady, so thumbnail lookups made while binding
 * wait for it. Row clicks and menu choices go to the ProjectActionListener given through
 * setActionListener. bindViewHolder calls that listener without a check, so it must be set before
 * rows bind.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cache.ImageDiskCache;
import com.sylelor.sketchbox.sketch.widgets.SquareImageView;
import app.project.Project;
import app.brush.BrushUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProjectAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {

    /**
     * Holds one row's views. Its menu button opens a dialog with five entries; each passes the
     * row's tagged Project to the matching actionListener callback and then dismisses the dialog.
     */
    protected class ProjectViewHolder extends RecyclerView.ViewHolder  {

        public SquareImageView thumbnail;

        public TextView projectName;

        public TextView addText;

        public LinearLayout nameLayout;

        public ProjectViewHolder(View v) {
            super(v);
            thumbnail = (SquareImageView) v.findViewById(R.id.iv_paper_thumb_or);
            projectName = (TextView) v.findViewById(R.id.proj_name);
            addText = (TextView) v.findViewById(R.id.tv_add_text);
            nameLayout = (LinearLayout) v.findViewById(R.id.ll_project_name);
            ImageButton projMenu = (ImageButton) v.findViewById(R.id.ib_proj_menu);
            projMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on every menu tap. Each entry reads the Project from
                    // itemView's tag at the moment it is chosen, so it gets whatever project the
                    // row was bound to last.
                    final Dialog dialog = new Dialog(context, R.style.RoundedDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final LinearLayout layout = (LinearLayout) inflater.
                            inflate(R.layout.item_menu, null);
                    dialog.setContentView(layout);
                    LinearLayout deleteLayout = (LinearLayout) layout.
                            findViewById(R.id.ll_item_delete);
                    deleteLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionListener.onDelete((Project) itemView.getTag());
                            dialog.dismiss();
                        }
                    });
                    LinearLayout renameLayout = (LinearLayout) layout.
                            findViewById(R.id.ll_item_rename);
                    renameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionListener.onRename((Project) itemView.getTag());
                            dialog.dismiss();
                        }
                    });
                    LinearLayout shareLayout = (LinearLayout) layout.
                            findViewById(R.id.ll_item_share);
                    shareLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionListener.onShare((Project) itemView.getTag());
                            dialog.dismiss();
                        }
                    });
                    LinearLayout duplicateLayout = (LinearLayout) layout.
                            findViewById(R.id.ll_item_duplicate);
                    duplicateLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionListener.onDuplicate((Project) itemView.getTag());
                            dialog.dismiss();
                        }
                    });

                    LinearLayout exportLayout = (LinearLayout) layout
                            .findViewById(R.id.ll_item_export);
                    exportLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionListener.onExport((Project) itemView.getTag());
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

        }

    }

    private ProjectActionListener actionListener;

    public interface ProjectActionListener {

        public void onItemClick(View v, final Project project);

        public void onDelete(Project project);

        public void onRename(Project project);

        public void onShare(Project project);

        public void onDuplicate(Project project);

        public void onExport(Project project);

        public void onItemCountChanged(int count);
    }


    Context context;

    public List items;

    public List sourceItems;

    /**
     * Highest position animated so far. Starting at -1 lets position 0 animate, and rows that
     * scroll back into view at lower positions do not animate again.
     */
    private int lastAnimatedPosition = -1;

    private ImageDiskCache diskCache;

    /**
     * Guards diskCache and cacheNotReady, and is also the monitor that getCachedBitmap waits on
     * and openCache notifies.
     */
    private final Object cacheLock = new Object();

    /**
     * Stays true until openCache has assigned diskCache; getCachedBitmap waits while it holds.
     */
    private boolean cacheNotReady = true;
    public ProjectAdapter(Context context, List data) {
        // items and sourceItems start as the caller's own list, so projects the caller adds to it
        // can be found by addProject's indexOf; setItems later replaces only items.
        items = data;
        sourceItems = data;
        this.context = context;

        File thumbnailDir = getThumbnailFile(context, "thumbnails");
        // The cache is opened in the background; execute hands the one-element directory array
        // through doInBackground to openCache.
        new CacheInitTask().execute(new File[]{thumbnailDir});
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ProjectViewHolder) holder, position);
    }

    private void animateEntrance(View v, int position) {
        // Example: position 3, bound for the first time, starts one screen height below and slides
        // up after a 150 ms delay (3 × 50), over 300 ms, decelerating.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            v.setTranslationY(context.getResources().getDisplayMetrics().heightPixels);
            v.animate().translationY(0)
                    .setStartDelay(position * 50)
                    .setInterpolator(new DecelerateInterpolator(3.f))
                    .setDuration(300L)
                    .start();
        }
    }

    class ThumbnailLoadTask extends AsyncTask {

        /**
         * Tries the disk cache first. On a miss it decodes the internal file, sampled toward
         * 200x200, and caches the result. A failed decode yields a blank 200x200 ARGB bitmap that
         * is not cached. If decoding throws an IOException, null is returned.
         */
        protected Bitmap loadThumbnail(String... params) {
            String file = params[0];
            Bitmap b = null;
            try {
                b = getCachedBitmap(file);
                if (b == null) {
                    b = BrushUtils.decodeSampledInternalFile(context, file, 200, 200);
                    if (b != null) {
                        cacheBitmap(file, b);
                    } else {
                        Log.e("RViewA", "error reading file from disk");
                        b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                    }
                } else {
                    // A cache hit passed back to cacheBitmap is skipped there, because
                    // contains(key) is already true.
                    cacheBitmap(file, b);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Only the first string is used, as the file name.
            return loadThumbnail((String[]) params);
        }
    }

    class CacheInitTask extends AsyncTask {

        protected Void openCache(File... params) {
            synchronized (cacheLock) {
                File f = params[0];
                // The cache is built with a limit of 2000000 and stores JPEG at quality 90.
                diskCache =
                        new ImageDiskCache(context, f.getPath(), 2000000, Bitmap.CompressFormat.JPEG, 90);
                cacheNotReady = false;
                // notifyAll wakes every thread blocked in getCachedBitmap once the field has been
                // set.
                cacheLock.notifyAll();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return openCache((File[]) params);
        }

    }

    public void cacheBitmap(String key, Bitmap value) {
        synchronized (cacheLock) {
            // Add to the cache.
            if ((null != diskCache) && !(diskCache.contains(key))) {
                diskCache.put(key, value);
            }
        }
    }

    public Bitmap getCachedBitmap(String key) {
        synchronized (cacheLock) {
            // Wait while disk cache is started from background thread
            while (cacheNotReady) {
                try {
                    cacheLock.wait();
                } catch (InterruptedException e) {
                }
            }

            if (null == diskCache) {
                return null;
            } else {
                return diskCache.get(key);
            }
        }
    }

    public File getThumbnailFile(Context context, String uniqueName) {
        String cachePath;
        // The external cache is used when external storage is mounted or is not removable;
        // otherwise the internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = this.context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    public void bindViewHolder(ProjectViewHolder holder, final int position) {

        Project project = (Project) items.get(position);
        holder.projectName.setText(project.getName());
        holder.addText.setText(project.getDate());
        // The rename listener captures this bind-time position, and RenameClickListener later uses
        // it to index items.
        holder.nameLayout.setOnLongClickListener(new ProjectLongClickListener(this, position));
        animateEntrance(holder.itemView, position);
        // Reports the current list size on every bind, not only when the size changes.
        actionListener.onItemCountChanged(items.size());
        String thumbPath = project.getImageName();
        // A project with an empty image name gets a blank 200x200 bitmap, and no load is
        // attempted.
        if (!thumbPath.equals("")) {
            ThumbnailLoadTask task = new ThumbnailLoadTask();
            // Loaded on the calling thread, not through execute().
            Bitmap b = task.loadThumbnail(thumbPath);
            // Brings the loaded bitmap to a 200-pixel square for the SquareImageView.
            Bitmap scaledCrop = BrushUtils.scaleAndCropSquare(b, 200);
            holder.thumbnail.setImageBitmap(scaledCrop);
        } else {
            Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            holder.thumbnail.setImageBitmap(b);
        }
        // This tag is what onClick and the menu entries read, so it identifies the row's project.
        holder.itemView.setTag(project);
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recycler_project, parent, false);
        ProjectViewHolder vh = new ProjectViewHolder(v);
        v.setOnClickListener(this);
        return vh;
    }

    public void removeItem(Project item) {
        // The position is looked up in sourceItems; if the item is not there, indexOf gives -1.
        // notifyDataSetChanged then rebinds every row.
        int sourcePosition = sourceItems.indexOf(item);
        notifyItemRemoved(sourcePosition);
        notifyDataSetChanged();
    }

    /**
     * The caller has already added the project to the list it shares with this adapter
     * (sourceItems), so only its row is inserted here.
     */
    public void addProject(Project project) {
        notifyItemInserted(sourceItems.indexOf(project));
    }

    public void setItems(List items) {
        // Copies into a new list, so items stops sharing the caller's list and sourceItems; later
        // changes to those lists do not show until setItems is called again.
        this.items = new ArrayList();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setActionListener(ProjectActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(final View v) {
        if (actionListener != null) {
            // Uses the same 200 ms posted delay as ColorAdapter; the Project comes from the tag
            // set in bindViewHolder.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.onItemClick(v, (Project) v.getTag());
                }
            }, 200);
        }
    }

}
