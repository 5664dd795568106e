// Fixed-point arithmetic with 12 fractional bits.
public class FixedMath {
    /**
     * A stored int v means v / 4096, so ONE (4096) and FRACTION_MASK (4095, the low 12 bits) must
     * change together with this.
     */
    private static int SHIFT = 12;
    private static int SMALL = 4;
    private static int ONE;
    private static int FRACTION_MASK = 4095;
    private static int LIMIT = 10000;
    private static int PI_FIXED;
    private static int[] EXP_TABLE;
    public static int PI;
    public static int E;

    static {
        FixedMath.ONE = 4096;
        FixedMath.PI_FIXED = 12868;
        FixedMath.EXP_TABLE = new int[] { FixedMath.ONE, 11134, 30266, 82270, 223636 };
        FixedMath.PI = FixedMath.PI_FIXED;
        FixedMath.E = FixedMath.EXP_TABLE[1];
    }

    public static int toInt(final int value) {
        // Adds a half away from zero, then drops the fraction toward zero, so 2.96 (about 12124)
        // becomes 3 and -2.96 becomes -3.
        return roundDecimals(value, 0) / FixedMath.ONE;
    }

    /**
     * Exact only for whole numbers from -524288 to 524287; the shift drops any higher bits.
     */
    public static int toFixed(final int value) {
        return value << FixedMath.SHIFT;
    }

    public static int max(final int a, final int b) {
        return (a >= b) ? a : b;
    }

    /**
     * Only adds half a unit of the last kept decimal, pushed away from zero, and leaves truncation
     * to the caller: digits 0 gives 20480 / 10 = 2048 (0.5), and digits 1 gives 204.
     */
    public static int roundDecimals(final int value, final int digits) {
        int scale = 10;
        int i = 0;
        while (i < digits) {
            scale *= 10;
            ++i;
        }
        int half = divide(toFixed(5), toFixed(scale));
        if (value < 0) {
            half = -half;
        }
        return value + half;
    }

    /**
     * Example: 1.5 (6144) times 2.5 (10240) gives whole 8192, fractions 1024, highLow 2048 and
     * lowHigh 4096, which sum to 15360, or 3.75.
     */
    public static int multiply(int x, int y) {
        boolean negative = false;
        int shift = FixedMath.SHIFT;
        int mask = FixedMath.FRACTION_MASK;
        if ((x & mask) == 0x0) {
            return (x >> shift) * y;
        }
        if ((y & mask) == 0x0) {
            return x * (y >> shift);
        }
        if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
            negative = true;
        }
        if (x < 0) {
            x = -1 * x;
        }
        if (y < 0) {
            y = -1 * y;
        }
        // Halves both operands until each is below 1 << (31 - shift); the final shift by SHIFT -
        // shift makes up the fraction bits lost here.
        while (max(x, y) >= 1 << 31 - shift) {
            x >>= 1;
            y >>= 1;
            --shift;
            mask >>= 1;
        }
        final int whole = (x >> shift) * (y >> shift) << shift;
        final int fractions = (x & mask) * (y & mask) >> shift;
        final int highLow = (x & ~mask) * (y & mask) >> shift;
        final int lowHigh = (x & mask) * (y & ~mask) >> shift;
        final int result = whole + (fractions + highLow) + lowHigh << FixedMath.SHIFT - shift;
        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }
        if (negative) {
            return -result;
        }
        return result;
    }

    /**
     * Example: 1.5 (6144) / 0.5 (2048) gives (6144 << 12) / 2048 = 12288, or 3.0. A y of zero
     * takes the whole-number path and throws ArithmeticException.
     */
    public static int divide(int x, int y) {
        boolean negative = false;
        final int shift = FixedMath.SHIFT;
        if (y == FixedMath.ONE) {
            return x;
        }
        if ((y & FixedMath.FRACTION_MASK) == 0x0) {
            return x / (y >> shift);
        }
        if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
            negative = true;
        }
        if (x < 0) {
            x = -1 * x;
        }
        if (y < 0) {
            y = -1 * y;
        }
        int i = shift;
        // Keeps x << i within the int range, giving up one bit of scale for each halving.
        while (max(x, y) >= 1 << 31 - i) {
            x >>= 1;
            y >>= 1;
            --i;
        }
        if (negative) {
            return -(x << i) / y << FixedMath.SHIFT - i;
        }
        return (x << i) / y << FixedMath.SHIFT - i;
    }

    public static int sin(final int angle) {
        int degrees = multiply(angle, divide(toFixed(180), PI)) % toFixed(360);
        if (degrees < 0) {
            degrees = toFixed(360) + degrees;
        }
        int reduced = degrees;
        // Folds degrees d into [-90, 90]: 180 - d for the middle half turn, and d - 360 for the
        // last quarter.
        if (degrees >= toFixed(90) && degrees < toFixed(270)) {
            reduced = toFixed(180) - degrees;
        }
        else if (degrees >= toFixed(270) && degrees < toFixed(360)) {
            reduced = -(toFixed(360) - degrees);
        }
        // Plain division by 90 maps degrees to x in [-1, 1]. At 90 degrees x and squared are both
        // 4096, and the chain gives 308, then -2338, then 4096, which is 1.0.
        final int x = reduced / 90;
        final int squared = multiply(x, x);
        // Polynomial approximation over the angle scaled to [-1, 1].
        return multiply(multiply(multiply(multiply(-18, squared) + 326, squared) - 2646, squared) + 6434, x);
    }

    public static int cos(final int angle) {
        return sin(FixedMath.PI / 2 - angle);
    }
}
