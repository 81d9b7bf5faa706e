package app.drawing;

import android.graphics.Paint;

import java.util.BitSet;

/**
 * color starts equal to baseColor and enabled starts true. With no setters, both stay that way for
 * the object's life.
 */
public class BrushState {
    private int baseColor;
    private int color;
    private BitSet mask;
    private Paint paint;
    private boolean enabled;

    public BrushState(int baseColor, BitSet mask, Paint paint) {
        this.baseColor = baseColor;
        this.color = baseColor;
        this.mask = mask;
        this.paint = paint;
        this.enabled = true;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getColor() {
        return color;
    }

    public BitSet getPoints() {
        return mask;
    }

    public boolean isSet() {
        return enabled;
    }
}
