package app.datastore;

import k6.p_2;

/**
 * Data is observed as a flow. Changes go through updateData with a transform.
 */
public interface DataStore {
    Object updateData(p_2 transform, c6.d_2 continuation);

    kotlinx.coroutines.flow.b_2 getDataFlow();
}
