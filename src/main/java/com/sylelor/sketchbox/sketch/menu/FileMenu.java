/*
 * Inflates a panel of seven file action buttons and forwards each click to a Listener together
 * with the current pinned flag. Nothing in this class changes pinned, so each callback carries
 * whatever value the owner last set on the public field. Construction inflates the layout into the
 * panel and then wires the buttons, and the handlers read listener only when clicked.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sylelor.sketchbox.sketch.R;

public class FileMenu extends LinearLayout {
    private final Context context;
    public LinearLayout root;
    private ImageButton cleanButton;
    private ImageButton saveButton;
    private ImageButton shareButton;
    private ImageButton picButton;
    private ImageButton infoButton;
    private ImageButton exportButton;
    private ImageButton appSettingsButton;
    public boolean pinned = false;
    public Listener listener;

    public FileMenu(Context context,Listener listener) {
        super(context);
        this.listener = listener;
        // Inflating with this panel as the parent attaches the layout's views to it and returns
        // the panel, so root is this same object and the lookups in initButtons search its
        // children.
        root = (LinearLayout)
                ((LayoutInflater) ((Activity) context).getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.add_menu_file, this);
        // Runs after inflation because every lookup depends on the inflated views; reassigning the
        // public listener later still redirects clicks, since handlers read the field at click
        // time.
        initButtons();
        this.context = context;
    }

    private void initButtons() {

        // These lookups rely on the generic return type, so each id must name an ImageButton in
        // the layout or the assignment throws ClassCastException.
        shareButton = root.findViewById(R.id.ib_share);
        cleanButton = root.findViewById(R.id.ib_clean);
        saveButton = root.findViewById(R.id.ib_save);
        picButton = root.findViewById(R.id.ib_pic);
        infoButton = root.findViewById(R.id.ib_info);
        exportButton = root.findViewById(R.id.ib_export);
        appSettingsButton = root.findViewById(R.id.ib_app_settings);

        // Share is the only action whose callback also receives the clicked view; the other six
        // pass only the pinned flag.
        shareButton.setOnClickListener(new OnClickListener() {

                                             @Override
                                             public void onClick(View v) {
                                                 listener.onShare(v,pinned);
                                             }
                                         }
        );

        cleanButton.setOnClickListener(new OnClickListener() {

                                             @Override
                                             public void onClick(View v) {
                                                 listener.onClean(pinned);
                                             }
                                         }
        );
        saveButton.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                listener.onSave(pinned);
                                            }
                                        }
        );
        picButton.setOnClickListener(new OnClickListener() {

                                         @Override
                                         public void onClick(View v) {
                                             listener.onPic(pinned);
                                         }
                                     }
        );
        infoButton.setOnClickListener(new OnClickListener() {

                                          @Override
                                          public void onClick(View v) {
                                              listener.onInfo(pinned);
                                          }
                                      }
        );
        exportButton.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                listener.onExport(pinned);
                                            }
                                        }
        );

        appSettingsButton.setOnClickListener(new OnClickListener() {

                                         @Override
                                         public void onClick(View v) {
                                             listener.onAppSettings(pinned);
                                         }
                                     }
        );

    }

    /**
     * Implemented by the panel's owner: one method per button, each given the pinned flag read at
     * click time.
     */
    public interface Listener {
        public void onSave(boolean pinned);
        public void onClean(boolean pinned);
        public void onInfo(boolean pinned);
        public void onExport(boolean pinned);
        public void onPic(boolean pinned);
        public void onShare(View v,boolean pinned);
        public void onAppSettings(boolean pinned);
    }
}
