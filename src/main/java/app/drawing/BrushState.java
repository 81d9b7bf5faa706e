package app.drawing;

import android.graphics.Paint;

import java.util.BitSet;

/**
 * Width starts equal to baseWidth and enabled starts true. With no setters, both stay that way for
 * the object's life.
 */
public class BrushState {
    private int baseWidth;
    private int width;
    private BitSet mask;
    private Paint paint;
    private boolean enabled;

    public BrushState(int baseWidth, BitSet mask, Paint paint) {
        this.baseWidth = baseWidth;
        this.width = baseWidth;
        this.mask = mask;
        this.paint = paint;
        this.enabled = true;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getColor() {
        return width;
    }

    public BitSet getPoints() {
        return mask;
    }

    public boolean isSet() {
        return enabled;
    }
}
