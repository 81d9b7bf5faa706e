/*
 * Base type for states; subclasses call the public constructor with null.
 */
package app.datastore;

abstract class State {
    private State() {
    }

    public State(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
