import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    /** A random value from a to b, both included; a may be above b. */
    public static int between(int a, int b) {
        int lo = Math.min(a, b);
        return lo + random.nextInt(Math.max(a, b) - lo + 1);
    }
}
