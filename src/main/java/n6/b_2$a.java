package n6;

import java.util.Random;

/**
 * Holds one java.util.Random per thread for b_2.
 */
final class b_2$a extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
