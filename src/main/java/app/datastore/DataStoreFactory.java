package app.datastore;

import java.util.List;

import handlers.CustomCorruptionHandler;
import handlers.DefaultCorruptionHandler;
import u6.j0_2;

/**
 * Singleton: use instance, since the constructor is private.
 */
public final class DataStoreFactory {
    public static final DataStoreFactory instance = new DataStoreFactory();

    public final DataStore create(Serializer serializer, CustomCorruptionHandler corruptionHandler, List migrations, j0_2 scope, k6.a_2 produceFile) {
        List migrationWrap;
        CorruptionHandler handler;
        l6.l_2.e(serializer, "serializer");
        l6.l_2.e(migrations, "migrations");
        l6.l_2.e(scope, "scope");
        l6.l_2.e(produceFile, "produceFile");
        // Falls back to a default handler when none is given
        if (corruptionHandler == null) {
            handler = new DefaultCorruptionHandler();
        } else {
            handler = corruptionHandler;
        }

        // Migrations reach the store only after MigrationHelper wraps them.
        migrationWrap = a6.l_2.b(MigrationHelper.helper.wrap(migrations));
        // The store gets the resolved handler, never a null one.
        return new SingleProcessDataStore(produceFile, serializer, migrationWrap, handler, scope);
    }

    private DataStoreFactory() {}
}
