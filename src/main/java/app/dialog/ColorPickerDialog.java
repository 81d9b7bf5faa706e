/*
 * Shows a custom color dialog built around a color wheel with saturation/value, opacity,
 * saturation and value bars attached. The initial colors come from the caller. A strip of recent
 * colors from main.colorHistory loads a color into the wheel when tapped. OK dismisses the dialog
 * and reports the wheel's color through ColorCallback. Cancel only dismisses. Pick-from-canvas
 * dismisses and hands control back through the callback.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.sylelor.sketchbox.sketch.ColorAdapter;
import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.main;

import java.util.ArrayList;

import app.drawing.ColorItem;
import callbacks.ColorCallback;

public class ColorPickerDialog extends Dialog {
    public ColorCallback listener;
    private final ColorPicker colorPicker;
    private final Button okButton;
    private final Button cancelButton;
    private View root;
    private Context context;

    /**
     * oldCol is shown as the wheel's old center color for comparison, and newCol is the color the
     * wheel starts on.
     */
    public ColorPickerDialog(Context context, ColorCallback listener, int oldCol, int newCol) {
        super(context, R.style.RoundedDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        this.root = inflater.inflate(R.layout.color_picker, null);
        this.listener = listener;
        this.context = context;
        setTitle(R.string.pic_custom_color);
        colorPicker = root.findViewById(R.id.picker);
        SVBar svBar = root.findViewById(R.id.svbar);
        OpacityBar opacityBar = root.findViewById(R.id.opacitybar);
        SaturationBar saturationBar = root.findViewById(R.id.saturationbar);
        ValueBar valueBar = root.findViewById(R.id.valuebar);
        // Each bar is linked to the wheel, so moving a bar changes the wheel's color and the
        // wheel's color is what OK reports.
        colorPicker.addSVBar(svBar);
        colorPicker.addOpacityBar(opacityBar);
        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);
        colorPicker.setOldCenterColor(oldCol);
        colorPicker.setColor(newCol);
        okButton = root.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first and the color read afterwards. The picker view still
                // holds its color after dismiss, so the callback gets the final choice.
                dismiss();
                // The listener gets whether main.colorHistory.addColor took the chosen color as new,
                // and the raw color int.
                ColorPickerDialog.this.listener.onColorSelected(main.colorHistory.addColor(colorPicker.getColor()), colorPicker.getColor());

            }
        });

        cancelButton = root.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ImageView btn_color_clear = root.findViewById(R.id.iv_color_clear);
        btn_color_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Color int 0 has alpha 0, so clearing sets the wheel to fully transparent rather
                // than to black.
                colorPicker.setColor(0);
            }
        });
        ImageButton btn_pick = root.findViewById(R.id.ib_pick_from_canvas);
        btn_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No color is reported here; the callback alone decides what picking from the
                // canvas does.
                dismiss();
                ColorPickerDialog.this.listener.onPickFromCanvas();
            }
        });
        // Tapping a history entry only moves the wheel to that color, and nothing is committed
        // until OK.
        ArrayList<ColorItem> colors = main.colorHistory.getColors();
        ColorAdapter adapter = new ColorAdapter(context, colors);
        RecyclerView color_history = root.findViewById(R.id.recircler_color_his);
        color_history.setHasFixedSize(true);
        color_history.setAdapter(adapter);
        color_history.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter.setListener(new ColorAdapter.ColorClickListener() {
            @Override
            public void onColorClick(View v, ColorItem colorItem) {
                colorPicker.setColor(colorItem.getValue());
            }
        });
        // The content view is set only after every listener is wired on the inflated root.
        setContentView(root);

    }

}
