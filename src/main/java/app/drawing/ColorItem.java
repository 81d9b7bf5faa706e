/*
 * Wraps one color int, which Gson stores under the key "a".
 */
package app.drawing;

import com.google.gson.annotations.SerializedName;

public class ColorItem {

    @SerializedName("a")
    private int value;

    public ColorItem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
