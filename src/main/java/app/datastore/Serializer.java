/*
 * Contract for converting values to and from byte streams; readDefault supplies a value without a
 * stream, and readFrom may throw CorruptionException.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;

import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer {
    Object readDefault();
    Object readFrom(InputStream inputStream, kotlin.coroutines.Continuation continuation) throws CorruptionException;
    Object writeTo(Object writeTo, OutputStream outputStream, kotlin.coroutines.Continuation continuation);
}
