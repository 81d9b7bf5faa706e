/*
 * A thread gets its Random on its first get() and keeps the same one for all later calls.
 */
package n6;

import java.util.Random;

/**
 * Holds one java.util.Random per thread for ThreadLocalRandomSource.
 */
final class ThreadRandomHolder extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
