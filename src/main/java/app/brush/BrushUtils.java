package app.brush;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.Vector2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.task.ShareImageTask;

import app.drawing.BrushSettings;
import app.drawing.BrushPoint;
import app.drawing.ColorItem;
import app.drawing.ColorPalette;
import app.drawing.HistoryStep;
import app.drawing.Layer;
import app.drawing.PencilSet;
import app.drawing.PointerInfo;
import app.drawing.Theme;
import app.drawing.TouchPoint;

import geometry.ArcGeometry;
import app.project.Project;
import app.project.ProjectDatabase;

/**
 * Declared abstract but holding only static members, so it works as a namespace; the static fields
 * below form one shared drawing state for every caller, and nothing here synchronizes access to
 * them.
 */
public abstract class BrushUtils {
    /**
     * Image carried from one drawImageStroke step to the next; generatePatterns recycles it and
     * sets it to null, so the next image stroke starts from a fresh sample.
     */
    public static Bitmap patternBitmap;
    /**
     * Half of the latest parameter step; adding it to the starting t places the first dot of a
     * batch half a step in rather than exactly on the segment's start. Shared by the three stroke
     * drawers.
     */
    private static float halfStep;
    /**
     * First two Bézier control points of the pending segment. They are captured only when a call
     * finds strokeDistance was zero beforehand, so while distance accumulates below the spacing
     * the curve keeps its old start and stretches to the newest end points.
     */
    private static TouchPoint controlPoint1 = new TouchPoint();
    private static TouchPoint controlPoint2 = new TouchPoint();
    /**
     * Cleared by generatePatterns through the qualified name; the tips that method builds go into
     * the list passed as its own patterns parameter, which is this list only if the caller passes
     * it.
     */
    public static ArrayList patterns = new ArrayList();
    public static ArrayList layerList = new ArrayList();
    /**
     * Side in pixels of the square tips are cut from: generatePatterns builds its base bitmap at
     * this size and generatePatternBitmap scales its noise to it.
     */
    public static int patternSize = 100;
    /**
     * Set inside generatePatterns to the tip count modulo 10 before each insertion, giving the
     * next non-cropped tip a sub-pixel shift of phase/10 px; nothing resets it between calls.
     */
    private static int patternPhase = 0;
    /**
     * Reused by every tip stamp; each stamp resets it before setting rotation and translation, so
     * no transform leaks from one stamp to the next.
     */
    private static Matrix transformMatrix = new Matrix();
    /**
     * Path length, in canvas pixels, accumulated since dots were last placed; each stroke drawer
     * adds the chord of its segment and sets this back to zero after a batch.
     */
    private static float strokeDistance = 0.0F;
    /**
     * Carry-over from the last batch, lastT × distance + spacing / 2 - distance, usually negative,
     * so the next batch's first dot lands about one spacing after the last dot placed.
     */
    public static float strokeOffset = 0.0F;
    /**
     * Length of the whole pattern stroke since generatePatterns reset it; drawPatternStroke
     * compares it to the brush's load length to fade the paint out.
     */
    public static float totalDistance = 0.0F;
    private static int[] defaultColorComponents = {50, 50, 50};
    protected static int[] baseColorComponents = {0, 0, 0};
    private static int patternCounter = 0;

    /**
     * Maps a scale index to its factor: 0→1, 1→10, 2→25, 3→50, 4→100, 5→250, 6→500, 7→1000,
     * 8→10000. Any other index, negative ones included, falls back to 1, the same as index 0.
     */
    public static float scaleFor(int index) {
        if (index == 0) {
            return 1.0F;
        } else if (index == 1) {
            return 10.0F;
        } else if (index == 2) {
            return 25.0F;
        } else if (index == 3) {
            return 50.0F;
        } else if (index == 4) {
            return 100.0F;
        } else if (index == 5) {
            return 250.0F;
        } else if (index == 6) {
            return 500.0F;
        } else if (index == 7) {
            return 1000.0F;
        } else {
            return index == 8 ? 10000.0F : 1.0F;
        }
    }

    /**
     * Returns a size×size square cut from the centre of the bitmap; the shorter edge sets both the
     * crop side and the scale. For 400×300 and size 150 the image is landscape, the scale is
     * 150/300 = 0.5, the crop starts at x = (400-300)/2 = 50, and the 300×300 square becomes
     * 150×150. A null bitmap gives null.
     */
    public static Bitmap scaleAndCropSquare(Bitmap bitmap, int size) {
        boolean landscape;
        if (bitmap != null) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                landscape = true;
            } else {
                landscape = false;
            }

            float targetSize;
            int sourceSize;
            if (landscape) {
                targetSize = (float)size;
                sourceSize = bitmap.getHeight();
            } else {
                targetSize = (float)size;
                sourceSize = bitmap.getWidth();
            }

            float scale = targetSize / (float)sourceSize;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            if (landscape) {
                // The offset centres the crop along the long axis; the matrix scales the cropped
                // square inside createBitmap, with filtering on.
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
            } else {
                bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
            }
        } else {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Maps a unit index to its printed suffix, index 4 being the inch mark; any index outside 0..7
     * gives the empty string.
     */
    public static String unitFor(int unit) {
        switch(unit) {
        case 0:
            return "mm";
        case 1:
            return "cm";
        case 2:
            return "m";
        case 3:
            return "km";
        case 4:
            return "\"";
        case 5:
            return "ft";
        case 6:
            return "mi";
        case 7:
            return "px";
        default:
            return "";
        }
    }

    /**
     * Reads a zip in the layout exportProject writes and recreates it as a new project. The stream
     * is first copied to a cache file because ZipFile works on a file. "_project" is required;
     * history, undo history, layers, theme, colours and pencils are each optional, and their files
     * are copied into private storage under new names before saveProject stores them for the new
     * id. Returns null if an IOException or SQLException hits before the database row exists;
     * after that the created project is returned, possibly only partly filled.
     */
    public static Project importProject(Context context, FileInputStream inputStream) {
        PencilSet pencilSet = null;
        Project importedProject = null;
        try {
            File tempFile = File.createTempFile("sketchbox", "zip", context.getCacheDir());
            copyStreamToFile(inputStream, tempFile);
            ZipFile zipFile = new ZipFile(tempFile);
            ZipEntry projectEntry = zipFile.getEntry("_project");
            Project sourceProject = null;
            String json;
            if (projectEntry != null) {
                InputStream entryStream = zipFile.getInputStream(projectEntry);
                // ZipEntry.getSize returns -1 when the size is unknown; readString then reads to
                // the end of the stream instead of stopping at a byte count.
                json = readString(entryStream, (int)projectEntry.getSize());
                entryStream.close();
                if (json != null) {
                    sourceProject = (Project)(new Gson()).fromJson(json, (new TypeToken<Project>() {}).getType());
                }
            }

            // A zip without a readable "_project" entry stops here with NullPointerException,
            // which the catch clauses below do not cover, so it reaches the caller before any
            // database row is created.
            Objects.requireNonNull(sourceProject);
            ZipEntry imageEntry = zipFile.getEntry(sourceProject.getImageName());
            Bitmap previewBitmap = null;
            if (imageEntry != null) {
                InputStream imageStream = zipFile.getInputStream(imageEntry);
                Options options = new Options();
                // The image entry holds PNG bytes written through ObjectOutputStream by
                // saveProject, so it is read through ObjectInputStream to strip that framing
                // before BitmapFactory sees the bytes.
                options.inJustDecodeBounds = true;
                ObjectInputStream objectStream = new ObjectInputStream(imageStream);
                BitmapFactory.decodeStream(objectStream, null, options);
                imageStream.close();
                objectStream.close();
                // Sample size for a 200×200 preview: for 1600×1200 the half sizes 800×600 stay
                // above 200 at divisors 1 and 2, and at 4 the height gives 150, so the answer is 4
                // and the preview decodes at 400×300.
                options.inSampleSize = calculateInSampleSize(options, 200, 200);
                // The bounds pass consumed its stream, so the entry is opened again for the real
                // decode.
                InputStream sampledStream = zipFile.getInputStream(imageEntry);
                objectStream = new ObjectInputStream(sampledStream);
                options.inJustDecodeBounds = false;
                previewBitmap = BitmapFactory.decodeStream(objectStream, null, options);
                sampledStream.close();
                objectStream.close();
            }

            (new ProjectDatabase(context)).open();
            ProjectDatabase database = new ProjectDatabase(context);
            database.open();
            // The new row is named after the source project with the localized import label in
            // parentheses, so an import never reuses the source project's row.
            Project createdProject = database.createProject(sourceProject.getName() + "(" + context.getString(R.string.import_menu) + ")", "");
            importedProject = createdProject;
            database.close();
            // Metadata goes in through a second open and close: the meters per inch on both axes,
            // the coordinates, and a creation stamp of the current time in yyyy/MM/dd HH:mm:ss
            // form.
            database = new ProjectDatabase(context);
            database.open();
            ContentValues values = new ContentValues();
            values.put("xmeterperinch", sourceProject.getXMeterPerInch());
            values.put("ymeterperinch", sourceProject.getYMeterPerInch());
            values.put("lat", sourceProject.getLatitude());
            values.put("lon", sourceProject.getLongitude());
            values.put("proj_create", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date()));
            database.update(createdProject.getId(), values);
            database.close();
            // The in-memory project gets the same values, so the returned object matches its row.
            createdProject.setXMeterPerInch(sourceProject.getXMeterPerInch());
            createdProject.setYMeterPerInch(sourceProject.getYMeterPerInch());
            createdProject.setLongitude(sourceProject.getLongitude());
            createdProject.setLatitude(sourceProject.getLatitude());
            ArrayList globalStates = new ArrayList();
            ArrayList globalStatesUndo = new ArrayList();
            // history snapshots are copied to private files named <projectId>-<timestamp>-<uuid>
            ZipEntry statesEntry = zipFile.getEntry("_globalStatesArray");
            // A step is kept only when its named entry exists in the zip and its copy exists on
            // disk; others are dropped without notice. Each copy is named with the new project id,
            // the timestamp parsed from the old name and a random UUID, so parseTimestamp still
            // works on it and names from different imports do not collide.
            if (statesEntry != null) {
                InputStream entryStream = zipFile.getInputStream(statesEntry);
                json = readString(entryStream, (int)statesEntry.getSize());
                entryStream.close();
                if (json != null) {
                    ArrayList parsedStates = (ArrayList)(new Gson()).fromJson(json, (new TypeToken<List<HistoryStep>>() {}).getType());
                    Iterator stateIterator = parsedStates.iterator();

                    while(stateIterator.hasNext()) {
                        HistoryStep step = (HistoryStep)stateIterator.next();
                        ZipEntry stepEntry = zipFile.getEntry(step.getFileName());
                        if (stepEntry != null) {
                            InputStream stepStream = zipFile.getInputStream(stepEntry);
                            // parseTimestamp throws NumberFormatException or
                            // StringIndexOutOfBoundsException on a name without two dashes around
                            // digits; neither is caught here.
                            File stepFile = new File(context.getFilesDir(), createdProject.getId() + "-" + parseTimestamp(step.getFileName()) + "-" + UUID.randomUUID());
                            copyStreamToFile(stepStream, stepFile);
                            stepStream.close();
                            if (stepFile.exists()) {
                                globalStates.add(new HistoryStep(stepFile.getName(), step.getLayerId(), step.getDirtyRect(), step.isEraser()));
                            }
                        }
                    }
                }
            }

            // The undo list goes through the same copy and rename as the history above, into its
            // own list.
            ZipEntry undoEntry = zipFile.getEntry("_globalStatesArrayUndo");
            if (undoEntry != null) {
                InputStream entryStream = zipFile.getInputStream(undoEntry);
                json = readString(entryStream, (int)undoEntry.getSize());
                entryStream.close();
                if (json != null) {
                    ArrayList parsedUndo = (ArrayList)(new Gson()).fromJson(json, (new TypeToken<List<HistoryStep>>() {}).getType());
                    Iterator undoIterator = parsedUndo.iterator();

                    while(undoIterator.hasNext()) {
                        HistoryStep step = (HistoryStep)undoIterator.next();
                        ZipEntry stepEntry = zipFile.getEntry(step.getFileName());
                        if (stepEntry != null) {
                            InputStream stepStream = zipFile.getInputStream(stepEntry);
                            File stepFile = new File(context.getFilesDir(), createdProject.getId() + "-" + parseTimestamp(step.getFileName()) + "-" + UUID.randomUUID());
                            copyStreamToFile(stepStream, stepFile);
                            stepStream.close();
                            if (stepFile.exists()) {
                                globalStatesUndo.add(new HistoryStep(stepFile.getName(), step.getLayerId(), step.getDirtyRect(), step.isEraser()));
                            }
                        }
                    }
                }
            }

            // Each layer's file is copied under a random UUID and the layer renamed to it; a layer
            // whose file is missing from the zip keeps its old name.
            ZipEntry layersEntry = zipFile.getEntry("_layers");
            ArrayList layers = null;
            if (layersEntry != null) {
                InputStream entryStream = zipFile.getInputStream(layersEntry);
                json = readString(entryStream, (int)layersEntry.getSize());
                entryStream.close();
                if (json != null) {
                    layers = (ArrayList)(new Gson()).fromJson(json, (new TypeToken<List<Layer>>() {}).getType());
                    Iterator layerIterator = layers.iterator();

                    while(layerIterator.hasNext()) {
                        Layer layer = (Layer)layerIterator.next();
                        ZipEntry layerEntry = zipFile.getEntry(layer.getThumbName());
                        if (layerEntry != null) {
                            InputStream layerStream = zipFile.getInputStream(layerEntry);
                            File layerFile = new File(context.getFilesDir(), String.valueOf(UUID.randomUUID()));
                            copyStreamToFile(layerStream, layerFile);
                            layerStream.close();
                            if (layerFile.exists()) {
                                layer.setThumbName(layerFile.getName());
                            }
                        }
                    }
                }
            }

            // The theme stays null when the entry is absent, and saveProject then writes no theme
            // key.
            ZipEntry themeEntry = zipFile.getEntry("_theme");
            Theme theme = null;
            if (themeEntry != null) {
                InputStream entryStream = zipFile.getInputStream(themeEntry);
                json = readString(entryStream, (int)themeEntry.getSize());
                entryStream.close();
                if (json != null) {
                    theme = (Theme)(new Gson()).fromJson(json, Theme.class);
                }
            }

            // An absent entry leaves the palette null and saveProject skips it; JSON that parses
            // to null yields a fresh default ColorPalette rather than an empty one.
            ColorPalette colorPalette = null;
            ZipEntry colorsEntry = zipFile.getEntry("_colors");
            if (colorsEntry != null) {
                InputStream entryStream = zipFile.getInputStream(colorsEntry);
                json = readString(entryStream, (int)colorsEntry.getSize());
                entryStream.close();
                if (json != null) {
                    Gson gson = new Gson();
                    colorPalette = new ColorPalette();
                    colorPalette.colors.clear();
                    ArrayList colors = (ArrayList)gson.fromJson(json, (new TypeToken<List<ColorItem>>() {}).getType());
                    if (colors != null) {
                        colorPalette.colors.addAll(colors);
                    } else {
                        colorPalette = new ColorPalette();
                    }
                }
            }

            // JSON that parses to null falls back to default pencils built from the theme's line
            // colour; that path needs a "_theme" entry, or requireNonNull throws a
            // NullPointerException that is not caught.
            ZipEntry pencilsEntry = zipFile.getEntry("_pencils");
            if (pencilsEntry != null) {
                InputStream entryStream = zipFile.getInputStream(pencilsEntry);
                json = readString(entryStream, (int)pencilsEntry.getSize());
                entryStream.close();
                if (json != null) {
                    Gson gson = new Gson();
                    pencilSet = new PencilSet();
                    ArrayList pencils = (ArrayList)gson.fromJson(json, (new TypeToken<List<BrushSettings>>() {}).getType());
                    if (pencils != null) {
                        pencilSet.setPencils(pencils);
                    } else {
                        pencilSet = new PencilSet();
                        Objects.requireNonNull(theme);
                        pencilSet.setPencils(PencilSet.createPencils(theme.getLinesColor()));
                    }
                }
            }

            if (previewBitmap == null) {
                // A file with no preview image imports with a blank one.
                previewBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            // saveProject writes every list under keys prefixed with the new id, writes the
            // preview to a new private file and recycles previewBitmap, so that bitmap must not be
            // used after this call.
            saveProject(context, previewBitmap, globalStates, globalStatesUndo, layers, theme, pencilSet, colorPalette, createdProject.getId());
            zipFile.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | SQLException e) {
            e.printStackTrace();
        }

        return importedProject;
    }

    /**
     * Inclusive at both ends: inRange(0, 3, 3) is true.
     */
    public static boolean inRange(int min, int max, int value) {
        return value >= min && value <= max;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Keeps the colour's RGB and sets alpha to 50 of 255, about 20 % opacity; the input alpha is
     * dropped.
     */
    public static int semiTransparent(int color) {
        return Color.argb(50, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Black on light colours and white on dark ones, by perceived brightness; alpha is ignored.
     */
    public static int contrastColor(int color) {
        // The luma weights sum to 1000, so brightness stays within 0..255; pure red gives 255 ×
        // 299 / 1000 = 76, not above 127, so white is chosen.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness > 127 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Shows the brush sample in the paint's colour on the brush icon.
     */
    public static void updateBrushPreview(Context context, BrushSettings brush, Paint paint, Bitmap sample, ImageView icon) {
        icon.setImageBitmap(tintBitmap(sample, paint));
    }

    /**
     * Draws base, then overlay, each at its own alpha, onto a new ARGB bitmap the size of base.
     * When overlay is null nothing is drawn and the result is a fully transparent bitmap of that
     * size.
     */
    private static Bitmap mergeBitmaps(Bitmap base, Bitmap overlay, int baseAlpha, int overlayAlpha) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Config.ARGB_8888);
        Paint paint = new Paint();
        if (overlay != null) {
            Canvas canvas = new Canvas(result);
            paint.setAlpha(baseAlpha);
            canvas.drawBitmap(base, 0.0F, 0.0F, paint);
            paint.setAlpha(overlayAlpha);
            canvas.drawBitmap(overlay, 0.0F, 0.0F, paint);
        }

        return result;
    }

    /**
     * Works in place and returns target. With source and mask, DST_IN on source keeps its pixels
     * only where mask is opaque, which changes source too, and the masked source is drawn onto
     * target at sourceAlpha. With no source the mask is applied to target directly; with a source
     * but no mask target comes back unchanged.
     */
    private static Bitmap maskBitmap(Bitmap target, Bitmap source, Bitmap mask, int baseAlpha, int sourceAlpha) {
        Paint paint = new Paint();
        Canvas targetCanvas = new Canvas(target);
        if (source != null) {
            Canvas sourceCanvas = new Canvas(source);
            if (mask != null) {
                paint.setFilterBitmap(false);
                paint.setAlpha(255);
                paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
                sourceCanvas.drawBitmap(mask, 0.0F, 0.0F, paint);
                paint.setXfermode(null);
                paint.setAlpha(sourceAlpha);
                targetCanvas.drawBitmap(source, 0.0F, 0.0F, paint);
            }
        } else {
            paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            targetCanvas.drawBitmap(mask, 0.0F, 0.0F, paint);
            paint.setXfermode(null);
        }

        return target;
    }

    /**
     * Composites visible layers from the last index to the first, so index 0 ends on top, each
     * stretched to width×height at its own opacity. The result is RGB_565 with no alpha channel,
     * so areas no layer covers come out black.
     */
    public static Bitmap flattenLayers(ArrayList layers, int width, int height) {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Bitmap result = Bitmap.createBitmap(width, height, Config.RGB_565);
        Canvas canvas = new Canvas(result);

        for(int i = layers.size() - 1; i >= 0; --i) {
            if (((Layer)layers.get(i)).isVisible()) {
                paint.setAlpha(((Layer)layers.get(i)).getOpacity());
                canvas.drawBitmap(((Layer)layers.get(i)).getBitmap(), new Rect(0, 0, ((Layer)layers.get(i)).getBitmap().getWidth(), ((Layer)layers.get(i)).getBitmap().getHeight()), new Rect(0, 0, width, height), paint);
            }
        }

        return result;
    }

    /**
     * Draws visible layers at their own size, last index first, with no opacity and no stretching,
     * then scales the result to a 200-wide thumbnail. For 400×800 the aspect is 0.5 and the
     * thumbnail is 200×400; for 800×400 the aspect is 2 and it is 200×100.
     */
    public static Bitmap flattenLayersScaled(ArrayList layers, int width, int height) {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Bitmap result = Bitmap.createBitmap(width, height, Config.RGB_565);
        Canvas canvas = new Canvas(result);
        float aspect = (float)width / (float)height;

        for(int i = layers.size() - 1; i >= 0; --i) {
            if (((Layer)layers.get(i)).isVisible()) {
                canvas.drawBitmap(((Layer)layers.get(i)).getBitmap(), 0.0F, 0.0F, paint);
            }
        }

        if (height >= width) {
            if (aspect <= 1.0F) {
                result = Bitmap.createScaledBitmap(result, 200, (int)(200.0F / aspect), false);
            } else {
                result = Bitmap.createScaledBitmap(result, (int)(200.0F / aspect), 200, false);
            }
        } else if (aspect <= 1.0F) {
            result = Bitmap.createScaledBitmap(result, (int)(200.0F / aspect), 200, false);
        } else {
            result = Bitmap.createScaledBitmap(result, 200, (int)(200.0F / aspect), false);
        }

        return result;
    }

    /**
     * Runs the rate prompt off two preference keys. While not blocked, LaterCounter counts calls:
     * from 0 the third call stores -1 and the fourth shows the dialog. Rating through the store
     * blocks the prompt for good; either share action sets the counter to 1, so the dialog returns
     * on the third call after; Later resets it to 0; closing the dialog any other way leaves -1,
     * so it shows on every call. Once blocked, calls do nothing.
     */
    public static void showRatePrompt(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean blocked = prefs.getBoolean("isRatePromptBlocked", false);
        String packageName = context.getPackageName();
        int laterCounter = prefs.getInt("LaterCounter", 0);
        if (!blocked && laterCounter == -1) {
            Dialog dialog = new Dialog(context, R.style.RoundedDialog);
            dialog.setContentView(R.layout.rate_dialog);
            dialog.setTitle(null);
            ((LinearLayout)dialog.findViewById(R.id.ll_rate)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the store listing through a market URI; if no app handles it, a toast
                    // is shown and the prompt stays unblocked, so it appears again on the next
                    // call.
                    Uri uri = Uri.parse("market://details?id=" + packageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    try {
                        context.startActivity(intent);
                        prefs.edit().putBoolean("isRatePromptBlocked", true).apply();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            });
            ((LinearLayout)dialog.findViewById(R.id.ll_like_on_facebook)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares the app's store page through the Facebook share dialog; context must
                    // be an Activity, or the cast throws ClassCastException.
                    ShareLinkContent shareContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).build();
                    new ShareDialog((Activity)context).show(shareContent, ShareDialog.Mode.AUTOMATIC);
                    prefs.edit().putInt("LaterCounter", 1).apply();
                    dialog.dismiss();
                }
            });
            ((LinearLayout)dialog.findViewById(R.id.ll_tell_on_google)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a Firebase dynamic link carrying the package name as its Android
                    // parameter and offers the link's URI as plain text through the system
                    // chooser.
                    Uri uri = Uri.parse("https://share.example");
                    DynamicLink shareLink = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(uri).setDomainUriPrefix("https://share.example/#/sketchbox").setAndroidParameters(new DynamicLink.AndroidParameters.Builder(packageName).build()).buildDynamicLink();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareLink.getUri().toString());
                    ((Activity)context).startActivity(Intent.createChooser(intent, "Share Link"));
                    prefs.edit().putInt("LaterCounter", 1).apply();
                    dialog.dismiss();
                }
            });
            Button laterButton = (Button)dialog.findViewById(R.id.btn_later);
            AppCompatCheckBox dontBother = (AppCompatCheckBox)dialog.findViewById(R.id.cb_dont_bother);
            // Checking the box blocks the prompt at once and relabels the button to close;
            // unchecking undoes both, so the box's last state before the dialog goes away is what
            // sticks.
            dontBother.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        prefs.edit().putBoolean("isRatePromptBlocked", true).apply();
                        laterButton.setText(context.getResources().getString(R.string.close));
                    } else {
                        prefs.edit().putBoolean("isRatePromptBlocked", false).apply();
                        laterButton.setText(context.getResources().getString(R.string.later));
                    }

                }
            });
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's label tells which state it is in: only the later label resets
                    // the counter to 0, while with the close label the block already set by the
                    // checkbox stops future prompts.
                    String label = ((Button)view).getText().toString();
                    dialog.dismiss();
                    if (label.equals(context.getResources().getString(R.string.later))) {
                        prefs.edit().putInt("LaterCounter", 0).apply();
                    }

                }
            });
            dialog.show();
        } else if (!blocked && laterCounter > -1) {
            // The counter is written back on each call below the limit; reaching 3 arms the dialog
            // for the next call by storing -1.
            ++laterCounter;
            if (laterCounter >= 3) {
                prefs.edit().putInt("LaterCounter", -1).apply();
            } else {
                prefs.edit().putInt("LaterCounter", laterCounter).apply();
            }
        }
    }

    /**
     * Reads at most length bytes, or to the end of the stream when length is negative, in chunks
     * of up to 8192, and decodes them as UTF-8. For length 10000 the reads ask for 8192 and then
     * 1808 bytes. The stream is left open for the caller, and an IOException prints and returns
     * null.
     */
    public static String readString(InputStream stream, int length) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int remaining = length;
            int read;
            while (length < 0 || remaining > 0) {
                int toRead = length < 0 ? buffer.length : Math.min(buffer.length, remaining);
                read = stream.read(buffer, 0, toRead);
                if (read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
                remaining -= read;
            }

            return new String(output.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the brush as JSON under projectId_brushTypeName, the same key exportProject reads for
     * the current pen type. The pattern bitmap is set to null on the caller's brush first so Gson
     * never meets a Bitmap; the brush holds no pattern bitmap after this call.
     */
    public static void saveBrush(BrushSettings brush, Context context, long projectId) {
        if (brush != null) {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            Gson gson = new Gson();
            brush.setPatternBitmap(null);
            String json = gson.toJson(brush);
            editor.putString(projectId + "_" + brush.getBrushTypeName(), json);
            editor.apply();
        }

    }

    /**
     * Persists a project under keys prefixed with its id: both history lists, theme, colour list,
     * pencils and layers go to default SharedPreferences as JSON; each layer bitmap and the
     * preview go to new private files named by random UUIDs, and the preview's name goes to the
     * proj_tumb column. A null theme, palette, pencil set or layer list leaves that key as it was.
     */
    public static void saveProject(Context context, Bitmap bitmap, ArrayList globalStates, ArrayList globalStatesUndo, ArrayList layers, Theme theme, PencilSet pencilSet, ColorPalette colorPalette, Long projectId) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String serializedHistory = (new Gson()).toJson(globalStates);
        editor.putString(projectId + "_globalStatesArray", serializedHistory);
        // apply queues the first edit; the later commit calls on the same editor write all pending
        // edits together and block until done.
        editor.apply();
        serializedHistory = (new Gson()).toJson(globalStatesUndo);
        editor.putString(projectId + "_globalStatesArrayUndo", serializedHistory);
        editor.commit();
        String serializedTheme;
        if (theme != null) {
            serializedTheme = (new Gson()).toJson(theme);
            editor.putString(projectId + "_theme", serializedTheme);
            editor.commit();
        }

        String serializedColors;
        if (colorPalette != null) {
            serializedColors = (new Gson()).toJson(colorPalette.getColors());
            editor.putString(projectId + "_colors", serializedColors);
            editor.commit();
        }

        String serializedPencils;
        Iterator iterator;
        if (pencilSet != null) {
            iterator = pencilSet.getPencils().iterator();

            while(iterator.hasNext()) {
                BrushSettings pencil = (BrushSettings)iterator.next();
                // Pattern bitmaps are cleared on the caller's pencils themselves, not on copies,
                // so Gson serializes no Bitmap; those pencils carry no bitmap afterwards.
                pencil.setPatternBitmap(null);
            }

            serializedPencils = (new Gson()).toJson(pencilSet.getPencils());
            editor.putString(projectId + "_pencils", serializedPencils);
            editor.commit();
        }

        String layerFilename;
        FileOutputStream fileStream;
        if (layers != null) {
            iterator = layers.iterator();

            while(iterator.hasNext()) {
                Layer currentLayer = (Layer)iterator.next();
                if (currentLayer.getBitmap() != null) {

                    // Every save writes each layer to a fresh UUID-named private file and points
                    // thumbName at it, the name exportProject later adds to the zip.
                    layerFilename = String.valueOf(UUID.randomUUID());
                    currentLayer.setThumbName(layerFilename);

                    try {
                        fileStream = context.openFileOutput(layerFilename, Context.MODE_PRIVATE);
                        // PNG bytes go through ObjectOutputStream, which adds its stream framing;
                        // decodeSampledInternalFile and importProject read such files back through
                        // ObjectInputStream.
                        ObjectOutputStream os = new ObjectOutputStream(fileStream);
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        Log.i("SaveCurrentProjectTask", "Saving layer: " + currentLayer.getName() + ", bitmap status: " + currentLayer.getBitmap().isRecycled());
                        currentLayer.getBitmap().compress(CompressFormat.PNG, 100, outputStream);
                        byte[] outputBuffer = outputStream.toByteArray();
                        os.write(outputBuffer, 0, outputBuffer.length);
                        os.close();
                        fileStream.close();
                        // When the Activity is finishing, the layer's bitmap is recycled and its
                        // canvas and shader dropped to free memory. context must be an Activity
                        // here; a failed cast is a ClassCastException, which the IOException
                        // handler does not catch.
                        if (((Activity)context).isFinishing()) {
                            currentLayer.getBitmap().recycle();
                            currentLayer.setBitmap(null);
                            currentLayer.setCanvas(null);
                            currentLayer.setShader(null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Layers are serialized through copies made with the Layer copy constructor rather
            // than the live objects.
            Iterator copyIterator = layers.iterator();
            ArrayList layerCopies = new ArrayList();

            Layer layerToCopy;
            while(copyIterator.hasNext()) {
                layerToCopy = (Layer)copyIterator.next();
                layerCopies.add(new Layer(layerToCopy));
            }

            layerFilename = (new Gson()).toJson(layerCopies);
            editor.putString(projectId + "_layers", layerFilename);
            editor.commit();
        }

        ProjectDatabase database;
        // The preview goes to a fresh UUID file and is then recycled, so callers must not touch
        // the passed bitmap afterwards. If writing throws, the name is still stored in proj_tumb
        // below.
        String previewFilename = String.valueOf(UUID.randomUUID());
        try {
            fileStream = context.openFileOutput(previewFilename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fileStream);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(CompressFormat.PNG, 100, outputStream);
            byte[] outputBuffer = outputStream.toByteArray();
            os.write(outputBuffer, 0, outputBuffer.length);
            os.close();
            fileStream.close();
            bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            database = new ProjectDatabase(context);
            database.open();
            ContentValues contentValues = new ContentValues();
            contentValues.put("proj_tumb", previewFilename);
            database.update(projectId, contentValues);
            database.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static void setStrokeDistance(float distance) {
        strokeDistance = distance;
    }

    /**
     * Starts the export task only when storage permission is already granted; otherwise
     * requestStoragePermission issues the request and this call exports nothing, so the export has
     * to be started again once permission arrives.
     */
    public static void startExport(Context context, ArrayList layers, int width, int height, String projectName, String suffix) {
        if (requestStoragePermission(context)) {
            new ShareImageTask(context, layers, width, height, projectName, suffix).execute(new String[0]);
        }

    }

    /**
     * Snaps a dragged point to a 45° direction from basePoint when the drag's angle, truncated to
     * whole degrees, falls in a window of about ±3° around 0, 45, 90 and so on. The windows do not
     * overlap, so at most one branch moves the point.
     */
    public static void snapToAngle(PointF basePoint, BrushPoint currentPoint, boolean enabled) {
        float newX = currentPoint.posX;
        float newY = currentPoint.posY;
        if (enabled) {
            Vector2 vector = new Vector2(basePoint, new PointF(currentPoint.posX, currentPoint.posY));
            Vector2 direction;
            // The cast truncates, so 3.9° still counts as 3 and snaps, while 356.9° becomes 356
            // and does not.
            if (inRange(357, 360, (int)vector.angle())) {
                direction = (new Vector2(1.0F, 0.0F)).normalize();
                // The snapped point keeps its distance from basePoint and only changes direction.
                // A 44° drag of length 10 lands at basePoint + (7.07, 7.07).
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(0, 3, (int)vector.angle())) {
                direction = (new Vector2(1.0F, 0.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(87, 93, (int)vector.angle())) {
                direction = (new Vector2(0.0F, 1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(177, 183, (int)vector.angle())) {
                direction = (new Vector2(-1.0F, 0.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(267, 273, (int)vector.angle())) {
                direction = (new Vector2(0.0F, -1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(42, 48, (int)vector.angle())) {
                direction = (new Vector2(1.0F, 1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(132, 138, (int)vector.angle())) {
                direction = (new Vector2(-1.0F, 1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(222, 228, (int)vector.angle())) {
                direction = (new Vector2(-1.0F, -1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(313, 318, (int)vector.angle())) {
                direction = (new Vector2(1.0F, -1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }
        }

        // With enabled false, or with no window matched, the point is written back unchanged.
        currentPoint.setPosX(newX);
        currentPoint.setPosY(newY);
    }

    /**
     * Snaps like snapToAngle but to isometric directions, with windows of about ±5°: the axes at
     * 0, 90, 180 and 270, and the diagonals at 30, 150, 210 and 330 degrees, whose direction
     * (±1.73, ±1) has slope 1/1.73, close to tan 30°.
     */
    public static void snapToIsoAngle(PointF basePoint, BrushPoint currentPoint, boolean enabled) {
        float newX = currentPoint.posX;
        float newY = currentPoint.posY;
        if (enabled) {
            Vector2 vector = new Vector2(basePoint, new PointF(currentPoint.posX, currentPoint.posY));
            Vector2 direction;
            if (inRange(355, 360, (int)vector.angle())) {
                direction = (new Vector2(1.0F, 0.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(0, 5, (int)vector.angle())) {
                direction = (new Vector2(1.0F, 0.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(265, 275, (int)vector.angle())) {
                direction = (new Vector2(0.0F, -1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(85, 95, (int)vector.angle())) {
                direction = (new Vector2(0.0F, 1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(175, 185, (int)vector.angle())) {
                direction = (new Vector2(-1.0F, 0.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(25, 35, (int)vector.angle())) {
                // Normalized, (1.73, 1) is about (0.866, 0.5), so a drag of length 20 at 31° lands
                // at basePoint + (17.3, 10.0).
                direction = (new Vector2(1.73F, 1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(145, 155, (int)vector.angle())) {
                direction = (new Vector2(-1.73F, 1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(205, 215, (int)vector.angle())) {
                direction = (new Vector2(-1.73F, -1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }

            if (inRange(325, 335, (int)vector.angle())) {
                direction = (new Vector2(1.73F, -1.0F)).normalize();
                newX = basePoint.x + direction.vectorX * (float)vector.length();
                newY = basePoint.y + direction.vectorY * (float)vector.length();
            }
        }

        currentPoint.setPosX(newX);
        currentPoint.setPosY(newY);
    }

    /**
     * Rebuilds brush tips into the passed list. Stroke distances are reset and the shared image
     * pattern recycled on every call; tips are built only when the brush has a pattern bitmap and
     * is type 2 or 8. A square in the paint colour (black for type 8) is cut to the brush pattern
     * by DST_IN, shape-masked and blurred. Type 8 yields one tip; other types yield density×10
     * tips, smallest first, so index k holds the tip drawn at (k+11)/10 px, matching
     * drawPatternStroke's width×10 indexing.
     */
    public static void generatePatterns(Context context, BrushSettings brushSettings, Paint paint, int density, ArrayList patterns) {
        setStrokeDistance(0.0F);
        totalDistance = 0.0F;
        // The qualified name clears the static field; the parameter called patterns shadows it and
        // is the list filled below.
        BrushUtils.patterns.clear();
        if (patternBitmap != null) {
            patternBitmap.recycle();
            patternBitmap = null;
        }

        if (brushSettings.getPatternBitmap() != null) {
            int brushType = brushSettings.getBrushTypeId();
            // For other types the method returns here with the passed list untouched, its old tips
            // neither recycled nor cleared.
            if (brushType != 2 && brushType != 8) {
                return;
            }

            // Zero stands for an unset value; each is replaced by its default before use, and the
            // writes stay on the caller's brush.
            if (brushSettings.getPatternSize() == 0) {
                brushSettings.setPatternSize(100);
            }

            if (brushSettings.getPatternBaseSize() == 0) {
                brushSettings.setPatternBaseSize(1);
            }

            if (brushSettings.getDensity() == 0) {
                brushSettings.setDensity(500);
            }

            if (brushSettings.getPressureToOpacity() == 0) {
                brushSettings.setPressureToOpacity(1);
            }

            if (brushSettings.getInterval() == 0) {
                brushSettings.setInterval(100);
            }

            if (brushSettings.getPatternSoft() == 0) {
                brushSettings.setPatternSoft(1);
            }

            // The base square is patternSize wide whatever the brush's own pattern size; the brush
            // pattern is drawn at the origin unscaled, so any part beyond that square is cut off.
            Bitmap baseBitmap = Bitmap.createBitmap(patternSize, patternSize, Config.ARGB_8888);
            Canvas baseCanvas = new Canvas(baseBitmap);
            if (brushSettings.getBrushTypeId() == 8) {
                baseCanvas.drawColor(Color.BLACK);
            } else {
                baseCanvas.drawColor(paint.getColor());
            }

            Paint maskPaint = new Paint();
            maskPaint.setFilterBitmap(false);
            maskPaint.setAntiAlias(false);
            Paint fillPaint = new Paint();
            fillPaint.setColor(Color.BLACK);
            fillPaint.setStyle(Style.FILL);
            // DST_IN keeps the base colour only where the brush pattern has alpha, so its dots
            // become filled with colour and the rest turns transparent.
            maskPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            baseCanvas.drawBitmap(brushSettings.getPatternBitmap(), 0.0F, 0.0F, maskPaint);
            maskPaint.setXfermode(null);
            // patternSoft is the blur radius; ScriptIntrinsicBlur accepts only radii above 0 and
            // up to 25, and a zero value was raised to 1 above.
            Bitmap softPattern = blurBitmap(context, applyShapeMask(baseBitmap, brushSettings.getPatternShape()), brushSettings.getPatternSoft());
            // Old tips are recycled before the list is cleared, so anything still holding one must
            // not draw it afterwards.
            if (patterns.size() > 0) {
                Iterator oldPatterns = patterns.iterator();

                while (oldPatterns.hasNext()) {
                    ((Bitmap)oldPatterns.next()).recycle();
                }

                patterns.clear();
            }

            Paint tipPaint = new Paint();
            if (brushSettings.getBrushTypeId() == 8) {
                // With integer division this is density + 1, raised to the brush minimum: minSize
                // 20 % of a current size of 50 gives 10, so density 5 yields a 10-pixel tip
                // instead of 6.
                int tipSize = (density * 10 + 10) / 10;
                int minSize = (int)((float) brushSettings.getMinSize() / 100.0F * brushSettings.getCurrentSize());
                if (tipSize < minSize) {
                    tipSize = minSize;
                }

                Bitmap tip = Bitmap.createBitmap(tipSize, tipSize, Config.ARGB_8888);
                Canvas tipCanvas = new Canvas(tip);
                // pressureToOpacity divides full alpha: 1 keeps 255 and 2 gives 127; it is at
                // least 1 here because zero was replaced above.
                double pressureDivisor = (double)((float) brushSettings.getPressureToOpacity() / 1.0F);
                double maxAlpha = (double)255;
                int alpha = (int)(maxAlpha / pressureDivisor);
                tipPaint.setAlpha(alpha <= 255 ? alpha : 255);
                tipCanvas.drawBitmap(Bitmap.createScaledBitmap(softPattern, tipSize, tipSize, false), 0.0F, 0.0F, tipPaint);
                patterns.add(tip);
            } else {
                // one tip per tenth of a size step, from the largest down to the smallest
                for (int step = density * 10; step > 0; step--) {
                    // Integer division groups steps by ten: steps 1 to 9 give 1 pixel, 10 to 19
                    // give 2, and so on, capped at the soft pattern's width.
                    int drawSize = (step + 10) / 10;
                    if (drawSize > softPattern.getWidth()) {
                        drawSize = softPattern.getWidth();
                    }

                    // The brush minimum, a percentage of its current size, raises small tips;
                    // tipSize and drawSize both take it.
                    int minSize = (int)((float) brushSettings.getMinSize() / 100.0F * brushSettings.getCurrentSize());
                    int tipSize;
                    if (drawSize < minSize) {
                        tipSize = minSize;
                    } else {
                        tipSize = drawSize;
                    }

                    if (drawSize < minSize) {
                        drawSize = minSize;
                    }

                    // Tip sizes come out even: cropping rounds an odd size up by one, and scaling
                    // adds a margin of 4 to an even size and 5 to an odd one, so drawSize 7 and 8
                    // both give a 12-pixel tip.
                    if (brushSettings.isCropPattern()) {
                        if (tipSize % 2 != 0) {
                            tipSize++;
                        }
                    } else if (tipSize % 2 != 0) {
                        tipSize += 5;
                    } else {
                        tipSize += 4;
                    }

                    Bitmap tip = Bitmap.createBitmap(tipSize, tipSize, Config.ARGB_8888);
                    Canvas tipCanvas = new Canvas(tip);
                    double pressureDivisor = (double)((float) brushSettings.getPressureToOpacity() / 1.0F);
                    int opacity = brushSettings.getOpacity();
                    // Small tips fade in: with opacity 255, density 50 and step 1, 255 × 1 / 50 ×
                    // 10 = 51; from step 5 the value reaches 255, and the result is never allowed
                    // above the brush opacity.
                    double scaledAlpha = (double)((float) opacity * step / density * 10.0F);
                    int alpha = (int)(scaledAlpha / pressureDivisor);
                    if (alpha <= opacity) {
                        opacity = alpha;
                    }

                    tipPaint.setAlpha(opacity);
                    if (brushSettings.isCropPattern()) {
                        // Cropping takes the tip-sized centre of the soft pattern and masks it
                        // again to the brush shape; it needs tipSize no larger than the soft
                        // pattern, or createBitmap throws IllegalArgumentException.
                        tipCanvas.drawBitmap(Bitmap.createBitmap(softPattern, (softPattern.getWidth() - tipSize) / 2, (softPattern.getWidth() - tipSize) / 2, tipSize, tipSize), 0.0F, 0.0F, tipPaint);
                        tip = applyShapeMask(tip, brushSettings.getPatternShape());
                    } else {
                        // phaseOffset equals -phase/10, so the destination square shrinks by
                        // phase/10 px on each side: tip 12, draw 8 and phase 3 give the square
                        // from 2.3 to 9.7.
                        float phaseOffset = (10 - patternPhase) / 10.0F - 1.0F;
                        float start = (tipSize - drawSize) / 2.0F - phaseOffset;
                        float end = tipSize / 2.0F + drawSize / 2.0F + phaseOffset;
                        tipCanvas.drawBitmap(softPattern, null, new RectF(start, start, end, end), tipPaint);
                    }

                    // The phase comes from the list size before this tip is inserted, so it shapes
                    // the next tip, cycling 0 to 9.
                    patternPhase = patterns.size() - patterns.size() / 10 * 10;
                    // Inserting at the front while step counts down leaves the list ordered from
                    // smallest tip to largest.
                    patterns.add(0, tip);
                }
            }

            Log.i("brush", "patterns loaded");
        }

    }

    /**
     * When enabled, tries six anchors in a fixed order and takes the first within 15 px of the
     * point: the arc's start plus its start direction after perpendicular(1), then after
     * perpendicular(-1); the end plus its end direction turned the same two ways; then the end
     * plus the end direction rotated by 60 and by -60 degrees. A hit moves the point onto that
     * anchor and appends a guide path to the point's path; with no hit, or when disabled, nothing
     * changes.
     */
    public static void snapToShape(ArcGeometry arc, BrushPoint point, boolean enabled) {
        PointF anchor;
        if (enabled) {
            float snapRadius = 15;
            Vector2 direction = new Vector2(arc.getStartDirection());
            direction.perpendicular(1);
            anchor = new PointF(arc.getStart().x + direction.vectorX, arc.getStart().y + direction.vectorY);
            if (isNear(point, anchor, snapRadius)) {
                point.posX = anchor.x;
                point.posY = anchor.y;
                // The guide runs from the start to the anchor, then by the direction turned back
                // with the opposite sign, then to the end.
                Path path = new Path();
                path.moveTo(arc.getStart().x, arc.getStart().y);
                path.lineTo(anchor.x, anchor.y);
                direction.perpendicular(-1);
                path.lineTo(anchor.x + direction.vectorX, anchor.y + direction.vectorY);
                path.lineTo(arc.getEnd().x, arc.getEnd().y);
                point.getPath().addPath(path);
            } else {
                direction = new Vector2(arc.getStartDirection());
                direction.perpendicular(-1);
                anchor = new PointF(arc.getStart().x + direction.vectorX, arc.getStart().y + direction.vectorY);
                if (isNear(point, anchor, snapRadius)) {
                    point.posX = anchor.x;
                    point.posY = anchor.y;
                    Path path = new Path();
                    path.moveTo(arc.getStart().x, arc.getStart().y);
                    path.lineTo(anchor.x, anchor.y);
                    direction.perpendicular(1);
                    path.lineTo(anchor.x + direction.vectorX, anchor.y + direction.vectorY);
                    path.lineTo(arc.getEnd().x, arc.getEnd().y);
                    point.getPath().addPath(path);
                } else {
                    direction = new Vector2(arc.getEndDirection());
                    direction.perpendicular(1);
                    anchor = new PointF(arc.getEnd().x + direction.vectorX, arc.getEnd().y + direction.vectorY);
                    if (isNear(point, anchor, snapRadius)) {
                        point.posX = anchor.x;
                        point.posY = anchor.y;
                        Path path = new Path();
                        path.moveTo(arc.getEnd().x, arc.getEnd().y);
                        path.lineTo(anchor.x, anchor.y);
                        direction.perpendicular(-1);
                        path.lineTo(anchor.x + direction.vectorX, anchor.y + direction.vectorY);
                        path.lineTo(arc.getStart().x, arc.getStart().y);
                        point.getPath().addPath(path);
                    } else {
                        direction = new Vector2(arc.getEndDirection());
                        direction.perpendicular(-1);
                        anchor = new PointF(arc.getEnd().x + direction.vectorX, arc.getEnd().y + direction.vectorY);
                        if (isNear(point, anchor, snapRadius)) {
                            point.posX = anchor.x;
                            point.posY = anchor.y;
                            Path path = new Path();
                            path.moveTo(arc.getEnd().x, arc.getEnd().y);
                            path.lineTo(anchor.x, anchor.y);
                            direction.perpendicular(1);
                            path.lineTo(anchor.x + direction.vectorX, anchor.y + direction.vectorY);
                            path.lineTo(arc.getStart().x, arc.getStart().y);
                            point.getPath().addPath(path);
                        } else {
                            direction = new Vector2(arc.getEndDirection());
                            // For the two rotated anchors the guide is a single line from the
                            // arc's start to the anchor.
                            direction.rotate(60.0D);
                            anchor = new PointF(arc.getEnd().x + direction.vectorX, arc.getEnd().y + direction.vectorY);
                            if (isNear(point, anchor, snapRadius)) {
                                point.posX = anchor.x;
                                point.posY = anchor.y;
                                Path path = new Path();
                                path.moveTo(arc.getStart().x, arc.getStart().y);
                                path.lineTo(anchor.x, anchor.y);
                                point.getPath().addPath(path);
                            } else {
                                direction = new Vector2(arc.getEndDirection());
                                direction.rotate(-60.0D);
                                anchor = new PointF(arc.getEnd().x + direction.vectorX, arc.getEnd().y + direction.vectorY);
                                if (isNear(point, anchor, snapRadius)) {
                                    point.posX = anchor.x;
                                    point.posY = anchor.y;
                                    Path path = new Path();
                                    path.moveTo(arc.getStart().x, arc.getStart().y);
                                    path.lineTo(anchor.x, anchor.y);
                                    point.getPath().addPath(path);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Cubic Bézier in Bernstein form: the weights (1-t)³, 3(1-t)²t, 3(1-t)t² and t³ sum to 1, so t
     * = 0 gives p0, t = 1 gives p3, and t = 0.5 blends the four points 1/8, 3/8, 3/8, 1/8. A new
     * PointF is returned on each call.
     */
    public static PointF bezierPoint(float t, TouchPoint p0, TouchPoint p1, TouchPoint p2, TouchPoint p3) {
        float inverse = 1.0F - t;
        float tSquared = t * t;
        float inverseSquared = inverse * inverse;
        float inverseCubed = inverseSquared * inverse;
        float tCubed = tSquared * t;
        PointF result = new PointF(p0.x * inverseCubed, p0.y * inverseCubed);
        result.x += 3.0F * inverseSquared * t * p1.x;
        result.y += 3.0F * inverseSquared * t * p1.y;
        result.x += 3.0F * inverse * tSquared * p2.x;
        result.y += 3.0F * inverse * tSquared * p2.y;
        result.x += p3.x * tCubed;
        result.y += p3.y * tCubed;
        return result;
    }

    /**
     * Builds a rectangle with quadratic corners, starting on the right edge at top + ry and
     * running across the top to the left, down the left side, along the bottom and back up the
     * right. Radii are clamped between 0 and half the side: for 100×50 with rx = ry = 40, ry
     * becomes 25 and rx stays 40, leaving a 20-wide straight top and no straight sides.
     * squareBottom gives plain right angles at the bottom.
     */
    public static Path roundedRectPath(float left, float top, float right, float bottom, float rx, float ry, boolean squareBottom) {
        Path path = new Path();
        if (rx < 0.0F) {
            rx = 0.0F;
        }

        if (ry < 0.0F) {
            ry = 0.0F;
        }

        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2.0F) {
            rx = width / 2.0F;
        }

        if (ry > height / 2.0F) {
            ry = height / 2.0F;
        }

        float innerWidth = width - rx * 2.0F;
        float innerHeight = height - 2.0F * ry;
        path.moveTo(right, top + ry);
        // Each rQuadTo has its control point on the corner itself, so the curve bends from one
        // side's end to the next side's start across the clamped radii.
        path.rQuadTo(0.0F, -ry, -rx, -ry);
        path.rLineTo(-innerWidth, 0.0F);
        path.rQuadTo(-rx, 0.0F, -rx, ry);
        path.rLineTo(0.0F, innerHeight);
        if (squareBottom) {
            path.rLineTo(0.0F, ry);
            path.rLineTo(width, 0.0F);
            path.rLineTo(0.0F, -ry);
        } else {
            path.rQuadTo(0.0F, ry, rx, ry);
            path.rLineTo(innerWidth, 0.0F);
            path.rQuadTo(rx, 0.0F, rx, -ry);
        }

        path.rLineTo(0.0F, -innerHeight);
        path.close();
        return path;
    }

    /**
     * Returns a mutable ARGB copy cut to a shape by DST_IN with a black mask: "round" keeps a
     * centred circle of radius half the height; "flat_straight" and "flat_opposite" keep an
     * ellipse spanning the full width and the middle third of the height, turned -45° or 45° about
     * the centre. Any other shape returns the copy unmasked. The mask is width by width, sized for
     * square input.
     */
    public static Bitmap applyShapeMask(Bitmap bitmap, String shape) {
        Config config = Config.ARGB_8888;
        Bitmap result = bitmap.copy(config, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        Paint shapePaint = new Paint();
        shapePaint.setStyle(Style.FILL);
        shapePaint.setColor(Color.BLACK);
        Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), config);
        Canvas maskCanvas = new Canvas(mask);
        int size = bitmap.getWidth();
        if (shape.equals("round")) {
            maskCanvas.drawCircle((float)(bitmap.getWidth() / 2), (float)(bitmap.getHeight() / 2), (float)(bitmap.getHeight() / 2), shapePaint);
            paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            canvas.drawBitmap(mask, 0.0F, 0.0F, paint);
        } else if (shape.equals("flat_straight")) {
            float center = (float)(size / 2);
            // The rotation applies only to the mask canvas, and turning it back afterwards
            // restores that canvas's matrix.
            maskCanvas.rotate(-45.0F, center, center);
            maskCanvas.drawOval(new RectF(0.0F, (float)(size / 3), (float)size, (float)(size * 2 / 3)), shapePaint);
            maskCanvas.rotate(45.0F, center, center);
            paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            canvas.drawBitmap(mask, 0.0F, 0.0F, paint);
        } else if (shape.equals("flat_opposite")) {
            float center = (float)(size / 2);
            maskCanvas.rotate(45.0F, center, center);
            maskCanvas.drawOval(new RectF(0.0F, (float)(size / 3), (float)size, (float)(size * 2 / 3)), shapePaint);
            maskCanvas.rotate(-45.0F, center, center);
            paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            canvas.drawBitmap(mask, 0.0F, 0.0F, paint);
        }

        mask.recycle();
        return result;
    }

    /**
     * Blurs the bitmap with the RenderScript intrinsic into a new square ARGB bitmap as wide as
     * the input; the U8_4 element matches ARGB_8888 pixels, and the radius must be above 0 and at
     * most 25. A RenderScript context is created and destroyed on each call.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Config.ARGB_8888);
        RenderScript script = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(script, bitmap);
        Allocation output = Allocation.createFromBitmap(script, result);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(script, Element.U8_4(script));
        blur.setInput(input);
        blur.setRadius((float)radius);
        blur.forEach(output);
        output.copyTo(result);
        script.destroy();
        return result;
    }

    /**
     * Big-endian: the first byte is most significant, and & 255 stops sign extension of negative
     * bytes, so {0, 0, 1, 2} gives 258 and {-1, 0, 0, 0} gives 0xFF000000. The array needs at
     * least four bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
    }

    /**
     * Largest power of two that keeps both halved dimensions above the request, so whenever it
     * samples down the decoded image stays larger than reqWidth×reqHeight. A 1000×100 image
     * against 200×200 gives 1, since the halved height 50 already fails.
     */
    public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            for(int halfWidth = width / 2; halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth; inSampleSize *= 2) {
            }
        }
        return inSampleSize;
    }

    /**
     * True when the package manager knows the package; a NameNotFoundException means it is absent.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true below API 23 or when the permission is already granted. Otherwise it requests
     * the permission with request code 12, first showing a rationale dialog when the system asks
     * for one, and returns false; the answer arrives later in the Activity's permission callback.
     * context must be an Activity.
     */
    public static boolean requestStoragePermission(Context context) {
        String[] permissions = null;
        String permissionForCheck = null;
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                permissionForCheck = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                permissionForCheck = Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            // From API 33, READ_MEDIA_IMAGES replaces the external storage pair.
            if (context.checkSelfPermission(permissionForCheck) != PackageManager.PERMISSION_GRANTED) {
                Activity activity = (Activity)context;
                if (activity.shouldShowRequestPermissionRationale(permissionForCheck)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedDialog);
                    builder.setTitle(R.string.perm_dialog_title);
                    builder.setMessage(R.string.storage_perm_req_dialog_message);
                    final String[] finalPermissions = permissions;
                    builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            activity.requestPermissions(finalPermissions, 12);
                        }
                    });
                    builder.show();
                } else {
                    activity.requestPermissions(permissions, 12);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Compares squared distances, so no square root is taken; the test is strict, so a point
     * exactly radius away is not near.
     */
    public static boolean isNear(BrushPoint point, PointF target, float radius) {
        return Math.pow(point.posX - target.x, 2.0D) + Math.pow(point.posY - target.y, 2.0D) < Math.pow((double)radius, 2.0D);
    }

    /**
     * Returns a new bitmap in the paint's colour, alpha included, shaped by the source's alpha:
     * the colour fill is drawn first, then DST_IN with the source keeps it only where the source
     * is opaque. The input bitmap is left as it was; the two working copies are recycled.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, Paint tintPaint) {
        Bitmap colorBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(colorBitmap);
        canvas.drawColor(tintPaint.getColor());
        Bitmap tintBitmap = bitmap.copy(Config.ARGB_8888, true);
        Bitmap srcBitmap = Bitmap.createScaledBitmap(tintBitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        Bitmap dstBitmap = Bitmap.createBitmap(colorBitmap.getWidth(), colorBitmap.getHeight(), Config.ARGB_8888);
        canvas.setBitmap(dstBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        canvas.drawBitmap(colorBitmap, 0.0F, 0.0F, paint);
        paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
        canvas.drawBitmap(srcBitmap, 0.0F, 0.0F, paint);
        paint.setXfermode(null);
        tintBitmap.recycle();
        srcBitmap.recycle();
        return dstBitmap;
    }

    /**
     * Copies until read returns 0 or -1 and closes only the output; the input stays open for the
     * caller to close.
     */
    public static void copyStreamToFile(InputStream in, File dst) throws IOException {
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buffer = new byte[1024];

        int len;
        while((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }

        out.close();
    }

    /**
     * Copies in 1 KB chunks and closes both streams once the copy finishes.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new FileOutputStream(destFile);
        byte[] buffer = new byte[1024];

        int len;
        while((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }

        in.close();
        out.close();
    }

    /**
     * The entry is named by the file's bare name without directories, the name importProject looks
     * up. A missing file throws FileNotFoundException before any entry is added, and
     * ZipOutputStream rejects a repeated name with ZipException.
     */
    public static void addFileToZip(File file, ZipOutputStream zipStream) throws IOException {
        FileInputStream in = new FileInputStream(file);
        zipStream.putNextEntry(new ZipEntry(file.getName()));
        byte[] buffer = new byte[1024];

        int len;
        while((len = in.read(buffer)) > 0) {
            zipStream.write(buffer, 0, len);
        }

        zipStream.closeEntry();
    }

    /**
     * Two-pass decode of a file path: bounds first, then the real decode at the sample size for
     * the request. The existence check only logs; a missing file makes decodeFile return null.
     */
    public static Bitmap decodeSampledFile(Context context, String filename, int reqWidth, int reqHeight) {
        File file = new File(filename);
        if (file.exists()) {
            Log.i("Utils", filename + " :File exist");
        } else {
            Log.e("Utils", filename + " :File NOT exist");
        }

        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        Log.i("Utils", filename + " :File dimentions: " + String.valueOf(options.outHeight) + " " + String.valueOf(options.outWidth));
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Same two-pass decode for a file in the app's files directory, read through ObjectInputStream
     * because saveProject writes images through ObjectOutputStream. A missing file throws
     * FileNotFoundException from openFileInput; the existence check only logs.
     */
    public static Bitmap decodeSampledInternalFile(Context context, String filename, int reqWidth, int reqHeight) throws IOException {
        File file = new File(context.getFilesDir(), filename);
        if (file.exists()) {
            Log.i("Utils", filename + " :File exist");
        } else {
            Log.e("Utils", filename + " :File NOT exist");
        }

        FileInputStream imageStream = context.openFileInput(filename);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        ObjectInputStream boundsStream = new ObjectInputStream(imageStream);
        BitmapFactory.decodeStream(boundsStream, null, options);
        Log.i("Utils", filename + " :File dimentions: " + String.valueOf(options.outHeight) + " " + String.valueOf(options.outWidth));
        imageStream.close();
        boundsStream.close();
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        imageStream = context.openFileInput(filename);
        ObjectInputStream bitmapStream = new ObjectInputStream(imageStream);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(bitmapStream, null, options);
    }

    /**
     * Places dots along the cubic from the stored control points to touch2 and touch3, widths
     * stepping from lastWidth to width, both raised to at least 3. Distance accumulates across
     * calls until it passes the spacing; then dots go at even t steps and strokeOffset carries the
     * remainder into the next batch. The state lives in static fields, so the calls for one stroke
     * must come in order.
     */
    public static void drawStroke(Canvas canvas, TouchPoint touch0, TouchPoint touch1, TouchPoint touch2, TouchPoint touch3, Paint paint, float lastWidth, float width, PointerInfo viewRotation, BrushSettings brush) {
        if (width < 3.0F) {
            width = 3.0F;
        }

        if (lastWidth < 3.0F) {
            lastWidth = 3.0F;
        }

        float widthDelta = width - lastWidth;
        float step = (float) (new Vector2(touch0, touch3)).length();
        // strokeDistance equals step only when it was zero before this add, that is, on the first
        // call after a reset or after a batch of dots.
        BrushUtils.strokeDistance += step;
        // a new stroke segment starts: remember its first control points
        if (BrushUtils.strokeDistance == step) {
            controlPoint1.set(touch0);
            controlPoint2.set(touch1);
        }

        // Interval sets dot density: the divisor is (interval - 35) / 15 + 3, so interval 35
        // spaces dots a third of the width apart, and interval 100 gives about width / 7.33, 3 px
        // for a width of 22.
        float spacing = width / ((float)(brush.getInterval() - 35) / 15.0F + 3.0F);
        if (BrushUtils.strokeDistance > spacing) {
            // Worked batch: 10 px accumulated at spacing 3 gives tStep 0.3 and halfStep 0.15; with
            // zero offset dots fall at t 0.15, 0.45 and 0.75, the offset becomes 7.5 + 1.5 - 10 =
            // -1, and the next 10 px batch starts at t = -0.1 + 0.15 = 0.05.
            float tStep = 1.0F / (BrushUtils.strokeDistance / spacing);
            BrushUtils.halfStep = tStep / 2.0F;
            float lastT = 0.0F;
            float t = strokeOffset / strokeDistance + halfStep;

            for(; t <= 1.0F; t += tStep) {
                PointF point = bezierPoint(t, controlPoint1, controlPoint2, touch2, touch3);
                // Width is interpolated along t, so the dots taper between the two widths.
                paint.setStrokeWidth(widthDelta * t + lastWidth);
                // The canvas is turned by the canvas rotation, in degrees, around the pivot
                // position. The inverse rotate after the draw must stay paired with it, or every
                // later draw on this canvas inherits the turn.
                canvas.rotate(viewRotation.getCanvasRotation(), viewRotation.getPosition().x, viewRotation.getPosition().y);
                canvas.drawPoint(point.x, point.y, paint);
                canvas.rotate(-viewRotation.getCanvasRotation(), viewRotation.getPosition().x, viewRotation.getPosition().y);
                lastT = t;
            }
            strokeOffset = (lastT * strokeDistance) + (spacing / 2.0F) - strokeDistance;
            strokeDistance = 0.0F;
        }

    }

    /**
     * Stamps tip bitmaps from the list built by generatePatterns along the same accumulated Bézier
     * batches as drawStroke. Widths are multiplied by 10 and truncated to index the list, spacing
     * comes from the tip at the end width, and each stamp may be rotated at random, jittered and
     * faded by the paint-load rule. An empty list draws nothing and adds no distance either.
     */
    public static void drawPatternStroke(boolean useLastPattern, Canvas canvas, TouchPoint touch0, TouchPoint touch1, TouchPoint touch2, TouchPoint touch3, Paint paint, float lastWidth, float width, PointerInfo viewRotation, ArrayList patterns, BrushSettings brush) {
        if (patterns.size() > 0) {
            float scaledWidth = (float)((int)((width < 3.0F ? 3.0F : width) * 10.0F));
            float scaledLastWidth = (float)((int)((lastWidth < 3.0F ? 3.0F : lastWidth) * 10.0F));
            float widthDelta = scaledWidth - scaledLastWidth;
            Random random = new Random();
            float step = (float) (new Vector2(touch0, touch3)).length();
            BrushUtils.strokeDistance += step;
            BrushUtils.totalDistance += step;
            if (BrushUtils.strokeDistance == step) {
                controlPoint1.set(touch0);
                controlPoint2.set(touch1);
            }

            Paint loadPaint = new Paint();
            // Width 5.37 gives index 53, the tip built from step 54 with draw size 6; indices past
            // either end are clamped.
            int index = (int)scaledWidth;
            if (index > patterns.size() - 1) {
                index = patterns.size() - 1;
            }

            if (index < 0) {
                index = 0;
            }

            float divider = (float) (brush.getInterval() - 35) / 15.0F + 3.0F;
            float spacing = (float)((Bitmap)patterns.get(index)).getWidth() / divider;
            if (BrushUtils.strokeDistance > spacing && patterns.size() > 0) {
                float tStep = 1.0F / (BrushUtils.strokeDistance / spacing);
                BrushUtils.halfStep = tStep / 2.0F;
                float lastT = 0.0F;
                float t = strokeOffset / strokeDistance + halfStep;

                int patternIndex;
                for(; t <= 1.0F; t += tStep) {
                    PointF point = bezierPoint(t, controlPoint1, controlPoint2, touch2, touch3);
                    canvas.rotate(viewRotation.getCanvasRotation(), viewRotation.getPosition().x, viewRotation.getPosition().y);
                    transformMatrix.reset();
                    if (useLastPattern) {
                        // useLastPattern forces the largest tip; otherwise the index follows the
                        // width interpolated along t.
                        patternIndex = patterns.size() - 1;
                    } else {
                        patternIndex = (int)(widthDelta * t + scaledLastWidth);
                    }

                    if (patternIndex >= patterns.size()) {
                        patternIndex = patterns.size() - 1;
                    }

                    if (patternIndex < 0) {
                        patternIndex = 0;
                    }

                    int patternWidth = ((Bitmap)patterns.get(patternIndex)).getWidth();
                    if (brush.isRotatePattern()) {
                        int angle = random.nextInt(360);
                        // The rotation pivots on the tip's centre, before the translation below
                        // puts that centre on the curve point.
                        transformMatrix.setRotate((float)angle, (float)(patternWidth / 2), (float)(patternWidth / 2));
                    }

                    if (brush.getJitter() == 0) {
                        transformMatrix.postTranslate(point.x - (float)(patternWidth / 2), point.y - (float)(patternWidth / 2));
                    } else {
                        // Jitter j picks r from 0 to 2j - 1 and subtracts (r + patternWidth - j) /
                        // 2, so the centre shifts by up to about j / 2 either way on each axis;
                        // nextInt throws unless 2j is positive.
                        transformMatrix.postTranslate(point.x - (float) ((random.nextInt(brush.getJitter() * 2) + patternWidth - brush.getJitter()) / 2), point.y - (float) ((patternWidth + random.nextInt(brush.getJitter() * 2) - brush.getJitter()) / 2));
                    }

                    // paint load: fade the stroke out along a logistic curve once the load length is used up
                    if (brush.isUseLoad() && totalDistance > brush.getLoadLength()) {
                        // Past the load length, alpha drops by 255 / (1 + e^(4 - d / speed)) for
                        // the distance d beyond it: at d = 0 that is 4, at d = 4 × speed it is
                        // 127, and far beyond it nears 255; the result is floored at 0.
                        float loadedDistance = (int) totalDistance - brush.getLoadLength();
                        int alphaScaleValue = paint.getAlpha() - (int) (255.0 * (1.0 / (Math.exp((loadedDistance / brush.getLoadDescSpeed() - 4.0F) * -1.0F) + 1.0)));
                        if (alphaScaleValue < 0) {
                            alphaScaleValue = 0;
                        }
                        loadPaint.setAlpha(alphaScaleValue);

                        // Faded stamps use loadPaint, which has only its alpha set, instead of the
                        // stroke paint.
                        canvas.drawBitmap((Bitmap)patterns.get(patternIndex), transformMatrix, loadPaint);
                    } else {
                        canvas.drawBitmap((Bitmap)patterns.get(patternIndex), transformMatrix, paint);
                    }

                    canvas.rotate(-viewRotation.getCanvasRotation(), viewRotation.getPosition().x, viewRotation.getPosition().y);
                    lastT = t;
                }
                strokeOffset = (lastT * strokeDistance) + (spacing / 2.0F) - strokeDistance;
                strokeDistance = 0.0F;
            }
        }

    }

    /**
     * Draws a source image along the stroke: at each step the square of source under the tip is
     * cropped, and the image kept in patternBitmap from the previous step is drawn at the current
     * tip position. Spacing is width / 15, and the last tip in tips masks each sample, so tips
     * must not be empty. Steps whose tip reaches the source's right or bottom edge draw nothing.
     */
    public static void drawImageStroke(Context context, Canvas canvas, Bitmap source, TouchPoint point0, TouchPoint point1, TouchPoint point2, TouchPoint point3, Paint paint, float lastWidth, float width, PointerInfo viewRotation, ArrayList tips, BrushSettings brush) {
        Random random = new Random();
        float step = (float) (new Vector2(point0, point3)).length();
        BrushUtils.strokeDistance += step;
        if (BrushUtils.strokeDistance == step) {
            controlPoint1.set(point0);
            controlPoint2.set(point1);
        }

        int tipId = tips.size() - 1;
        float spacing = width / 15.0F;
        if (BrushUtils.strokeDistance > spacing) {
            float tStep = 1.0F / (BrushUtils.strokeDistance / spacing);
            BrushUtils.halfStep = tStep / 2.0F;
            float lastT = 0.0F;
            float t = strokeOffset / strokeDistance + halfStep;

            for(; t <= 1.0F; t += tStep) {
                PointF point = bezierPoint(t, controlPoint1, controlPoint2, point2, point3);
                canvas.rotate(viewRotation.getCanvasRotation(), viewRotation.getPosition().x, viewRotation.getPosition().y);
                transformMatrix.reset();
                if (brush.isRotatePattern()) {
                    int rotateAngle = random.nextInt(360);
                    transformMatrix.setRotate((float)rotateAngle, width / 2.0F, width / 2.0F);
                }

                float halfWidth = width / 2.0F;
                transformMatrix.postTranslate(point.x - halfWidth, point.y - halfWidth);
                // sample the source image under the tip only while the tip lies inside it
                if ((int)(point.x + halfWidth) > 0 && (int)(point.x - halfWidth) < source.getWidth()) {
                    if ((int)(point.y + halfWidth) > 0 && (int)(point.y - halfWidth) < source.getHeight() && (int)((float)source.getWidth() - point.x - halfWidth) > 0 && (int)((float)source.getHeight() - point.y - halfWidth) > 0) {
                        int startX;
                        int sampleWidth;
                        // The crop is clipped at the left edge: a 20-wide tip centred at x = 5
                        // gives startX 0 and sampleWidth 15.
                        if ((int)(point.x - halfWidth) < 0) {
                            sampleWidth = (int)(point.x + halfWidth);
                            startX = 0;
                        } else if ((int)(point.x + halfWidth) > source.getWidth()) {
                            startX = source.getWidth();
                            sampleWidth = (int)((float)source.getWidth() - point.x - halfWidth);
                        } else {
                            startX = (int)(point.x - halfWidth);
                            sampleWidth = (int)width;
                        }

                        int startY;
                        int sampleHeight;
                        if ((int)(point.y - halfWidth) < 0) {
                            sampleHeight = (int)(point.y + halfWidth);
                            startY = 0;
                        } else if ((int)(point.y + halfWidth) > source.getHeight()) {
                            startY = source.getHeight();
                            sampleHeight = (int)((float)source.getHeight() - point.y - halfWidth);
                        } else {
                            startY = (int)(point.y - halfWidth);
                            sampleHeight = (int)width;
                        }

                        // The first step after a reset only creates patternBitmap, through
                        // mergeBitmaps with no overlay; later steps draw the kept image, then hand
                        // the new crop and the last tip to maskBitmap, which writes into
                        // patternBitmap.
                        Bitmap currentPattern = patternBitmap;
                        if (currentPattern == null) {
                            patternBitmap = mergeBitmaps(Bitmap.createBitmap(source, startX, startY, sampleWidth, sampleHeight), null, 200, 160);
                        } else {
                            canvas.drawBitmap(currentPattern, transformMatrix, paint);
                            patternBitmap = maskBitmap(patternBitmap, Bitmap.createBitmap(source, startX, startY, sampleWidth, sampleHeight), (Bitmap)tips.get(tipId), 200, 160);
                        }
                    }
                }

                canvas.rotate(-viewRotation.getCanvasRotation(), viewRotation.getPosition().x, viewRotation.getPosition().y);
                lastT = t;
            }

            strokeOffset = (lastT * strokeDistance) + (spacing / 2.0F) - strokeDistance;
            strokeDistance = 0.0F;
        }

    }

    /**
     * Writes a project to fos as a zip in the layout importProject reads: the preview image file,
     * each history list with its step files, theme, colours, pencils, the layer files and layer
     * list, the current pen type with its brush settings, and "_project" last. Keys absent from
     * preferences are skipped. Without saveGlobalStatesHistory both lists are written empty and no
     * step files are added. The zip, and through it fos, is closed even when an exception escapes.
     */
    public static void exportProject(Context context, Project project, boolean saveGlobalStatesHistory, FileOutputStream fos) throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos);
        ZipOutputStream zipStream = new ZipOutputStream(bufferedOutputStream);

        try {
            addFileToZip(new File(context.getFilesDir(), project.getImageName()), zipStream);
            String globalStatesArrayJSON = preferences.getString(project.getId() + "_globalStatesArray", "");
            // An empty string is the default for a missing key, so a project never saved gets no
            // history entries in the zip.
            if (!globalStatesArrayJSON.isEmpty()) {
                ArrayList globalStatesArray = (ArrayList)gson.fromJson(globalStatesArrayJSON, (new TypeToken<List<HistoryStep>>() {
                }).getType());
                if (!saveGlobalStatesHistory) {
                    globalStatesArray.clear();
                    globalStatesArrayJSON = gson.toJson(globalStatesArray);
                }

                zipStream.putNextEntry(new ZipEntry("_globalStatesArray"));
                // getBytes uses the platform charset, UTF-8 on Android, matching the UTF-8 decode
                // in readString.
                zipStream.write(globalStatesArrayJSON.getBytes());
                zipStream.closeEntry();
                Iterator stateIterator = globalStatesArray.iterator();

                while(stateIterator.hasNext()) {
                    HistoryStep historyStep = (HistoryStep)stateIterator.next();
                    addFileToZip(new File(context.getFilesDir(), historyStep.getFileName()), zipStream);
                }
            }

            globalStatesArrayJSON = preferences.getString(project.getId() + "_globalStatesArrayUndo", "");
            if (!globalStatesArrayJSON.isEmpty()) {
                ArrayList globalStatesArray = (ArrayList)gson.fromJson(globalStatesArrayJSON, (new TypeToken<List<HistoryStep>>() {
                }).getType());
                if (!saveGlobalStatesHistory) {
                    globalStatesArray.clear();
                    globalStatesArrayJSON = gson.toJson(globalStatesArray);
                }

                zipStream.putNextEntry(new ZipEntry("_globalStatesArrayUndo"));
                zipStream.write(globalStatesArrayJSON.getBytes());
                zipStream.closeEntry();
                Iterator undoIterator = globalStatesArray.iterator();

                while(undoIterator.hasNext()) {
                    HistoryStep historyStep = (HistoryStep)undoIterator.next();
                    addFileToZip(new File(context.getFilesDir(), historyStep.getFileName()), zipStream);
                }
            }

            String theme = preferences.getString(project.getId() + "_theme", "");
            if (!theme.isEmpty()) {
                zipStream.putNextEntry(new ZipEntry("_theme"));
                zipStream.write(theme.getBytes());
                zipStream.closeEntry();
            }

            String colors = preferences.getString(project.getId() + "_colors", "");
            if (!colors.isEmpty()) {
                zipStream.putNextEntry(new ZipEntry("_colors"));
                zipStream.write(colors.getBytes());
                zipStream.closeEntry();
            }

            String pencils = preferences.getString(project.getId() + "_pencils", "");
            if (!pencils.isEmpty()) {
                zipStream.putNextEntry(new ZipEntry("_pencils"));
                zipStream.write(pencils.getBytes());
                zipStream.closeEntry();
            }

            String layersJSON = preferences.getString(project.getId() + "_layers", "");
            if (!layersJSON.isEmpty()) {
                gson = new Gson();
                ArrayList layers = (ArrayList)gson.fromJson(layersJSON, (new TypeToken<List<Layer>>() {
                }).getType());
                Iterator layerIterator = layers.iterator();

                while(layerIterator.hasNext()) {
                    Layer layer = (Layer)layerIterator.next();
                    // Layer files go in before "_layers", each under the thumb name the list
                    // refers to.
                    addFileToZip(new File(context.getFilesDir(), layer.getThumbName()), zipStream);
                }

                zipStream.putNextEntry(new ZipEntry("_layers"));
                zipStream.write(gson.toJson(layers).getBytes());
                zipStream.closeEntry();
            }

            // A project with no stored pen type gets "ballPen", written back to preferences as a
            // side effect of exporting.
            String currentPenType = preferences.getString(project.getId() + "_current_pen_type", "ballPen");
            if (!currentPenType.isEmpty()) {
                preferences.edit().putString(project.getId() + "_current_pen_type", currentPenType).apply();
                zipStream.putNextEntry(new ZipEntry("_current_pen_type"));
                zipStream.write(currentPenType.getBytes());
                zipStream.closeEntry();
                // The brush settings key matches saveBrush, projectId_typeName; an empty entry is
                // written when that brush was never saved.
                String penPrefs = preferences.getString(project.getId() + "_" + currentPenType, "");
                zipStream.putNextEntry(new ZipEntry("_" + currentPenType));
                zipStream.write(penPrefs.getBytes());
                zipStream.closeEntry();
            }

            // The project is serialized as it stands now, so the image name inside it matches the
            // first entry added.
            String projectJson = (new Gson()).toJson(project);
            zipStream.putNextEntry(new ZipEntry("_project"));
            zipStream.write(projectJson.getBytes());
            zipStream.closeEntry();
        } finally {
            zipStream.close();
        }

    }

    /**
     * Builds one size×size tip for step out of steps: alpha is 255 × step / steps × 10, divided by
     * the pressure setting and capped at 255, so step 3 of 100 at pressure 1 gives 76. The passed
     * paint keeps that alpha afterwards. Crop mode needs size no larger than the source width.
     */
    public static Bitmap makeBrushTip(Bitmap source, int step, int steps, Paint paint, int size, BrushSettings brush) {
        Bitmap tip = Bitmap.createBitmap(size, size, Config.ARGB_8888);
        Canvas canvas = new Canvas(tip);
        double pressureDivisor = (double)((float) brush.getPressureToOpacity() / 1.0F);
        double scaledAlpha = (double)(255.0F * (float)step / (float)steps * 10.0F);
        int alpha = (int)(scaledAlpha / pressureDivisor);
        if (alpha > 255) {
            alpha = 255;
        }

        paint.setAlpha(alpha);
        if (brush.isCropPattern()) {
            canvas.drawBitmap(Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getWidth() - size) / 2, size, size), 0.0F, 0.0F, paint);
        } else {
            canvas.drawBitmap(Bitmap.createScaledBitmap(source, size, size, false), 0.0F, 0.0F, paint);
        }

        return tip;
    }

    /**
     * Makes a fresh noise pattern: dots at random spots on a square as wide as the brush's pattern
     * size, drawn only for types 2 and 8, then scaled to the shared patternSize. The scaled image
     * is saved as plain PNG under projectId-typeName-uuid and kept on the brush; the return value
     * is a shape-masked, blurred copy of it. Zero settings are replaced by defaults on the
     * caller's brush.
     */
    public static Bitmap generatePatternBitmap(Context context, BrushSettings brush, long currentProjectId) {
        Log.i("file", "Generating Pattern Bitmap");
        if (brush.getPatternSize() == 0) {
            brush.setPatternSize(100);
        }

        if (brush.getPatternBaseSize() == 0) {
            brush.setPatternBaseSize(2);
        }

        if (brush.getPatternSoft() == 0) {
            brush.setPatternSoft(1);
        }

        if (brush.getPatternShape() == null) {
            brush.setPatternShape("round");
        }

        Paint pointPaint = new Paint();
        pointPaint.setColor(Color.parseColor("#000000"));
        // With the default butt cap each dot is a square whose side is the pattern base size, 2 px
        // when unset.
        pointPaint.setStrokeWidth((float) brush.getPatternBaseSize());
        pointPaint.setAntiAlias(false);
        Random random = new Random();
        Bitmap noiseBitmap = Bitmap.createBitmap(brush.getPatternSize(), brush.getPatternSize(), Config.ARGB_8888);
        Canvas noiseCanvas = new Canvas(noiseBitmap);
        int brushType = brush.getBrushTypeId();
        if (brushType == 2 || brushType == 8) {
            // The bound is inclusive, so density 500 draws 501 dots; other brush types keep a
            // blank square.
            for(int i = 0; i <= brush.getDensity(); ++i) {
                float x = (float)random.nextInt(brush.getPatternSize() == 0 ? 100 : brush.getPatternSize());
                float y = (float)random.nextInt(brush.getPatternSize() == 0 ? 100 : brush.getPatternSize());
                noiseCanvas.drawPoint(x, y, pointPaint);
            }
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(noiseBitmap, patternSize, patternSize, false);
        String fileName = currentProjectId + "-" + brush.getBrushTypeName() + "-" + UUID.randomUUID();
        brush.setPatternBitmapFileName(fileName);

        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            scaledBitmap.compress(CompressFormat.PNG, 100, fos);
            fos.close();
            // This check and the decode below only log; a failed save still leaves the file name
            // on the brush.
            if ((new File(context.getFilesDir().getPath() + File.separator + brush.getPatternBitmapFileName())).exists()) {
                File file = new File(context.getFilesDir().getPath(), fileName);
                if (BitmapFactory.decodeStream(new FileInputStream(file)) != null) {
                    Log.i("file", "pattern file saved to disk...");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The brush keeps the unblurred, unmasked scaled image, which saveBrush and saveProject
        // later set to null before serializing.
        brush.setPatternBitmap(scaledBitmap);
        return blurBitmap(context, applyShapeMask(brush.getPatternBitmap(), brush.getPatternShape()), brush.getPatternSoft());
    }

    /**
     * Direction from approachingPoint to oppositePoint in degrees from atan2, within (-180, 180],
     * plus fixedAngle; one 360 is added when the sum is negative. A raw -170 with fixedAngle 90
     * gives -80, then 280; a raw 170 with fixedAngle 270 stays 440, as nothing is subtracted.
     */
    public static float angleBetween(PointF approachingPoint, PointF oppositePoint, int fixedAngle) {
        float angle = (float)Math.toDegrees(Math.atan2((double)(oppositePoint.y - approachingPoint.y), (double)(oppositePoint.x - approachingPoint.x))) + fixedAngle;
        if (angle < 0.0F) {
            angle += 360.0F;
        }

        return angle;
    }

    /**
     * Same two-pass sampled decode as decodeSampledFile, reading a content Uri through the
     * ContentResolver; the stream is reopened because the bounds pass consumed it.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri imageUri, int reqWidth, int reqHeight, DisplayMetrics dm) throws IOException {
        InputStream imageStream = context.getContentResolver().openInputStream(imageUri);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        imageStream.close();
        imageStream = context.getContentResolver().openInputStream(imageUri);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(imageStream, null, options);
    }

    /**
     * 0 gives 1, 1 gives 72 and 3 gives 300; 2 and any other index give 100.
     */
    public static int dpiFor(int index) {
        if (index == 0) {
            return 1;
        } else if (index == 1) {
            return 72;
        } else {
            return index == 3 ? 300 : 100;
        }
    }

    public static String getFileExtension(String fileName) {
        // A leading dot as in ".png", a trailing dot, or no dot gives null. "Photo.JPG" gives "jpg".
        int lastDot = fileName.lastIndexOf('.');
        String extension = null;
        if (lastDot > 0 && lastDot < fileName.length() - 1) {
            extension = fileName.substring(lastDot + 1).toLowerCase();
        }

        return extension;
    }

    public static long parseTimestamp(String globalStateFilename) {
        // The number between the first two dashes is returned, so "7-12345-x" gives 12345. A name
        // without two dashes or with non-digits there throws.
        int firstDash = globalStateFilename.indexOf('-');
        int secondDash = globalStateFilename.indexOf('-', firstDash + 1);
        return Long.parseLong(globalStateFilename.substring(firstDash + 1, secondDash));
    }
}
