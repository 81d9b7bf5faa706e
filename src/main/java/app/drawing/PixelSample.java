/*
 * Holds one sample. Color and position are set once by the constructor and only read through
 * getters.
 */
package app.drawing;

/**
 * A color read from the canvas and where it was taken.
 */
public class PixelSample {

    private int color;
    private int x;
    private int y;

    public PixelSample(int color, int x, int y) {
        this.color = color;
        this.x = x;
        this.y = y;
    }

    public int getColor() {
        return color;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
