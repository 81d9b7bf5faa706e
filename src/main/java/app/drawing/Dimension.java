/*
 * Holds the text settings of one dimension label: an affix string, a suffix string, a format int
 * and a text size, stored under Gson keys "a" to "d" and also marked Java Serializable.
 */
package app.drawing;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Dimension implements Serializable {

    @SerializedName("a")
    private String affix;
    @SerializedName("b")
    private String suffix;
    @SerializedName("c")
    private int format;
    @SerializedName("d")
    private int dimSize;

    public Dimension(String affix, String suffix, int format, int dimSize) {
        this.affix = affix;
        this.suffix = suffix;
        this.format = format;
        this.dimSize = dimSize;
    }

    /**
     * The three factories differ only in their strings: "" with "°", "" with "mm", and "R" with
     * "mm"; all use format 2 and text size 24.
     */
    public static Dimension createMillimeterDegree() {
        return new Dimension("", "°", 2, 24);
    }

    public static Dimension createMillimeter() {
        return new Dimension("", "mm", 2, 24);
    }

    public static Dimension createRadius() {
        return new Dimension("R", "mm", 2, 24);
    }

    public String getAffix() {
        return affix;
    }

    /**
     * Text size lives in dimSize, so getTextSize and setTextSize are its accessors and toString
     * prints it as dimSize.
     */
    public int getTextSize() {
        return dimSize;
    }

    public int getFormat() {
        return format;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setAffix(String affix) {
        this.affix = affix;
    }

    public void setTextSize(int dimSize) {
        this.dimSize = dimSize;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String toString() {
        return "Dimension{" +
                "affix='" + affix + '\'' +
                ", format='" + format + '\'' +
                ", suffix='" + suffix + '\'' +
                ", dimSize=" + dimSize +
                '}';
    }
}
