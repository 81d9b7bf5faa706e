/*
 * Checks the random sources: the default one must keep nextInt(bound) between 0 and bound minus
 * one, ThreadLocalRandomSource must give each thread its own Random that stays fixed for that
 * thread, and RandomSource.DEFAULT must come back from Java serialization as the very same object.
 */
package n6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class PlatformRandomTest {
    @Test
    public void defaultInstanceGivesIntsInRange() {
        // A thousand draws with bound 10 must each fall in 0 to 9; a value outside that range is
        // put in the failure message.
        for (int i = 0; i < 1000; i++) {
            int n = RandomSource.getDefaultSource().nextInt(10);
            assertTrue(String.valueOf(n), n >= 0 && n < 10);
        }
        // With bound 1 the only value in range is 0, so this must hold on every call.
        assertEquals(0, RandomSource.DEFAULT.nextInt(1));
    }

    @Test
    public void eachThreadHasItsOwnRandom() throws Exception {
        ThreadLocalRandomSource random = new ThreadLocalRandomSource();
        Random mine = random.getRandom();
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(random.getRandom()));
        thread.start();
        thread.join();

        // Repeat calls from one thread give one object, and the other thread gets a different one.
        assertSame(mine, random.getRandom());
        assertNotSame(mine, other.get());
    }

    @Test
    public void serializedDelegateReadsBackAsTheSingleton() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(RandomSource.DEFAULT);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Passes only if reading back resolves to DEFAULT itself rather than a fresh copy.
            assertSame(RandomSource.DEFAULT, in.readObject());
        }
    }
}
