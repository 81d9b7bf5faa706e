/*
 * Holds references to a Path, a Paint, a TextLabel, a PersistedBitmap, a BrushState and a
 * PointerInfo without copying them. Only effect has a setter; the five-argument constructor leaves
 * it null, while the six-argument one sets it along with the rest.
 */
package app.drawing;

import android.graphics.Paint;
import android.graphics.Path;

public class StrokeState {

    private Path path;
    private Paint paint;
    private PersistedBitmap bitmap;
    private BrushState extra;
    private PointerInfo effect;
    private TextLabel settings;

    public StrokeState(Path path, Paint paint, TextLabel settings, PersistedBitmap bitmap, BrushState extra) {
        this.path = path;
        this.paint = paint;
        this.settings = settings;
        this.bitmap = bitmap;
        this.extra = extra;
    }

    public PersistedBitmap getBitmap() {
        return bitmap;
    }

    public BrushState getExtra() {
        return extra;
    }

    public Paint getPaint() {
        return paint;
    }

    public Path getPath() {

        return path;
    }

    public PointerInfo getEffect() {
        return effect;
    }

    public TextLabel getSettings() {
        return settings;
    }

    /**
     * effect can be attached or replaced after construction; every other field stays as the
     * constructor set it.
     */
    public void setEffect(PointerInfo effect) {
        this.effect = effect;
    }

    public StrokeState(Path path, Paint paint, TextLabel settings, PersistedBitmap bitmap, BrushState extra, PointerInfo effect) {
        this.path = path;
        this.paint = paint;
        this.settings = settings;
        this.bitmap = bitmap;
        this.extra = extra;
        this.effect = effect;
    }

}
