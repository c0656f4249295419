package d.jrae;

import java.math.BigInteger;

public final
class Base36 {
    public static
    String toBase36(byte[] source) {
        if (source.length == 0)
            return new String("");

        return new BigInteger(source).toString(36);
    }

    public static
    byte[] toBytes(String source) {
        if (source.trim().length() == 0)
            return new byte[0];

        return new BigInteger(source, 36).toByteArray();
    }

    private
    Base36() {}
}
