/*
 * Holds one shared instance that supplies the default random source; each defaultRandom() call
 * builds a new thread-local source.
 */
package f6;

/**
 * Platform implementations: INSTANCE is the one in use, defaultRandom() gives the default random
 * source.
 */
public class PlatformImplementations {
    public static final PlatformImplementations INSTANCE = new PlatformImplementations();

    public n6.RandomSource defaultRandom() {
        return new n6.ThreadLocalRandomSource();
    }
}
