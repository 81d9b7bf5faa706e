/*
 * Implements both draws by handing them on, so a subclass only chooses which Random to use, and
 * may return a different one on each call.
 */
package n6;

import java.util.Random;

/**
 * A RandomSource whose draws all come from the java.util.Random that getRandom() gives.
 */
public abstract class RandomBackedSource extends RandomSource {
    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public int nextInt(int until) {
        return getRandom().nextInt(until);
    }
}
