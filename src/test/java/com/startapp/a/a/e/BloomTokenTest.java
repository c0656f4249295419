/*
 * Checks the token decoders: a sized token decodes to the longs it carries, spread over pages, and
 * the fixed-size and enum-built decoders give the same longs. Malformed, null or short tokens give
 * null.
 */
package com.startapp.a.a.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.startapp.a.a.a.b;
import com.startapp.a.a.g.a;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloomTokenTest {

    /** Base64 of an optional leading int, an optional count, then the longs. */
    private static String token(Integer lead, Integer count, long[] words) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (lead != null) out.writeInt(lead);
        if (count != null) out.writeInt(count);
        for (long w : words) out.writeLong(w);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static long[] words(int n) {
        long[] w = new long[n];
        // Values that differ from one index to the next; the product wraps around on overflow, and
        // index 0 gives 0.
        for (int i = 0; i < n; i++) w[i] = i * 0x9E3779B97F4A7C15L;
        return w;
    }

    private static long[] bits(b bloom) {
        // Joins the longs of pages 0 to c() minus 1 into one array of b() entries, so all of them
        // are compared at once.
        long[] all = new long[(int) bloom.b()];
        for (int p = 0, i = 0; p < bloom.c(); p++)
            for (long w : bloom.a(p)) all[i++] = w;
        return all;
    }

    @Test
    public void sizedTokenDecodesToTheSameBitsOverPages() throws IOException {
        long[] w = words(4100);
        b bloom = new e().a(token(7, w.length, w));
        assertEquals(2, bloom.c());
        // With 4100 longs and 4 of them on page 1, the test expects the first page to hold the
        // other 4096.
        assertEquals(4, bloom.a(1).length);
        assertArrayEquals(w, bits(bloom));
    }

    @Test
    public void fixedSizeTokenAndRecipeDecoders() throws IOException {
        long[] w = words(3);
        // 3 rows x 64 cols = 192 bits = 3 longs, read without a count.
        assertArrayEquals(w, bits(new com.startapp.a.a.e.a(3, 64).a(token(null, null, w))));
        // Each constant of the enum must decode the same sized token to the same longs.
        for (a recipe : a.values())
            assertArrayEquals(w, bits(new com.startapp.a.a.g.c().b(recipe).a(token(0, 3, w))));
    }

    @Test
    public void invalidTokensGiveNull() throws IOException {
        assertNull(new e().a("not a token!"));
        assertNull(new e().a((String) null));
        // A negative count.
        assertNull(new e().a(token(0, -1, new long[0])));
        // A count of 5 with only 4 longs after it.
        assertNull(new e().a(token(0, 5, words(4))));
        // Four rows of 64 columns need four longs, but only three are given.
        assertNull(new com.startapp.a.a.e.a(4, 64).a(token(null, null, words(3))));
    }
}
