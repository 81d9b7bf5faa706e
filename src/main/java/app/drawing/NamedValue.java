/*
 * Pairs a name String with a boxed Integer value, so the value may be null.
 */
package app.drawing;

public class NamedValue {

    Integer value;
    String name;
    public NamedValue(String name,Integer value) {
        this.name = name;
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
