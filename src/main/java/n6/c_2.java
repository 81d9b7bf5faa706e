package n6;

import java.io.Serializable;

public abstract class c_2 {
    private static final c_2 m;
    public static final c_2.a_2 l;

    public static final c_2 a() {
        return m;
    }

    public abstract int b();

    public abstract int c(int until);

    static {
        // l only forwards calls to a() at call time, so creating it before m is assigned is
        // harmless.
        l = new c_2.a_2();
        m = f6.PlatformImplementations.INSTANCE.defaultRandom();
    }

    /**
     * A serializable singleton that delegates every call to the current default instance.
     */
    public static final class a_2 extends c_2 implements Serializable {
        private a_2() {
        }

        /**
         * Serialization writes the a_3 token in place of this object.
         */
        private final Object writeReplace() {
            return a_3.l;
        }

        @Override
        public int b() {
            return c_2.a().b();
        }

        @Override
        public int c(int until) {
            return c_2.a().c(until);
        }

        private static final class a_3 implements Serializable {
            public static final c_2.a_2.a_3 l = new c_2.a_2.a_3();

            /**
             * Deserializing resolves back to c_2.l, so only one a_2 instance ever exists.
             */
            private final Object readResolve() {
                return c_2.l;
            }
        }
    }
}
