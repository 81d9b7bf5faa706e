/*
 * Feeds a RecyclerView of paper choices, each row showing a thumbnail, a name and a shadow border
 * when its id matches main.settings.getPaperId(). The first two positions are ordinary rows: a
 * click reaches PaperListener after a 200 ms delay and then rebinds every row so the border
 * follows the new choice. Every later position shows a pro badge and gets its own click handler,
 * which only opens a dialog offering the store page, so those papers never reach the listener.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import touch.ItemTouchViewHolder;
import app.drawing.Paper;

import java.util.ArrayList;

public class  PaperAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Separate list holding the same Paper objects as the constructor argument; later changes to
     * the caller's list are not seen.
     */
    public final ArrayList<Paper> papers = new ArrayList<>();
    public Context context;
    private PaperListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((PaperViewHolder) viewHolder, position);
    }

    public interface PaperListener {
        void onPaperSelected(View itemView, Paper paper);
    }

    public PaperAdapter(Context context, ArrayList papers) {
        this.papers.addAll(papers);
        this.context = context;
    }

    public class PaperViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        // get references to view objects in the
        // item layout
        public final ImageView thumbnail;
        public final TextView nameText;
        public final ImageView proBadge;

        public PaperViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_paper_thumb_or);
            proBadge = itemView.findViewById(R.id.iv_gopro);
            nameText = itemView.findViewById(R.id.tv_paper_name_or);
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

    public void bindHolder(PaperViewHolder holder, int position) {
        final Paper paper = papers.get(position);

        // -1 leaves the thumbnail untouched
        if (paper.getResourceId() != -1) {
            // 0 clears the image; any other id is shown as a drawable resource.
            if (paper.getResourceId() != 0) {
                holder.thumbnail.setImageResource(paper.getResourceId());
            } else {
                holder.thumbnail.setImageResource(0);
            }
        }
        holder.nameText.setText(paper.getName());
        holder.itemView.setTag(paper);

        // set the color border
        if (paper.getId() == main.settings.getPaperId()) {
            holder.itemView.setBackgroundResource(R.drawable.border_shadow);
        } else {
            holder.itemView.setBackgroundResource(0);
        }
    }

    @Override
    public PaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PaperViewHolder holder = null;

        // create a new view

        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler_paper, parent, false);
            holder = new PaperViewHolder(v);
            v.setOnClickListener(this);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler_paper, parent, false);
            holder = new PaperViewHolder(v);
            holder.proBadge.setVisibility(View.VISIBLE);
            // pro-only paper: offer the pro version instead of selecting it
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.RoundedDialog);
                    builder.setTitle(R.string.gopro_title);
                    builder.setMessage(R.string.gopro_message);

                    // The only button set: it opens the store listing through ACTION_VIEW and
                    // closes the dialog.
                    builder.setPositiveButton(R.string.gopro_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=com.example.drawpad.pro"));
                            context.startActivity(i);
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            });

        }


        return holder;
    }

    public void setListener(PaperListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return papers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are type 1 and every later one is type 2; with five papers, positions
        // 2, 3 and 4 get the badge.
        if (position > 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onClick(final View view) {
        if (listener != null) {
            // The Paper is read from the tag set in bindHolder when the delayed task runs, 200 ms
            // after the click.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    listener.onPaperSelected(view, (Paper) view.getTag());
                    notifyDataSetChanged();
                }
            }, 200);
        }
    }
}
