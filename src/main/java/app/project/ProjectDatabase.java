/*
 * Wraps one SQLite table of projects behind a small open, change and close cycle. open must be
 * called before any query, because database stays null until then. Every read goes through read,
 * which depends on COLUMNS keeping the same order as the table's columns. createProject inserts a
 * row and reads it back, so callers get the stored defaults as well.
 */
package app.project;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The projects table. Callers open it, make one change and close it again.
 */
public class ProjectDatabase {

    private static final String TABLE = "projects";

    /**
     * Order matters: read takes the values by these indexes, 0 to 7.
     */
    private static final String[] COLUMNS = {"_id", "proj_name", "proj_tumb", "proj_create",
            "xmeterperinch", "ymeterperinch", "lat", "lon"};

    private final Helper helper;
    private SQLiteDatabase database;

    public ProjectDatabase(Context context) {
        helper = new Helper(context);
    }

    /**
     * Turns Android's unchecked SQLException into the checked java.sql one, so callers must handle
     * a failed open.
     */
    public void open() throws SQLException {
        try {
            database = helper.getWritableDatabase();
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public void close() {
        // Closing the helper also closes the database it opened. After this, open must be called
        // again before the next query.
        helper.close();
    }

    /**
     * Inserts a row with the given name and preview file name, dated now.
     */
    public Project createProject(String name, String imageName) {
        ContentValues values = new ContentValues();
        values.put("proj_name", name);
        values.put("proj_tumb", imageName);
        // Zero-padded fields in a 24-hour clock, largest unit first, so the strings sort in time
        // order.
        values.put("proj_create", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        // On failure insert returns -1, for example for a null name in the NOT NULL column. No row
        // has that id, so getProject then returns null.
        long id = database.insert(TABLE, null, values);
        return getProject(id);
    }

    public void update(long id, ContentValues values) {
        // The keys in values must be column names from COLUMNS. An id with no row updates nothing,
        // without an error.
        database.update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteProject(long id) {
        database.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    public Project getProject(long id) {
        Cursor cursor = database.query(TABLE, COLUMNS, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // Returns null when no row has this id.
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public ArrayList<Project> getAllProjects() {
        ArrayList<Project> projects = new ArrayList<>();
        // Sorted by _id. With AUTOINCREMENT, that is the order in which the projects were created.
        Cursor cursor = database.query(TABLE, COLUMNS, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                projects.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return projects;
    }

    private static Project read(Cursor cursor) {
        Project project = new Project(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
        project.setXMeterPerInch(cursor.getDouble(4));
        project.setYMeterPerInch(cursor.getDouble(5));
        project.setLatitude(cursor.getDouble(6));
        project.setLongitude(cursor.getDouble(7));
        return project;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // The file is projects.db at schema version 1. onCreate runs only when the file does
            // not exist yet.
            super(context, "projects.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // proj_tumb defaults to an empty string, which is the value Project's imageName holds
            // before the first save.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "proj_name TEXT NOT NULL, proj_tumb TEXT NOT NULL DEFAULT '', proj_create TEXT, "
                    + "xmeterperinch REAL DEFAULT 0, ymeterperinch REAL DEFAULT 0, lat REAL DEFAULT 0, lon REAL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
