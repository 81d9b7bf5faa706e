package f6;

/**
 * Platform implementations: a is the one in use, b() gives the default random source.
 */
public class b_2 {
    public static final b_2 a = new b_2();

    public n6.c_2 b() {
        return new n6.b_2();
    }
}
