package unnamed;

/**
 * Static 16.16 fixed-point helpers of the boxing game, which the racing game's FixedMath2 extends.
 * 65536 is 1.0.
 */
public class FixedMath {

    FixedMath() {
    }

    public static int mul(int a, int b) {
        // Widened to long so the product of two large values does not overflow before the shift.
        // For example, 98304 (1.5) times 131072 (2.0) gives 196608 (3.0).
        return (int) ((long) a * b >> 16);
    }

    public static int multiply(int a, int b) { return mul(a, b); }

    /** A 16.16 fraction times n, e.g. a bar width of 0..n pixels. */
    public static int scale(int fraction, int n) { return mul(fraction, n); }

    /** (v - min) / (max - min) clamped to 0..65536; 65536 when max <= min. */
    public static int fractionOf(int min, int max, int v) {
        if (max <= min || v >= max) {
            return 65536;
        }
        return v <= min ? 0 : (int) (((long) (v - min) << 16) / (max - min));
    }

    /** The 16.16 square root of a 16.16 value; above 0 for any value above 0. */
    public static int sqrt(int a) {
        // sqrt(a / 65536) * 65536 equals sqrt(a * 65536). For example, 262144 (4.0) gives 131072
        // (2.0).
        return (int) Math.sqrt(a * 65536.0);
    }

    /** Splits 0xRRGGBB into out[0..2]. */
    public static void toRgb(byte[] out, int rgb) {
        out[0] = (byte) (rgb >> 16);
        out[1] = (byte) (rgb >> 8);
        out[2] = (byte) rgb;
    }
}
