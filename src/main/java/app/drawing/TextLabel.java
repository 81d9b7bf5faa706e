package app.drawing;

import android.graphics.PointF;
import android.text.TextPaint;

/**
 * No setters. Position and pivot are held by reference, so changing the caller's PointF moves the
 * label. wrapWidth is the width the text wraps to from position.x; at 0 or less it is centred on
 * position.
 */
public class TextLabel {
    private PointF position;
    private String text;
    private float wrapWidth;
    private TextPaint paint;
    private PointF pivot;
    private float angle;

    public float getAngle() {
        return angle;
    }

    public PointF getPivot() {
        return pivot;
    }

    public PointF getPosition() {
        return position;
    }

    public TextPaint getPaint() {
        return paint;
    }

    public String getText() {
        return text;
    }

    public float getLength() {
        return wrapWidth;
    }

    public TextLabel(PointF position, String text, float wrapWidth, PointF pivot, float angle, TextPaint paint) {
        this.position = position;
        this.text = text;
        this.wrapWidth = wrapWidth;
        this.pivot = pivot;
        this.angle = angle;
        this.paint = paint;
    }

    /**
     * Leaves pivot null. The paint comes before angle here, the reverse of the six-argument
     * form.
     */
    public TextLabel(PointF position, String text, float wrapWidth, TextPaint paint,float angle) {
        this.position = position;
        this.text = text;
        this.wrapWidth = wrapWidth;
        this.paint = paint;
        this.angle = angle;
    }

    /**
     * Leaves pivot null and angle 0.
     */
    public TextLabel(PointF position, String text, float wrapWidth, TextPaint paint) {
        this.position = position;
        this.text = text;
        this.wrapWidth = wrapWidth;
        this.paint = paint;
    }
}
