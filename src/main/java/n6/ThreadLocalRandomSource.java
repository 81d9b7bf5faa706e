/*
 * Gives each calling thread its own Random, so draws made on different threads never share
 * generator state.
 */
package n6;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomBackedSource {
    private final ThreadRandomHolder perThread = new ThreadRandomHolder();

    @Override
    public Random getRandom() {
        return this.perThread.get();
    }
}
