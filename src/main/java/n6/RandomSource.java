/*
 * An abstract source of random ints with a default for the whole process, created once in the
 * static initializer through PlatformImplementations. DEFAULT holds no generator of its own; it
 * looks up the default source on every call. When DEFAULT is serialized, a token is written in its
 * place, and that token resolves back to the same object.
 */
package n6;

import java.io.Serializable;

public abstract class RandomSource {
    private static final RandomSource defaultSource;
    public static final RandomSource.Default DEFAULT;

    /**
     * Returns the source that the static initializer made; it is assigned only once, for the life
     * of the class.
     */
    public static final RandomSource getDefaultSource() {
        return defaultSource;
    }

    public abstract int nextInt();

    public abstract int nextInt(int until);

    static {
        // DEFAULT only forwards calls to getDefaultSource() at call time, so creating it before
        // defaultSource is assigned is harmless.
        DEFAULT = new RandomSource.Default();
        // The real generator is whatever the platform supplies; here that is a new thread-local
        // source.
        defaultSource = f6.PlatformImplementations.INSTANCE.defaultRandom();
    }

    /**
     * A serializable singleton that delegates every call to the current default instance.
     */
    public static final class Default extends RandomSource implements Serializable {
        /**
         * Private, so the static initializer holds the only instance built in code.
         */
        private Default() {
        }

        /**
         * Serialization writes the Serialized token in place of this object.
         */
        private final Object writeReplace() {
            return Serialized.INSTANCE;
        }

        @Override
        public int nextInt() {
            return RandomSource.getDefaultSource().nextInt();
        }

        @Override
        public int nextInt(int until) {
            return RandomSource.getDefaultSource().nextInt(until);
        }

        private static final class Serialized implements Serializable {
            /**
             * Stateless, so a single shared token is enough for every serialized Default.
             */
            public static final Serialized INSTANCE = new Serialized();

            /**
             * Deserializing resolves back to RandomSource.DEFAULT, so only one Default instance
             * ever exists.
             */
            private final Object readResolve() {
                return RandomSource.DEFAULT;
            }
        }
    }
}
