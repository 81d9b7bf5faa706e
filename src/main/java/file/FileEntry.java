/*
 * An immutable pair of a display name and a drawable resource id, which FileListAdapter reads to
 * build one list row.
 */
package file;

/**
 * A row of the file browser: a file or folder name and the drawable shown beside it.
 */
public class FileEntry {

    private final String name;
    private final int iconId;

    public FileEntry(String name, int iconId) {
        this.name = name;
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }
}
