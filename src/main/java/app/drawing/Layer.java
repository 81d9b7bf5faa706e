package app.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;

import com.google.gson.annotations.SerializedName;

public class Layer {

    @SerializedName("f")
    private Bitmap bitmap;

    @SerializedName("d")
    public String name;

    @SerializedName("h")
    private Canvas canvas;

    @SerializedName("j")
    private Shader shader;

    @SerializedName("a")
    public boolean visible;

    @SerializedName("e")
    private int layerId;

    @SerializedName("c")
    public boolean locked;

    @SerializedName("i")
    private int opacity;

    @SerializedName("b")
    public boolean active;

    @SerializedName("g")
    private String thumbName;

    /**
     * A null bitmap leaves canvas and shader null. A new layer is visible, unlocked, at full
     * opacity 255, and not active.
     */
    public Layer(int id, Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
        if (bitmap != null) {
            this.canvas = new Canvas(bitmap);
            // CLAMP stretches the edge pixels outside the bitmap instead of tiling it.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else
            this.canvas = null;
        this.visible = true;
        this.layerId = id;
        this.locked = false;
        this.opacity = 255;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Only the bitmap is replaced. canvas and a shader already built are not rebuilt, so they keep
     * referring to the previous bitmap until replaced.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public int getLayerId() {
        return layerId;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getOpacity() {
        return opacity;
    }

    /**
     * When no shader exists, one is built on first call from the bitmap current at that moment,
     * and then reused.
     */
    public Shader getShader() {
        if (shader == null)
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        return shader;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getThumbName() {
        return thumbName;
    }

    public void setThumbName(String thumbName) {
        this.thumbName = thumbName;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    /**
     * Only replaces a shader that already exists. While shader is null the call is ignored, and
     * getShader later builds one from the bitmap. Passing null clears an existing shader.
     */
    public void setShader(Shader shader) {
        if (this.shader != null)
            this.shader = shader;
    }

    /**
     * Copy constructor.
     * Copies the other layer's properties, but not its bitmap, canvas or shader.
     *
     * @param other the layer to copy
     */
    public Layer(Layer other) {
        // The copy starts with null bitmap, canvas and shader. Call setBitmap and setCanvas before
        // drawing into it, since getShader builds its shader from that bitmap.
        this.layerId = other.layerId;
        this.visible = other.visible;
        this.active = other.active;

        this.thumbName = other.thumbName;

        this.name = other.name;
        this.locked = other.locked;
        this.opacity = other.opacity;
    }

    @Override
    public String toString() {
        // Prints the bitmap, canvas and shader object references, not their contents.
        return "Layer{" +
                "layer_id=" + layerId +
                ", bitmap=" + bitmap +
                ", thumb_name='" + thumbName + '\'' +
                ", canvas=" + canvas +
                ", visible=" + visible +
                ", active=" + active +
                ", locked=" + locked +
                ", name='" + name + '\'' +
                ", opacity=" + opacity +
                ", shader=" + shader +
                '}';
    }
}
