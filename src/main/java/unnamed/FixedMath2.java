package unnamed;

/**
 * Static 16.16 fixed-point helpers of the racing game, beside the ones it takes from FixedMath.
 * 65536 is 1.0.
 */
public final class FixedMath2 extends FixedMath {

    private FixedMath2() {
    }

    public static int mulFixed(int a, int b) { return mul(a, b); }

    public static int div(int a, int b) {
        // The shift is done in long so the dividend keeps its high bits. For example, 65536 /
        // 131072 gives 32768 (0.5). A b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static float toFloat(int a) {
        return a / 65536.0F;
    }

    public static float fixedToFloat(int a) { return toFloat(a); }

    /** The roll angle is kept in 16.16 degrees. */
    public static float toDegrees(int a) { return toFloat(a); }

    public static int toFixed(float f) {
        // The fraction is truncated toward zero, and values beyond the int range saturate at its
        // limits.
        return (int) (f * 65536.0F);
    }

    public static int floatToFixed(float f) { return toFixed(f); }

    /** Seconds with 2 decimals, e.g. 5.25. */
    public static String formatFixed(int a) {
        return decimals(a, 100);
    }

    /** Seconds with 4 decimals, e.g. 5.2500. */
    public static String fixedFraction(int a) {
        return decimals(a, 10000);
    }

    /**
     * Worked example for 344064 (5.25) at scale 100: the whole part is 5, the fraction bits are
     * 16384, and (16384 * 100) >> 16 = 25. Then 100 + 25 = 125, whose substring is "25".
     */
    private static String decimals(int a, int scale) {
        // The fraction is cut, not rounded; scale + fraction keeps the leading zeros.
        return (a >> 16) + "." + String.valueOf(scale + (((long) (a & 0xFFFF) * scale) >> 16)).substring(1);
    }

    public static int interpolate(int start, int end, int v) { return fractionOf(start, end, v); }

    /** Integer square root of n. */
    private static int isqrt(long n) {
        long root = 0;
        // Binary digit-by-digit root: bit starts at 4^31, the highest even power of two that fits
        // in a long. n must not be negative.
        for (long bit = 1L << 62; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    public static int lengthSquared(int[] v) {
        return mul(v[0], v[0]) + mul(v[1], v[1]) + mul(v[2], v[2]);
    }

    /** Scales the 3-vector v to length 1.0 in place; a zero vector stays as it is. */
    public static void normalize(int[] v) {
        // The raw sum of squares has 32 fraction bits, so its integer root is already the 16.16
        // length. For example, (196608, 262144, 0), which is (3, 4, 0), gives 327680 (5.0).
        int len = isqrt((long) v[0] * v[0] + (long) v[1] * v[1] + (long) v[2] * v[2]);
        if (len != 0) {
            v[0] = div(v[0], len);
            v[1] = div(v[1], len);
            v[2] = div(v[2], len);
        }
    }

    /** Writes the 2-vector src scaled to length 1.0 into dst; a zero vector gives zero. */
    public static void normalize(int[] src, int[] dst) {
        int len = isqrt((long) src[0] * src[0] + (long) src[1] * src[1]);
        dst[0] = len == 0 ? 0 : div(src[0], len);
        dst[1] = len == 0 ? 0 : div(src[1], len);
    }

    /**
     * Where the x/z vertices lie against the line through point along dir (both x/z):
     * 1 when all lie on the outer side (cross(dir, v - point) <= 0), -1 when all lie inside,
     * 0 when the line crosses them.
     */
    public static byte sideOf(int[][] verts, int[] dir, int[] point) {
        int outside = 0;
        for (int i = 0; i < verts.length; i++) {
            // This is the 2D cross product of dir and v - point. verts[i][2] is a z value, so it
            // is compared with point[1], the z of point.
            if (mul(dir[0], verts[i][2] - point[1]) - mul(dir[1], verts[i][0] - point[0]) <= 0) {
                outside++;
            }
        }
        // An empty verts array gives 1, since outside (0) equals its length.
        return (byte) (outside == verts.length ? 1 : outside == 0 ? -1 : 0);
    }
}
