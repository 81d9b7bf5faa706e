package app.drawing;

import android.graphics.PointF;

/**
 * The int x, y and size are kept apart from position and are not derived from it. The two-argument
 * constructor leaves all three at 0, and position is held by reference.
 */
public class PointerInfo {


    /**
     * Degrees the canvas is turned about position while the item is drawn.
     */
    private int canvasRotation;
    private int x;
    private int y;
    private int size;
    /**
     * Rotated copies: each of repeatCount - 1 copies is turned a further repeatAngle, starting at
     * startAngle. setRepeat sets them (RotationMenu); until then they stay 0 and no copies are
     * drawn.
     */
    private int repeatAngle;
    private int startAngle;
    private int repeatCount;

    public PointerInfo(int canvasRotation, PointF position) {
        this.canvasRotation = canvasRotation;
        this.position = position;
    }

    public PointerInfo(int canvasRotation, int size, int x, int y, PointF position) {
        this.canvasRotation = canvasRotation;
        this.position = position;
        this.x = x;
        this.y = y;
        this.size = size;
    }

    private PointF position;

    public int getCanvasRotation() {
        return canvasRotation;
    }

    public PointF getPosition() {
        return position;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getSize() {
        return size;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getRepeatAngle() {
        return repeatAngle;
    }

    public int getStartAngle() {
        return startAngle;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /** The rotated copies: count - 1 copies, each a further angle degrees from start. */
    public void setRepeat(int angle, int start, int count) {
        this.repeatAngle = angle;
        this.startAngle = start;
        this.repeatCount = count;
    }
}
