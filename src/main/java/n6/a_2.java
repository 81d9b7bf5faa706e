package n6;

import java.util.Random;

/**
 * A c_2 whose draws all come from the java.util.Random that d() gives.
 */
public abstract class a_2 extends c_2 {
    public abstract Random d();

    @Override
    public int b() {
        return d().nextInt();
    }

    @Override
    public int c(int until) {
        return d().nextInt(until);
    }
}
