package app.datastore;

import k6.p_2;

/**
 * One migration step, run with a transform and a continuation.
 */
public interface Migration {

    Object migrate(p_2 transform, c6.d_2 continuation);
}
