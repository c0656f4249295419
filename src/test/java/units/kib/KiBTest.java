/*
 * Checks that KiB.format shows values below 1024 as bytes, and larger or negative ones in binary
 * units with two decimals.
 */
package units.kib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KiBTest {
    @Test
    public void formatsWithTheBinaryPrefix() {
        assertEquals("1023 bytes", KiB.format(1023));
        assertEquals("1.50 KiB", KiB.format(1536));
        assertEquals("2.00 GiB", KiB.format(2.0 * KiB.GIB));
        assertEquals("-3.00 MiB", KiB.format(-3.0 * KiB.MIB));
    }
}
