/*
 * Bounds of one 8-bit ARGB colour channel, from 0 to 255.
 */
package d.res;

public final class Colors {
    private Colors() {
    }

    public static final int ARGB_MIN = 0x00;
    public static final int ARGB_MAX = 0xFF;
}
