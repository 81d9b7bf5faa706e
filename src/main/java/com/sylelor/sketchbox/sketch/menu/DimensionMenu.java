/*
 * Builds a floating panel for creating dimensions on the sketch: three buttons report linear, arc
 * and radius clicks to a Listener, a pin button flips the pinned flag sent with each of those
 * calls, and a settings button opens a dialog that edits the Theme's dimension styles. The
 * constructor inflates the layout into the panel itself and then wires every view in initViews, so
 * the Listener and Theme must be supplied up front. The dialog edits three dimension objects read
 * from the Theme, each through an affix field, a suffix field, a format spinner and a text size
 * picker, and keeps a live preview string for each.
 */
package com.sylelor.sketchbox.sketch.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylelor.sketchbox.sketch.R;

import app.drawing.Theme;

public class DimensionMenu extends LinearLayout {
    private final Context context;
    public LinearLayout root;
    public Listener listener;
    private ImageButton linearButton;
    private ImageButton pinToggle;
    private ImageButton settingsButton;
    private ImageButton arcButton;
    private ImageButton radiusButton;
    public ImageView dragHandle;
    public int startX =0;
    public int startY =0;
    /**
     * Flipped only by pinToggle. It is passed to every Listener call so the receiver can act
     * differently when the panel is pinned.
     */
    public boolean pinned = false;
    /**
     * Theme whose prompt-input flag and three dimension style objects the settings dialog writes
     * to directly while the user edits.
     */
    private Theme settings;

    /**
     * context must be an Activity, because inflation casts it. Any other Context throws
     * ClassCastException.
     */
    public DimensionMenu(Context context,Listener listener,Theme settings) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.settings = settings;
        // Inflating with this panel as the parent attaches the layout's views as its children and
        // returns the panel itself, so root and this are one object and the cast holds. The
        // inflater is taken from the Activity's base context.
        root = (LinearLayout)
                ((LayoutInflater) ((Activity) context).getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.add_menu_dimentions, this);
        // Must run after inflation, because every lookup in initViews searches root; before
        // inflation they would return null and attaching the click handlers would throw.
        initViews();
    }

    /**
     * Looks up the panel's views by id and attaches their handlers. The handlers read listener,
     * settings and pinned when clicked, not when attached, so later changes to the public fields
     * take effect on the next click.
     */
    private void initViews() {
        linearButton = (ImageButton)root.findViewById(R.id.ib_linear_dim);
        arcButton = (ImageButton)root.findViewById(R.id.ib_arc_dim);
        radiusButton = (ImageButton)root.findViewById(R.id.ib_radius_dim);
        settingsButton = (ImageButton)root.findViewById(R.id.ib_settings_dim);
        pinToggle = (ImageButton)root.findViewById(R.id.ib_bs_close);
        dragHandle = (ImageView) root.findViewById(R.id.iv_drag);

        // The dialog and its adapters are rebuilt on every click. Edits are written into the
        // Theme's dimension settings as they happen, so there is no cancel. The linear dimension
        // feeds the lin views, the radial one the rad views and the angular one the deg views.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Final because the OK handler below dismisses it from an inner class. A new
                // dialog is built on each click, so every field is reread from settings when it
                // opens.
                final Dialog dialog = new Dialog(DimensionMenu.this.context, R.style.RoundedDialog);
                dialog.setTitle(DimensionMenu.this.getResources().getString(R.string.dim_settings));
                dialog.setContentView(R.layout.dimention_settings);
                final CheckBox checkPromptInput = (CheckBox) dialog.findViewById(R.id.cb_promp_input);
                // Seeded before its listener is attached, so showing the stored value does not
                // write it back.
                checkPromptInput.setChecked(settings.isDimPromptInput());

                checkPromptInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        settings.setDimPromptInput(isChecked);
                    }
                });


                final EditText affix = (EditText) dialog.findViewById(R.id.et_lin_affix);
                final EditText suffix = (EditText) dialog.findViewById(R.id.et_lin_suffix);
                final TextView display = (TextView) dialog.findViewById(R.id.tv_lin_display);

                final Spinner spinnerFormat = (Spinner) dialog.findViewById(R.id.sp_lin_format);

                // Loaded once and shared by all three previews. The spinner adapters are built
                // from the same array resource, so a spinner position and a stored format are both
                // indexes into this array, and each stored format must be a valid index for the
                // preview to be built.
                final CharSequence[] options = context.getResources().getTextArray(R.array.dimentions_options);
                // Seeded before the watcher is added, so this setText does not trigger
                // afterTextChanged.
                affix.setText(settings.getLinearDimension().getAffix());


                affix.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Runs after each edit with the whole field content, so every keystroke
                        // replaces the stored affix and rebuilds the preview as affix +
                        // options[format] + suffix; with affix "L=", format 0 and suffix " mm" the
                        // preview reads "L=", then options[0], then " mm".
                        settings.getLinearDimension().setAffix(editable.toString());
                        display.setText(settings.getLinearDimension().getAffix() + options[settings.getLinearDimension().getFormat()] + settings.getLinearDimension().getSuffix());
                    }
                });

                suffix.setText(settings.getLinearDimension().getSuffix());

                suffix.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The preview is rebuilt from the stored affix, format and suffix rather
                        // than from the field text, so it always shows what settings now hold.
                        settings.getLinearDimension().setSuffix(editable.toString());
                        display.setText(settings.getLinearDimension().getAffix() + options[settings.getLinearDimension().getFormat()] + settings.getLinearDimension().getSuffix());
                    }
                });
                // Initial preview from the stored values, so the preview matches the fields before
                // any edit.
                display.setText(settings.getLinearDimension().getAffix() + options[settings.getLinearDimension().getFormat()] + settings.getLinearDimension().getSuffix());

                // Each spinner gets its own adapter over the same array resource, using the
                // platform's simple item and dropdown layouts.
                ArrayAdapter<CharSequence> adapterOptions= ArrayAdapter.createFromResource(DimensionMenu.this.context,R.array.dimentions_options,android.R.layout.simple_spinner_item);


               adapterOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // The adapter is attached before setSelection further down, since the selection
                // index must refer to loaded items.
                spinnerFormat.setAdapter(adapterOptions);
                spinnerFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Besides user picks, the spinner also reports the selection made by
                        // setSelection once it is laid out, which writes the same format back and
                        // redraws the preview.
                        settings.getLinearDimension().setFormat(position);
                        display.setText(settings.getLinearDimension().getAffix() + options[settings.getLinearDimension().getFormat()] + settings.getLinearDimension().getSuffix());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                spinnerFormat.setSelection(settings.getLinearDimension().getFormat());


                final NumberPicker npSize = (NumberPicker) dialog.findViewById(R.id.np_lin_size);
                // Sizes are limited to 1..96 with wrapping off, so scrolling stops at either end
                // instead of jumping to the other.
                npSize.setMaxValue(96);
                npSize.setMinValue(1);
                npSize.setWrapSelectorWheel(false);
                // setValue only shows the stored size and does not call the change listener, so
                // the size is written back only when the user scrolls.
                npSize.setValue(settings.getLinearDimension().getTextSize());
                npSize.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                        // Each step stores the new size and resizes the preview in raw pixels;
                        // with COMPLEX_UNIT_PX a size of 24 draws 24 px text whatever the screen
                        // density.
                        settings.getLinearDimension().setTextSize(newVal);
                        display.setTextSize( TypedValue.COMPLEX_UNIT_PX,newVal);
                    }
                });
                // Initial preview size, also in pixels, so preview and picker agree when the
                // dialog opens.
                display.setTextSize( TypedValue.COMPLEX_UNIT_PX,settings.getLinearDimension().getTextSize());


                // Same wiring as the block above, for the radial dimension and the rad views.
                final EditText radAffix = (EditText) dialog.findViewById(R.id.et_rad_affix);
                final EditText radSuffix = (EditText) dialog.findViewById(R.id.et_rad_suffix);
                final TextView radDisplay = (TextView) dialog.findViewById(R.id.tv_rad_display);

                final Spinner radSpinnerFormat = (Spinner) dialog.findViewById(R.id.sp_rad_format);
                radAffix.setText(settings.getRadialDimension().getAffix());
                radAffix.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Writes go only to the radial object, so only the rad preview changes.
                        settings.getRadialDimension().setAffix(editable.toString());
                        radDisplay.setText(settings.getRadialDimension().getAffix() + options[settings.getRadialDimension().getFormat()] + settings.getRadialDimension().getSuffix());
                    }
                });

                radSuffix.setText(settings.getRadialDimension().getSuffix());

                radSuffix.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        settings.getRadialDimension().setSuffix(editable.toString());
                        radDisplay.setText(settings.getRadialDimension().getAffix() + options[settings.getRadialDimension().getFormat()] + settings.getRadialDimension().getSuffix());
                    }
                });

                radDisplay.setText(settings.getRadialDimension().getAffix() + options[settings.getRadialDimension().getFormat()] + settings.getRadialDimension().getSuffix());

                ArrayAdapter<CharSequence> radAdapterOptions= ArrayAdapter.createFromResource(DimensionMenu.this.context,R.array.dimentions_options,android.R.layout.simple_spinner_item);


                radAdapterOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                radSpinnerFormat.setAdapter(radAdapterOptions);
                radSpinnerFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        settings.getRadialDimension().setFormat(position);
                        radDisplay.setText(settings.getRadialDimension().getAffix() + options[settings.getRadialDimension().getFormat()] + settings.getRadialDimension().getSuffix());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                radSpinnerFormat.setSelection(settings.getRadialDimension().getFormat());

                final NumberPicker npRadSize = (NumberPicker) dialog.findViewById(R.id.np_rad_size);
                npRadSize.setMaxValue(96);
                npRadSize.setMinValue(1);
                npRadSize.setWrapSelectorWheel(false);
                npRadSize.setValue(settings.getRadialDimension().getTextSize());
                npRadSize.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                        settings.getRadialDimension().setTextSize(newVal);
                        radDisplay.setTextSize( TypedValue.COMPLEX_UNIT_PX,newVal);
                    }
                });
                radDisplay.setTextSize( TypedValue.COMPLEX_UNIT_PX,settings.getRadialDimension().getTextSize());



                // Same wiring again, for the angular dimension and the deg views.
                final EditText degAffix = (EditText) dialog.findViewById(R.id.et_deg_affix);
                final EditText degSuffix = (EditText) dialog.findViewById(R.id.et_deg_suffix);
                final TextView degDisplay = (TextView) dialog.findViewById(R.id.tv_deg_display);

                final Spinner degSpinnerFormat = (Spinner) dialog.findViewById(R.id.sp_deg_format);
                degAffix.setText(settings.getAngularDimension().getAffix());
                degAffix.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Writes go only to the angular object, so only the deg preview changes.
                        settings.getAngularDimension().setAffix(editable.toString());
                        degDisplay.setText(settings.getAngularDimension().getAffix() + options[settings.getAngularDimension().getFormat()] + settings.getAngularDimension().getSuffix());
                    }
                });

                degSuffix.setText(settings.getAngularDimension().getSuffix());

                degSuffix.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        settings.getAngularDimension().setSuffix(editable.toString());
                        degDisplay.setText(settings.getAngularDimension().getAffix() + options[settings.getAngularDimension().getFormat()] + settings.getAngularDimension().getSuffix());
                    }
                });

                degDisplay.setText(settings.getAngularDimension().getAffix() + options[settings.getAngularDimension().getFormat()] + settings.getAngularDimension().getSuffix());

                ArrayAdapter<CharSequence> degAdapterOptions= ArrayAdapter.createFromResource(DimensionMenu.this.context,R.array.dimentions_options,android.R.layout.simple_spinner_item);


                degAdapterOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                degSpinnerFormat.setAdapter(degAdapterOptions);
                degSpinnerFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        settings.getAngularDimension().setFormat(position);
                        degDisplay.setText(settings.getAngularDimension().getAffix() + options[settings.getAngularDimension().getFormat()] + settings.getAngularDimension().getSuffix());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                degSpinnerFormat.setSelection(settings.getAngularDimension().getFormat());

                final NumberPicker npDegSize = (NumberPicker) dialog.findViewById(R.id.np_deg_size);
                npDegSize.setMaxValue(96);
                npDegSize.setMinValue(1);
                npDegSize.setWrapSelectorWheel(false);
                npDegSize.setValue(settings.getAngularDimension().getTextSize());
                npDegSize.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                        settings.getAngularDimension().setTextSize(newVal);
                        degDisplay.setTextSize( TypedValue.COMPLEX_UNIT_PX,newVal);
                    }
                });
                degDisplay.setTextSize( TypedValue.COMPLEX_UNIT_PX,settings.getAngularDimension().getTextSize());

                // OK only closes the dialog; every change was already stored by its listener, so
                // closing it any other way keeps the changes too.
                Button okButton = (Button) dialog.findViewById(R.id.btn_dim_ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Shown after all views are seeded and wired, so the first frame already shows the
                // stored values.
                dialog.show();


            }
        });

        linearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each dimension button passes the pinned flag as it is at click time and its own
                // view to the matching Listener method; nothing else happens here.
                listener.onLinearDimClick(pinned,view);
            }
        });

        arcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onArcDimClick(pinned,view);
            }
        });
        radiusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRadiusDimClick(pinned,view);
            }
        });


        pinToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches flip pinned and set the icon for the new state, ic_action_pinned
                // when pinned and ic_action_pin when not. The Listener is not told; it only sees
                // the flag on the next dimension click.
                if (pinned){
                    pinned=!pinned;
                    ((ImageButton)view).setImageResource(R.drawable.ic_action_pin);
                } else {
                    pinned=!pinned;
                    ((ImageButton)view).setImageResource(R.drawable.ic_action_pinned);
                }
            }
        });
    }

    /**
     * Implemented by the panel's owner; each method receives the pinned flag at click time and the
     * button that was pressed.
     */
    public interface Listener {
        public void onLinearDimClick(boolean pinned,View view);
        public void onArcDimClick(boolean pinned,View view);
        public void onRadiusDimClick(boolean pinned,View view);

    }
}
