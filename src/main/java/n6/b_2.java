package n6;

import java.util.Random;

public final class b_2 extends RandomBackedSource {
    private final b_2$a n = new b_2$a();

    @Override
    public Random getRandom() {
        // The Random comes from n's get(); the cast fails if get() returns another type.
        return (Random) this.n.get();
    }
}
