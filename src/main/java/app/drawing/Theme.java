/*
 * Carries a named color palette, paper and grid image ids, grid look, snapping and pen-input
 * flags, unit, dpi, scale and three Dimension label settings. The two colored constructors fill
 * the palette and dimensions and copy the lines color into gridColor. After construction, only the
 * setters change state. Gson stores the object under the keys in its SerializedName annotations,
 * so changing a key string stops saved JSON from filling that field.
 */
package app.drawing;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Display and input settings. Fields initialised in their declarations keep those defaults unless
 * a constructor overwrites them. The no-arg constructor overwrites only gridImage and
 * paperId.
 */
public class Theme implements Serializable {
    /**
     * Both colored constructors set this to 0, the same as its default. Only setWorkspace gives it
     * another value.
     */
    @SerializedName("workspace")
    private int workspace;
    /**
     * If a one-letter key is renamed, previously saved JSON no longer fills that field, and the
     * field keeps its default.
     */
    @SerializedName("a")
    private String name;
    @SerializedName("b")
    private int gridImage;
    @SerializedName("c")
    private int paperId;
    @SerializedName("d")
    private int backgroundColor;
    @SerializedName("e")
    private int linesColor;
    @SerializedName("f")
    private int highlightColor;
    @SerializedName("g")
    private int shadowColor;
    @SerializedName("h")
    private int accentColor;
    /**
     * Set from the active argument in the colored constructors. After the no-arg constructor it
     * stays false until setEnabled is called.
     */
    @SerializedName("i")
    private boolean enabled;
    @SerializedName("j")
    private Dimension linearDimension;
    @SerializedName("k")
    private Dimension radialDimension;
    @SerializedName("l")
    private Dimension angularDimension;
    /**
     * When Gson reads JSON that lacks one of these keys, the field keeps its initialiser value,
     * because Gson builds the object through the no-arg constructor, which runs the initialisers.
     */
    @SerializedName("use_pencils")
    private boolean usePencils = false;

    public boolean isUsePencils() {
        return usePencils;
    }

    public void setUsePencils(boolean usePencils) {
        this.usePencils = usePencils;
    }

    public void setExtendedMode(boolean extendedMode) {
        this.extendedMode = extendedMode;
    }

    /**
     * On by default, like the two guide flags below it.
     */
    @SerializedName("extendedMode")
    private boolean extendedMode = true;
    @SerializedName("showNGuides")
    private boolean showNGuides = true;
    @SerializedName("showNIsoGuides")
    private boolean showNIsoGuides = true;

    public boolean isShowNIsoGuides() {
        return showNIsoGuides;
    }

    public boolean isShowNGuides() {
        return showNGuides;
    }

    public void setSignificantDigits(int significantDigits) {
        this.significantDigits = significantDigits;
    }

    public void setShowNGuides(boolean showNGuides) {
        this.showNGuides = showNGuides;
    }

    public void setSnapToDirection(boolean snapToDirection) {
        this.snapToDirection = snapToDirection;
    }

    public void setSnapToGeometry(boolean snapToGeometry) {
        this.snapToGeometry = snapToGeometry;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    /**
     * Writes gridDotSize, which is stored under theme_grid_dot_size. getGridLineWidth reads the
     * same field, whose default is 1.
     */
    public void setGridLineWidth(int gridDotSize) {
        this.gridDotSize = gridDotSize;
    }

    public void setPaperId(int paperId) {
        this.paperId = paperId;
    }

    public void setUnitIndex(int unit) {
        this.unit = unit;
    }

    @SerializedName("dim_prompt_input")
    private boolean dimPromptInput = true;
    public boolean isDimPromptInput() {
        return dimPromptInput;
    }

    public void setDimPromptInput(boolean dimPromptInput) {
        this.dimPromptInput = dimPromptInput;
    }

    /**
     * 0xff000000 is opaque black as an Android ARGB int. Both colored constructors replace it with
     * linesColor, while the no-arg constructor keeps it.
     */
    @SerializedName("theme_grid_color")
    private int gridColor = 0xff000000;
    @SerializedName("theme_grid_dot_size")
    private int gridDotSize = 1;

    public int getGridColor() {
        return gridColor;
    }

    public int getGridLineWidth() {
        return gridDotSize;
    }

    /**
     * Off by default. Its setter is setGridEnabled, which is named differently from the getter
     * isGridOn.
     */
    @SerializedName("gridOn")
    private boolean gridOn = false;

    public boolean isGridOn() {
        return gridOn;
    }

    public void setGridEnabled(boolean gridOn) {
        this.gridOn = gridOn;
    }

    /**
     * setGridType accepts any string, including null. The default is "cart".
     */
    @SerializedName("gridType")
    private String gridType = "cart";

    public void setGridType(String gridType) {
        this.gridType = gridType;
    }

    public String getGridType() {
        return gridType;
    }

    @SerializedName("snapToDirection")
    private boolean snapToDirection = true;
    /**
     * name, gridImage, linesColor and the dimension settings have no setter. This class sets them
     * only in its constructors.
     */
    @SerializedName("snapToIsoDirection")
    private boolean snapToIsoDirection = true;
    @SerializedName("snapToGeometry")
    private boolean snapToGeometry = true;
    /** Shape points snap to the grid step; off by default, set in the shapes settings. */
    @SerializedName("snapToGrid")
    private boolean snapToGrid = false;

    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    public void setSnapToIsoDirection(boolean snapToIsoDirection) {
        this.snapToIsoDirection = snapToIsoDirection;
    }

    public void setShowNIsoGuides(boolean showNIsoGuides) {
        this.showNIsoGuides = showNIsoGuides;
    }

    public boolean isSnapToDirection() {
        return snapToDirection;
    }

    public boolean isSnapToIsoDirection() {
        return snapToIsoDirection;
    }

    public boolean isSnapToGeometry() {
        return snapToGeometry;
    }

    public boolean isPenOnly() {
        return penOnly;
    }

    /**
     * Off by default, and serialized under pen_only.
     */
    @SerializedName("pen_only")
    private boolean penOnly = false;

    public void setPenOnly(boolean penOnly) {
        this.penOnly = penOnly;
    }

    /**
     * The defaults are dpi 1, unit 7, scale 1.0 and significantDigits 1. Their setters take any
     * value without range checks.
     */
    @SerializedName("dpi")
    private int dpi = 1;
    @SerializedName("unit")
    private int unit = 7;

    public void setWorkspace(int workspace) {
        this.workspace = workspace;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    @SerializedName("scale")
    private float scale = 1.0f;

    public void setScale(float scale) {
        this.scale = scale;
    }

    @SerializedName("sgfntNumCount")
    private int significantDigits = 1;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * In this six-argument form, highlight, shadow and accent all copy theme_lines_color, so one
     * color drives the whole palette.
     */
    public Theme(String theme_name, int theme_grid_image, int theme_paper_id, int theme_background_color, int theme_lines_color, boolean active) {
        this.workspace = 0;
        this.name = theme_name;
        this.gridImage = theme_grid_image;
        this.paperId = theme_paper_id;
        this.backgroundColor = theme_background_color;
        this.linesColor = theme_lines_color;
        this.highlightColor = theme_lines_color;
        this.shadowColor = theme_lines_color;
        this.accentColor = theme_lines_color;
        this.enabled = active;
        // The dimension labels' settings come only from the Dimension factories here, since the
        // class has no setters for them.
        this.linearDimension = Dimension.createMillimeter();
        this.radialDimension = Dimension.createRadius();
        this.angularDimension = Dimension.createMillimeterDegree();
        // This must follow the linesColor assignment. Placed earlier, it would copy 0 instead of
        // the lines color. For example, linesColor 0xff336699 gives gridColor 0xff336699.
        this.gridColor = this.linesColor;
    }

    /**
     * Takes the same steps as the six-argument form, except that highlight, shadow and accent come
     * from their own arguments.
     */
    public Theme(String theme_name, int theme_grid_image, int theme_paper_id, int theme_background_color, int theme_lines_color, int theme_lines_highlight_color, int theme_lines_shadow_color, int theme_accent_color, boolean active) {
        this.workspace = 0;
        this.name = theme_name;
        this.gridImage = theme_grid_image;
        this.paperId = theme_paper_id;
        this.backgroundColor = theme_background_color;
        this.linesColor = theme_lines_color;
        this.highlightColor = theme_lines_highlight_color;
        this.shadowColor = theme_lines_shadow_color;
        this.accentColor = theme_accent_color;
        this.enabled = active;
        this.linearDimension = Dimension.createMillimeter();
        this.radialDimension = Dimension.createRadius();
        this.angularDimension = Dimension.createMillimeterDegree();
        // gridColor again copies linesColor and ignores the highlight and accent arguments. A
        // later setGridColor call changes it without touching linesColor.
        this.gridColor = this.linesColor;
    }

    public Dimension getAngularDimension() {
        return angularDimension;
    }

    public Dimension getLinearDimension() {
        return linearDimension;
    }

    public Dimension getRadialDimension() {
        return radialDimension;
    }

    public int getDpi() {
        return dpi;
    }

    public float getScale() {
        return scale;
    }

    public int getSignificantDigits() {
        return significantDigits;
    }

    /**
     * Leaves the name and dimension settings null and all colors except gridColor at 0. gridImage
     * and paperId start at -1.
     */
    public Theme() {
        this.gridImage = -1;
        this.paperId = -1;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getLinesColor() {
        return linesColor;
    }

    public String getName() {
        return name;
    }

    public int getPaperId() {
        return paperId;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getGridImage() {
        return gridImage;
    }

    public int getUnit() {
        return unit;
    }

    public int getWorkspace() {
        return workspace;
    }

    public boolean isExtendedMode() {
        return extendedMode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Prints only the name, background color and lines color, the colors as decimal ints, under
     * labels that differ from the field names.
     */
    @Override
    public String toString() {
        return "Theme{" +
                "theme_name='" + name + '\'' +
                ", theme_background_color=" + backgroundColor +
                ", theme_lines_color=" + linesColor +
                '}';
    }
}
