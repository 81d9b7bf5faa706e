/*
 * Holds the settings of one drawing tool for Gson: the String constructor sets a tool type id and
 * per-tool defaults, getters and setters expose each value, and the copy constructor duplicates an
 * instance field by field. Field initializers run before the constructor body, so each tool case
 * overrides only the fields it names and the rest keep their initializer values. Gson finds no
 * no-argument constructor here, so unless an InstanceCreator is registered it builds instances
 * without running any constructor or initializer, and a key missing from saved JSON leaves its
 * field at 0, false or null.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Color;

import com.sylelor.sketchbox.sketch.R;
import com.sylelor.sketchbox.sketch.SketchView;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class BrushSettings {

    // Fields
    @SerializedName("a")
    private Blur blurStyle = Blur.INNER;
    /**
     * Saved settings are read back by these exact key strings, including "tolertance" and the
     * one-letter keys; renaming a key means values stored under the old one are no longer read.
     */
    @SerializedName("b")
    private float thickness = 1f;
    @SerializedName("c")
    private int brushTypeId;
    @SerializedName("labelImageResource")
    private int labelImageResource;
    /**
     * sizeSmall, sizeMedium and sizeLarge are three preset sizes, read by getSmallSize,
     * getMediumSize and getBigSize; the constructor replaces the 4/8/12 initializers per tool, for
     * example 30/40/60 for "marker" and 6/12/24 for "pencil".
     */
    @SerializedName("d")
    private int sizeSmall = 4;
    @SerializedName("e")
    private int sizeMedium = 8;
    @SerializedName("f")
    private int sizeLarge = 12;
    @SerializedName("g") // brushTypeName
    private String brushTypeName;
    /**
     * Starts at 255; of the tool cases only "marker" lowers it, to 20, and "blender" sets 255
     * again. setOpacity stores any int without clamping.
     */
    @SerializedName("h")
    private int opacity = 255;
    @SerializedName("i")
    private int color;
    @SerializedName("j")
    private int variant;
    @SerializedName("pattern_size")
    private int patternSize = 100;
    @SerializedName("displayName")
    private String displayName;
    @SerializedName("density")
    private int density = 500;
    @SerializedName("patternBaseSize")
    private int patternBaseSize = 1;
    @SerializedName("rotatePattern")
    private boolean rotatePattern = true;
    @SerializedName("useLoad")
    private boolean useLoad = false;
    @SerializedName("cropPattern")
    private boolean cropPattern = false;
    @SerializedName("loadLength")
    private int loadLength = 100;
    @SerializedName("loadDescSpeed")
    private int loadDescSpeed = 21;
    @SerializedName("pressureSensitivity")
    private int pressureSensitivity = 100;
    @SerializedName("pressureToOpacity")
    private int pressureToOpacity = 1;
    @SerializedName("minSize")
    private int minSize = 0;
    @SerializedName("interval")
    private int interval = 100;
    @SerializedName("jitter")
    private int jitter = 0;
    @SerializedName("patternSoft")
    private int patternSoft = 1;
    @SerializedName("patternShape")
    private String patternShape;
    /**
     * currentSize is the size in use, apart from the presets; "blender" sets 50, "pencil" 15 and
     * "hatch" 4, and every other tool keeps 8.
     */
    @SerializedName("k")
    private int currentSize = 8;
    @SerializedName("patternBitmap")
    // Transient: the JSON keeps patternBitmapFileName, the pixels stay in that file.
    private transient Bitmap patternBitmap;
    /**
     * The file name is serialized although the pattern Bitmap is not, so after loading it is what
     * names the pattern file whose pixels can be reattached with setPatternBitmap.
     */
    @SerializedName("patternBitmapFileName")
    private String patternBitmapFileName;
    @SerializedName("angle")
    private int angle;
    @SerializedName("pattern_width")
    private int patternWidth;
    @SerializedName("pattern_height")
    private int patternHeight;
    @SerializedName("pattern_base64")
    private String patternBase64;
    @SerializedName("stroke_style")
    private int strokeStyle;
    @SerializedName("tolertance")
    private int tolerance;
    @SerializedName("pencilSetID")
    private int pencilSetId = 0;
    @SerializedName("pencilIconTypeID")
    private int pencilIconTypeId = 0;
    /**
     * Only the "pencil" case fills pencilId, with a new random UUID string per construction, so
     * two pencils built from the same name still get different ids; all other tools leave it null.
     */
    @SerializedName("pencilID")
    private String pencilId;
    // Constructor
    public BrushSettings(String brushTypeName){
        // The name is stored before the switch, so getBrushTypeName returns it even when it
        // matches no case.
        this.brushTypeName = brushTypeName;
        // Switching on a null String throws NullPointerException. Type ids by case: ballPen 1,
        // pencil 2, inkPen 3, marker 4, eraser 5, shapes 6, dim 7, blender 8, fill 9, hatch 10; an
        // unknown name falls to default and keeps brushTypeId, color and labelImageResource at 0.
        switch (brushTypeName) {
            // Marker: wide presets 30/40/60 with opacity 20, pressureToOpacity 100, interval 40
            // and thickness 10.
            case "marker":
                brushTypeId = 4;
                sizeSmall = 30;
                sizeMedium = 40;
                sizeLarge = 60;
                interval = 40;
                opacity = 20;
                pressureToOpacity = 100;
                color = Color.BLACK;
                thickness = 10;
                this.blurStyle = Blur.INNER;
                rotatePattern = true;
                labelImageResource = R.drawable.ic_action_pen_marker;
                break;
            // Blender: starts at size 50 with no pattern rotation, density 70, patternSize 85 and
            // patternBaseSize 4; its opacity stays 255.
            case "blender":
                brushTypeId = 8;
                opacity = 255;
                currentSize = 50;
                sizeSmall = 30;
                sizeMedium = 40;
                sizeLarge = 60;
                rotatePattern = false;
                patternSoft = 1;
                patternBaseSize = 4;
                density = 70;
                patternSize = 85;
                color = Color.BLACK;
                thickness = 1;
                this.blurStyle = Blur.INNER;
                labelImageResource = R.drawable.ic_action_blender;
                break;
            case "ballPen":
                brushTypeId = 1;
                thickness = 2;
                blurStyle = Blur.INNER;
                interval = 50;
                color = Color.BLACK;
                labelImageResource = R.drawable.ic_action_pen_ball;
                break;
            case "inkPen":
                brushTypeId = 3;
                thickness = 2;
                blurStyle = Blur.INNER;
                color = Color.BLACK;
                labelImageResource = R.drawable.ic_action_pen_ink;
                break;
            // Pencil assigns several fields the same values as their initializers (patternSize
            // 100, density 500, interval 100, loadLength 100 and others), so those pencil values
            // stay fixed even if an initializer changes; what differs is thickness 3, NORMAL blur,
            // presets 6/12/24, patternBaseSize 2, patternSoft 2, a "round" shape and size 15.
            case "pencil":
                brushTypeId = 2;
                thickness = 3;
                blurStyle = Blur.NORMAL;
                sizeSmall = 6;
                sizeMedium = 12;
                sizeLarge = 24;
                patternSize = 100;
                density = 500;
                patternBaseSize = 2;
                rotatePattern = true;
                pressureToOpacity = 1;
                interval = 100;
                useLoad = false;
                loadDescSpeed = 21;
                loadLength = 100;
                jitter = 0;
                cropPattern = false;
                color = Color.BLACK;
                patternSoft = 2;
                labelImageResource = R.drawable.ic_action_pen_pen;
                patternShape = "round";
                currentSize = 15;
                pencilId = String.valueOf(UUID.randomUUID());
                pencilIconTypeId = 0;
                break;
            // Shapes sets interval 0, the only case that does.
            case "shapes":
                brushTypeId = 6;
                thickness = 1;
                this.blurStyle = Blur.INNER;
                interval = 0;
                labelImageResource = R.drawable.ic_action_image_shapes;
                color = Color.BLACK;
                break;
            case "dim":
                brushTypeId = 7;
                thickness = 1;
                this.blurStyle = Blur.INNER;
                labelImageResource = R.drawable.ic_action_image_lin_dim;
                color = Color.BLACK;
                break;
            case "eraser":
                brushTypeId = 5;
                sizeSmall = 15;
                sizeMedium = 25;
                sizeLarge = 50;
                thickness = 1;
                this.blurStyle = Blur.INNER;
                // The eraser color is copied from the static SketchView.eraserColor when the
                // object is built; a later change to that static does not reach existing
                // instances.
                color = SketchView.eraserColor;
                labelImageResource = R.drawable.ic_action_eraser_big;
                break;
            // Hatch is the only case that sets the hatch fields: angle 1, a 32 by 32 pattern,
            // strokeStyle 0 and tolerance 10. It sets no color, so color stays 0.
            case "hatch":
                brushTypeId = 10;
                currentSize = 4;
                sizeSmall = 4;
                sizeMedium = 8;
                sizeLarge = 16;
                thickness = 1;
                this.blurStyle = Blur.INNER;
                angle = 1;
                patternWidth = 32;
                patternHeight = 32;
                strokeStyle = 0;
                tolerance = 10;
                labelImageResource = R.drawable.ic_action_image_texture;
                break;
            // Fill sets only its type id and label; color stays 0 and every other field keeps its
            // initializer value.
            case "fill":
                brushTypeId = 9;
                labelImageResource = R.drawable.flood_fill;
                break;
            default:
                break;
        }
    }

    /**
     * Maps 0 to the pencil top drawable and 1 to the brush one; any other value returns -1, which
     * is no drawable id, so callers need to test for it before using the result as a resource.
     */
    public static int getTopIcon(int t) {
        switch (t) {
            case 0: {
                return R.drawable.pencil_i_top;
            }
            case 1: {
                return R.drawable.brush_i_top;
            }
            default: {
                return -1;
            }
        }

    }

    /**
     * Same mapping as getTopIcon, for the non-top drawables: 0 pencil, 1 brush, otherwise -1.
     */
    public static int getIcon(int t) {
        switch (t) {
            case 0: {
                return R.drawable.pencil_i;
            }
            case 1: {
                return R.drawable.brush_i;
            }
            default: {
                return -1;
            }
        }

    }

    public int getPencilSetId() {
        return pencilSetId;
    }

    public int getPressureToOpacity() {
        return pressureToOpacity;
    }

    /**
     * Big, medium and small read sizeLarge, sizeMedium and sizeSmall; setBigSize, setMediumSize
     * and setSmallSize write the same fields.
     */
    public int getBigSize() {
        return sizeLarge;
    }

    public int getMediumSize() {
        return sizeMedium;
    }

    public int getSmallSize() {
        return sizeSmall;
    }

    public int getStrokeStyle() {
        return strokeStyle;
    }

    public int getTolerance() {
        return tolerance;
    }

    public boolean isCropPattern() {
        return cropPattern;
    }

    public boolean isRotatePattern() {
        return rotatePattern;
    }

    public boolean isUseLoad() {
        return useLoad;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCropPattern(boolean cropPattern) {
        this.cropPattern = cropPattern;
    }

    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public void setLoadDescSpeed(int loadDescSpeed) {
        this.loadDescSpeed = loadDescSpeed;
    }

    public void setLoadLength(int loadLength) {
        this.loadLength = loadLength;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setPatternBaseSize(int patternBaseSize) {
        this.patternBaseSize = patternBaseSize;
    }

    /**
     * Because patternBitmap is transient, a deserialized instance has it null until this is
     * called; the copy constructor passes the reference along instead.
     */
    public void setPatternBitmap(Bitmap patternBitmap) {
        this.patternBitmap = patternBitmap;
    }

    public int getAngle() {
        return angle;
    }

    public void setPatternBitmapFileName(String patternBitmapFileName) {
        this.patternBitmapFileName = patternBitmapFileName;
    }

    public int getBrushTypeId() {

        return brushTypeId;
    }

    public void setPatternShape(String patternShape) {
        this.patternShape = patternShape;
    }

    /**
     * Returns the constructor's name as given, including names no case matched; the copy
     * constructor carries it over.
     */
    public String getBrushTypeName() {
        return brushTypeName;
    }

    public void setPatternSoft(int patternSoft) {
        this.patternSoft = patternSoft;
    }

    public int getColor() {

        return color;
    }

    public void setPatternHeight(int patternHeight) {
        this.patternHeight = patternHeight;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public void setPatternSize(int patternSize) {
        this.patternSize = patternSize;
    }

    public int getDensity() {
        return density;
    }

    public void setPatternWidth(int patternWidth) {

        this.patternWidth = patternWidth;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setPencilId(String pencilId) {
        this.pencilId = pencilId;
    }

    public int getInterval() {
        return interval;
    }

    public void setPencilIconTypeId(int pencilIconTypeId) {
        this.pencilIconTypeId = pencilIconTypeId;
    }

    public int getJitter() {
        return jitter;
    }

    public void setPencilSetId(int pencilSetId) {
        this.pencilSetId = pencilSetId;
    }

    public int getLabelImageResource() {
        return labelImageResource;
    }

    public void setPressureToOpacity(int pressureToOpacity) {
        this.pressureToOpacity = pressureToOpacity;
    }

    public int getLoadDescSpeed() {
        return loadDescSpeed;
    }

    public void setRotatePattern(boolean rotatePattern) {
        this.rotatePattern = rotatePattern;
    }

    public int getLoadLength() {
        return loadLength;
    }

    public void setBigSize(int sizeLarge) {
        this.sizeLarge = sizeLarge;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMediumSize(int sizeMedium) {
        this.sizeMedium = sizeMedium;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setSmallSize(int sizeSmall) {
        this.sizeSmall = sizeSmall;
    }

    public BlurMaskFilter.Blur getBlurStyle() {

        return blurStyle;
    }

    public void setStrokeStyle(int strokeStyle) {
        this.strokeStyle = strokeStyle;
    }

    public float getThickness() {

        return thickness;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    /** A pencil's grade ("HB", "7H"...) is its name until the user renames it. */
    public void setVariant(String variant) {
        this.displayName = variant;
    }

    public int getPatternBaseSize() {
        return patternBaseSize;
    }

    public void setUseLoad(boolean useLoad) {
        this.useLoad = useLoad;
    }

    public Bitmap getPatternBitmap() {
        return patternBitmap;
    }

    public String getPatternBitmapFileName() {
        return patternBitmapFileName;
    }

    public String getPatternShape() {
        return patternShape;
    }

    public int getPatternSoft() {
        return patternSoft;
    }

    public int getPatternHeight() {

        return patternHeight;
    }

    public int getPatternSize() {

        return patternSize;
    }

    public int getPatternWidth() {
        return patternWidth;
    }

    public String getPencilId() {
        return pencilId;
    }

    public int getPencilIconTypeId() {
        return pencilIconTypeId;
    }

    /**
     * Copy constructor.
     *
     * @param other The Brush instance we want to clone
     */
    public BrushSettings(BrushSettings other) {
        // These defaults mirror the field initializers and are each overwritten below, since every
        // field is then taken from other; a null other throws NullPointerException at the first
        // read of it.
        this.blurStyle = Blur.INNER;
        this.thickness = 1f;
        this.sizeSmall = 4;
        this.sizeMedium = 8;
        this.sizeLarge = 12;
        this.pencilSetId = 0;
        this.pencilIconTypeId = 0;
        this.opacity = 255;
        this.patternSize = 100;
        this.density = 500;
        this.patternBaseSize = 1;
        this.rotatePattern = true;
        this.useLoad = false;
        this.cropPattern = false;
        this.loadLength = 100;
        this.loadDescSpeed = 21;
        this.pressureSensitivity = 100;
        this.pressureToOpacity = 1;
        this.minSize = 0;
        this.interval = 100;
        this.jitter = 0;
        this.patternSoft = 1;
        this.currentSize = 8;

        this.blurStyle = other.blurStyle;
        this.thickness = other.thickness;
        this.brushTypeId = other.brushTypeId;
        // The copy keeps other's pencilId instead of drawing a new UUID, so both instances report
        // the same pencil id.
        this.pencilId = other.pencilId;
        this.sizeSmall = other.sizeSmall;
        this.sizeMedium = other.sizeMedium;
        this.sizeLarge = other.sizeLarge;
        this.pencilSetId = other.pencilSetId;
        this.pencilIconTypeId = other.pencilIconTypeId;
        this.brushTypeName = other.brushTypeName;
        this.displayName = other.displayName;
        this.opacity = other.opacity;
        this.color = other.color;
        this.variant = other.variant;
        this.patternSize = other.patternSize;
        this.density = other.density;
        this.patternBaseSize = other.patternBaseSize;
        this.rotatePattern = other.rotatePattern;
        this.useLoad = other.useLoad;
        this.cropPattern = other.cropPattern;
        this.loadLength = other.loadLength;
        this.loadDescSpeed = other.loadDescSpeed;
        this.pressureSensitivity = other.pressureSensitivity;
        this.pressureToOpacity = other.pressureToOpacity;
        this.minSize = other.minSize;
        this.interval = other.interval;
        this.jitter = other.jitter;
        this.patternSoft = other.patternSoft;
        this.patternShape = other.patternShape;
        this.labelImageResource = other.labelImageResource;
        this.currentSize = other.currentSize;
        // Only the Bitmap reference is copied: both instances then draw from the same pixels, and
        // recycling it through one affects the other.
        this.patternBitmap = other.patternBitmap;
        this.patternBitmapFileName = other.patternBitmapFileName;
        this.angle = other.angle;
        this.patternWidth = other.patternWidth;
        this.patternHeight = other.patternHeight;
        this.patternBase64 = other.patternBase64;
        this.strokeStyle = other.strokeStyle;
        this.tolerance = other.tolerance;
    }

    @Override
    public String toString() {
        // Reports only the tool name and size, e.g. Brush{brushTypeName='pencil', currentSize=15}
        // for a newly built pencil.
        return "Brush{" +
                "brushTypeName='" + brushTypeName + '\'' +
                ", currentSize=" + currentSize +

                '}';
    }
}
