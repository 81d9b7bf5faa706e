/*
 * Builds a DataStore through one shared factory instance, whose constructor is private. It checks
 * the required arguments, picks a corruption handler and passes everything to
 * SingleProcessDataStore.
 */
package app.datastore;

import java.util.List;

import handlers.CustomCorruptionHandler;
import handlers.DefaultCorruptionHandler;
import kotlinx.coroutines.CoroutineScope;

public final class DataStoreFactory {
    public static final DataStoreFactory instance = new DataStoreFactory();

    public final DataStore create(Serializer serializer, CustomCorruptionHandler corruptionHandler, List migrations, CoroutineScope scope, kotlin.jvm.functions.Function0 produceFile) {
        List migrationWrap;
        CorruptionHandler handler;
        // Every argument except the corruption handler must be non-null; checkNotNullParameter
        // rejects a null one before any other work is done.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serializer, "serializer");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(migrations, "migrations");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(scope, "scope");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(produceFile, "produceFile");
        // Falls back to a default handler when none is given
        if (corruptionHandler == null) {
            handler = new DefaultCorruptionHandler();
        } else {
            handler = corruptionHandler;
        }

        // listOf builds a one-element list holding whatever wrap returns for the whole migrations
        // list, so even an empty migrations list yields one entry here.
        migrationWrap = kotlin.collections.CollectionsKt.listOf(MigrationHelper.helper.wrap(migrations));
        return new SingleProcessDataStore(produceFile, serializer, migrationWrap, handler, scope);
    }

    private DataStoreFactory() {}
}
