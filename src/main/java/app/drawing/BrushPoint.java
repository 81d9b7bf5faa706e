/*
 * Stores a point's x and y in public fields with setters, two public flags, closed and selected,
 * and a Path that each instance creates empty in its constructor.
 */
package app.drawing;

import android.graphics.Path;

public class BrushPoint {

    public float posX;
    public float posY;
    public boolean closed;
    public boolean selected;
    private Path path;

    public BrushPoint(float x, float y) {
        this.path = new Path();
        this.posX = x;
        this.posY = y;
    }

    public Path getPath() {
        return path;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }
}
