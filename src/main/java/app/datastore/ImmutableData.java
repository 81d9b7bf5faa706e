package app.datastore;

/**
 * Pairs a value with its hash taken at creation, so a later mutation can be detected.
 */
final class ImmutableData extends State {
    private final int hashCode;
    private final Object value;
    /**
     * The caller supplies hashCode. A null value is checked against 0.
     */
    public ImmutableData(Object value, int hashCode) {
        super(null);
        this.value = value;
        this.hashCode = hashCode;
    }

    // Throws when the stored value's hash no longer matches the one recorded at creation
    public final void verifyImmutable() {
        if ((value != null ? value.hashCode() : 0) != hashCode) {
            throw new IllegalStateException("Data in DataStore was mutated but DataStore is only compatible with Immutable types.");
        }
    }

    public final Object getValue() {
        return value;
    }
}
