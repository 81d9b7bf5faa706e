/*
 * Handles the add menu's actions and the popups they open, working directly on the main activity's
 * layout, its add menu slot addMenus[0], its copy, fill and vertical menus, layer panel, drawing
 * view and tool flags. Several actions first drop the add menu, either when it is not pinned or
 * when the flag z is false, then close other menus and open a dialog, menu or panel. Popup menus
 * are toggled: the first call adds a view and keeps it in a field of the activity, later calls
 * re-add it if detached or remove it if shown. The grid dialog loads the sketch's saved sizes from
 * shared preferences, fills its fields and sliders, and wires them to small listener classes that
 * reach the activity through this object.
 */
package com.sylelor.sketchbox.sketch;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sylelor.sketchbox.sketch.menu.AddMenuView;
import com.sylelor.sketchbox.sketch.menu.VertMenuView;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Objects;

/**
 * Keeps no state of its own besides the activity; each callback reads and writes the activity's
 * fields directly.
 */
class MainMenuListener implements AddMenuView.MenuActions {
    /**
     * The activity whose layout, menus, drawing view and flags every action changes; the helper
     * listener classes reach it through this field.
     */
    final main mainActivity;

    MainMenuListener(main activity) {
        this.mainActivity = activity;
    }

    /**
     * Removes the add menu unless it is pinned. Then it closes popups and drawers, arms the free
     * selection and redraws the canvas.
     */
    private void resetOverlay(View view) {
        // addMenus[0] must be non-null here because isPinned is called on it; a pinned add menu
        // stays on screen.
        if (!mainActivity.addMenus[0].isPinned()) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        mainActivity.closePanels();
        mainActivity.resetTools();
        mainActivity.polygonTool = true;
        mainActivity.drawingView.invalidate();
    }

    @Override
    public void onFillClick(View view) {
        mainActivity.handleFill(view);
    }

    @Override
    public void onCopyClick(View view) {
        // copyMenu may still be null when it is passed here on the first tap.
        mainActivity.hideOtherMenus(mainActivity.copyMenu);
        // -2 is WRAP_CONTENT for both width and height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        int[] anchorLocation = new int[2];
        ((View) view.getParent().getParent()).getLocationInWindow(anchorLocation);
        // The left margin adds the button's left offset inside its parent to that x, so the menu
        // lines up with the tapped button.
        layoutParams.leftMargin = anchorLocation[0] + view.getLeft();
        // The copy menu is built on the first tap only; later taps reuse it and toggle it on and
        // off.
        if (mainActivity.copyMenu == null) {
            mainActivity.copyMenu = new VertMenuView(mainActivity);
            ImageButton imagePickerButton = new ImageButton(mainActivity);
            ImageButton squareSelectButton = new ImageButton(mainActivity);
            ImageButton roundSelectButton = new ImageButton(mainActivity);
            ImageButton freeSelectButton = new ImageButton(mainActivity);
            // Each button is a square icon_width on a side, with 3 px above and 2 px below.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) mainActivity.getResources().getDimension(R.dimen.icon_width), (int) mainActivity.getResources().getDimension(R.dimen.icon_width));
            buttonParams.setMargins(0, 3, 0, 2);
            mainActivity.copyMenu.contentLayout.addView(imagePickerButton, buttonParams);
            mainActivity.copyMenu.contentLayout.addView(squareSelectButton, buttonParams);
            mainActivity.copyMenu.contentLayout.addView(roundSelectButton, buttonParams);
            mainActivity.copyMenu.contentLayout.addView(freeSelectButton, buttonParams);
            freeSelectButton.setImageResource(R.drawable.ic_action_sel_free);
            roundSelectButton.setImageResource(R.drawable.ic_action_sel_round);
            squareSelectButton.setImageResource(R.drawable.ic_action_sel_squire);
            imagePickerButton.setImageResource(R.drawable.ic_action_folder_open);
            imagePickerButton.setBackgroundResource(R.drawable.button_2state);
            squareSelectButton.setBackgroundResource(R.drawable.button_2state);
            roundSelectButton.setBackgroundResource(R.drawable.button_2state);
            freeSelectButton.setBackgroundResource(R.drawable.button_2state);
            // Free selection closes the menus and panels through resetOverlay and arms
            // polygonTool.
            freeSelectButton.setOnClickListener(view2 -> {
                resetOverlay(view2);
            });
            // The other three buttons go to their own listener classes, which get this object to
            // reach the activity.
            roundSelectButton.setOnClickListener(new RoundSelectClickListener(this));
            squareSelectButton.setOnClickListener(new SquareSelectClickListener(this));
            imagePickerButton.setOnClickListener(new ImagePickerClickListener(this));
            // With four buttons the menu is about four icon widths tall. If that fits above the
            // anchor, the menu opens upward, 18 px higher still: anchor y 500 and icon width 48
            // give 500 - 192 - 18 = 290. Otherwise it opens below, at anchor y plus one icon width
            // plus 3: 60 + 48 + 3 = 111.
            if (anchorLocation[1] - (mainActivity.copyMenu.contentLayout.getChildCount() * ((int) mainActivity.getResources().getDimension(R.dimen.icon_width))) > 0) {
                layoutParams.topMargin = (anchorLocation[1] - (mainActivity.copyMenu.contentLayout.getChildCount() * ((int) mainActivity.getResources().getDimension(R.dimen.icon_width)))) - 18;
            } else {
                layoutParams.topMargin = anchorLocation[1] + (((int) mainActivity.getResources().getDimension(R.dimen.icon_width)) * 1) + 3;
            }
            mainActivity.mainLayout.addView(mainActivity.copyMenu, layoutParams);
        } else if (mainActivity.mainLayout.indexOfChild(mainActivity.copyMenu) == -1) {
            if (anchorLocation[1] - (mainActivity.copyMenu.contentLayout.getChildCount() * ((int) mainActivity.getResources().getDimension(R.dimen.icon_width))) > 0) {
                layoutParams.topMargin = (anchorLocation[1] - (mainActivity.copyMenu.contentLayout.getChildCount() * ((int) mainActivity.getResources().getDimension(R.dimen.icon_width)))) - 18;
            } else {
                layoutParams.topMargin = anchorLocation[1] + (((int) mainActivity.getResources().getDimension(R.dimen.icon_width)) * 1) + 3;
            }
            mainActivity.mainLayout.addView(mainActivity.copyMenu, layoutParams);
        } else {
            mainActivity.mainLayout.removeView(mainActivity.copyMenu);
        }
    }

    @Override
    public void onFillLongClick(boolean z, View view) {
        mainActivity.showFillOptions(view);
    }

    @Override
    public void showVertMenu(boolean z, VertMenuView vertMenuView, RelativeLayout.LayoutParams layoutParams) {
        mainActivity.hideOtherMenus(mainActivity.vertMenu);
        // The first view passed in is stored in vertMenu. Later calls reuse that stored view and
        // use only the layout params from the arguments, toggling it on and off.
        if (mainActivity.vertMenu == null) {
            mainActivity.mainLayout.addView(vertMenuView, layoutParams);
            mainActivity.vertMenu = vertMenuView;
        } else if (mainActivity.mainLayout.indexOfChild(mainActivity.vertMenu) == -1) {
            mainActivity.mainLayout.addView(mainActivity.vertMenu, layoutParams);
        } else {
            mainActivity.mainLayout.removeView(mainActivity.vertMenu);
        }
    }

    @Override
    public void onGridClick(boolean z) {
        // When z is false the add menu is removed and its slot cleared, without the isPinned check
        // that resetOverlay makes.
        if (!z) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        // Saved sizes are loaded before any field or slider is filled, so the dialog shows the
        // sketch's own values.
        readGridSizes(mainActivity);
        Dialog dialog = new Dialog(mainActivity, R.style.RoundedDialog);
        dialog.setContentView(R.layout.grid_size);
        dialog.setTitle(R.string.set_grid_title);
        RadioButton cartButton = (RadioButton) dialog.findViewById(R.id.rb_cart);
        RadioButton isoButton = (RadioButton) dialog.findViewById(R.id.rb_iso);
        // Only "iso" checks the isometric button; "cart" and any other value check the cartesian
        // one.
        switch (main.settings.getGridType()) {
            case "iso":
                isoButton.setChecked(true);
                break;
            case "cart":
                cartButton.setChecked(true);
                break;
            default:
                cartButton.setChecked(true);
                break;
        }
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sb_select_size);
        EditText editText = (EditText) dialog.findViewById(R.id.et_size);
        // The field shows the current size in display units, while the slider works in pixels.
        editText.setText(String.valueOf(mainActivity.toDisplayUnits(mainActivity.currentGridSize)));
        editText.setSelectAllOnFocus(true);
        editText.setOnEditorActionListener(new GridInputEditorListener(this, editText, seekBar));
        editText.setOnFocusChangeListener(new GridInputFocusListener(this, editText, seekBar));
        // Progress is set before the slider's listener is attached, so this setup neither rewrites
        // the field nor changes the current size. A size above 200 is capped at 200 by the slider,
        // and the cast drops any fraction.
        seekBar.setMax(200);
        seekBar.setProgress((int) mainActivity.currentGridSize);
        seekBar.setOnSeekBarChangeListener(new GridSizeSeekListener(this, editText));
        SeekBar dotSizeSeekBar = (SeekBar) dialog.findViewById(R.id.sb_grid_dot_size);
        // Dot size runs from 0 to 5 on the slider, and its listener raises it to at least 1.
        dotSizeSeekBar.setMax(5);
        dotSizeSeekBar.setProgress(main.settings.getGridLineWidth());
        dotSizeSeekBar.setOnSeekBarChangeListener(new DotSizeSeekListener(this));
        ImageButton gridColorButton = (ImageButton) dialog.findViewById(R.id.ib_grid_color);
        gridColorButton.setBackgroundColor(main.settings.getGridColor());
        // A one-element array lets the color callback change the color that the OK handler,
        // created with the same array, reads later; it starts at the saved grid color.
        final int[] chosenColor = {main.settings.getGridColor()};
        gridColorButton.setOnClickListener(new GridColorClickListener(this, chosenColor));
        ((ImageButton) dialog.findViewById(R.id.ib_multy2)).setOnClickListener(new MultiplyClickListener(this, seekBar));
        ((ImageButton) dialog.findViewById(R.id.ib_dev2)).setOnClickListener(new HalveClickListener(this, seekBar));
        Switch gridSwitch = (Switch) dialog.findViewById(R.id.sw_grid);
        gridSwitch.setChecked(mainActivity.gridEnabled);
        // The small, medium and big rows repeat one pattern. Each has a slider capped at 200, a
        // field in display units, editor and focus checks on the field, and a slider listener that
        // writes back to the field, each row with its own listener classes.
        SeekBar smallSeekBar = (SeekBar) dialog.findViewById(R.id.sb_small);
        smallSeekBar.setMax(200);
        smallSeekBar.setProgress((int) main.smallGrid);
        EditText smallField = (EditText) dialog.findViewById(R.id.tv_small);
        smallField.setText(String.valueOf(mainActivity.toDisplayUnits(main.smallGrid)));
        smallField.setOnEditorActionListener(new SizeEditorActionListener(this, smallField, smallSeekBar));
        smallField.setOnFocusChangeListener(new SizeFocusCheck(this, smallField, smallSeekBar));
        smallField.setSelectAllOnFocus(true);
        smallSeekBar.setOnSeekBarChangeListener(new SizeSliderSync(this, smallField));
        SeekBar mediumSeekBar = (SeekBar) dialog.findViewById(R.id.sb_med);
        mediumSeekBar.setMax(200);
        mediumSeekBar.setProgress((int) main.mediumGrid);
        EditText mediumField = (EditText) dialog.findViewById(R.id.tv_med);
        mediumField.setText(String.valueOf(mainActivity.toDisplayUnits(main.mediumGrid)));
        mediumField.setOnEditorActionListener(new SizeEditorCheck(this, mediumField, mediumSeekBar));
        mediumField.setOnFocusChangeListener(new MediumSizeFocusCheck(this, mediumField, mediumSeekBar));
        mediumField.setSelectAllOnFocus(true);
        mediumSeekBar.setOnSeekBarChangeListener(new MediumSizeSliderSync(this, mediumField));
        SeekBar bigSeekBar = (SeekBar) dialog.findViewById(R.id.sb_big);
        bigSeekBar.setMax(200);
        bigSeekBar.setProgress((int) main.bigGrid);
        EditText bigField = (EditText) dialog.findViewById(R.id.tv_big);
        bigField.setText(String.valueOf(mainActivity.toDisplayUnits(main.bigGrid)));
        bigField.setOnEditorActionListener(new GridEditorActionListener(this, bigField, bigSeekBar));
        bigField.setOnFocusChangeListener(new GridFocusListener(this, bigField, bigSeekBar));
        bigField.setSelectAllOnFocus(true);
        bigSeekBar.setOnSeekBarChangeListener(new GridSeekBarListener(this, bigField));
        ((Button) dialog.findViewById(R.id.btn_size_ok)).setOnClickListener(new ApplyGridSettingsClickListener(this, editText, gridSwitch, chosenColor, dotSizeSeekBar, cartButton, isoButton, smallField, mediumField, bigField, dialog));
        ((Button) dialog.findViewById(R.id.btn_size_cancel)).setOnClickListener(new DismissDialogListener(this, dialog));
        dialog.show();
    }

    @Override
    public void showFillMenu(VertMenuView menu, RelativeLayout.LayoutParams params) {
        mainActivity.hideOtherMenus(mainActivity.fillMenu);
        // Same toggle as showVertMenu, for the fill menu.
        if (mainActivity.fillMenu == null) {
            mainActivity.mainLayout.addView(menu, params);
            mainActivity.fillMenu = menu;
        } else if (mainActivity.mainLayout.indexOfChild(mainActivity.fillMenu) == -1) {
            mainActivity.mainLayout.addView(mainActivity.fillMenu, params);
        } else {
            mainActivity.mainLayout.removeView(mainActivity.fillMenu);
        }
    }

    @Override
    public void onSearchClick(View view) {
        // The add menu is removed unless pinned, then the zoom dialog opens.
        if (!mainActivity.addMenus[0].isPinned()) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        mainActivity.showZoomDialog();
    }

    @Override
    public void onLayersClick(boolean z, View view) {
        // Screen size in pixels and density are read on every call, for both the first placement
        // and the slide-in.
        WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
        Objects.requireNonNull(windowManager);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        // The first call builds the panel over the canvas's layers and size, adds it and plays
        // slide_in_left; later calls reuse it.
        if (mainActivity.layerPanel == null) {
            if (!z) {
                mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
                (mainActivity.addMenus)[0] = null;
            }
            mainActivity.closeMenus();
            mainActivity.closePanels();
            mainActivity.layerPanel = new LayerPanel(mainActivity, new LayerListenerImpl(this), mainActivity.drawingView.layers, mainActivity.drawingView.canvasWidth, mainActivity.drawingView.canvasHeight);
            mainActivity.mainLayout.addView(mainActivity.layerPanel);
            // densityDpi / 160 is the dp-to-pixel factor, so the panel's left edge sits 135 dp
            // from the screen's right edge: width 1080 at 480 dpi gives 1080 - 3 × 135 = 675.
            float panelX = point.x - (displayMetrics.densityDpi / 160.0f * 135.0f);
            mainActivity.layerPanel.setX(panelX);
            mainActivity.layerPanel.setY(0.0f);
            Animation slideIn = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_in_left);
            mainActivity.layerPanel.startAnimation(slideIn);
            mainActivity.layerPanelVisible = true;
            return;
        }
        // Reopening animates translationX over 250 ms from 15 dp short of the right edge to the
        // 135 dp position, from 1035 to 675 on that screen. This path neither closes other menus
        // nor touches the add menu.
        ObjectAnimator.ofFloat(mainActivity.layerPanel, "translationX", point.x - (displayMetrics.densityDpi / 160.0f * 15.0f), point.x - (displayMetrics.densityDpi / 160.0f * 135.0f)).setDuration(250L).start();
        mainActivity.layerPanelVisible = true;
    }

    @Override
    public void onRotateClick(boolean z, View view) {
        // Same add menu rule as onGridClick.
        if (!z) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        mainActivity.closePanels();
        // The rotate flag is set and the canvas redrawn before rotation starts; its options then
        // appear next to the tapped view, with null as the second argument.
        mainActivity.rotateTool = true;
        mainActivity.drawingView.invalidate();
        mainActivity.startRotate();
        mainActivity.showRotateOptions(view, null);
    }

    @Override
    public void onTextureLongClick(boolean z, View view) {
        mainActivity.showTextureOptions(view);
    }

    @Override
    public void onScaleClick(boolean z) {
        if (!z) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        Dialog dialog = new Dialog(mainActivity, R.style.RoundedDialog);
        dialog.setContentView(R.layout.scale);
        dialog.setTitle(R.string.set_scale_ratio);
        TextView firstField = (TextView) dialog.findViewById(R.id.et_first);
        TextView secondField = (TextView) dialog.findViewById(R.id.et_second);
        ImageButton swapButton = (ImageButton) dialog.findViewById(R.id.ib_orientation_swap);
        ImageButton pickScaleButton = (ImageButton) dialog.findViewById(R.id.ib_pick_scale);
        // Swap exchanges the two ratio fields; the pick-scale button's listener is given the
        // dialog.
        swapButton.setOnClickListener(new SwapTextClickListener(this, firstField, secondField));
        pickScaleButton.setOnClickListener(new ProDialogClickListener(this, dialog));
        Spinner spinner = (Spinner) dialog.findViewById(R.id.sp_scale_options);
        ArrayAdapter scaleOptionsAdapter = ArrayAdapter.createFromResource(mainActivity, R.array.scale_options, android.R.layout.simple_spinner_item);
        scaleOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(scaleOptionsAdapter);
        // The preset listener is attached before selection 0 is set, so it can receive the first
        // preset for both fields.
        spinner.setOnItemSelectedListener(new PresetSpinnerListener(this, firstField, secondField));
        spinner.setSelection(0);
        ((Button) dialog.findViewById(R.id.btn_scale_ok)).setOnClickListener(new ScaleApplyClickListener(this, firstField, secondField, dialog));
        ((Button) dialog.findViewById(R.id.btn_scale_cancel)).setOnClickListener(new CloseDialogClickListener(this, dialog));
        dialog.show();
    }

    @Override
    public void onTextureClick(View view) {
        mainActivity.applyTexture(view);
    }

    @Override
    public void onMagnifyClick(View view) {
        // The magnifier samples overlayBitmap through a shader that clamps at the bitmap's edges,
        // with a fresh identity matrix for its transform.
        mainActivity.magnifierEnabled = true;
        mainActivity.drawingView.patternShader = new BitmapShader(mainActivity.drawingView.overlayBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mainActivity.drawingView.transform = new Matrix();
        // The add menu is removed only after the magnifier state is set; a pinned menu stays.
        if (!mainActivity.addMenus[0].isPinned()) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        mainActivity.showMagnifier();
    }

    /**
     * The grid size typed in a field of the grid dialog, in pixels. Text that reads as no number
     * (empty, a lone decimal point) is 0, below the smallest size, so the fields' checks set 3.
     */
    float typedSize(TextView field) {
        try {
            return mainActivity.fromDisplayUnits(Float.parseFloat(field.getText().toString()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The sketch's grid sizes, kept by the grid dialog as ints or floats, into main. */
    static void readGridSizes(main mainActivity) {
        // Keys are the sketch id followed by a suffix, so sketch 12 uses "12_big_grid".
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        Map<String, ?> all = preferences.getAll();
        // Grid sizes may be stored either as int or as float
        if (all.get(String.valueOf(mainActivity.sketchId) + "_big_grid") == null ||
                !all.get(String.valueOf(mainActivity.sketchId) + "_big_grid").getClass().equals(Integer.class)) {
            main.bigGrid = preferences.getFloat(String.valueOf(mainActivity.sketchId) + "_big_grid", main.bigGrid);
            main.mediumGrid = preferences.getFloat(String.valueOf(mainActivity.sketchId) + "_med_grid", main.mediumGrid);
            main.smallGrid = preferences.getFloat(String.valueOf(mainActivity.sketchId) + "_small_grid", main.smallGrid);
            mainActivity.currentGridSize = preferences.getFloat(String.valueOf(mainActivity.sketchId) + "_current_grid", mainActivity.currentGridSize);
        } else {
            // The int branch passes the current values as ints, dropping fractions in the
            // defaults, and widens the results back to float.
            main.bigGrid = (float) preferences.getInt(String.valueOf(mainActivity.sketchId) + "_big_grid", (int) main.bigGrid);
            main.mediumGrid = (float) preferences.getInt(String.valueOf(mainActivity.sketchId) + "_med_grid", (int) main.mediumGrid);
            main.smallGrid = (float) preferences.getInt(String.valueOf(mainActivity.sketchId) + "_small_grid", (int) main.smallGrid);
            mainActivity.currentGridSize = (float) preferences.getInt(String.valueOf(mainActivity.sketchId) + "_current_grid", (int) mainActivity.currentGridSize);
        }
    }
}
