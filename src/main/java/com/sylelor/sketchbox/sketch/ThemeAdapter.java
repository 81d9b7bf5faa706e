/*
 * Lists Theme objects in a RecyclerView, showing each theme's grid image, paper image, background
 * color and name, and marks the enabled theme with a bordered background. The first two positions
 * are selectable: tapping one waits 200 ms, reports it to the OnThemeClickListener, makes it the
 * only enabled theme and rebinds the list. Later positions show a pro badge and open an upgrade
 * dialog instead of selecting. Binding stores each theme as its row's view tag, which is how the
 * click handler finds the tapped theme.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.drawing.PaperTypes;
import app.drawing.Theme;

import java.util.ArrayList;
import java.util.Iterator;

public class ThemeAdapter extends RecyclerView.Adapter implements View.OnClickListener {


    public Context context;
    private OnThemeClickListener listener;
    /**
     * A copy of the list passed in; elements are cast to Theme throughout, so it must hold only
     * Theme instances.
     */
    public final ArrayList items = new ArrayList<>();

    public ThemeAdapter(Context context, ArrayList themes) {
        items.addAll(themes);
        this.context = context;

    }

    /**
     * A grid image or paper id of -1 means none and leaves that image view untouched. Binding the
     * enabled theme also calls onThemeClick, so setListener must be called before the list is
     * first bound.
     */
    public void bindItem(ThemeViewHolder holder, int position) {
        Theme theme = (Theme) items.get(position);
        if (theme.getGridImage() != -1) {
            // From Lollipop on, the getDrawable overload that takes a theme argument is used, here
            // with null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.thumbView.setImageDrawable(context.getResources().getDrawable(theme.getGridImage(), null));
            } else {
                holder.thumbView.setImageDrawable(context.getResources().getDrawable(theme.getGridImage()));
            }
        }
        if (theme.getPaperId() != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.paperView.setImageDrawable(context.getResources().getDrawable(PaperTypes.getPaperResource(theme.getPaperId()), null));
            } else {
                holder.paperView.setImageDrawable(context.getResources().getDrawable(PaperTypes.getPaperResource(theme.getPaperId())));
            }
        }
        holder.thumbView.setBackgroundColor(theme.getBackgroundColor());
        holder.nameView.setText(theme.getName());
        // The tag is what onClick reads to know which theme was tapped.
        holder.itemView.setTag(theme);
        if (theme.isEnabled()) {
            holder.itemView.setBackgroundResource(R.drawable.border_shadow);
            listener.onThemeClick(holder.itemView, theme);
        } else {
            // Resource 0 clears the border from themes that are not enabled.
            holder.itemView.setBackgroundResource(0);
        }
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only yields 1 or 2, so one of these branches always runs.
        if (viewType == 1) {
            FrameLayout v = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_themes, parent, false);
            ThemeViewHolder vh = new ThemeViewHolder(v);
            // Free rows route taps to this adapter's onClick, which selects the theme.
            v.setOnClickListener(this);
            return vh;
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_themes, parent, false);
            ThemeViewHolder vh = new ThemeViewHolder(v);
            vh.proView.setVisibility(View.VISIBLE);
            // Pro rows never select a theme; a tap only shows the upgrade dialog, whose positive
            // button opens a market URI with ACTION_VIEW.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedDialog);
                    builder.setTitle(R.string.gopro_title);
                    builder.setMessage(R.string.gopro_message);
                    builder.setPositiveButton(R.string.gopro_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int ii) {
                            Intent proIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.sketch.pro"));
                            context.startActivity(proIntent);
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            });
            return vh;
        }
        return null;
    }


    public void setListener(OnThemeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // the first two themes are free, the rest are offered with the pro version
    @Override
    public int getItemViewType(int position) {
        // Position 0 or 1 gives type 1; position 2 and above gives type 2.
        if (position > 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onClick(final View view) {
        if (listener != null) {
            // The Handler uses the looper of the thread handling the click, so the selection runs
            // on that thread 200 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onThemeClick(view, (Theme) view.getTag());
                    Iterator themeIterator = items.iterator();
                    while (themeIterator.hasNext()) {
                        Theme listedTheme = (Theme) themeIterator.next();
                        listedTheme.setEnabled(false);
                    }
                    ((Theme) items.get(items.indexOf((Theme) view.getTag()))).setEnabled(true);
                    notifyDataSetChanged();
                }
            }, 200);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ThemeViewHolder) holder, position);

    }

    public interface OnThemeClickListener {
        void onThemeClick(View v, Theme theme);
    }

    /**
     * Holds the four views looked up once per inflated row; proView is made visible only for rows
     * created as pro items.
     */
    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbView;
        public final ImageView paperView;
        public final ImageView proView;
        public final TextView nameView;

        public ThemeViewHolder(View v) {
            super(v);
            thumbView = (ImageView) v.findViewById(R.id.iv_theme_thumb);
            paperView = (ImageView) v.findViewById(R.id.iv_paper);
            proView = (ImageView) v.findViewById(R.id.iv_gopro);
            nameView = (TextView) v.findViewById(R.id.tv_theme_name);
        }
    }

}
