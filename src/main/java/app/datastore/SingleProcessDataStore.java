/*
 * Adapts this package's Serializer and CorruptionHandler to datastore-core's interfaces and sends
 * every read and update to the core store built in the constructor. Both adapters forward calls
 * and continuations unchanged. The only extra step is that a CorruptionException thrown by this
 * package's code is passed on unchecked, through rethrow.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.Flow;

/**
 * The store that DataStoreFactory makes: datastore-core's SingleProcessDataStore does the work
 * (one file, reads and updates in turn, init tasks first, corruption handling, writes through a
 * temporary file); this class hands it this package's Serializer and CorruptionHandler.
 */
final class SingleProcessDataStore implements DataStore {
    private final androidx.datastore.core.SingleProcessDataStore store;

    SingleProcessDataStore(Function0 produceFile, Serializer serializer, List initTasks, CorruptionHandler handler, CoroutineScope scope) {
        // The default value, the read and the write all forward to serializer. Only the read is
        // wrapped, because only it may throw CorruptionException here.
        androidx.datastore.core.Serializer storeSerializer = new androidx.datastore.core.Serializer() {
            @Override
            public Object getDefaultValue() {
                return serializer.readDefault();
            }

            @Override
            public Object readFrom(InputStream inputStream, Continuation continuation) {
                try {
                    return serializer.readFrom(inputStream, continuation);
                } catch (CorruptionException e) {
                    // rethrow never returns normally. The throw keyword only tells the compiler
                    // that this branch ends.
                    throw SingleProcessDataStore.<RuntimeException>rethrow(e);
                }
            }

            @Override
            public Object writeTo(Object value, OutputStream outputStream, Continuation continuation) {
                return serializer.writeTo(value, outputStream, continuation);
            }
        };
        // Same pattern for the handler: a CorruptionException raised inside handleCorruption
        // reaches the core store as the same object.
        androidx.datastore.core.CorruptionHandler storeHandler = (e, continuation) -> {
            try {
                return handler.handleCorruption(e, continuation);
            } catch (CorruptionException rethrown) {
                throw SingleProcessDataStore.<RuntimeException>rethrow(rethrown);
            }
        };
        store = new androidx.datastore.core.SingleProcessDataStore(produceFile, storeSerializer, initTasks, storeHandler, scope);
    }

    /**
     * Lets a CorruptionException pass through datastore-core's interfaces, which declare none,
     * to the store that catches it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable e) throws E {
        // The cast to E is erased at runtime, so the original exception is thrown as it is, not
        // wrapped, and callers need not declare it.
        throw (E) e;
    }

    @Override
    public Object updateData(Function2 transform, Continuation continuation) {
        return store.updateData(transform, continuation);
    }

    @Override
    public Flow getDataFlow() {
        // The core store calls its flow getData. This exposes it under the interface's name.
        return store.getData();
    }
}
