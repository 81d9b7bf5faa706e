/*
 * Holds two raw ArrayList fields, primary and secondary, both created empty by the constructor.
 */
package app.drawing;

import java.util.ArrayList;

public class ItemLists {

    public ArrayList primary;
    public ArrayList secondary;


    public ItemLists() {
        this.primary = new ArrayList();
        this.secondary = new ArrayList();
    }

}
