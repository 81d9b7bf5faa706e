package n6;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomBackedSource {
    private final ThreadRandomHolder perThread = new ThreadRandomHolder();

    @Override
    public Random getRandom() {
        // The Random comes from perThread's get(); the cast fails if get() returns another type.
        return (Random) this.perThread.get();
    }
}
