/*
 * A plain data holder. Id, image name and date are fixed at construction, while name, scale and
 * location have setters. Its field names matter, because Gson maps them to JSON keys on export and
 * import.
 */
package app.project;

/**
 * One row of the projects table. Gson writes it into an exported zip as the "_project" entry and
 * reads it back on import, so its fields are the row's columns.
 */
public class Project {

    /**
     * The row's _id, assigned by the database on insert.
     */
    private long id;
    private String name;
    /**
     * Name of the private file that holds the project's preview image (column proj_tumb). Empty
     * until the project is first saved.
     */
    private String imageName;
    /**
     * Creation time as text, in the form ProjectDatabase writes: yyyy/MM/dd HH:mm:ss.
     */
    private String date;
    /**
     * The two scale values default to 0, both here and in the table's column defaults.
     */
    private double xMeterPerInch;
    private double yMeterPerInch;
    /**
     * Latitude and longitude also default to 0, both here and in the table.
     */
    private double latitude;
    private double longitude;

    public Project(long id, String name, String imageName, String date) {
        this.id = id;
        this.name = name;
        this.imageName = imageName;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageName() {
        return imageName;
    }

    public String getDate() {
        return date;
    }

    public double getXMeterPerInch() {
        return xMeterPerInch;
    }

    public void setXMeterPerInch(double xMeterPerInch) {
        this.xMeterPerInch = xMeterPerInch;
    }

    public double getYMeterPerInch() {
        return yMeterPerInch;
    }

    public void setYMeterPerInch(double yMeterPerInch) {
        this.yMeterPerInch = yMeterPerInch;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
