/*
 * Contract for a store with transform-based updates and a Flow of its data.
 */
package app.datastore;

import kotlin.jvm.functions.Function2;

public interface DataStore {
    Object updateData(Function2 transform, kotlin.coroutines.Continuation continuation);

    kotlinx.coroutines.flow.Flow getDataFlow();
}
