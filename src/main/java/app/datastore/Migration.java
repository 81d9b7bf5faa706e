/*
 * Contract for a migration step that runs a transform with a coroutine Continuation.
 */
package app.datastore;

import kotlin.jvm.functions.Function2;

public interface Migration {

    Object migrate(Function2 transform, kotlin.coroutines.Continuation continuation);
}
