/*
 * Holds one history record: a file name, a layer id, an optional dirty Rect and an eraser flag,
 * all fixed once constructed, since the class has no setters. Gson stores the record under
 * one-letter keys.
 */
package app.drawing;

import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

public class HistoryStep {
    @SerializedName("a")
    private String fileName;
    @SerializedName("b")
    private int layerID;
    /**
     * The two-argument constructor leaves this null and eraser false. getDirtyRect returns this
     * same Rect object, so a caller that changes it also changes this step.
     */
    @SerializedName("c")
    private Rect dirtyRect;
    @SerializedName("d")
    private boolean eraser;

    public HistoryStep(String fileName, int layerID) {
        this.fileName = fileName;
        this.layerID = layerID;
    }

    public Rect getDirtyRect() {
        return dirtyRect;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLayerId() {
        return layerID;
    }

    public boolean isEraser() {
        return eraser;
    }

    @Override
    public String toString() {
        // Labels itself "Steps" and prints the Rect through the Rect's own toString, which gives
        // "null" when no rectangle was passed.
        return "Steps{" +
                "fileName='" + fileName + '\'' +
                ", layerID=" + layerID +
                ", dirtyRect=" + dirtyRect +
                ", eraser=" + eraser +
                '}';
    }

    public HistoryStep(String fileName, int layerID, Rect dirtyRect, boolean eraser) {
        this.fileName = fileName;
        this.layerID = layerID;
        this.dirtyRect = dirtyRect;
        this.eraser = eraser;
    }
}
