/*
 * Hands out ints from one static AtomicInteger starting at 0; each nextId call returns the next
 * value.
 */
package app.drawing;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    /**
     *
     * @return A unique Id
     */
    public static int nextId() {
        return counter.getAndIncrement();
    }
}
