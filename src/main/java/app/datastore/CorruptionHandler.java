/*
 * Contract for reacting to a CorruptionException, with a Continuation parameter for
 * coroutine-style completion.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;

public interface CorruptionHandler {
    Object handleCorruption(CorruptionException corruptionException, kotlin.coroutines.Continuation continuation) throws CorruptionException;
}
