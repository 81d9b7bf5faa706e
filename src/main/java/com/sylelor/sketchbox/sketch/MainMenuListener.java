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
 * Routes add-menu actions to the activity. Most handlers first drop the add menu and dismiss
 * popups, then open their own tool.
 */
class MainMenuListener implements AddMenuView.MenuActions {
    final main mainActivity;

    MainMenuListener(main activity) {
        this.mainActivity = activity;
    }

    /**
     * Removes the add menu unless it is pinned. Then it closes popups and drawers, arms the free
     * selection and redraws the canvas.
     */
    private void resetOverlay(View view) {
        // Precondition: addMenus[0] is non-null, because isPinned is called without a check.
        // Clearing the slot afterwards records that the menu is gone.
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
        // On the first click copyMenu is still null when it is passed here.
        mainActivity.hideOtherMenus(mainActivity.copyMenu);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        int[] iArr = new int[2];
        ((View) view.getParent().getParent()).getLocationInWindow(iArr);
        layoutParams.leftMargin = iArr[0] + view.getLeft();
        // Toggle with three states. If never built, build and show it. If built but detached,
        // re-attach it. If attached, remove it.
        if (mainActivity.copyMenu == null) {
            mainActivity.copyMenu = new VertMenuView(mainActivity);
            ImageButton imageButton = new ImageButton(mainActivity);
            ImageButton imageButton2 = new ImageButton(mainActivity);
            ImageButton imageButton3 = new ImageButton(mainActivity);
            ImageButton imageButton4 = new ImageButton(mainActivity);
            // Every button is icon_width square, with 3 px above and 2 px below.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) mainActivity.getResources().getDimension(R.dimen.icon_width), (int) mainActivity.getResources().getDimension(R.dimen.icon_width));
            layoutParams2.setMargins(0, 3, 0, 2);
            mainActivity.copyMenu.contentLayout.addView(imageButton, layoutParams2);
            mainActivity.copyMenu.contentLayout.addView(imageButton2, layoutParams2);
            mainActivity.copyMenu.contentLayout.addView(imageButton3, layoutParams2);
            mainActivity.copyMenu.contentLayout.addView(imageButton4, layoutParams2);
            imageButton4.setImageResource(R.drawable.ic_action_sel_free);
            imageButton3.setImageResource(R.drawable.ic_action_sel_round);
            imageButton2.setImageResource(R.drawable.ic_action_sel_squire);
            imageButton.setImageResource(R.drawable.ic_action_folder_open);
            imageButton.setBackgroundResource(R.drawable.button_2state);
            imageButton2.setBackgroundResource(R.drawable.button_2state);
            imageButton3.setBackgroundResource(R.drawable.button_2state);
            imageButton4.setBackgroundResource(R.drawable.button_2state);
            imageButton4.setOnClickListener(view2 -> {
                resetOverlay(view2);
            });
            imageButton3.setOnClickListener(new ClearSelectionClickListener(this));
            imageButton2.setOnClickListener(new ResetViewClickListener(this));
            imageButton.setOnClickListener(new ImagePickerClickListener(this));
            // The menu opens above the anchor when its stacked buttons fit. Example: anchor y 500,
            // four 48 px buttons gives 500 - 192 = 308, minus 18 = 290. Otherwise it opens one
            // icon height plus 3 px below the anchor.
            if (iArr[1] - (mainActivity.copyMenu.contentLayout.getChildCount() * ((int) mainActivity.getResources().getDimension(R.dimen.icon_width))) > 0) {
                layoutParams.topMargin = (iArr[1] - (mainActivity.copyMenu.contentLayout.getChildCount() * ((int) mainActivity.getResources().getDimension(R.dimen.icon_width)))) - 18;
            } else {
                layoutParams.topMargin = iArr[1] + (((int) mainActivity.getResources().getDimension(R.dimen.icon_width)) * 1) + 3;
            }
            mainActivity.mainLayout.addView(mainActivity.copyMenu, layoutParams);
        } else if (mainActivity.mainLayout.indexOfChild(mainActivity.copyMenu) == -1) {
            // The position is recomputed on each re-attach, because the anchor may have moved
            // since the menu was built.
            if (iArr[1] - (mainActivity.copyMenu.contentLayout.getChildCount() * ((int) mainActivity.getResources().getDimension(R.dimen.icon_width))) > 0) {
                layoutParams.topMargin = (iArr[1] - (mainActivity.copyMenu.contentLayout.getChildCount() * ((int) mainActivity.getResources().getDimension(R.dimen.icon_width)))) - 18;
            } else {
                layoutParams.topMargin = iArr[1] + (((int) mainActivity.getResources().getDimension(R.dimen.icon_width)) * 1) + 3;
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
        // The passed vertMenuView is adopted only on the first call. Later calls toggle the stored
        // menu and use only the new layoutParams.
        mainActivity.hideOtherMenus(mainActivity.vertMenu);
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
        // When z is false the add menu is removed whether or not it is pinned.
        if (!z) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        readGridSizes(mainActivity);
        Dialog dialog = new Dialog(mainActivity, R.style.RoundedDialog);
        dialog.setContentView(R.layout.grid_size);
        dialog.setTitle(R.string.set_grid_title);
        RadioButton radioButton = (RadioButton) dialog.findViewById(R.id.rb_cart);
        RadioButton radioButton2 = (RadioButton) dialog.findViewById(R.id.rb_iso);
        // Any grid type other than "iso" checks the cartesian button.
        switch (main.settings.getGridType()) {
            case "iso":
                radioButton2.setChecked(true);
                break;
            case "cart":
                radioButton.setChecked(true);
                break;
            default:
                radioButton.setChecked(true);
                break;
        }
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sb_select_size);
        EditText editText = (EditText) dialog.findViewById(R.id.et_size);
        editText.setText(String.valueOf(mainActivity.toDisplayUnits(mainActivity.currentGridSize)));
        editText.setSelectAllOnFocus(true);
        editText.setOnEditorActionListener(new GridInputEditorListener(this, editText, seekBar));
        editText.setOnFocusChangeListener(new GridInputFocusListener(this, editText, seekBar));
        // setMax runs before setProgress so that values above SeekBar's default max of 100 are not
        // clipped. The listener is attached last, so the initial progress does not fire it.
        seekBar.setMax(200);
        // The slider gets the truncated value, while the text field shows the formatted float.
        seekBar.setProgress((int) mainActivity.currentGridSize);
        seekBar.setOnSeekBarChangeListener(new GridSizeSeekListener(this, editText));
        SeekBar seekBar2 = (SeekBar) dialog.findViewById(R.id.sb_grid_dot_size);
        // Dot size ranges over 0..5. Its listener lifts 0 to 1.
        seekBar2.setMax(5);
        seekBar2.setProgress(main.settings.getGridLineWidth());
        seekBar2.setOnSeekBarChangeListener(new DotSizeSeekListener(this));
        ImageButton imageButton = (ImageButton) dialog.findViewById(R.id.ib_grid_color);
        imageButton.setBackgroundColor(main.settings.getGridColor());
        // One-element array so the colour picker callback can hand the chosen colour to the OK
        // listener. main.modifiers is left untouched until OK is pressed.
        final int[] iArr = {main.settings.getGridColor()};
        imageButton.setOnClickListener(new GridColorClickListener(this, iArr));
        ((ImageButton) dialog.findViewById(R.id.ib_multy2)).setOnClickListener(new MultiplyClickListener(this, seekBar));
        ((ImageButton) dialog.findViewById(R.id.ib_dev2)).setOnClickListener(new HalveClickListener(this, seekBar));
        Switch gridSwitch = (Switch) dialog.findViewById(R.id.sw_grid);
        gridSwitch.setChecked(mainActivity.gridEnabled);
        SeekBar seekBar3 = (SeekBar) dialog.findViewById(R.id.sb_small);
        // The small, medium and big sizes each pair a 0..200 slider with a text field, wired the
        // same way as the main size.
        seekBar3.setMax(200);
        seekBar3.setProgress((int) main.smallGrid);
        EditText editText2 = (EditText) dialog.findViewById(R.id.tv_small);
        editText2.setText(String.valueOf(mainActivity.toDisplayUnits(main.smallGrid)));
        editText2.setOnEditorActionListener(new SizeEditorActionListener(this, editText2, seekBar3));
        editText2.setOnFocusChangeListener(new SizeFocusCheck(this, editText2, seekBar3));
        editText2.setSelectAllOnFocus(true);
        seekBar3.setOnSeekBarChangeListener(new SizeSliderSync(this, editText2));
        SeekBar seekBar4 = (SeekBar) dialog.findViewById(R.id.sb_med);
        seekBar4.setMax(200);
        seekBar4.setProgress((int) main.mediumGrid);
        EditText editText3 = (EditText) dialog.findViewById(R.id.tv_med);
        editText3.setText(String.valueOf(mainActivity.toDisplayUnits(main.mediumGrid)));
        editText3.setOnEditorActionListener(new SizeEditorCheck(this, editText3, seekBar4));
        editText3.setOnFocusChangeListener(new SizeFocusCheck2(this, editText3, seekBar4));
        editText3.setSelectAllOnFocus(true);
        seekBar4.setOnSeekBarChangeListener(new SizeSliderSync2(this, editText3));
        SeekBar seekBar5 = (SeekBar) dialog.findViewById(R.id.sb_big);
        seekBar5.setMax(200);
        seekBar5.setProgress((int) main.bigGrid);
        EditText editText4 = (EditText) dialog.findViewById(R.id.tv_big);
        editText4.setText(String.valueOf(mainActivity.toDisplayUnits(main.bigGrid)));
        editText4.setOnEditorActionListener(new GridEditorActionListener(this, editText4, seekBar5));
        editText4.setOnFocusChangeListener(new GridFocusListener(this, editText4, seekBar5));
        editText4.setSelectAllOnFocus(true);
        seekBar5.setOnSeekBarChangeListener(new GridSeekBarListener(this, editText4));
        ((Button) dialog.findViewById(R.id.btn_size_ok)).setOnClickListener(new ApplyGridSettingsClickListener(this, editText, gridSwitch, iArr, seekBar2, radioButton, radioButton2, editText2, editText3, editText4, dialog));
        ((Button) dialog.findViewById(R.id.btn_size_cancel)).setOnClickListener(new DismissDialogListener(this, dialog));
        dialog.show();
    }

    @Override
    public void showFillMenu(VertMenuView menu, RelativeLayout.LayoutParams params) {
        // Same toggle as showVertMenu. The menu passed in is kept only the first time.
        mainActivity.hideOtherMenus(mainActivity.fillMenu);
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
        if (!mainActivity.addMenus[0].isPinned()) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        mainActivity.showZoomDialog();
    }

    @Override
    public void onLayersClick(boolean z, View view) {
        // Fails fast with NullPointerException if no window service is returned.
        WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
        Objects.requireNonNull(windowManager);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        // The first call builds the panel. Later calls only slide the existing panel back in.
        if (mainActivity.layerPanel == null) {
            if (!z) {
                mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
                (mainActivity.addMenus)[0] = null;
            }
            mainActivity.closeMenus();
            mainActivity.closePanels();
            mainActivity.layerPanel = new LayerPanel(mainActivity, new LayerListenerImpl(this), mainActivity.drawingView.layers, mainActivity.drawingView.canvasWidth, mainActivity.drawingView.canvasHeight);
            mainActivity.mainLayout.addView(mainActivity.layerPanel);
            // Converts dp to px with densityDpi / 160. At 320 dpi, 135 dp = 270 px, so on a 1080
            // px screen the panel starts at x 810.
            float f = point.x - (displayMetrics.densityDpi / 160.0f * 135.0f);
            mainActivity.layerPanel.setX(f);
            mainActivity.layerPanel.setY(0.0f);
            Animation loadAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_in_left);
            mainActivity.layerPanel.startAnimation(loadAnimation);
            mainActivity.layerPanelVisible = true;
            return;
        }
        // Slides from 15 dp visible to 135 dp visible. At 320 dpi on a 1080 px screen that is 1050
        // to 810 over 250 ms.
        ObjectAnimator.ofFloat(mainActivity.layerPanel, "translationX", point.x - (displayMetrics.densityDpi / 160.0f * 15.0f), point.x - (displayMetrics.densityDpi / 160.0f * 135.0f)).setDuration(250L).start();
        mainActivity.layerPanelVisible = true;
    }

    @Override
    public void onRotateClick(boolean z, View view) {
        if (!z) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        mainActivity.closePanels();
        // The flag is set and the canvas invalidated before startRotate, so the next draw already
        // sees rotate mode.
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
        TextView textView = (TextView) dialog.findViewById(R.id.et_first);
        TextView textView2 = (TextView) dialog.findViewById(R.id.et_second);
        ImageButton imageButton = (ImageButton) dialog.findViewById(R.id.ib_orientation_swap);
        ImageButton imageButton2 = (ImageButton) dialog.findViewById(R.id.ib_pick_scale);
        imageButton.setOnClickListener(new SwapTextClickListener(this, textView, textView2));
        imageButton2.setOnClickListener(new ProDialogClickListener(this, dialog));
        Spinner spinner = (Spinner) dialog.findViewById(R.id.sp_scale_options);
        ArrayAdapter createFromResource = ArrayAdapter.createFromResource(mainActivity, R.array.scale_options, android.R.layout.simple_spinner_item);
        createFromResource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(createFromResource);
        // The listener is attached before setSelection(0), so the first preset fills both fields.
        spinner.setOnItemSelectedListener(new PresetSpinnerListener(this, textView, textView2));
        spinner.setSelection(0);
        ((Button) dialog.findViewById(R.id.btn_scale_ok)).setOnClickListener(new ScaleApplyClickListener(this, textView, textView2, dialog));
        ((Button) dialog.findViewById(R.id.btn_scale_cancel)).setOnClickListener(new CloseDialogClickListener(this, dialog));
        dialog.show();
    }

    @Override
    public void onTextureClick(View view) {
        mainActivity.applyTexture(view);
    }

    @Override
    public void onMagnifyClick(View view) {
        mainActivity.magnifierEnabled = true;
        // CLAMP repeats edge pixels outside the overlay bitmap. A fresh identity Matrix discards
        // any earlier transform.
        mainActivity.drawingView.patternShader = new BitmapShader(mainActivity.drawingView.overlayBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mainActivity.drawingView.transform = new Matrix();
        if (!mainActivity.addMenus[0].isPinned()) {
            mainActivity.mainLayout.removeView(mainActivity.addMenus[0]);
            (mainActivity.addMenus)[0] = null;
        }
        mainActivity.closeMenus();
        mainActivity.clearOverlay();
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
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // getAll exposes the stored type. SharedPreferences.getFloat throws ClassCastException
        // when the entry is an Integer.
        Map<String, ?> all = preferences.getAll();
        // Grid sizes may be stored either as int or as float
        if (all.get(String.valueOf(mainActivity.sketchId) + "_big_grid") == null ||
                !all.get(String.valueOf(mainActivity.sketchId) + "_big_grid").getClass().equals(Integer.class)) {
            // The type of the big_grid entry decides how all four keys are read. A missing entry
            // also lands here, so the current values act as defaults.
            main.bigGrid = preferences.getFloat(String.valueOf(mainActivity.sketchId) + "_big_grid", main.bigGrid);
            main.mediumGrid = preferences.getFloat(String.valueOf(mainActivity.sketchId) + "_med_grid", main.mediumGrid);
            main.smallGrid = preferences.getFloat(String.valueOf(mainActivity.sketchId) + "_small_grid", main.smallGrid);
            mainActivity.currentGridSize = preferences.getFloat(String.valueOf(mainActivity.sketchId) + "_current_grid", mainActivity.currentGridSize);
        } else {
            // The int defaults truncate fractional current values, for example 12.5 to 12. This
            // matters when a key other than big_grid is absent.
            main.bigGrid = (float) preferences.getInt(String.valueOf(mainActivity.sketchId) + "_big_grid", (int) main.bigGrid);
            main.mediumGrid = (float) preferences.getInt(String.valueOf(mainActivity.sketchId) + "_med_grid", (int) main.mediumGrid);
            main.smallGrid = (float) preferences.getInt(String.valueOf(mainActivity.sketchId) + "_small_grid", (int) main.smallGrid);
            mainActivity.currentGridSize = (float) preferences.getInt(String.valueOf(mainActivity.sketchId) + "_current_grid", (int) mainActivity.currentGridSize);
        }
    }
}
