package app.datastore;

/**
 * Holds the exception that put the store into its final state.
 */
final class FinalState extends State {
    private final Throwable exception;

    public FinalState(Throwable finalException) {
        super(null);
        l6.l_2.e(finalException, "finalException");
        exception = finalException;
    }

    public final Throwable getFinalException() {
        return exception;
    }
}
