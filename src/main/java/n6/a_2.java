package n6;

import java.util.Random;

/**
 * A RandomSource whose draws all come from the java.util.Random that d() gives.
 */
public abstract class a_2 extends RandomSource {
    public abstract Random d();

    @Override
    public int nextInt() {
        return d().nextInt();
    }

    @Override
    public int nextInt(int until) {
        return d().nextInt(until);
    }
}
