/*
 * Runs a full-screen brush editor that loads one brush's settings, binds them to seek bars and
 * check boxes, and redraws a fixed sample stroke after each change. After a load, currentBrush is
 * the object held at selectedIndex in the PencilRegistry list and the pencil adapter, so setter
 * calls from the controls change those entries directly. Most control handlers follow one path:
 * update currentBrush, pass it with paint and pencilBitmaps to BrushUtils.generatePatterns, call
 * redrawStrokes, then refresh the adapter row. For the "pencil" brush, a horizontal list lets the
 * user add, delete, reorder, rename and reset pencils, and delete and reset offer snackbar undo.
 * onCreate must find the views before loadBrush binds them, the two canvases exist only after
 * their containers are laid out, and onPause saves the brush.
 */
package com.sylelor.sketchbox.sketch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import app.brush.BrushUtils;
import app.drawing.BrushSettings;
import app.drawing.PencilSet;
import app.drawing.TouchPoint;
import app.task.LoadImageTask;
import app.touch.PencilTouchCallback;
import com.sylelor.sketchbox.sketch.main.ModifierState;
import com.sylelor.sketchbox.sketch.main.PencilRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class BrushRedactor extends AppCompatActivity {
    /**
     * Brush under edit. After loadBrushFromObject it is the same object as a registry entry, so
     * its setters change that entry in place.
     */
    private BrushSettings currentBrush;
    private FrameLayout sampleContainer;
    /**
     * Sample-stroke canvas. It stays null until the sampleContainer post runnable in onCreate has
     * run, and redrawStrokes draws only into it.
     */
    private BrushCanvasView patternCanvas;
    private FrameLayout testContainer;
    /**
     * Free-drawing canvas inside testContainer. It is also created in a post runnable, which is
     * why redrawStrokes checks it for null.
     */
    private BrushCanvasView testCanvas;
    /**
     * One Paint is reused for every brush load. Each load resets its width, transfer mode, colour
     * and blur mask, and the same Paint is handed to both canvases and to generatePatterns.
     */
    private Paint paint;
    /**
     * Mirrors currentBrush.getCurrentSize(). The size bar updates both together, and
     * generatePatterns receives this copy.
     */
    private int strokeWidth;
    private SeekBar densitySeekBar;
    private SeekBar sizeSeekBar;
    private SeekBar jitterSeekBar;
    private SeekBar pressureOpacitySeekBar;
    private SeekBar patternSizeSeekBar;
    private SeekBar opacitySeekBar;
    private SeekBar minSizeSeekBar;
    private SeekBar baseSizeSeekBar;
    private SeekBar patternSoftSeekBar;
    private SeekBar intervalSeekBar;
    private SeekBar loadLengthSeekBar;
    private SeekBar unloadSpeedSeekBar;
    private LinearLayout loadLengthLayout;
    private LinearLayout unloadSpeedLayout;
    private CheckBox rotateCheckBox;
    private CheckBox scalePatternCheckBox;
    private TextView pencilNameView;
    private CheckBox useLoadCheckBox;
    private RecyclerView pencilsRecycler;
    private PencilListAdapter pencilAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Passed to BrushUtils.generatePatterns after each change and given to both canvases through
     * setPencilBitmapArray.
     */
    private ArrayList<Bitmap> pencilBitmaps;
    /**
     * Pixel size of the sample container, zero until its post runnable measures it. drawColorBands
     * and the sample path in redrawStrokes scale to it.
     */
    private Point sampleSize;
    private Point testSize;
    private ImageButton brushTypeButton;
    /**
     * Non-null only while the brush-type picker is shown. The button handler uses null to allow
     * only one popup at a time.
     */
    private BrushTypeSelector brushTypePopup;
    /**
     * Taken from the launching intent. It prefixes the preference key and the pattern file names,
     * so each project keeps its own brushes.
     */
    private long projectId;

    /**
     * Position of currentBrush in both the registry list and the adapter list. The add, delete,
     * reset, move and click handlers each update it to stay in step.
     */
    private int selectedIndex = 0;

    /**
     * Paint, the bitmap list and the two sizes are created once here and live for the whole
     * activity, across every brush load.
     */
    public BrushRedactor() {
        paint = new Paint();
        pencilBitmaps = new ArrayList<>();
        sampleSize = new Point();
        testSize = new Point();
    }

    /**
     * Inserts a default pencil just after selectedPosition, makes it current and redraws. It does
     * not notify the adapter; the add button does that itself.
     */
    private void addPencil(int selectedPosition) {
        ArrayList<BrushSettings> brushSetsTemplates = PencilSet.createPencils(ModifierState.getColor());
        // The set id is one past the largest in use, raised to the template count if lower. With 5
        // templates and a largest id of 2 it becomes 5; with a largest id of 7 it becomes 8.
        int newPencilSetId = PencilSet.maxId(PencilRegistry.getPencils()) + 1;
        // custom pencils get a set id past the built-in templates
        if (newPencilSetId < brushSetsTemplates.size()) {
            newPencilSetId = brushSetsTemplates.size();
        }
        BrushSettings newPencil = new BrushSettings("pencil");
        newPencil.setPencilSetId(newPencilSetId);
        // A random UUID gives the pencil its own id. loadBrush and onItemClicked find pencils by
        // this id rather than by position.
        newPencil.setPencilId(String.valueOf(UUID.randomUUID()));
        newPencil.setDisplayName("xx");
        // These defaults match the ones the reset handler gives custom pencils, so resetting a
        // newly added pencil returns it to these values.
        newPencil.setPatternSize(100);
        newPencil.setDensity(500);
        newPencil.setPatternBaseSize(2);
        newPencil.setRotatePattern(true);
        newPencil.setPressureToOpacity(1);
        newPencil.setInterval(100);
        newPencil.setUseLoad(false);
        newPencil.setLoadDescSpeed(21);
        newPencil.setLoadLength(100);
        newPencil.setJitter(0);
        newPencil.setCropPattern(false);
        newPencil.setPatternSoft(6);
        newPencil.setPatternShape("round");
        newPencil.setColor(ModifierState.getColor());
        // selectedIndex moves to the new slot before the inserts, so both lists receive the pencil
        // at the same position. With selection at 2, the new pencil goes to 3.
        selectedIndex = selectedPosition + 1;

        PencilRegistry.getPencils().add(selectedIndex, newPencil);
        loadBrushFromObject(this, newPencil);
        redrawStrokes();

        if (pencilAdapter != null) {
            pencilAdapter.getItems().add(selectedIndex, newPencil);
        }
    }

    /**
     * Reads the brush saved under "<projectId>_<brushName>" (project 42 with "pencil" gives
     * "42_pencil") and falls back to new BrushSettings(brushName) when nothing is stored. It then
     * sets up paint, binds the controls and selects the matching pencil.
     */
    private void loadBrush(Context context, String brushName) {
        Log.i("BrushRedactor","Load brush to Redactor");

        Gson gson = new Gson();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplication());

        String json = pref.getString(projectId+"_"+brushName, "");
        currentBrush = new BrushSettings(brushName);
        // An empty stored string makes Gson return null, which leaves the default brush created on
        // the line above.
        BrushSettings loadedBrush = gson.fromJson(json, BrushSettings.class);

        if (loadedBrush != null) {
            currentBrush = loadedBrush;

            // The pattern image is read from the app's files directory by its saved name. A
            // missing file is only logged, and no bitmap is set.
            if (currentBrush.getPatternBitmapFileName() != null) {
                try {
                    File f=new File(getFilesDir().getPath(), currentBrush.getPatternBitmapFileName());
                    Bitmap patternBitmap = BitmapFactory.decodeStream(new FileInputStream(f));
                    currentBrush.setPatternBitmap(patternBitmap);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                BrushUtils.generatePatternBitmap(getBaseContext(),currentBrush,projectId);
            }

        }

        // strokeWidth and the paint width both take the brush size; the size bar later changes
        // them together.
        strokeWidth = currentBrush.getCurrentSize();
        paint.setStrokeWidth(currentBrush.getCurrentSize());

        // Brush type 5 gets a CLEAR transfer mode, so drawing with it erases pixels. Other types
        // draw black with the brush opacity as alpha, so opacity 128 gives half-transparent black.
        if(currentBrush.getBrushTypeId() == 5) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }else{
            paint.setXfermode(null);
            paint.setColor(Color.argb(currentBrush.getOpacity(), Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
        }
        paint.setMaskFilter(new BlurMaskFilter(currentBrush.getThickness(), currentBrush.getBlurStyle()));

        // bindControls uses the views found in onCreate, so loadBrush may run only after they are
        // set.
        bindControls();

        BrushUtils.generatePatterns(context, currentBrush, paint, strokeWidth, pencilBitmaps);


        if(currentBrush.getPatternBitmap() != null){
            ImageView patternImageView = findViewById(R.id.iv_pattern);
            // The preview shows the pattern with the shape mask applied first and the softness
            // blur second, the same order the shape buttons and the softness bar use.
            patternImageView.setImageBitmap(BrushUtils.blurBitmap(getBaseContext(),BrushUtils.applyShapeMask( currentBrush.getPatternBitmap(),currentBrush.getPatternShape()),currentBrush.getPatternSoft()));

        }

        // Selection follows the loaded pencil's id. A result of -1 means the pencil is not in the
        // registry, and onCreate turns that into 0.
        selectedIndex =PencilRegistry.indexOfPencil(currentBrush.getPencilId());

        pencilsRecycler.scrollToPosition(selectedIndex);
        brushTypeButton.setImageResource(BrushSettings.getIcon(currentBrush.getPencilIconTypeId()));

    }

    /**
     * Makes an in-memory brush current, such as a registry entry after a click, delete, reset or
     * undo; a null brush keeps the previous one. Unlike loadBrush, it leaves selectedIndex and
     * scrolling to the caller.
     */
    private void loadBrushFromObject(Context context, BrushSettings brush) {
        Log.i("BrushRedactor","Load brush to Redactor from object");

        if (brush != null) {
            currentBrush = brush;
            // A bitmap already on the object is kept. Only a missing bitmap is read from its file,
            // and a brush with no file name gets a pattern generated.
            if(currentBrush.getPatternBitmap() == null && currentBrush.getPatternBitmapFileName()!=null){

                File imgFile = new  File(getFilesDir().getPath(), currentBrush .getPatternBitmapFileName());
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                currentBrush.setPatternBitmap(myBitmap);

            }else if (currentBrush.getPatternBitmapFileName()==null){
                BrushUtils.generatePatternBitmap(getBaseContext(),currentBrush,projectId);
            }

        }

        strokeWidth = currentBrush.getCurrentSize();
        paint.setStrokeWidth(currentBrush.getCurrentSize());

        // This paint setup matches the one in loadBrush, so both load paths leave the preview
        // drawn the same way.
        if(currentBrush.getBrushTypeId() == 5) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else  {
            paint.setXfermode(null);
            paint.setColor(currentBrush.getColor());
            paint.setColor(Color.argb(currentBrush.getOpacity(), Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
        }

        paint.setMaskFilter(new BlurMaskFilter(currentBrush.getThickness(), currentBrush.getBlurStyle()));
        bindControls();

        BrushUtils.generatePatterns(context, currentBrush, paint, strokeWidth, pencilBitmaps);

        if(currentBrush.getPatternBitmap() != null){
            ImageView patternImageView = findViewById(R.id.iv_pattern);

            patternImageView.setImageBitmap(BrushUtils.blurBitmap(getBaseContext(),BrushUtils.applyShapeMask( currentBrush.getPatternBitmap(),currentBrush.getPatternShape()),currentBrush.getPatternSoft()));
        }

        brushTypeButton.setImageResource(BrushSettings.getIcon(currentBrush.getPencilIconTypeId()));
    }


    /**
     * Copies currentBrush into every control, then attaches listeners that write changes back into
     * the same object. Each listener is removed before its value is set, so the programmatic
     * setChecked or setProgress runs no handler. A handler would write the value back and call
     * redrawStrokes while patternCanvas may still be null during onCreate.
     */
    private void bindControls(){
        pencilNameView.setText(currentBrush.getDisplayName());


        useLoadCheckBox.setOnCheckedChangeListener(null);
        useLoadCheckBox.setChecked(currentBrush.isUseLoad());
        // The two load rows show only while load is on; the speed row copies the length row's
        // visibility.
        loadLengthLayout.setVisibility(currentBrush.isUseLoad() ? View.VISIBLE : View.GONE);
        unloadSpeedLayout.setVisibility(loadLengthLayout.getVisibility());
        useLoadCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Toggling load rebuilds the patterns and redraws but leaves the adapter row as it
                // was.
                currentBrush.setUseLoad(checked);
                if(checked ) {

                    loadLengthLayout.setVisibility(View.VISIBLE);
                    unloadSpeedLayout.setVisibility(View.VISIBLE);
                } else{

                    loadLengthLayout.setVisibility(View.GONE);
                    unloadSpeedLayout.setVisibility(View.GONE);
                }
                BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                redrawStrokes();

            }
        });

        if (unloadSpeedSeekBar != null) {
            // Max is set before progress because SeekBar clamps progress to its current max. A
            // stored speed of 300 would otherwise show as 100 under the default max of 100.
            unloadSpeedSeekBar.setMax(500);
            unloadSpeedSeekBar.setOnSeekBarChangeListener(null);
            unloadSpeedSeekBar.setProgress(currentBrush.getLoadDescSpeed());
            TextView unloadSpeedValue = findViewById(R.id.tv_unload_speed);
            unloadSpeedValue.setText(String.valueOf(currentBrush.getLoadDescSpeed()));
            unloadSpeedSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Unload speed and load length only redraw the sample; the pattern list is not
                    // rebuilt for them.
                    currentBrush.setLoadDescSpeed(i);
                    TextView unloadSpeedValue = findViewById(R.id.tv_unload_speed);
                    unloadSpeedValue.setText(String.valueOf(i));

                    redrawStrokes();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (loadLengthSeekBar != null) {
            loadLengthSeekBar.setMax(5000);
            loadLengthSeekBar.setOnSeekBarChangeListener(null);
            loadLengthSeekBar.setProgress(currentBrush.getLoadLength());

            TextView loadLengthValue = findViewById(R.id.tv_load_length);
            loadLengthValue.setText(String.valueOf(currentBrush.getLoadLength()));
            loadLengthSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    currentBrush.setLoadLength(i);
                    TextView loadLengthValue = findViewById(R.id.tv_load_length);
                    loadLengthValue.setText(String.valueOf(i));

                    redrawStrokes();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        rotateCheckBox.setOnCheckedChangeListener(null);
        rotateCheckBox.setChecked(currentBrush.isRotatePattern());
        rotateCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                currentBrush.setRotatePattern(checked);
                BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                redrawStrokes();
                BrushRedactor.this.updatePencilList();
            }
        });

        scalePatternCheckBox.setOnCheckedChangeListener(null);
        // The box means "scale", the inverse of the stored crop flag: checked stores crop false,
        // and unchecked stores crop true.
        scalePatternCheckBox.setChecked(!currentBrush.isCropPattern());
        scalePatternCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                currentBrush.setCropPattern(!checked);

                BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                redrawStrokes();
                BrushRedactor.this.updatePencilList();
            }
        });

        if (sizeSeekBar != null) {
            sizeSeekBar.setMax(BrushUtils.patternSize);
            sizeSeekBar.setOnSeekBarChangeListener(null);
            sizeSeekBar.setProgress(currentBrush.getCurrentSize());
            TextView sizeValue = findViewById(R.id.tv_size);
            sizeValue.setText(String.valueOf(currentBrush.getCurrentSize()));
            sizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Size never drops below 1. At 0 the bar is pushed back to 1, which fires this
                    // listener again with i = 1 and takes the else branch, so that move rebuilds
                    // the patterns twice.
                    if (i == 0) {
                        seekBar.setProgress(1);
                        currentBrush.setCurrentSize(1);
                        strokeWidth = 1;
                        paint.setStrokeWidth(1);
                        if (BrushRedactor.this.findViewById(R.id.tv_size) != null) {
                            TextView sizeValue = BrushRedactor.this.findViewById(R.id.tv_size);
                            sizeValue.setText(String.valueOf(1));
                        }
                    } else {
                        currentBrush.setCurrentSize(i);
                        strokeWidth = i;
                        paint.setStrokeWidth(i);

                        if (BrushRedactor.this.findViewById(R.id.tv_size) != null) {
                            TextView sizeValue = BrushRedactor.this.findViewById(R.id.tv_size);
                            sizeValue.setText(String.valueOf(i));
                        }
                    }
                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (densitySeekBar != null) {
            densitySeekBar.setMax(1000);
            densitySeekBar.setOnSeekBarChangeListener(null);
            densitySeekBar.setProgress(currentBrush.getDensity());
            TextView dencityValue = findViewById(R.id.tv_pattern_dencity);
            dencityValue.setText(String.valueOf(currentBrush.getDensity()));
            densitySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The density change is shown through generatePatternBitmap's result,
                    // displayed directly without the shape mask and blur that the softness and
                    // shape controls apply.
                    currentBrush.setDensity(i);

                    ImageView patternImageView = findViewById(R.id.iv_pattern);

                    patternImageView.setImageBitmap(BrushUtils.generatePatternBitmap(getBaseContext(), currentBrush,projectId));
                    TextView dencityValue = findViewById(R.id.tv_pattern_dencity);
                    dencityValue.setText(String.valueOf(i));

                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (jitterSeekBar != null) {
            jitterSeekBar.setMax(100);
            jitterSeekBar.setOnSeekBarChangeListener(null);
            jitterSeekBar.setProgress(currentBrush.getJitter());
            TextView jitterValue = findViewById(R.id.tv_jitter);
            jitterValue.setText(String.valueOf(currentBrush.getJitter()));
            jitterSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Jitter only redraws the sample and refreshes the row; the pattern list is
                    // not rebuilt.
                    currentBrush.setJitter(i);
                    TextView jitterValue = findViewById(R.id.tv_jitter);
                    jitterValue.setText(String.valueOf(i));
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (pressureOpacitySeekBar != null) {
            pressureOpacitySeekBar.setMax(100);
            pressureOpacitySeekBar.setOnSeekBarChangeListener(null);
            pressureOpacitySeekBar.setProgress(currentBrush.getPressureToOpacity());
            TextView pressureOpacity = findViewById(R.id.tv_ptoop);
            pressureOpacity.setText(String.valueOf(currentBrush.getPressureToOpacity()));
            pressureOpacitySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Zero is stored as 1 while the bar itself stays at 0, so the label reads 1
                    // for both positions 0 and 1.
                    if (i == 0) {
                        i = 1;
                    }
                    currentBrush.setPressureToOpacity(i);
                    TextView pressureOpacity = findViewById(R.id.tv_ptoop);
                    pressureOpacity.setText(String.valueOf(i));

                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (minSizeSeekBar != null) {
            minSizeSeekBar.setMax(100);
            minSizeSeekBar.setOnSeekBarChangeListener(null);
            minSizeSeekBar.setProgress(currentBrush.getMinSize());
            TextView minSizeValue = findViewById(R.id.tv_min_size);
            // Minimum size is shown as a percentage from 0 to 100. Its handler does not refresh
            // the adapter row.
            minSizeValue.setText(String.valueOf(currentBrush.getMinSize()) + "%");
            minSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    currentBrush.setMinSize(i);
                    TextView minSizeValue = findViewById(R.id.tv_min_size);
                    minSizeValue.setText(String.valueOf(i) + "%");

                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (patternSizeSeekBar != null) {
            patternSizeSeekBar.setMax(1000);
            patternSizeSeekBar.setOnSeekBarChangeListener(null);
            patternSizeSeekBar.setProgress(currentBrush.getPatternSize());
            TextView patternSizeVale = findViewById(R.id.tv_pattern_size);
            patternSizeVale.setText(String.valueOf(currentBrush.getPatternSize()));
            patternSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // A progress of 0 is stored as pattern size 2. The pattern preview is then
                    // regenerated from the settings.
                    currentBrush.setPatternSize(i == 0 ? 2 : i);
                    ImageView patternImageView = findViewById(R.id.iv_pattern);
                    patternImageView.setImageBitmap(BrushUtils.generatePatternBitmap(getBaseContext(), currentBrush,projectId));

                    TextView patternSizeVale = findViewById(R.id.tv_pattern_size);
                    patternSizeVale.setText(String.valueOf(i));
                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (patternSoftSeekBar != null) {
            patternSoftSeekBar.setMax(25);
            patternSoftSeekBar.setOnSeekBarChangeListener(null);
            patternSoftSeekBar.setProgress(currentBrush.getPatternSoft());
            TextView patternSoftValue = findViewById(R.id.tv_pattern_soft);
            patternSoftValue.setText(String.valueOf(currentBrush.getPatternSoft()));
            patternSoftSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Softness runs from 0 to 25 and uses the same 0-to-1 rule as pressure. When a
                    // pattern bitmap exists, the preview is masked and blurred again with the new
                    // radius rather than regenerated.
                    if (i == 0) {
                        i = 1;
                    }
                    currentBrush.setPatternSoft(i);
                    if (currentBrush.getPatternBitmap() != null) {
                        ImageView patternImageView = findViewById(R.id.iv_pattern);
                        patternImageView.setImageBitmap(BrushUtils.blurBitmap(getBaseContext(),BrushUtils.applyShapeMask( currentBrush.getPatternBitmap(),currentBrush.getPatternShape()),i));
                    }
                    TextView patternSoftValue = findViewById(R.id.tv_pattern_soft);
                    patternSoftValue.setText(String.valueOf(i));
                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (baseSizeSeekBar != null) {
            baseSizeSeekBar.setMax(10);
            baseSizeSeekBar.setOnSeekBarChangeListener(null);
            baseSizeSeekBar.setProgress(currentBrush.getPatternBaseSize());
            TextView patternGradeValue = findViewById(R.id.tv_pattern_grade);
            patternGradeValue.setText(String.valueOf(currentBrush.getPatternBaseSize()));
            baseSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Base size runs from 0 to 10 and, like pattern size, regenerates the preview
                    // from the settings before rebuilding the strokes.
                    currentBrush.setPatternBaseSize(i);
                    ImageView patternImageView = findViewById(R.id.iv_pattern);
                    patternImageView.setImageBitmap(BrushUtils.generatePatternBitmap(getBaseContext(), currentBrush,projectId));

                    TextView patternGradeValue = findViewById(R.id.tv_pattern_grade);
                    patternGradeValue.setText(String.valueOf(i));
                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (opacitySeekBar != null) {
            opacitySeekBar.setMax(255);
            opacitySeekBar.setOnSeekBarChangeListener(null);
            opacitySeekBar.setProgress(currentBrush.getOpacity());
            TextView opacityValue = findViewById(R.id.tv_opacity);
            opacityValue.setText(String.valueOf(currentBrush.getOpacity()));
            opacitySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    // Range 0–255 is the alpha channel. The paint becomes black with alpha i, as
                    // in both load paths, so 64 gives roughly quarter-opaque black.
                    currentBrush.setOpacity(i);
                    paint.setColor(Color.argb(i, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
                    TextView opacityValue = findViewById(R.id.tv_opacity);
                    opacityValue.setText(String.valueOf(i));

                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        if (intervalSeekBar != null) {
            intervalSeekBar.setMax(400);
            intervalSeekBar.setOnSeekBarChangeListener(null);
            intervalSeekBar.setProgress(currentBrush.getInterval());
            TextView intervalValue = findViewById(R.id.tv_interval);
            // The label shows progress minus 35 while the brush stores the raw progress. A stored
            // 100 shows 65, and bar position 20 shows -15.
            intervalValue.setText(String.valueOf(currentBrush.getInterval() - 35));
            intervalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    TextView intervalValue = findViewById(R.id.tv_interval);
                    intervalValue.setText(String.valueOf(i - 35));
                    currentBrush.setInterval(i);

                    BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                    redrawStrokes();
                    BrushRedactor.this.updatePencilList();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    /**
     * Replaces the adapter row at selectedIndex with currentBrush and passes that position to
     * notifyItemChanged.
     */
    private void updatePencilList() {

        // For non-pencil brushes the adapter is null, and this method does nothing.
        if (pencilAdapter != null) {
            pencilAdapter.getItems().set(selectedIndex, currentBrush);
            pencilAdapter.notifyItemChanged(selectedIndex);
        }
    }

    /**
     * For brush type 8 only, paints six vertical slices as background; other types leave the
     * canvas as it is. At width 600 the bands are black 0–100, yellow 100–200, blue 200–300, red
     * 300–400 and white 400–600, the last one two slices wide.
     */
    private void drawColorBands(BrushCanvasView bcv,Point size){
        if(this.currentBrush.getBrushTypeId() == 8) {
            // A local Paint keeps the shared brush paint, with its alpha, transfer mode and blur,
            // out of the bands.
            Paint paint = new Paint();
            // draw colored bands
            int slices = 6;
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            bcv.canvas.drawRect(0, 0, size.x / slices, size.y, paint);
            paint.setColor(Color.YELLOW);
            bcv.canvas.drawRect(size.x / slices, 0, size.x * 2 / slices, size.y, paint);
            paint.setColor(Color.BLUE);
            bcv.canvas.drawRect(size.x / 3, 0, size.x * 3 / slices, size.y, paint);
            paint.setColor(Color.RED);
            bcv.canvas.drawRect(size.x * 3 / slices, 0, size.x * 4 / slices, size.y, paint);
            paint.setColor(Color.WHITE);
            bcv.canvas.drawRect(size.x * 2 / 3, 0, size.x, size.y, paint);
        }
    }

    /**
     * Clears the sample canvas and draws a fixed 40-point stroke with the current brush, so every
     * setting change shows on the same path. It needs patternCanvas, which exists only after
     * onCreate's post runnable has run.
     */
    private void redrawStrokes() {

        // The shared static distance is reset so this stroke does not continue from the distance
        // left by the previous one.
        BrushUtils.totalDistance = 0;
        patternCanvas.clearCanvas();

        ArrayList<TouchPoint> sampleDots = new ArrayList<>();

        drawColorBands(patternCanvas, sampleSize);

        // Type 8 passes a constant 1 as the last TouchPoint value. Other types pass 1 - (i/10 -
        // 2)^2 * 0.25, which is 0 at i = 0, peaks at 1 at i = 20 and falls to about 0.10 at i =
        // 39.
        if (currentBrush.getBrushTypeId() == 8) {
            // Points are spaced width/40 apart, starting one step in: at width 800, x runs 20, 40
            // … 800. y is the vertical centre plus a sine of amplitude 40 px, and i*3.14/10
            // completes about one wave every 20 points.
            int sw = sampleSize.x / 40;
            for (int i = 0; i < 40; i++) {
                float x = sw * i + sw;
                float sin = (float) Math.sin(i * 3.14f / 10.0f);
                sampleDots.add(new TouchPoint(x, sampleSize.y
                        / 2 + sin * 40, 0L, 1));
            }
        } else {
            int sw = sampleSize.x / 40;
            for (int i = 0; i < 40; i++) {
                float x = sw * i + sw;
                float sin = (float) Math.sin(i * 3.14f / 10.0f);
                sampleDots.add(new TouchPoint(x, sampleSize.y
                        / 2 + sin *40,
                        0L, (float) (1 -
                        (Math.pow(((float) i/10-2), 2)*0.25))));
            }
        }

        // The three-point window starts with previous and latest both on the first dot. Each loop
        // step shifts it by one, so the first segment has oldest, previous and latest at dots 0, 0
        // and 1.
        patternCanvas.latestPoint = sampleDots.get(0);
        patternCanvas.previousPoint = patternCanvas.latestPoint;

        for (int i = 1; i < sampleDots.size(); i++) {
            patternCanvas.oldestPoint = patternCanvas.previousPoint;
            patternCanvas.previousPoint = patternCanvas.latestPoint;
            patternCanvas.latestPoint = sampleDots.get(i);
            // The test canvas gets the same brush, paint and bitmap list so free drawing there
            // matches the sample. It stays null until its own post runnable has run.
            if (testCanvas != null) {
                testCanvas.setCurrentBrush(currentBrush);
                testCanvas.setPaint(paint);
                testCanvas.setPencilBitmapArray(pencilBitmaps);
            }
            patternCanvas.setCurrentBrush(currentBrush);
            patternCanvas.setPaint(paint);
            patternCanvas.setPencilBitmapArray(pencilBitmaps);
            // drawSegment runs once for each point after the first, 39 times in all.
            patternCanvas.drawSegment(true);

        }
    }

    /**
     * Handles the image picked from the pattern preview under request code 10. Only a bitmap of
     * exactly 100 by 100 px is taken as the new pattern; it is shown, given a new file name, used
     * for the strokes and written as a PNG to the app's private files.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, @Nullable Intent data) {
        if (responseCode == RESULT_OK && requestCode == 10) {
            if (data != null) {
                Uri targetUri = data.getData();

                //load selected image
                LoadImageTask loadImageTask = new LoadImageTask(this);
                try {

                    // get() waits on this thread for LoadImageTask's result, so the bitmap is
                    // ready for the size checks below. A task failure ends in the catch blocks and
                    // leaves the brush unchanged.
                    Bitmap patternBitmap = loadImageTask.execute(targetUri).get();

                    // Sizes are checked in two steps. 90 x 200 fails the first test and shows
                    // small_size; 100 x 120 passes it but fails the exact 100 x 100 test and shows
                    // improper_size.
                    if (patternBitmap.getWidth() >= 100 && patternBitmap.getHeight() >= 100) {
                        if (patternBitmap.getWidth() == 100 && patternBitmap.getHeight() == 100) {

                            currentBrush.setPatternBitmap(patternBitmap);
                            ImageView patternView = findViewById(R.id.iv_pattern);
                            patternView.setImageBitmap(patternBitmap);
                            // The name joins project id, brush type name and a random UUID, so
                            // each import gets a file of its own rather than overwriting an
                            // earlier one.
                            String patternFileName = projectId + "-" + currentBrush.getBrushTypeName() + "-" + UUID.randomUUID();
                            // The name is set on the brush before any save, so the next save in
                            // onPause records the file that loadBrush later reads back.
                            currentBrush.setPatternBitmapFileName(patternFileName);
                            BrushUtils.generatePatterns(this, currentBrush, paint, strokeWidth, pencilBitmaps);
                            redrawStrokes();
                            updatePencilList();
                            //save bitmap to disk
                            try {
                                // MODE_PRIVATE writes into getFilesDir(), the directory both load
                                // paths read from. The quality value of 100 has no effect on PNG,
                                // which is lossless.
                                FileOutputStream fos = openFileOutput(patternFileName, Context.MODE_PRIVATE);
                                patternBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                File savedFile = new File(getFilesDir().getPath()+ File.separator +currentBrush.getPatternBitmapFileName());

                                // Decoding the file back only confirms the write with a log line;
                                // the bitmap b is not used further.
                                if (savedFile.exists()) {

                                    File f = new File(getFilesDir().getPath(), patternFileName);
                                    Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f));

                                    if(b!=null){
                                        Log.i("file","pattern file saved to disk...");

                                    }

                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(this, R.string.improper_size, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.small_size, Toast.LENGTH_LONG).show();
                    }


                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Back always reports RESULT_OK with an empty intent; the brush itself is saved in onPause.
     */
    @Override

    public void onBackPressed(){
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Sets up the window and views, wires the buttons and pencil list, loads the brush named in
     * the intent, and defers canvas creation until the containers have sizes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and the no-title feature are applied before super.onCreate and setContentView,
        // because window features must be requested before content is set.
        setTheme(R.style.AppTheme);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brush_redactor);
        Intent intent = getIntent();
        // Both extras are read here: "brush_name" picks the stored brush and decides whether the
        // pencil list is shown, and "project_id" scopes storage.
        String brushName = intent.getExtras().getString("brush_name");
        projectId = intent.getExtras().getLong("project_id");
        final BrushRedactor activity = this;
        // Every view that bindControls uses is found here, before loadBrush runs near the end of
        // this method.
        sampleContainer = findViewById(R.id.fl_sample_container);
        testContainer = findViewById(R.id.fl_test_container);
        densitySeekBar = findViewById(R.id.sb_dencity);
        sizeSeekBar = findViewById(R.id.sb_size);
        minSizeSeekBar = findViewById(R.id.sb_min_size);
        jitterSeekBar = findViewById(R.id.sb_jitter);
        pressureOpacitySeekBar = findViewById(R.id.sb_pressure_to_opac);
        patternSizeSeekBar = findViewById(R.id.sb_pattern_size);
        baseSizeSeekBar = findViewById(R.id.sb_base_size);
        opacitySeekBar = findViewById(R.id.sb_opacity);
        intervalSeekBar = findViewById(R.id.sb_interval);
        unloadSpeedSeekBar = findViewById(R.id.sb_unload_speed);
        loadLengthSeekBar = findViewById(R.id.sb_load_length);
        patternSoftSeekBar = findViewById(R.id.sb_pattern_soft);
        rotateCheckBox = findViewById(R.id.cbRotate);
        scalePatternCheckBox = findViewById(R.id.cb_scale_pattern);
        useLoadCheckBox = findViewById(R.id.cbUseLoad);
        pencilNameView = findViewById(R.id.tv_pencil_name);
        loadLengthLayout = findViewById(R.id.ll_load_length);
        unloadSpeedLayout = findViewById(R.id.ll_unload_speed);
        //========================================== TEST CANVAS ====================;==========================

        final ImageButton clearButton = findViewById(R.id.ib_clear);
        // Clearing the test canvas also wipes the bands, so they are drawn again for type 8.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testCanvas.clearCanvas();
                drawColorBands(testCanvas, testSize);
            }
        });

        ImageButton addPencilButton = findViewById(R.id.ib_add_pencil);
        addPencilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Six pencils is the cap here. At that count a dialog offers to open a store page
                // through ACTION_VIEW instead of adding a pencil.
                if (PencilRegistry.getPencils().size() >= 6) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BrushRedactor.this, R.style.RoundedDialog);
                    builder.setTitle(R.string.gopro_title);
                    builder.setMessage(R.string.gopro_message);
                    builder.setPositiveButton(R.string.gopro_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.sketchpad.pro"));
                            BrushRedactor.this.startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    // The old position is recorded first because addPencil moves selectedIndex to
                    // the new slot. The old row is then redrawn as unselected and the new one
                    // inserted, so with selection at 1, row 1 is refreshed and row 2 is inserted.
                    pencilAdapter.setLastSelectedPosition(selectedIndex);
                    addPencil(selectedIndex);
                    pencilAdapter.setSelectedPosition(selectedIndex);

                    pencilAdapter.notifyItemChanged(pencilAdapter.getLastSelectedPosition());
                    pencilAdapter.notifyItemInserted(selectedIndex);
                }
            }

        });

        brushTypeButton = findViewById(R.id.ib_brush_type_selector);
        brushTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BrushTypeSelector.BrushTypeListener brushTypeListener = new BrushTypeSelector.BrushTypeListener() {
                    @Override
                    public void onBrushTypeSelected(int brushTypeId) {
                        // The chosen icon type is written to currentBrush and to the registry and
                        // adapter entries at selectedIndex. The popup then removes itself and
                        // clears the field so it can be opened again.
                        currentBrush.setPencilIconTypeId(brushTypeId);
                        brushTypeButton.setImageResource(BrushSettings.getIcon(currentBrush.getPencilIconTypeId()));

                        (PencilRegistry.getPencils().get(selectedIndex)).setPencilIconTypeId(brushTypeId);
                        (pencilAdapter.getItems().get(selectedIndex)).setPencilIconTypeId(brushTypeId);
                        pencilAdapter.notifyItemChanged(selectedIndex);

                        sampleContainer.removeView(brushTypePopup);
                        brushTypePopup = null;

                    }
                };

                // A second tap while the popup is open does nothing; only picking a type closes
                // it.
                if (brushTypePopup == null) {

                    brushTypePopup = new BrushTypeSelector(BrushRedactor.this, brushTypeListener);

                    sampleContainer.addView(brushTypePopup);

                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display screenDisplay = wm.getDefaultDisplay();
                    Point displaySize = new Point();
                    screenDisplay.getSize(displaySize);

                    DisplayMetrics metrics = new DisplayMetrics();
                    screenDisplay.getMetrics(metrics);
                    float dp = metrics.density;

                    // The popup is placed relative to the button in dp. At density 2 it sits 80 px
                    // left of the button, with its top 160 px above the button's bottom edge.
                    brushTypePopup.setX(view.getX()- (40*dp));
                    brushTypePopup.setY(view.getY()- (80*dp)+view.getHeight());

                    Animation animation = AnimationUtils.loadAnimation(BrushRedactor.this, R.anim.fade_in_anim_fast);
                    brushTypePopup.startAnimation(animation);
                }
            }

        });

        final ImageButton resetPencilButton = findViewById(R.id.ib_reset_pencil);
        resetPencilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The object being replaced is kept so UNDO can put it back.
                BrushSettings currentState = currentBrush;

                BrushSettings pen;
                // Set ids at or past the template count mark custom pencils, which get the
                // addPencil defaults while keeping their set id, pencil id and name. Lower ids are
                // restored from a fresh template with that set id.
                if (currentBrush.getPencilSetId() >= PencilSet.createPencils(ModifierState.getColor()).size()) {
                    pen = new BrushSettings("pencil");
                    pen.setPencilSetId(currentBrush.getPencilSetId());
                    pen.setPencilId(currentBrush.getPencilId());
                    pen.setDisplayName(currentBrush.getDisplayName());
                    pen.setPatternSize(100);
                    pen.setDensity(500);
                    pen.setPatternBaseSize(2);
                    pen.setRotatePattern(true);
                    pen.setPressureToOpacity(1);
                    pen.setInterval(100);
                    pen.setUseLoad(false);
                    pen.setLoadDescSpeed(21);
                    pen.setLoadLength(100);
                    pen.setJitter(0);
                    pen.setCropPattern(false);
                    pen.setPatternSoft(6);
                    pen.setPatternShape("round");

                } else {
                    pen = PencilSet.findById(PencilSet.createPencils(ModifierState.getColor()), currentBrush.getPencilSetId());
                }
                // When no template matches the set id, nothing changes and an error is logged.
                if (pen != null) {

                    PencilRegistry.getPencils().set(selectedIndex, pen);
                    loadBrushFromObject(BrushRedactor.this, pen);

                    redrawStrokes();

                    if (pencilAdapter != null) {
                        pencilAdapter.getItems().set(selectedIndex, pen);
                        pencilAdapter.notifyItemChanged(selectedIndex);
                    }

                    // The position is captured as well, since selectedIndex may change before UNDO
                    // is tapped.
                    final BrushSettings undoState = currentState;
                    final int resetPosition = selectedIndex;
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.cl_content), (getResources().getString(R.string.pencil_reset)), Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The reset pencil's slot takes its old state back, and selection
                            // returns to it, as after a delete's undo.
                            PencilRegistry.getPencils().set(resetPosition, undoState);
                            loadBrushFromObject(BrushRedactor.this, undoState);
                            redrawStrokes();
                            if (pencilAdapter != null) {
                                pencilAdapter.getItems().set(resetPosition, undoState);
                                pencilAdapter.notifyItemChanged(resetPosition);
                                pencilAdapter.notifyItemChanged(selectedIndex);
                                selectedIndex = resetPosition;
                                pencilAdapter.setSelectedPosition(selectedIndex);
                            }
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.cl_content), (getResources().getString(R.string.pencil_restored)), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    });
                    snackbar.show();
                } else {
                    Log.e("BrushRedactor", "Cannot find initial pencil state");
                }
            }

        });

        final ImageButton deletePencilButton = findViewById(R.id.ib_delete_pencil);
        deletePencilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last pencil stays: the pencil left in its place is loaded below.
                if (PencilRegistry.getPencils().size() == 1) {
                    return;
                }
                // The deleted object and its position are captured for UNDO.
                final BrushSettings undoState = currentBrush;
                final int insertPosition = selectedIndex;

                PencilRegistry.getPencils().remove(selectedIndex);
                if (pencilAdapter != null) {
                    pencilAdapter.getItems().remove(selectedIndex);
                    pencilAdapter.notifyItemRemoved(selectedIndex);
                    // Selection moves to the pencil before the deleted one, or stays at 0.
                    // Deleting index 2 of five selects 1; deleting index 0 selects the pencil that
                    // is now first.
                    if (selectedIndex !=0)
                        selectedIndex--;

                    pencilAdapter.notifyItemChanged(selectedIndex);
                    pencilAdapter.setSelectedPosition(selectedIndex);
                }

                loadBrushFromObject(BrushRedactor.this, PencilRegistry.getPencils().get(selectedIndex));
                redrawStrokes();
                Snackbar snackbar = Snackbar.make(findViewById(R.id.cl_content), (getResources().getString(R.string.pencil_delete)), Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo puts the object back at its old position in both lists and makes it
                        // current again.
                        PencilRegistry.getPencils().add(insertPosition, undoState);
                        loadBrushFromObject(BrushRedactor.this, undoState);
                        redrawStrokes();

                        if (pencilAdapter != null) {
                            pencilAdapter.getItems().add(insertPosition, undoState);
                            pencilAdapter.notifyItemInserted(insertPosition);
                            // notifyItemChanged gets the row selected before the undo; only then
                            // does selection move to the restored row.
                            pencilAdapter.notifyItemChanged(selectedIndex);
                            selectedIndex = insertPosition;
                            pencilAdapter.setSelectedPosition(selectedIndex);
                        }
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.cl_content), (getResources().getString(R.string.pencil_restored)), Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                });
                snackbar.show();

            }
        });

        final Button editNameButton = findViewById(R.id.btn_edit_name);
        final LinearLayout editNameLayout = findViewById(R.id.ll_edit_name);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The rename dialog starts with the current name. OK writes the new name to the
                // brush and the header and rebinds every adapter row; Cancel only closes the
                // dialog.
                final Dialog dialog = new Dialog(BrushRedactor.this, R.style.RoundedDialog);
                dialog.setContentView(R.layout.edit_pencil_name);
                final EditText et = dialog.findViewById(R.id.et_pencil_name);
                et.setText(currentBrush.getDisplayName());
                dialog.setTitle(R.string.edit_pencil_name);
                Button btnOK = dialog.findViewById(R.id.btn_name_ok);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        currentBrush.setDisplayName(et.getText().toString());
                        pencilNameView.setText(et.getText().toString());
                        pencilAdapter.notifyDataSetChanged();

                    }
                });
                Button btnCancel = dialog.findViewById(R.id.btn_name_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        ImageButton patternGenerateButton = findViewById(R.id.ib_pattern_generate);
        patternGenerateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView patternView = findViewById(R.id.iv_pattern);
                // Regenerates the pattern from the brush settings and replaces the preview, then
                // rebuilds the strokes and refreshes the list row.
                patternView.setImageBitmap(BrushUtils.generatePatternBitmap(getBaseContext(), currentBrush,projectId));
                BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);

                redrawStrokes();
                BrushRedactor.this.updatePencilList();
            }
        });

        // The four shape buttons share one pattern: store a shape key, show the current bitmap
        // with that mask and the current softness, then rebuild and redraw. The keys used are
        // "flat_opposite", "flat_straight", "round" and "squire".
        ImageButton ovalOButton = findViewById(R.id.ib_pattern_oval_o);
        ovalOButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentBrush.setPatternShape("flat_opposite");
                ImageView patternImageView = findViewById(R.id.iv_pattern);
                patternImageView.setImageBitmap(BrushUtils.blurBitmap(getBaseContext(),BrushUtils.applyShapeMask( currentBrush.getPatternBitmap(),currentBrush.getPatternShape()),currentBrush.getPatternSoft()));
                BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);

                redrawStrokes();
            }
        });

        ImageButton ovalSButton = findViewById(R.id.ib_pattern_oval_s);
        ovalSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentBrush.setPatternShape("flat_straight");
                ImageView patternImageView = findViewById(R.id.iv_pattern);
                patternImageView.setImageBitmap(BrushUtils.blurBitmap(getBaseContext(),BrushUtils.applyShapeMask( currentBrush.getPatternBitmap(),currentBrush.getPatternShape()),currentBrush.getPatternSoft()));
                BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);

                redrawStrokes();
            }
        });

        ImageButton roundButton = findViewById(R.id.ib_pattern_round);
        roundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentBrush.setPatternShape("round");
                ImageView patternImageView = findViewById(R.id.iv_pattern);
                patternImageView.setImageBitmap(BrushUtils.blurBitmap(getBaseContext(),BrushUtils.applyShapeMask( currentBrush.getPatternBitmap(),currentBrush.getPatternShape()),currentBrush.getPatternSoft()));

                BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                redrawStrokes();
            }
        });

        ImageButton rectButton = findViewById(R.id.ib_pattern_rect);
        rectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentBrush.setPatternShape("squire");
                ImageView patternImageView = findViewById(R.id.iv_pattern);
                patternImageView.setImageBitmap(BrushUtils.blurBitmap(getBaseContext(),BrushUtils.applyShapeMask( currentBrush.getPatternBitmap(),currentBrush.getPatternShape()),currentBrush.getPatternSoft()));
                BrushUtils.generatePatterns(BrushRedactor.this, currentBrush, paint, strokeWidth, pencilBitmaps);
                redrawStrokes();
            }
        });

        ImageView pattern = findViewById(R.id.iv_pattern);
        pattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks an image from the media store; the result arrives in onActivityResult
                // under request code 10.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, 10);
            }
        });

        pencilsRecycler = findViewById(R.id.pencils_recycler);
        // Only the "pencil" brush gets an adapter. For any other brush pencilAdapter stays null,
        // which is why so many calls check it.
        if (brushName.equals("pencil")) {
            pencilAdapter = new PencilListAdapter(this, PencilRegistry.getPencils(),projectId);
        } else {
            // The pencil list and the controls that edit its entries belong to the pencil alone.
            for (int id : new int[]{R.id.pencils_recycler, R.id.ib_add_pencil, R.id.ib_reset_pencil,
                    R.id.ib_delete_pencil, R.id.ib_brush_type_selector, R.id.ll_edit_name}) {
                findViewById(id).setVisibility(View.GONE);
            }
        }
        // The recycler is configured even when hidden, in which case its adapter is null.
        pencilsRecycler.setHasFixedSize(true);
        pencilsRecycler.setAdapter(pencilAdapter);
        pencilsRecycler.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pencilsRecycler.setLayoutManager(linearLayoutManager);
        if (pencilAdapter != null) pencilAdapter.setListener(new PencilListAdapter.OnPencilActionListener() {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {

                // Keeps the registry order in step with the dragged list. Selection follows the
                // selected pencil, whether it is the one moved or the one it swaps with.
                Collections.swap(PencilRegistry.getPencils(), fromPosition, toPosition);
                // With selection at 2, moving 2 to 3 moves selection to 3, moving 3 to 2 pushes it
                // to 3, and moving 0 to 1 leaves it at 2.
                if (fromPosition == selectedIndex) {
                    selectedIndex = toPosition;
                } else if (toPosition == selectedIndex) {
                    selectedIndex = fromPosition;
                }
            }

            @Override
            public void onItemDeselected(int position) {

                // The row being left gets currentBrush written into its registry slot.
                PencilRegistry.getPencils().set(position, currentBrush);
            }

            @Override
            public void onItemClicked(View view, int position) {

                // A click on the pencil already loaded is ignored; the test compares pencil ids,
                // not positions.
                if (!currentBrush.getPencilId().equals(PencilRegistry.getPencils().get(position).getPencilId())) {
                    loadBrushFromObject(BrushRedactor.this, PencilRegistry.getPencils().get(position));


                    redrawStrokes();

                    // selectedIndex is set after the load, because loadBrushFromObject does not
                    // set it.
                    selectedIndex = position;
                    if (selectedIndex == -1) {
                        Log.e("BrushRedactor", String.valueOf(selectedIndex));
                    }
                }
            }

            @Override
            public void onAddPencil(int position) {
                addPencil(position);
            }
        });

        // Drag handling is attached to the recycler through a PencilTouchCallback built on the
        // adapter.
        PencilTouchCallback pencilTouchCallback = new PencilTouchCallback(pencilAdapter);
        itemTouchHelper = new ItemTouchHelper(pencilTouchCallback);
        itemTouchHelper.attachToRecyclerView(pencilsRecycler);

        // Runs after all views and listeners exist, since bindControls sets values on them and the
        // loaded pencil's id sets selectedIndex.
        loadBrush(this, brushName);

        // A brush not found in the registry falls back to slot 0.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }

        if (pencilAdapter != null) {
            pencilAdapter.setSelectedPosition(selectedIndex);

            // Placing the loaded object into the registry and adapter slot makes currentBrush the
            // same instance as those entries, so later setter calls reach both lists.
            PencilRegistry.getPencils().set(selectedIndex, currentBrush);
            pencilAdapter.getItems().set(selectedIndex, currentBrush);
        }


        brushTypeButton.setImageResource(BrushSettings.getIcon(currentBrush.getPencilIconTypeId()));
        // Container sizes are known only after layout, so the sample canvas is built in a posted
        // runnable. The first redrawStrokes runs there, and the buttons over the sample are raised
        // above the newly added canvas.
        sampleContainer.post(new Runnable() {
            @Override
            public void run() {
                sampleSize = new Point(sampleContainer.getWidth(), sampleContainer.getHeight());

                patternCanvas = new BrushCanvasView(activity,sampleContainer.getWidth(),sampleContainer.getHeight(),false);
                sampleContainer.addView(patternCanvas);
                redrawStrokes();
                resetPencilButton.bringToFront();
                deletePencilButton.bringToFront();
                editNameLayout.bringToFront();
                brushTypeButton.bringToFront();

            }
        });


        // The test canvas is deferred the same way. It gets the brush, paint and bitmap list at
        // once so drawing works before any redraw, and type 8 bands are laid down as its
        // background.
        testContainer.post(new Runnable() {
            @Override
            public void run() {
                testSize = new Point(testContainer.getWidth(), testContainer.getHeight());

                testCanvas = new BrushCanvasView( activity,testContainer.getWidth(),testContainer.getHeight(),true);
                testContainer.addView(testCanvas);
                clearButton.bringToFront();
                testCanvas.setCurrentBrush(currentBrush);
                testCanvas.setPaint(paint);
                testCanvas.setPencilBitmapArray(pencilBitmaps);

                drawColorBands(testCanvas, testSize);
            }
        });

    }

    @Override
    protected void onPause(){
        super.onPause();
        // Saves the current brush on every pause, including when leaving with back.
        // saveBrush drops the pattern bitmap before serialising; the editor keeps drawing with it
        // when it comes back (from the image picker).
        Bitmap pattern = currentBrush.getPatternBitmap();
        BrushUtils.saveBrush(this.currentBrush, getApplication(),projectId);
        currentBrush.setPatternBitmap(pattern);
    }

}
