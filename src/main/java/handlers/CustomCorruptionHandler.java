/*
 * Wraps a one-argument Kotlin function as a CorruptionHandler, so a caller can supply replacement
 * data without writing a suspend function.
 */
package handlers;

import androidx.datastore.core.CorruptionException;

import app.datastore.CorruptionHandler;
import kotlin.jvm.functions.Function1;

/**
 * Answers a corrupt file with the data that produceNewData makes from the exception; the store
 * writes that data over the file and goes on with it.
 */
public final class CustomCorruptionHandler implements CorruptionHandler {
    private final Function1 produceNewData;

    public CustomCorruptionHandler(Function1 produceNewData) {
        this.produceNewData = produceNewData;
    }

    @Override
    public Object handleCorruption(CorruptionException corruptionException, kotlin.coroutines.Continuation continuation) {
        // The continuation is never used; the function runs on the calling thread and its result
        // is returned directly as the replacement value.
        return produceNewData.invoke(corruptionException);
    }
}
