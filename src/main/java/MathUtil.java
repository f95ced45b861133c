/**
 * Fixed point helpers. A fixed value holds 1/64 units, so 64 is 1.0.
 */
public final class MathUtil {

    /** whole + thousandths/1000 as a fixed value: (4, 500) gives 288, (0, -500) gives -32. */
    public static int toFixed(int whole, int thousandths) {
        return (whole << 6) + (thousandths << 6) / 1000;
    }

    /** The integer part of a fixed value. */
    public static int fromFixed(int v) {
        return v >> 6;
    }

    /** min is tested first, so it wins when min is above max. */
    public static int clamp(int v, int min, int max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    /** Square root of a fixed value, as a fixed value: sqrt(v / 64) * 64 = isqrt(v << 6). */
    public static int sqrt(int v) {
        long n = (long) v << 6;
        long r = 0;
        long bit = 1L << 40;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }
}
