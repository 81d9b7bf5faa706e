/*
 * Edits the settings of a hatch fill and draws a round preview of the resulting pattern. Every
 * control writes into one working BrushSettings held in hatches[0], and most of them then call
 * updatePreview to redraw. OK passes that object to HatchListener, while Cancel drops it. Reset
 * replaces the object and moves each control back to match it. The preview image itself opens a
 * dialog whose button launches a market link.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.main;

import java.util.ArrayList;

import app.adapter.StyleSpinnerAdapter;
import app.drawing.BrushSettings;
import app.drawing.NamedValue;

/**
 * The paint passed in is used only by updatePreview, which hands it to main.makePatternBitmap.
 */
public class HatchSettingsDialog extends Dialog {
    private final ImageView preview;
    private View root;
    private Paint paint;
    private HatchListener listener;
    /**
     * A one-slot array. Reset swaps the element, and every listener reads hatches[0] at call time,
     * so they all follow the replacement.
     */
    private final BrushSettings[] hatches;
    private Context context;

    public interface HatchListener {
        void onHatchSelected(BrushSettings hatch);
    }

    public HatchSettingsDialog(Context context, BrushSettings hatch,Paint paint, HatchListener listener) {
        super(context, R.style.RoundedDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        this.root = inflater.inflate(R.layout.hatch_settings, null);
        this.context = context;
        this.paint = paint;
        this.listener = listener;
        // The controls edit this new object rather than the hatch argument. The caller's settings
        // stay untouched until OK hands the new object over.
        this.hatches = new BrushSettings[] {  new BrushSettings(hatch) };
        setTitle(R.string.set_hatch_title);
        preview = root.findViewById(R.id.iv_preview);
        ImageView btn_reset = root.findViewById(R.id.ib_reset_hatch);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh "hatch" default replaces the working settings. Each setProgress below
                // fires its bar's listener when the value changes, so those listeners write the
                // value back and redraw again.
                hatches[0] = new BrushSettings("hatch");
                updatePreview();
                TextView tv_s = root.findViewById(R.id.tv_tolerance);
                tv_s.setText(String.valueOf(hatches[0].getTolerance()));
                SeekBar sb = root.findViewById(R.id.sb_tolerance);
                sb.setProgress(hatches[0].getTolerance());

                tv_s = root.findViewById(R.id.tv_brush_size);
                tv_s.setText(String.valueOf(hatches[0].getCurrentSize()));
                sb = root.findViewById(R.id.sb_brush_size);
                sb.setProgress(hatches[0].getCurrentSize());

                tv_s = root.findViewById(R.id.tv_pat_size);
                tv_s.setText(String.valueOf(hatches[0].getPatternHeight()));
                sb = root.findViewById(R.id.sb_pat_size);
                // The pattern bar counts in half steps. For example, a height of 10 sets progress
                // 5.
                sb.setProgress(hatches[0].getPatternHeight() / 2);

                tv_s = root.findViewById(R.id.tv_angle);
                // The angle is stored as a step count. Step 2 shows as "90º".
                tv_s.setText(String.valueOf(hatches[0].getAngle() * 45) + "º");
                sb = root.findViewById(R.id.sb_angle);
                sb.setProgress(hatches[0].getAngle());

                Spinner sp_style = root.findViewById(R.id.sp_style);
                sp_style.setSelection(hatches[0].getStrokeStyle());

            }
        });
        final TextView tolerance_text = root.findViewById(R.id.tv_tolerance);
        tolerance_text.setText(String.valueOf(hatches[0].getTolerance()));
        SeekBar tolerance_bar = root.findViewById(R.id.sb_tolerance);
        tolerance_bar.setMax(100);
        tolerance_bar.setProgress(hatches[0].getTolerance());

        tolerance_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 is clamped to 1, so the tolerance never drops below 1. Tolerance is
                // not part of the preview, so nothing is redrawn here.
                if (i < 1) {
                    tolerance_text.setText("1");
                    hatches[0].setTolerance(1);
                } else {
                    tolerance_text.setText(String.valueOf(i));
                    hatches[0].setTolerance(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final TextView brush_size_text = root.findViewById(R.id.tv_brush_size);
        brush_size_text.setText(String.valueOf(hatches[0].getCurrentSize()));
        SeekBar brush_size_bar = root.findViewById(R.id.sb_brush_size);
        brush_size_bar.setProgress(hatches[0].getCurrentSize());

        brush_size_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Brush size is clamped the same way: progress 0 stores 1.
                if (i < 1) {
                    brush_size_text.setText("1");
                    hatches[0].setCurrentSize(1);
                } else {
                    brush_size_text.setText(String.valueOf(i));
                    hatches[0].setCurrentSize(i);
                }
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        final TextView pat_size_text = root.findViewById(R.id.tv_pat_size);
        pat_size_text.setText(String.valueOf(hatches[0].getPatternHeight()));
        SeekBar pat_size_bar = root.findViewById(R.id.sb_pat_size);
        // The pattern size seek bar moves in steps of two.
        pat_size_bar.setProgress(hatches[0].getPatternHeight() / 2);

        pat_size_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Width and height are always set together, so the pattern stays square. Progress
                // 0 stores a 2×2 pattern, while progress 7 stores 14×14 and shows "14".
                if (i < 1) {
                    pat_size_text.setText("1");
                    hatches[0].setPatternHeight(2);
                    hatches[0].setPatternWidth(2);
                } else {

                    pat_size_text.setText(String.valueOf(i * 2));
                    hatches[0].setPatternHeight(i * 2);
                    hatches[0].setPatternWidth(i * 2);
                }
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        final TextView angle_text = root.findViewById(R.id.tv_angle);
        angle_text.setText(String.valueOf(hatches[0].getAngle() * 45) + "º");
        SeekBar angle_bar = root.findViewById(R.id.sb_angle);
        angle_bar.setProgress(hatches[0].getAngle());

        angle_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each step is 45 degrees, so progress 3 stores angle 3 and shows "135º".
                angle_text.setText(String.valueOf(i * 45) + "º");
                hatches[0].setAngle(i);
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The list order gives the spinner positions 0 solid, 1 dashed, 2 dash-dot. These
        // positions are stored directly as the stroke style, so the order must match the values
        // BrushSettings uses.
        ArrayList<NamedValue> style = new ArrayList<>();
        style.add(new NamedValue(context.getResources().getString(R.string.solid_l), R.drawable.ic_line_solid));
        style.add(new NamedValue(context.getResources().getString(R.string.dashed_l), R.drawable.ic_line_dash));
        style.add(new NamedValue(context.getResources().getString(R.string.dashdot_l), R.drawable.ic_line_dash_dot));
        Spinner sp_style = root.findViewById(R.id.sp_style);
        StyleSpinnerAdapter styleSpinnerAdapter = new StyleSpinnerAdapter((Activity) context, R.layout.line_style_spinner_item, R.id.style_txt, style);
        sp_style.setAdapter(styleSpinnerAdapter);
        sp_style.setSelection(hatches[0].getStrokeStyle());
        sp_style.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                hatches[0].setStrokeStyle(i);
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview does not open an editor. Tapping it shows a dialog whose positive
                // button opens a market page and then closes that dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedDialog);
                builder.setTitle(R.string.gopro_title);
                builder.setMessage(R.string.gopro_message);
                builder.setPositiveButton(R.string.gopro_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=PRO_APP_ID"));
                        context.startActivity(i1);
                        dialogInterface.dismiss();

                    }
                });
                builder.show();
            }
        });
        // This first draw runs after every control is set, so the preview and the enabled state of
        // the controls match the starting settings.
        updatePreview();
        Button btn_ok = root.findViewById(R.id.btn_size_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets the working object itself, not a copy. Edits made after this
                // through getHatch or setPatternSize would reach the same object.
                listener.onHatchSelected(hatches[0]);
                dismiss();
            }
        });

        Button btn_cancel = root.findViewById(R.id.btn_size_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setContentView(root);
    }

    /**
     * Returns the working settings as they stand, whether or not OK has been pressed.
     */
    public BrushSettings getHatch() {
        return hatches[0];
    }

    /**
     * size is in bar steps and is stored doubled. setPatternSize(5) moves the bar to 5 and sets a
     * 10×10 pattern. It neither redraws the preview nor updates the text, although moving the bar
     * can fire its listener, which does both.
     */
    public void setPatternSize(int size) {
        SeekBar pat_size_bar = root.findViewById(R.id.sb_pat_size);
        pat_size_bar.setProgress(size);
        hatches[0].setPatternHeight(size * 2);
        hatches[0].setPatternWidth(size * 2);
    }

    public void updatePreview() {
        // Lock the line controls while a pattern bitmap is set.
        if (hatches[0].getPatternBitmapFileName() != null) {
            root.findViewById(R.id.sb_angle).setEnabled(false);
            root.findViewById(R.id.sb_brush_size).setEnabled(false);
            root.findViewById(R.id.sp_style).setEnabled(false);

        } else {
            root.findViewById(R.id.sb_angle).setEnabled(true);
            root.findViewById(R.id.sb_brush_size).setEnabled(true);
            root.findViewById(R.id.sp_style).setEnabled(true);
        }
        // The 150 dp side is converted with the system display metrics. At density 2 this gives a
        // 300 px bitmap.
        int sideSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
                Resources.getSystem().getDisplayMetrics());

        Bitmap b = Bitmap.createBitmap(sideSize, sideSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The pattern tile is repeated in both directions, so the circle is filled however small
        // the tile is.
        BitmapShader shader = new BitmapShader(main.makePatternBitmap(hatches[0], paint), BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.REPEAT);

        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(shader);
        // The white color gives the fill paint full opacity, while the shader supplies the actual
        // pixels.
        c.drawCircle(sideSize / 2, sideSize / 2, sideSize / 2, fillPaint);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);
        // The radius is reduced by half the 4 px stroke width so the outline stays inside the
        // bitmap. For a 300 px side, the radius is 148 and the stroke covers 146 to 150.
        c.drawCircle(sideSize / 2, sideSize / 2, sideSize / 2 - strokePaint.getStrokeWidth() / 2, strokePaint);

        preview.setImageBitmap(b);
    }
}
