package units.kib;

/**
 * Binary prefixes for MiB, TiB, GiB and so on.
 */
public final class KiB {
    public static final String LIB_NAME = "KiB";
    public static final String LIB_CODE_NAME = "kib";
    public static final String LIB_VERSION_NAME = "0.1.0";
    public static final String UUID = "5238326a-1da7-4cfd-bee3-62020ad960ad";
    public static final String TAG = "KiB_059C02BE_0.1.0";
    public static final String RELEASE_DATE = "April 2nd, 2020";

    private KiB() {
    }

    /**
     * MIB and GIB still fit in an int, since 2^30 is below Integer.MAX_VALUE.
     */
    public static final int KIB = 1024;
    public static final int MIB = KIB * KIB;
    public static final int GIB = KIB * KIB * KIB;
    /**
     * The leading 1L forces long arithmetic; without it the product would overflow int.
     */
    public static final long TIB = 1L * KIB * KIB * KIB * KIB;
    public static final long PIB = 1L * KIB * KIB * KIB * KIB * KIB;
    public static final long EIB = 1L * KIB * KIB * KIB * KIB * KIB * KIB;
    /**
     * ZiB and YiB exceed the long range, so they are kept as float approximations.
     */
    public static final float ZIB = 1.1805916E21F;
    public static final float YIB = 1.2089258E24F;

    /**
     * Formats a byte count with a binary prefix (K, M, G, T, P, E, Z, Y) and two decimals,
     * or as plain bytes below 1 KiB.
     */
    public static String format(double v) {
        // Values under 1024 in magnitude are truncated to a whole byte count with no prefix.
        if (Math.abs(v) < KIB) {
            return Integer.toString((int) v) + " bytes";
        }
        // x is the number of whole 1024 steps; for 1536 it is floor(log2(1536)/10) = 1, giving
        // 1.50 KiB.
        double x = Math.floor(Math.log(Math.abs(v)) / Math.log(2) / 10d);
        // Index x - 1 picks the prefix letter and is clamped to Y for very large values.
        int i = Math.min(((int) x) - 1, "KMGTPEZY".length() - 1);
        String pfx = "KMGTPEZY".charAt(i) + "iB";
        // The divisor is capped at 1024^8 so it matches the Y prefix clamp.
        x = Math.min(x, 8d);
        double y = v / Math.pow(KIB, x);
        return String.format("%.2f %s", y, pfx);
    }
}
