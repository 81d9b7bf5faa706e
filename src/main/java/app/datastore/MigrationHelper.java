/*
 * Keeps one shared instance whose wrap passes a raw list of migrations to datastore-core and
 * returns the resulting init function as it is.
 */
package app.datastore;

import androidx.datastore.core.DataMigrationInitializer;

import java.util.List;

import kotlin.jvm.functions.Function2;

/**
 * Turns the factory's migrations (datastore-core DataMigrations) into the init task that the store
 * runs before its first read: each one that should migrate does, then all are cleaned up.
 */
final class MigrationHelper {
    static final MigrationHelper helper = new MigrationHelper();

    private MigrationHelper() {}

    Function2 wrap(List migrations) {
        return DataMigrationInitializer.Companion.getInitializer(migrations);
    }
}
