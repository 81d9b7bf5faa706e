package app.datastore;

/**
 * Keeps the exception thrown when reading the data failed.
 */
final class ReadErrorState extends State {
    private final Throwable readException;
    public ReadErrorState(Throwable readException) {
        super(null);
        l6.l_2.e(readException, "readException");
        this.readException = readException;
    }

    public final Throwable getReadException() {
        return readException;
    }
}
