/*
 * A stateless CorruptionHandler that does no recovery and leaves the failure to whoever reads the
 * store.
 */
package handlers;

import androidx.datastore.core.CorruptionException;

import app.datastore.CorruptionHandler;

/**
 * The handler a store gets when none is given: it replaces nothing and throws the exception again,
 * so the read fails.
 */
public final class DefaultCorruptionHandler implements CorruptionHandler {
    @Override
    public Object handleCorruption(CorruptionException corruptionException, kotlin.coroutines.Continuation continuation) throws CorruptionException {
        // The same exception object is thrown again, so the caller sees the serializer's message
        // and cause unchanged.
        throw corruptionException;
    }
}
