package app.drawing;

import android.graphics.PointF;
import android.text.TextPaint;

/**
 * No setters. Position and anchor are held by reference, so changing the caller's PointF moves the
 * label. textSize is kept apart from the paint's own text size, which is not set here.
 */
public class TextLabel {
    private PointF position;
    private String text;
    private float textSize;
    private TextPaint paint;
    private PointF anchor;
    private float lineSpacing;

    public float getAngle() {
        return lineSpacing;
    }

    public PointF getPivot() {
        return anchor;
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
        return textSize;
    }

    public TextLabel(PointF position, String text, float textSize, PointF anchor, float lineSpacing, TextPaint paint) {
        this.position = position;
        this.text = text;
        this.textSize = textSize;
        this.anchor = anchor;
        this.lineSpacing = lineSpacing;
        this.paint = paint;
    }

    /**
     * Leaves anchor null. The paint comes before lineSpacing here, the reverse of the six-argument
     * form.
     */
    public TextLabel(PointF position, String text, float textSize, TextPaint paint,float lineSpacing) {
        this.position = position;
        this.text = text;
        this.textSize = textSize;
        this.paint = paint;
        this.lineSpacing = lineSpacing;
    }

    /**
     * Leaves anchor null and lineSpacing 0.
     */
    public TextLabel(PointF position, String text, float textSize, TextPaint paint) {
        this.position = position;
        this.text = text;
        this.textSize = textSize;
        this.paint = paint;
    }
}
