package d.jrae;

import java.math.BigInteger;
import java.util.Arrays;

public final
class Base36 {
    /**
     * Each leading byte that the number alone would lose (a zero, or a redundant sign byte) is
     * kept as a leading '0' digit after any sign; a string without one reads as before.
     */
    public static
    String toBase36(byte[] source) {
        // BigInteger rejects a zero-length array.
        if (source.length == 0)
            return new String("");

        BigInteger value = new BigInteger(source);
        StringBuilder digits = new StringBuilder(value.abs().toString(36));
        for (int i = value.toByteArray().length; i < source.length; i++)
            digits.insert(0, '0');
        return (value.signum() < 0 ? "-" : "") + digits;
    }

    public static
    byte[] toBytes(String source) {
        if (source.trim().length() == 0)
            return new byte[0];

        BigInteger value = new BigInteger(source, 36);
        byte[] bytes = value.toByteArray();
        int start = source.startsWith("-") || source.startsWith("+") ? 1 : 0, zeros = 0;
        // Counts the leading '0' digits after any sign, but never the last digit. So "05" gives
        // {0, 5}, while "0" gives {0} rather than {0, 0}.
        while (start + zeros < source.length() - 1 && source.charAt(start + zeros) == '0')
            zeros++;
        byte[] result = new byte[zeros + bytes.length];
        // The restored bytes are sign bytes, so "-01" returns {-1, -1}.
        Arrays.fill(result, 0, zeros, (byte) (value.signum() < 0 ? -1 : 0));
        System.arraycopy(bytes, 0, result, zeros, bytes.length);
        return result;
    }

    private
    Base36() {}
}
