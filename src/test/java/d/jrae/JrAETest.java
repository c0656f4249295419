/*
 * Plain JUnit tests that need no Android runtime. They cover a round trip through JrAE encrypt and
 * decrypt, with an optional SHA-1 check of the plaintext, and hex digests, fingerprint formatting,
 * repeated hashing and CRC32. They also check that Base36 conversion keeps leading zero bytes and
 * sign bytes.
 */
package d.jrae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class JrAETest {
    private static final byte[] TEXT = "a test's own text".getBytes(StandardCharsets.UTF_8);

    @Test
    public void decryptsWhatItEncryptedAndChecksTheDigest() throws Exception {
        // Key and IV of arbitrary lengths are passed in as given.
        byte[] key = "any key".getBytes(StandardCharsets.UTF_8);
        byte[] iv = "any iv".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = JrAE.encrypt(key, iv, TEXT);
        assertFalse(Arrays.equals(TEXT, sealed));
        byte[] sha1 = MessageDigest.getInstance(JrAE.SHA1).digest(TEXT);
        // A matching SHA-1 of the plaintext passes, and a null digest skips the check.
        assertArrayEquals(TEXT, JrAE.decrypt(key, iv, sealed, sha1));
        assertArrayEquals(TEXT, JrAE.decrypt(key, iv, sealed, null));
        // With the wrong key, decrypt is expected to return null rather than throw.
        assertNull(JrAE.decrypt("other key".getBytes(StandardCharsets.UTF_8), iv, sealed, sha1));
    }

    @Test
    public void digestsAsHexFingerprintAndCrc() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", JrAE.hexDigest(JrAE.MD5, "abc".getBytes(StandardCharsets.US_ASCII)));
        // Each pair of hex characters is joined to the next by a colon.
        assertEquals("ab:cd:ef", JrAE.formatHexDigestAsFingerprint("abcdef"));
        // Two rounds hash the first round's bytes.
        assertArrayEquals(JrAE.digest(JrAE.SHA256, JrAE.digest(JrAE.SHA256, TEXT)), JrAE.digest(JrAE.SHA256, TEXT, 2));
        // CRC32 comes back as 8 lowercase hex digits.
        assertEquals("352441c2", JrAE.hexCrc32("abc".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void base36RoundTrip() {
        byte[] bytes = {1, -2, 3, 127};
        assertArrayEquals(bytes, Base36.toBytes(Base36.toBase36(bytes)));
        // The single byte 35 gives the highest base-36 digit, written as lowercase "z".
        assertEquals("z", Base36.toBase36(new byte[]{35}));
        // A blank string decodes to an empty array.
        assertEquals(0, Base36.toBytes(" ").length);
    }

    @Test
    public void base36KeepsLeadingZeroAndSignBytes() {
        // {0, 5} and {0, 0} carry leading zero bytes, and {-1, -1, 7} carries leading all-ones
        // bytes. Each must come back with the same length and values.
        for (byte[] bytes : new byte[][]{{0, 5}, {0, 0}, {-1, -1, 7}})
            assertArrayEquals(bytes, Base36.toBytes(Base36.toBase36(bytes)));
    }
}
