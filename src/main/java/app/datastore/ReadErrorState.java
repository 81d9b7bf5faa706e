/*
 * State recording the throwable from a failed read; the constructor rejects null, and
 * getReadException returns the stored value.
 */
package app.datastore;

final class ReadErrorState extends State {
    private final Throwable readException;
    public ReadErrorState(Throwable readException) {
        super(null);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(readException, "readException");
        this.readException = readException;
    }

    public final Throwable getReadException() {
        return readException;
    }
}
