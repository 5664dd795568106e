/*
 * Random integer helpers built on one shared Random, plus an integer distance routine that leaves
 * its partial results in static fields for callers to read afterwards.
 */
import java.util.Random;

public class MathUtil
{
    public static Random random = new Random();

    public static byte byteStateA;

    public static byte byteStateB;

    public static final short[] sineTable =
        { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282,
            299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616,
            630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868,
            878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016,
            1014, 1011, 1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912,
            904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698, 685,
            672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465, 449, 433, 416, 400, 384, 367,
            350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 0 };
    static
    {
        byteStateA = 1;
        byteStateB = 1;
    }
    private static byte[] randomBytes = new byte[4];

    public static int dySquared;

    public static int dxSquared;

    public static int distSquared;

    public static int distance;

    public static int randomInRange(int min, int max)
    {
        // Both bounds are inclusive: min 3 and max 5 give a span of 3, so the result is 3, 4 or 5.
        // When max is below min the result is 0.
        if (max < min)
            return 0;
        else
            return Math.abs(random.nextInt()) % (max + 1 - min) + min;
    }

    public static int randomBelow(int n)
    {
        // For n = 0 the result is 0 rather than a division by zero.
        if (n == 0)
            return 0;
        else
            return Math.abs(random.nextInt()) % n;
    }

    // 返回平方不小于两点距离平方的最小整数, 即向上取整的两点距离
    public static int chebyshevDistance(int x1, int y1, int x2, int y2)
    {
        dySquared = (y1 - y2) * (y1 - y2);
        dxSquared = (x1 - x2) * (x1 - x2);

        distSquared = dySquared + dxSquared;

        // Starts from the larger axis difference, a lower bound on the rounded-up distance, so the
        // loop below runs only a few steps. For (0,0) and (3,4): the squares are 16 and 9, so
        // distSquared is 25 and distance starts at 4; 16 < 25 makes it 5, and 25 is not less than
        // 25, so the result is 5.
        if (dySquared > dxSquared)
            distance = Math.abs(y1 - y2);
        else
            distance = Math.abs(x1 - x2);

        while ((distance * distance) < distSquared)
        {
            distance++;
        }
        return distance;
    }

    public static int absValue(int a)
    {
        return a > 0 ? a : -a;
    }

    public static int minValue(int a, int b)
    {
        // When the two values are equal, a is returned.
        return a <= b ? a : b;
    }
}
