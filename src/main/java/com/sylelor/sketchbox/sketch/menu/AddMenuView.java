/*
 * Shows a bar of drawing-tool buttons inflated from add_menu_tools and routes each tap to a host
 * MenuActions object, usually along with the current pinned flag. The magnify and fill buttons
 * each build a small VertMenuView popup of two image buttons. They estimate where it fits next to
 * the tapped button's container in window coordinates, then give the popup plus RelativeLayout
 * params to the host, which does the showing. The pin toggle flips a shared pinned field that the
 * other handlers read at tap time. The constructor inflates the layout before bindViews looks up
 * and wires the buttons.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylelor.sketchbox.sketch.R;

public class AddMenuView extends LinearLayout {
    /**
     * Callback target; the listeners call it without a null check, so it must be set before any
     * button is tapped.
     */
    public MenuActions actions;
    public LinearLayout contentView;
    private ImageButton gridButton;
    private ImageButton fillButton;
    /**
     * Bound from iv_drag in bindViews; no listener is attached in this class, so handling belongs
     * to whoever reads this public field.
     */
    public ImageView dragView;
    public int offsetX = 0;
    public int offsetY = 0;
    private ImageButton scaleButton;
    private ImageButton copyButton;
    private ImageButton rotateButton;
    private ImageButton layersButton;
    private ImageButton magnifyButton;
    private ImageButton pinToggle;
    /**
     * Set from the constructor, then replaced by a fresh VertMenuView on each fill-button tap; the
     * magnify handler builds its own local menu instead.
     */
    private VertMenuView verticalMenu;
    /**
     * Assigned only after bindViews returns; the listeners read it when clicked, by which time it
     * is set.
     */
    private final Context context;
    /**
     * Shared flag flipped by pinToggle and read at tap time by the grid, rotate, layers, scale and
     * magnify handlers and the fill popup's long-click handlers, so a change applies to the next
     * tap.
     */
    boolean pinned = false;

    /**
     * Host callbacks; a boolean argument is the pinned value at tap time, and a View argument is
     * the pressed button.
     */
    public interface MenuActions {
        void onGridClick(boolean pinned);
        void onFillClick(View view);
        void onTextureClick(View view);
        void onFillLongClick(boolean pinned, View view);
        void onTextureLongClick(boolean pinned, View view);
        void onCopyClick(View view);
        void onSearchClick(View view);
        void onMagnifyClick(View view);
        void onLayersClick(boolean pinned, View view);
        void onRotateClick(boolean pinned, View view);
        void onScaleClick(boolean pinned);
        void showVertMenu(boolean pinned, VertMenuView view, RelativeLayout.LayoutParams layoutParams);
        void showFillMenu(VertMenuView view, RelativeLayout.LayoutParams layoutParams);
    }

    public AddMenuView(Context context, MenuActions actions, VertMenuView verticalMenu) {
        super(context);
        this.actions = actions;
        this.verticalMenu = verticalMenu;
        // The cast needs an Activity context. Inflating with this view as root attaches the
        // layout's views under this LinearLayout and returns this view.
        LayoutInflater inflater = (LayoutInflater) ((Activity)context).getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = (LinearLayout)inflater.inflate(R.layout.add_menu_tools, this);
        // bindViews looks everything up through contentView, so inflation has to come first.
        bindViews();
        this.context = context;
    }

    private void bindViews() {
        gridButton = contentView.findViewById(R.id.ib_grid);
        fillButton = contentView.findViewById(R.id.ib_fill);
        copyButton = contentView.findViewById(R.id.ib_copy);
        rotateButton = contentView.findViewById(R.id.ib_rotate);
        layersButton = contentView.findViewById(R.id.ib_layers_open);
        magnifyButton = contentView.findViewById(R.id.ib_pres_scale);
        pinToggle = contentView.findViewById(R.id.ib_tools_close);
        dragView = contentView.findViewById(R.id.iv_drag);

        magnifyButton.setOnClickListener(new OnClickListener() {

            private void onMagnifyButton(View view) {
                actions.onMagnifyClick(view);
            }

            private void onSearchButton(View view) {
                actions.onSearchClick(view);
            }

            @Override
            public void onClick(View view) {
                // A new popup is built on every tap and kept only in this local variable, unlike
                // the fill handler, which stores its popup in the field.
                VertMenuView verticalMenu = new VertMenuView(context);
                //Creating the ImageButton
                ImageButton magnify = new ImageButton(context);

                ImageButton search = new ImageButton(context);

                // Both buttons are square with icon_width on each side; getDimension returns
                // pixels, truncated to int here.
                LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        (int) getResources().getDimension(R.dimen.icon_width),
                        (int) getResources().getDimension(R.dimen.icon_width)
                );
                layoutParams.setMargins(0,3,0,2);
                // Adding search first places it above magnify; these children make up the count
                // used in the height estimate below.
                verticalMenu.contentLayout.addView(search, layoutParams);
                verticalMenu.contentLayout.addView(magnify, layoutParams);

                magnify.setImageResource(R.drawable.ic_action_magnifier);
                search.setImageResource(R.drawable.ic_search);

                magnify.setBackgroundResource(R.drawable.button_2state);
                search.setBackgroundResource(R.drawable.button_2state);



                magnify.setOnClickListener((clicked) -> onMagnifyButton(clicked));
                search.setOnClickListener((clicked) -> onSearchButton(clicked));



                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                //getting location of the clicked button's container in the window
                int[] loc = new int[2];
                // Two levels up from the tapped button is the container that is measured, so the
                // vertical placement is relative to that container's top, not the button's.
                View parent = (View) view.getParent().getParent();
                parent.getLocationInWindow(loc);
                // x is the container's window x plus the button's left offset inside its parent.
                // For y, the popup height is estimated as child count times icon_width. With two
                // children, icon_width 48 and loc[1] 400, 400-96=304 is positive, so topMargin is
                // 304-18=286, above the bar. With loc[1] 50, 50-96 is negative, so topMargin is
                // 50+48+3=101, below it.
                params.leftMargin = loc[0] + view.getLeft();
                // place the menu above the button if it fits, else below it
                if (loc[1] - (verticalMenu.contentLayout.getChildCount() * (int) getResources().getDimension(R.dimen.icon_width)) > 0)
                    params.topMargin = loc[1] - (verticalMenu.contentLayout.getChildCount() * (int) getResources().getDimension(R.dimen.icon_width)) - 18;
                else
                    params.topMargin = loc[1] + (int) getResources().getDimension(R.dimen.icon_width) + 3;

                // Display is left to the host; pinned is read now, at tap time.
                actions.showVertMenu(pinned, verticalMenu, params);
            }
        });
        rotateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.onRotateClick(pinned, view);
            }
        });
        layersButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.onLayersClick(pinned, view);
            }
        });
        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copy passes no pinned value, unlike the rotate and layers handlers.
                actions.onCopyClick(view);
            }
        });
        gridButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.onGridClick(pinned);
            }
        });
        fillButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap overwrites the field, so after any fill tap it holds the newest fill
                // popup.
                verticalMenu = new VertMenuView(context);
                //Creating the ImageButton
                ImageButton floodFill = new ImageButton(context);

                ImageButton texture = new ImageButton(context);

                LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        (int) getResources().getDimension(R.dimen.icon_width),
                        (int) getResources().getDimension(R.dimen.icon_width)
                );
                layoutParams.setMargins(0,3,0,2);
                // texture is added before floodFill, so texture sits on top of the popup.
                verticalMenu.contentLayout.addView(texture, layoutParams);
                verticalMenu.contentLayout.addView(floodFill, layoutParams);

                floodFill.setImageResource(R.drawable.flood_fill);

                texture.setImageResource(R.drawable.ic_action_image_texture);

                floodFill.setBackgroundResource(R.drawable.button_2state_settings);
                texture.setBackgroundResource(R.drawable.button_2state_settings);

                floodFill.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press fires onFillClick first, then onFillLongClick with pinned.
                        // Returning false leaves the press unconsumed, so on release Android can
                        // also run the click listener below, calling onFillClick again.
                        actions.onFillClick(v);
                        actions.onFillLongClick(pinned, v);
                        return false;
                    }
                });

                floodFill.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actions.onFillClick(v);
                    }
                });

                texture.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Same order as the fill button: the plain texture callback runs before
                        // the long-press one, and returning false leaves the press unconsumed.
                        actions.onTextureClick(v);
                        actions.onTextureLongClick(pinned, v);
                        return false;
                    }
                });

                texture.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actions.onTextureClick(v);
                    }
                });


                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                //getting location of the clicked button's container in the window
                int[] loc = new int[2];
                View parent = (View) view.getParent().getParent();
                parent.getLocationInWindow(loc);
                // Same placement rule as the magnify popup: above the container when the estimated
                // height fits, otherwise icon_width plus 3 pixels below its top.
                params.leftMargin = loc[0] + view.getLeft();
                // place the menu above the button if it fits, else below it
                if (loc[1] - (verticalMenu.contentLayout.getChildCount() * (int) getResources().getDimension(R.dimen.icon_width)) > 0)
                    params.topMargin = loc[1] - (verticalMenu.contentLayout.getChildCount() * (int) getResources().getDimension(R.dimen.icon_width)) - 18;
                else
                    params.topMargin = loc[1] + (int) getResources().getDimension(R.dimen.icon_width) + 3;

                // showFillMenu gets no pinned value; pinned reaches the host here only through the
                // two long-click callbacks.
                actions.showFillMenu(verticalMenu, params);
            }
        });
        // Looked up apart from the other buttons but still inside bindViews, so it is bound before
        // any tap can reach it.
        scaleButton = contentView.findViewById(R.id.ib_scale);
        scaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.onScaleClick(pinned);
            }
        });

        pinToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View pinButton) {
                // Each tap flips pinned and swaps the icon: ic_action_pinned once pinned,
                // ic_action_pin once unpinned.
                if (pinned)
                {
                    pinned = !pinned;
                    ((ImageButton)pinButton).setImageResource(R.drawable.ic_action_pin);
                } else {
                    pinned = !pinned;
                    ((ImageButton)pinButton).setImageResource(R.drawable.ic_action_pinned);
                }
            }
        });

    }

    /**
     * Exposes the same flag the listeners pass to the callbacks, so the host can read it outside a
     * tap.
     */
    public boolean isPinned() {
        return pinned;
    }
}
