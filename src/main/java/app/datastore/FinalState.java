/*
 * State holding a non-null throwable, checked in the constructor, which getFinalException returns
 * as stored.
 */
package app.datastore;

final class FinalState extends State {
    private final Throwable exception;

    public FinalState(Throwable finalException) {
        super(null);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(finalException, "finalException");
        exception = finalException;
    }

    public final Throwable getFinalException() {
        return exception;
    }
}
