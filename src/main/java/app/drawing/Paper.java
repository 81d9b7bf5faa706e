/*
 * Holds one paper choice. Its fields are set once in the constructor and only read through getters
 * afterwards, so a Paper never changes.
 */
package app.drawing;

/**
 * A paper background: its name, its drawable (0 for none) and its id.
 */
public class Paper {

    private String name;
    private int resourceId;
    private int id;

    /**
     * No caller reads pro; every paper is built with false.
     */
    public Paper(String name, int resourceId, int id, boolean pro) {
        this.name = name;
        this.resourceId = resourceId;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getId() {
        return id;
    }
}
